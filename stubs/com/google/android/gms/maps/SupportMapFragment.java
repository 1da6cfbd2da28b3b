// Stand-in for Google Play services' SupportMapFragment (not served by any registry): a support
// Fragment that can sit in a layout's <fragment> and hands out one GoogleMap stand-in. It draws no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap()
	{
		// Never null here, unlike the library.
		return map;
	}
}
