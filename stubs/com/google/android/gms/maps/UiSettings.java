package com.google.android.gms.maps;

/**
 * Plain stand-in for the maps library's UiSettings: the map stand-in has no controls or gestures
 * to switch, so these settings change nothing.
 */
public final class UiSettings {

	public void a(boolean enabled) {
	}

	public void b(boolean enabled) {
	}

	public void c(boolean enabled) {
	}

	public void d(boolean enabled) {
	}

	public void e(boolean enabled) {
	}

	public void f(boolean enabled) {
	}

	public void g(boolean enabled) {
	}
}
