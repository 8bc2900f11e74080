// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.model.CameraPosition.
package com.google.android.gms.maps.model;

/** Where the camera looks: GoogleMap.getCameraPosition(). */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
