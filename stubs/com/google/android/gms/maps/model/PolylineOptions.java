package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maps library's PolylineOptions: points, width and colour of a line.
 */
public class PolylineOptions {

	private final List<LatLng> points = new ArrayList<>();
	private float width = 10f;
	private int color = 0xff000000;

	/** Add points. */
	public PolylineOptions a(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	/** Width in pixels. */
	public PolylineOptions a(float width) {
		this.width = width;
		return this;
	}

	/** Colour. */
	public PolylineOptions a(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
