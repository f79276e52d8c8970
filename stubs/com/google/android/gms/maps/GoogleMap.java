package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the maps library's GoogleMap (a map renderer and a Google service, not
 * rebuilt): a view that shows the added polylines fitted to it on a plain background, light for
 * the normal type and dark for the satellite type. Camera moves take their duration and
 * then finish; the view always shows the whole route.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	final List<PolylineOptions> polylines = new ArrayList<>();
	private int mapType = MAP_TYPE_NORMAL;
	private final UiSettings uiSettings = new UiSettings();
	final View view;

	GoogleMap(Context context) {
		view = new View(context) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(40, 60, 40) : Color.rgb(232, 232, 216));
				LatLngBounds.Builder extent = new LatLngBounds.Builder();
				for (PolylineOptions line : polylines)
					for (LatLng p : line.getPoints())
						extent.include(p);
				LatLngBounds bounds = extent.build();
				double north = bounds.northeast.latitude, south = bounds.southwest.latitude;
				double east = bounds.northeast.longitude, west = bounds.southwest.longitude;
				double scale = Math.min((getWidth() - 40) / Math.max(east - west, 1e-9),
						(getHeight() - 40) / Math.max(north - south, 1e-9));
				for (PolylineOptions line : polylines) {
					paint.setColor(line.getColor());
					paint.setStrokeWidth(line.getWidth());
					List<LatLng> points = line.getPoints();
					for (int i = 1; i < points.size(); i++)
						canvas.drawLine((float) (20 + (points.get(i - 1).longitude - west) * scale),
								(float) (20 + (north - points.get(i - 1).latitude) * scale),
								(float) (20 + (points.get(i).longitude - west) * scale),
								(float) (20 + (north - points.get(i).latitude) * scale), paint);
				}
			}
		};
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		view.invalidate();
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	public int getMapType() {
		return mapType;
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onFinish();
			}
		}, durationMs);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
