// Stand-in for Google Play services' GoogleMap (not served by any registry). It renders nothing: it
// keeps the markers and the camera, and calls the camera-change listener whenever the camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	/** The stand-in shows no location dot. */
	public void setMyLocationEnabled(boolean enabled)
	{
	}

	public void clear()
	{
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers()
	{
		// Not a method of the library's GoogleMap.
		return markers;
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.applyTo(camera);
		if (cameraChangeListener != null)
		{
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update)
	{
		// Moves at once; the library animates over time.
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	/** What a tap on a marker's info window does on a real map. */
	public void clickInfoWindow(Marker marker)
	{
		if (infoWindowClickListener != null)
		{
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
