package com.google.android.gms.maps;

/** Reads what the map stand-in was given to show. */
public final class MapProbe {

	public static GoogleMap map(SupportMapFragment fragment) {
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(ready -> map[0] = ready);
		return map[0];
	}

	public static int lines(GoogleMap map) {
		return map.polylines.size();
	}
}
