// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.LocationSource.
package com.google.android.gms.maps;

import android.location.Location;

/** A provider of the user's location that GoogleMap activates while it shows "my location". */
public interface LocationSource {
	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
