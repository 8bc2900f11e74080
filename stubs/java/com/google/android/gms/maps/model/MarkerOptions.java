// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

/** What GoogleMap.addMarker makes a Marker from. */
public final class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	String mSnippet;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
