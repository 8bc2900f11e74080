// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

/** A marker image, named by its drawable resource id. */
public final class BitmapDescriptor {
	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
