package com.google.android.gms.maps;

/** Reads what the map stand-in was given to draw. */
public final class MapProbe {

	public static int lines(SupportMapFragment fragment) {
		final int[] count = new int[1];
		fragment.getMapAsync(map -> count[0] = map.polylines.size());
		return count[0];
	}
}
