package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Implementation of an IMapView with a GoogleMap SDK
 */
@SuppressLint("ViewConstructor")
public class MapGoogleMapView extends MapView implements IMapView
{
	
	private MapCameraPosition _mapCameraPosition;
	private GoogleMap _googleMap;
	private MarkerOptions _markerOptions;
	private Location _myLocation;
	private boolean _isLocationAvailable = false;
	private MapOnMyLocationChangeListener _mapOnMyLocationChangeListener;
	
	/**
	 * Constructor using a Latitude and Longitude for Managing the Camera on the MapView
	 * @param context
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 */
	public MapGoogleMapView(Context context, double latitude, double longitude, int zoom) 
	{
		// The camera type, zoom and target given here only set the initial state; later calls
		// change them through getMap().
		super(context, new GoogleMapOptions()
							.mapType(GoogleMap.MAP_TYPE_NORMAL)
							.camera(new CameraPosition.Builder()
											.zoom(zoom)
											.target(new LatLng(latitude, longitude))
									.build()));
	}

	/**
	 * Method to retrieve the MapView 
	 * @return MapView
	 */
	@Override
	public MapView getView()
	{
		return this;
	}

	/**
	 * Method for changing a type of a current displaying MapView
	 * @param type	: type of MapView to display
	 */
	@Override
	public void changeMapType(LEMapDescription.LEMapType type)
	{
		// Every method fetches the map again through getMap() rather than relying on the cached
		// field, so the field only holds the last value fetched.
		_googleMap = getMap();
		if (type == LEMapDescription.LEMapType.STANDARD)
		{
			_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		else if (type == LEMapDescription.LEMapType.SATELLITE)
		{
			_googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
		else if (type == LEMapDescription.LEMapType.HYBRID)
		{
			_googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
		else if (type == LEMapDescription.LEMapType.TERRAIN)
		{
			_googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		
	}

	/**
	 * Method to add Marker on the Map
	 * @param latitude
	 * @param longitude
	 * @param name
	 * @param description
	 * @param pinColor
	 */
	@Override
	public void addMapMarker(double latitude, double longitude, String name, String description, MapAnnotationDescription.MapPinColor pinColor)
	{
		// The marker options are built only for RED, VIOLET and GREEN; any other pin color leaves
		// the options from the previous call in place, so the last marker's options are added
		// again.
		_googleMap = getMap();
		
		if (pinColor == MapAnnotationDescription.MapPinColor.RED)
		{
			_markerOptions = new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(name)
					.snippet(description)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		}
		else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET)
		{
			_markerOptions = new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(name)
					.snippet(description)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
		}
		else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN)
		{
			_markerOptions = new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(name)
					.snippet(description)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		}
		
		
		_googleMap.addMarker(_markerOptions);
		// The adapter is replaced on every added marker; one shared adapter serves all markers, so
		// each call only renews the same behaviour.
		_googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			
			@Override
			public View getInfoWindow(Marker marker)
			{
				// Returning null here keeps the default window frame, so the map asks
				// getInfoContents for the inner view instead.
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker)
			{
				// A new view is built each time a window opens; the window shows the marker's
				// title and snippet as they are at that moment.
				MapMarkerInfoWindow infoWindow = new MapMarkerInfoWindow(getContext());
				infoWindow.addInfoWindow(marker.getTitle(), marker.getSnippet(), false);
				return infoWindow;
			}
		});
		
	}
	
	/**
	 * Method to remove all Markers from the Map
	 */
	@Override
	public void clearAllMarkers()
	{
		_googleMap = getMap();
		// This removes every overlay on the map, not only the markers added through addMapMarker.
		_googleMap.clear();
		
	}
	
