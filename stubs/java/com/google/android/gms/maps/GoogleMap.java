// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A map that draws nothing but keeps what the app sets: markers, camera, settings and listeners.
 * A test delivers a user's tap with click(LatLng).
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private LatLng mCameraTarget = new LatLng(0, 0);
	private float mCameraZoom = 2.0f;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled = false;
	private Location mMyLocation = null;
	private OnMapClickListener mOnMapClickListener = null;
	private InfoWindowAdapter mInfoWindowAdapter = null;
	private LocationSource mLocationSource = null;
	private LocationSource mActiveSource = null;

	// Takes the locations of the active LocationSource as the "my location" dot would.
	private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
		}
	};

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		updateLocationSource();
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** The last location the active LocationSource reported, or null. */
	public Location getMyLocation() {
		return mMyLocation;
	}

	public void setLocationSource(LocationSource source) {
		if (mActiveSource != null) {
			mActiveSource.deactivate();
			mActiveSource = null;
		}
		mLocationSource = source;
		updateLocationSource();
	}

	// A source is active while "my location" is enabled, as on the real map.
	private void updateLocationSource() {
		if (mMyLocationEnabled && mLocationSource != null && mActiveSource == null) {
			mActiveSource = mLocationSource;
			mActiveSource.activate(mLocationListener);
		} else if (!mMyLocationEnabled && mActiveSource != null) {
			mActiveSource.deactivate();
			mActiveSource = null;
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.mTarget;
		if (!Float.isNaN(update.mZoom))
			mCameraZoom = update.mZoom;
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(mCameraTarget, mCameraZoom);
	}

	/** Delivers a user's tap at point to the app's OnMapClickListener; call it on the main thread. */
	public void click(LatLng point) {
		if (mOnMapClickListener != null)
			mOnMapClickListener.onMapClick(point);
	}
}
