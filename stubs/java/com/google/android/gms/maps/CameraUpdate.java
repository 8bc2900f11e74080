// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move made by CameraUpdateFactory: a new target and, unless NaN, a new zoom. */
public final class CameraUpdate {
	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}