	/**
	 * Method to Enable the Android geolocalisation
	 */
	@Override
	public void setGeolocalisation(boolean enable, boolean goToMyLocation)
	{
		_googleMap = getMap();
		_googleMap.setMyLocationEnabled(enable);
		_googleMap.getUiSettings().setMyLocationButtonEnabled(goToMyLocation);
		
	}

	
	/*
	 * Method to go to The last Known Location on the Map
	 */
	@Override
	public void goToMyLocation()
	{
		_googleMap = getMap();
		_myLocation = getMyLocation();
		
		if (_myLocation != null)
		{
			// Zoom level 13 is fixed here; the requested zoom of the view is not kept.
			_googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_myLocation.getLatitude(), _myLocation.getLongitude()), 13));
		}
		else
		{
			Log.d("Location", "Location value is null!!!");
		}
	}
	
	/**
	 * Method to return Location Object
	 */
	@Override
	public Location getMyLocation()
	{
		_googleMap = getMap();
		// The map only reports a location while its own location layer is on, so it is switched on
		// first, without showing the location button.
		if (!isGeolocEnabled())
		{
			setGeolocalisation(true, false);
		}
		_myLocation = _googleMap.getMyLocation();
		
		if (_myLocation != null)
		{
			return _myLocation;
		}
		else
		{
			// Fallback when the map layer has no fix yet: the best provider is chosen with an
			// empty criteria, including disabled providers, so the last known fix may be old or
			// null.
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	        Criteria criteria = new Criteria();
	        String provider = locationManager.getBestProvider(criteria, false);
	        _myLocation = locationManager.getLastKnownLocation(provider);
	        return _myLocation;
		}
	}
	
	/**
	 * Method to know if the My location is Available or not
	 */
	@Override
	public boolean isMyLocationAvailable()
	{
		_googleMap = getMap();
		// The result only turns true after a later location update fires, so the first call
		// usually returns false. Each call also replaces the map listener, but still passes updates
		// on to any listener set through setOnMyLocationChangeListener.
		_googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			
			@Override
			public void onMyLocationChange(Location location)
			{
				_isLocationAvailable = true;
				if (_mapOnMyLocationChangeListener != null)
				{
					_mapOnMyLocationChangeListener.onMyLocationChanged(location);
				}
			}
		});
		
		return _isLocationAvailable;
	}  
    
    /*
	 * Method to indicate if the GeoLocation is Enable or Not
	 */
    @Override
	public boolean isGeolocEnabled()
    {
        _googleMap = getMap();
        return _googleMap.isMyLocationEnabled();
    }

    /**
     * Method to Animate the Camera to a new Position by indicating a Latitude and Longitude
     */
	@Override
	public void animateCameraTo(double latitude, double longitude)
	{
		_googleMap = getMap();
		CameraPosition camPosition = _googleMap.getCameraPosition();
		
		//Truncate to 4 decimals (10 000) to make sure the Camera has really changed
		if (Math.floor(camPosition.target.latitude * 10000)/10000 != Math.floor(latitude * 10000)/10000 ||
			Math.floor(camPosition.target.longitude * 10000)/10000 != Math.floor(longitude * 10000)/10000)
		{
			
			//Disable scroll gestures while animating
			_googleMap.getUiSettings().setScrollGesturesEnabled(false);
			//Animate the Camera and at the end re-enable Gestures
			_googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), new GoogleMap.CancelableCallback()
			{
				
				@Override
				public void onFinish()
				{
					_googleMap.getUiSettings().setScrollGesturesEnabled(true);
				}
				
				@Override
				public void onCancel()
				{
					// On cancel every gesture is enabled, which overrides any gestures switched
					// off through setMapGesturesSettings.
					_googleMap.getUiSettings().setAllGesturesEnabled(true);
				}
			});
		}
		
	}

	/**
     * Method to Animate the Camera to a new Position by indicating a Latitude and Longitude and Zoom value
     */
	@Override
	public void animateCameraTo(double latitude, double longitude, float zoom)
	{
		_googleMap = getMap();
		CameraPosition camPosition = _googleMap.getCameraPosition();
		//Truncate to 4 decimals (10 000) to make sure the Camera has really changed
		if (Math.floor(camPosition.target.latitude * 10000)/10000 != Math.floor(latitude * 10000)/10000 ||
			Math.floor(camPosition.target.longitude * 10000)/10000 != Math.floor(longitude * 10000)/10000 ||
			camPosition.zoom != zoom)
		{
			
			//Disable scroll gestures while animating
			_googleMap.getUiSettings().setScrollGesturesEnabled(false);
			//Animate the Camera and at the end re-enable Gestures
			_googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), new GoogleMap.CancelableCallback()
			{
				
				@Override
				public void onFinish()
				{
					_googleMap.getUiSettings().setScrollGesturesEnabled(true);
					
				}
				
				@Override
				public void onCancel()
				{
					// As above, cancelling turns all gestures on, not only scroll.
					_googleMap.getUiSettings().setAllGesturesEnabled(true);
				}
			});
		}
		
	}

	/**
     * Method to Move the Camera to a new Position by indicating a Latitude and Longitude and Zoom value.
     * Doesn't animate the Transition
     */
	@Override
	public void moveCameraTo(double latitude, double longitude, float zoom)
	{
		_googleMap = getMap();
        _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
	}
	
	/**
     * Method to Move the Camera to a new Position by indicating a Latitude and Longitude.
     * Doesn't animate the Transition
     */
	@Override
	public void moveCameraTo(double latitude, double longitude)
	{
		_googleMap = getMap();
		_googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}
	
	/**
     * Method to set the active Gestures of the Map or no.
     *
     * enableZoomGest, enableRotateGest, enableScrollGest, enableTiltGest
     * 
     * All the Gestures could be enable/disable separately.
     */
	@Override
	public void setMapGesturesSettings(boolean enableZoomGest, boolean enableRotateGest, boolean enableScrollGest, boolean enableTiltGest)
	{
		_googleMap = getMap();
		_googleMap.getUiSettings().setZoomGesturesEnabled(enableZoomGest);
		_googleMap.getUiSettings().setRotateGesturesEnabled(enableRotateGest);
		_googleMap.getUiSettings().setScrollGesturesEnabled(enableScrollGest);
		_googleMap.getUiSettings().setTiltGesturesEnabled(enableTiltGest);
	}
	
	/**
     * Method to set the active Controls of the Map or no.
     * 
     * This Method allows you to define the controls for zooming In/Out the Map, for the Compass and for the my location button
     */
	@Override
	public void setMapControlsSettings(boolean enableZoomControl, boolean enableCompass, boolean enableGeolocButton)
	{
		_googleMap = getMap();
		_googleMap.getUiSettings().setZoomControlsEnabled(enableZoomControl);
		_googleMap.getUiSettings().setCompassEnabled(enableCompass);
		// This overrides the button setting passed to setGeolocalisation; whichever is called last
		// wins.
		_googleMap.getUiSettings().setMyLocationButtonEnabled(enableGeolocButton);
	}

	/**
	 * Method to retrieve an instance of the MapCameraPosition Object
	 * specifying how to retrieve a Camera Position from the GMS
	 */
	@Override
	public MapCameraPosition getCameraPosition()
	{
		// Stays null when the map reports a type with no matching value here, such as no map type.
		LEMapDescription.LEMapType mapType = null;
		_googleMap = getMap();
		
		if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
		{
			mapType = LEMapDescription.LEMapType.STANDARD;
		}
		else if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
		{
			mapType = LEMapDescription.LEMapType.SATELLITE;
		}
		else if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
		{
			mapType = LEMapDescription.LEMapType.HYBRID;
		}
		else if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
		{
			mapType = LEMapDescription.LEMapType.TERRAIN;
		}
		
		// The map type is read again on every call, so the returned object shows the current state
		// and is a new instance each time.
		_mapCameraPosition = new MapCameraPosition(_googleMap.getCameraPosition().target.latitude, _googleMap.getCameraPosition().target.longitude, _googleMap.getCameraPosition().zoom, mapType);
		
		return _mapCameraPosition;
	}

	/**
	 * Method to register a Listener For Changing the MapMyLocation 
	 */
	@Override
	public void setOnMyLocationChangeListener(final MapOnMyLocationChangeListener mapOnMyLocationChangeListener)
	{
		_mapOnMyLocationChangeListener = mapOnMyLocationChangeListener;
		_googleMap = getMap();
		_googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			
			@Override
			public void onMyLocationChange(Location myLocation)
			{
				mapOnMyLocationChangeListener.onMyLocationChanged(myLocation);
			}
		});
	}

	@Override
	public void setOnCameraChangeListener(final MapOnCameraChangeListener mapOnCameraChangeListener)
	{
		_googleMap = getMap();
		_googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			
			@Override
			public void onCameraChange(CameraPosition position)
			{
				// The position given by the map is ignored; getCameraPosition() reads the map
				// again and adds the map type.
				mapOnCameraChangeListener.onCameraChanged(getCameraPosition());
				
			}
		});
	}

	@Override
	public void initialize(Context context)
	{
		try
		{
			// Must run before the factories such as BitmapDescriptorFactory are used. When Play
			// Services is missing the error is only printed and later map calls may fail.
			MapsInitializer.initialize(getContext());
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			e.printStackTrace();
		}
    	
	}
}
