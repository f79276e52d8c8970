package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Plain stand-in for the maps library's SupportMapFragment: its view is the map stand-in, which
 * getMapAsync hands to the callback.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(getActivity());
		return map.view;
	}

	/** As in the library, the callback comes later, from the main thread's queue. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		map.view.post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
