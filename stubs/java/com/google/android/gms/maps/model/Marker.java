// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

/** A marker GoogleMap.addMarker put on the map, with the options it was made from. */
public final class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;

	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The icon's drawable resource id, or 0 for the default pin. */
	public int getIconResourceId() {
		return mIcon != null ? mIcon.mResourceId : 0;
	}
}
