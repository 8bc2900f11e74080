// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/** The map's on-screen controls; nothing is drawn, the settings are only kept. */
public final class UiSettings {
	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
