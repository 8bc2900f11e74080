// Stand-in for Google Play services Maps v2: com.google.android.gms.maps.SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A support Fragment holding one GoogleMap; its view is a blank View, as nothing is drawn. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public final GoogleMap getMap() {
		return mMap;
	}
}
