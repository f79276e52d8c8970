package com.google.android.gms.maps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Reads what the map stand-in was given to show. */
public final class MapProbe {

	public static GoogleMap map(SupportMapFragment fragment) {
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(ready -> map[0] = ready);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	public static int lines(GoogleMap map) {
		return map.polylines.size();
	}
}
