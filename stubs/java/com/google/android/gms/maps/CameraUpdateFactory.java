// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Moves the camera's target to latLng, keeping the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
