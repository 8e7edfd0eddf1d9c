package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LEMap extends LayoutElement<LEMapDescription>
{
	

	/**
	 * The Map View
	 */
	private  IMapView _iMap;
	
	/**
	 * The Map Gesture Detector Listener
	 */
	private LEMapEventWellListener _gestureDetector = new LEMapEventWellListener(this);
	
	/**
	 * The Map On My Locaiton Listener
	 */
	private MapOnMyLocationChangeListener _mapOnMyLocationListener;
	
	/**
	 * The Map On Camera Change Listener
	 */
	private MapOnCameraChangeListener _mapOnCameraChangeListener;
	
	/**
	 * The Geolocalisation Button
	 */
	private Button _geolocalisation;
	
	/**
	 * The Toolbar Button
	 */
	private ImageView _toolBarButton;
	
	/**
	 * The Go To Origin Button
	 */
	private Button _goToOrigin;
	
	/**
	 * The Map Type Standard Button
	 */
	private Button _mapTypeStandard;
	
	/**
	 * The Map Type Satellite Button
	 */
	private Button _mapTypeSatellite;
	
	/**
	 * The Map Type Hybrid Button
	 */
	private Button _mapTypeHybrid;
	
	/**
	 * The Map Type Terrain Button
	 */
	private Button _mapTypeTerrain;
	
	/**
	 * The Full Screen Button
	 */
	private ImageView _fullScreenButton;
	
	/**
	 * The Toolbar Popup Item
	 */
	private ArrowPopup _toolBarItemPopup;
	
	/**
	 * The Toolbar LinearLayout For Button
	 */
	private LinearLayout _toolBarItemsLinearLayout;
	
	/**
	 * The Fake View Depends of the device feature
	 */
	private FrameLayout _fakeMapLayout;
	
	/**
	 * Bundle send by the Activity
	 * Contain the map view state;
	 */
	private Bundle _bundle;
	
	/**
	 * If the Google Play's Service are available and the device has a OpenGL ES 2.0,
	 * this Boolean is set to true
	 */
	private boolean _googlePlayServiceAvailable = false;
	
	/**
	 * If the Amazon Map's Dependencies are available,
	 * this Boolean is set to true
	 */
	private boolean _amazonMapsAvailable = false;
	
	/**
	 * Is the Map has Full Screen Option Enable
	 */
	private boolean _isFullScreenEnabled = false;
	
	/**
	 * True if the permissions MAPS_RECEIVE and READ_GSERVICES needed by Google Maps are granted
	 */
	private boolean _hasPermission;
	
	/**
	 * True if one of the permissions ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION is granted,
	 * needed to get the geolocalisation
	 */
	private boolean _hasOptionnelPermission;
	
	/**
	 * The Button To Quit the Full Screen
	 */
	private ImageView _quitFullScreenButton;
	
	/**
	 * Size of the devise
	 */
	private Point _deviceSize;
	
	public LEMap(Context context)
	{
		super(context);
		_deviceSize = DeviceUtils.getDisplaySize(getContext());
		buildUI();
	}

	/**
	 * build the different Layouts
	 */
	private void buildUI() 
	{
		String packageName = getContext().getApplicationContext().getPackageName();
		// Google Maps needs both permissions. MAPS_RECEIVE is namespaced with the host
		// application's package.
		_hasPermission = checkIfManifestHasPermission(packageName + ".permission.MAPS_RECEIVE") ;
		_hasPermission = _hasPermission && checkIfManifestHasPermission("com.google.android.providers.gsf.permission.READ_GSERVICES");
		
		// Either location permission is enough to turn on geolocalisation.
		_hasOptionnelPermission = checkIfManifestHasPermission("android.permission.ACCESS_COARSE_LOCATION");
		_hasOptionnelPermission = _hasOptionnelPermission || checkIfManifestHasPermission("android.permission.ACCESS_FINE_LOCATION");
		
		//Check for Google Play's Dependencies
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS)
		{
			// Play services alone are not enough: the device also needs OpenGL ES 2.0 and the two
			// Google permissions.
			if(detectOpenGLES20() && _hasPermission)
				_googlePlayServiceAvailable = true;
			else
				Log.d("LEMAP", "Open GL ES 2.0 was not found on device");
		}
		else
		{
			Log.d("LEMAP", "Google Play Service is not available");
		}
		
		//Check for Amazon Map's Dependencies
		try
		{
			// The presence of this class decides whether the Amazon map path is used. Any failure
			// to load it leaves _amazonMapsAvailable false.
			Class.forName("com.amazon.geo.maps.MapView");
			_amazonMapsAvailable = true;
		}
		catch(Exception e)
		{
			Log.d("LEMAP", "Amazon Maps is not available");
		}
		
		//Google Map available
		if(_googlePlayServiceAvailable){
			// The Google map is built here because onPreload calls onCreate on it. The Amazon map
			// is built lazily in onPreload.
			buildGoogleMapView();
		}
		
		//Build the Toolbar
		buildToolBar();
		//Build the Button FullScreen
		buildFullScreenButton();
		//Build the button quit FullScreen
		buildQuitFullScreenButton();
	}
	
	private void buildGoogleMapView(){
		// Google map starts at latitude 43.6000, longitude 3.88330, zoom 10; initMap later moves
		// the camera to the description's start position.
		_iMap = new MapGoogleMapView(getContext(), 43.6000, 3.88330, 10);
	}
	
	private void buildAmazonMapView(){
		
		_iMap = new MapAmazonMapView(getContext(), getResources().getString(R.string.afdpreaderengine_lemap_amazon_map_api_key));
	}
	
	private void buildFakeMap(){
		_fakeMapLayout = new FrameLayout(getContext());
		_fakeMapLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if(_amazonMapsAvailable){
			_fakeMapLayout.setBackgroundColor(Color.rgb(203, 203, 203));
			
			TextView textView = new TextView(getContext());
			textView.setText(R.string.afdpreaderengine_lemap_text_view_full_screen);
			textView.setPadding(10, 10, 10, 10);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			
			// The full-screen button is rebuilt here so a fresh view is added to the fake layout.
			// It is anchored bottom-right because _amazonMapsAvailable is true.
			buildFullScreenButton();
			_fakeMapLayout.addView(_fullScreenButton);
			_fakeMapLayout.addView(textView);
		}
		else{
			_fakeMapLayout.setBackgroundColor(Color.rgb(176, 176, 176));
			Bitmap fakeMapImage = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_map_error);
			ImageView fakeMapView = new ImageView(getContext());
			fakeMapView.setImageBitmap(fakeMapImage);
			fakeMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			
			_fakeMapLayout.addView(fakeMapView);
		}
		
	}
	
	/**
	 * Initialize the Map and the different listeners
	 */
	private void initMap() 
	{
		
		// The initial settings below are overwritten later in this method by the description's
		// zoom and pan options.
		_iMap.initialize(getContext());
		
		//Set My Location Enable
		if(_hasOptionnelPermission){
			// This call only happens with a location permission. Otherwise no location listener is
			// registered either.
			_iMap.setGeolocalisation(true, false);
		}
		

		_iMap.setMapControlsSettings(true, false, false);
		
		//Set the different gestures settings
		_iMap.setMapGesturesSettings(true, false, true, false);

		//Change the default type of the map
		_iMap.changeMapType(_layoutElementDescription.getMapType());

		//Listener on the camera changes
		//To detect if we need to activate the button Go To Origin
		_mapOnCameraChangeListener = new MapOnCameraChangeListener() 
		{
			
			@Override
			public void onCameraChanged(MapCameraPosition mapCamPos) 
			{
				// Both positions are floored to four decimals before comparing, so small camera
				// drift still counts as being at the origin. For example, 43.60009 and 43.60001
				// both become 43.6000, and Go To Origin stays disabled.
				if(Math.floor(mapCamPos.getLat()*10000)/10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLatitude()*10000)/10000 
						&& Math.floor(mapCamPos.getLng()*10000)/10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLongitude()*10000)/10000)
				{
					_goToOrigin.setEnabled(false);
				}
				else
				{
					_goToOrigin.setEnabled(true);
				}
			}
		};
		// The listener touches _goToOrigin, which buildToolBar creates in the constructor, so the
		// button exists before any camera event.
		_iMap.setOnCameraChangeListener(_mapOnCameraChangeListener);

		if(_hasOptionnelPermission){
			//Listener on the location changes
			//To detect if we need to activate the button Geolocalisation
			_mapOnMyLocationListener = new MapOnMyLocationChangeListener() 
			{
	
				@Override
				public void onMyLocationChanged(Location myLocation) 
				{
					// The button stays disabled, showing the waiting text set in initToolBar,
					// until the first location fix arrives.
					_geolocalisation.setEnabled(true);
					_geolocalisation.setText(R.string.afdpreaderengine_lemap_btn_geolocalitaion_ok);
				}
			};
			_iMap.setOnMyLocationChangeListener(_mapOnMyLocationListener);
		}
		// Set the map to the start position
		_iMap.moveCameraTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(), _layoutElementDescription.getStartPosition().getLatLng().getLongitude(), 
				_layoutElementDescription.getStartPosition().getZoom());

		//Get zoom & pan settings
		boolean isZoomAllowed = _layoutElementDescription.isZoomEnabled();
		boolean isPanAllowed = _layoutElementDescription.isPanEnabled();
		
		//Set controls settings
		_iMap.setMapControlsSettings(isZoomAllowed, false, false);

		// Set the different gestures enable
		_iMap.setMapGesturesSettings(isZoomAllowed, false, isPanAllowed, false);

		// Display Callouts which must be shown
		for(MapAnnotationDescription annotation : _layoutElementDescription.getAnnotations())
		{
			if(annotation.isCallOutShowed() == true)
			{
				double lat = annotation.getLatLng().getLatitude();
				double lng = annotation.getLatLng().getLongitude();
				String title = annotation.getTitle();
				String subTitle = annotation.getSubTitle();

				switch(annotation.getPinColor()) 
				{
				case RED:   
					_iMap.addMapMarker(lat, lng, title, subTitle, MapAnnotationDescription.MapPinColor.RED);
					break;
				case VIOLET: 
					_iMap.addMapMarker(lat, lng, title, subTitle, MapAnnotationDescription.MapPinColor.VIOLET);
					break;
				case GREEN:  
					_iMap.addMapMarker(lat, lng, title, subTitle, MapAnnotationDescription.MapPinColor.GREEN);
					break;
				}
			}
		}
	}

	/**
	 * Build the Toolbar
	 * And all the different Button
	 */
	private void buildToolBar() 
	{
		//Create the toolbar
		_toolBarButton = new ImageView(getContext());
		_toolBarButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		
		// The popup width is tied to the display width captured at construction, not the width
		// after later rotations.
		_toolBarItemPopup = new ArrowPopup(getContext(), _deviceSize.x);
		_toolBarItemsLinearLayout = new LinearLayout(getContext());
		_toolBarItemsLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Each button gets weight 1 and width 0, so listed buttons share the popup width equally.
		_toolBarItemPopup.setContentView(_toolBarItemsLinearLayout);
		
		//On click on the toolbar to open the popup
		_toolBarButton.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				_toolBarItemPopup.show(_toolBarButton);
			}
		});
		
		//Create the Toolbar Button With the layout attribute
		FrameLayout.LayoutParams layoutToolBarButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		layoutToolBarButton.setMargins(Pixels.convertDipsToPixels(getContext(), 3), Pixels.convertDipsToPixels(getContext(), 3), 0, 0);
		layoutToolBarButton.width = Pixels.convertDipsToPixels(getContext(), 50);
		layoutToolBarButton.height = Pixels.convertDipsToPixels(getContext(), 50);
		_toolBarButton.setLayoutParams(layoutToolBarButton);
		
		
		//Create the Button GeoLocalisation
		_geolocalisation = new Button(getContext());
		
		//Create the Button Go To Orgine
		_goToOrigin = new Button(getContext());

		//Create the Button Map Type Standard
		_mapTypeStandard = new Button(getContext());
		
		//Create the Button Map Type Satellite
		_mapTypeSatellite = new Button(getContext());
		
		//Create the Button Map Type Hybrid
		_mapTypeHybrid = new Button(getContext());
		
		//Create the Button Map Type Terrain
		_mapTypeTerrain = new Button(getContext());
		
	}
	
	/**
	 * Initialize the Toolbar Button and the toolbar Items
	 */
	public void initToolBar()
	{
		// Views are cleared first so repeated calls, such as on rotation, do not add the same
		// button twice.
		_toolBarItemsLinearLayout.removeAllViews();
		
		// Toolbar's Image
		Bitmap btnImage = BitmapFactory.decodeFile(_layoutElementDescription.getToolBarImageButton().getFileSource().getAbsoluteFilePath());
		_toolBarButton.setImageBitmap(btnImage);
		
		// The toolbar item list must not be empty, or this integer division throws. The division
		// is already integral, so the round has no effect: a width of 1280 with 3 items gives 426.
		int widthBtn = Math.round(_deviceSize.x / _layoutElementDescription.getToolBarItems().size());
		
		// Geolocalisation is offered only when a location permission is granted, even if the
		// description lists it.
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.GEOLOCALISATION) && _hasOptionnelPermission)
		{
			//Add, set & activate the Geolocalisation Button
			_geolocalisation.setEnabled(false);
			_geolocalisation.setEllipsize(TextUtils.TruncateAt.END);
			_geolocalisation.setText(R.string.afdpreaderengine_lemap_btn_geolocalisation_waiting);
			_geolocalisation.setMaxWidth(widthBtn);
			_geolocalisation.setSingleLine();
			_geolocalisation.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_toolBarItemPopup.dismiss();
					_iMap.goToMyLocation();
				}
			});
			_toolBarItemsLinearLayout.addView(_geolocalisation,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.GO_TO_ORIGIN))
		{
			//Add, set & activate Go To Origin Button
			_goToOrigin.setText(R.string.afdpreaderengine_lemap_btn_go_to_origine);
			_goToOrigin.setMaxWidth(widthBtn);
			_goToOrigin.setEllipsize(TextUtils.TruncateAt.END);
			_goToOrigin.setSingleLine();
			_goToOrigin.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_iMap.animateCameraTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(), 
							_layoutElementDescription.getStartPosition().getLatLng().getLongitude(), _layoutElementDescription.getStartPosition().getZoom());
					_toolBarItemPopup.dismiss();
				}
			});
			_toolBarItemsLinearLayout.addView(_goToOrigin,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.STANDARD))
		{
			//Add, set & activate Standard Button
			_mapTypeStandard.setText(R.string.afdpreaderengine_lemap_btn_maptype_standard);
			_mapTypeStandard.setMaxWidth(widthBtn);
			_mapTypeStandard.setEllipsize(TextUtils.TruncateAt.END);
			_mapTypeStandard.setSingleLine();
			_mapTypeStandard.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_iMap.changeMapType(LEMapDescription.LEMapType.STANDARD);
					_toolBarItemPopup.dismiss();
				}
			});
			_toolBarItemsLinearLayout.addView(_mapTypeStandard,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE))
		{
			//Add, set & activate Satellite Button
			_mapTypeSatellite.setText(R.string.afdpreaderengine_lemap_btn_maptype_satellite);
			_mapTypeSatellite.setMaxWidth(widthBtn);
			_mapTypeSatellite.setEllipsize(TextUtils.TruncateAt.END);
			_mapTypeSatellite.setSingleLine();
			_mapTypeSatellite.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_iMap.changeMapType(LEMapDescription.LEMapType.SATELLITE);
					_toolBarItemPopup.dismiss();
				}
			});
			_toolBarItemsLinearLayout.addView(_mapTypeSatellite,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.HYBRID))
		{
			//Add, set & activate Hybrid Button
			_mapTypeHybrid.setText(R.string.afdpreaderengine_lemap_btn_maptype_hybrid);
			_mapTypeHybrid.setMaxWidth(widthBtn);
			_mapTypeHybrid.setEllipsize(TextUtils.TruncateAt.END);
			_mapTypeHybrid.setSingleLine();
			_mapTypeHybrid.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_iMap.changeMapType(LEMapDescription.LEMapType.HYBRID);
					_toolBarItemPopup.dismiss();
				}
			});
			// With Amazon maps, Hybrid is added only when Satellite is not also listed, so
			// Satellite takes priority.
			if(!_amazonMapsAvailable || (_amazonMapsAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE)))
				_toolBarItemsLinearLayout.addView(_mapTypeHybrid,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if(_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.TERRAIN))
		{
			//Add, set & activate Terrain Button
			_mapTypeTerrain.setText(R.string.afdpreaderengine_lemap_btn_maptype_terrain);
			_mapTypeTerrain.setMaxWidth(widthBtn);
			_mapTypeTerrain.setEllipsize(TextUtils.TruncateAt.END);
			_mapTypeTerrain.setSingleLine();
			_mapTypeTerrain.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					_iMap.changeMapType(LEMapDescription.LEMapType.TERRAIN);
					_toolBarItemPopup.dismiss();
				}
			});
			
			// With Amazon maps, Terrain is added only when neither Satellite nor Hybrid is listed,
			// so at most one of the three shows. Without Amazon maps, every listed type is added.
			if(!_amazonMapsAvailable || (_amazonMapsAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.SATELLITE) && !_layoutElementDescription.getToolBarItems().contains(LEMapDescription.LEMapItems.HYBRID)))
				_toolBarItemsLinearLayout.addView(_mapTypeTerrain,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}	
	}
	
	/**
	 * Build the Full Screen Button
	 */
	private void buildFullScreenButton()
	{
		_fullScreenButton = new ImageView(getContext());
		_fullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		FrameLayout.LayoutParams flp;
		if(_amazonMapsAvailable){
			flp = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 50), Pixels.convertDipsToPixels(getContext(), 50), Gravity.RIGHT|Gravity.BOTTOM);
			_fullScreenButton.setLayoutParams(flp);
		}
		else{
			FrameLayout.LayoutParams layoutFullScreenButton = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
			// The top margin of 56dp places this button below the 50dp toolbar button with its 3dp
			// margin.
			layoutFullScreenButton.setMargins(Pixels.convertDipsToPixels(getContext(), 3), Pixels.convertDipsToPixels(getContext(), 56), 0, 0);
			layoutFullScreenButton.width = Pixels.convertDipsToPixels(getContext(), 50);
			layoutFullScreenButton.height = Pixels.convertDipsToPixels(getContext(), 50);
			_fullScreenButton.setLayoutParams(layoutFullScreenButton);
		}
	}
	
	/**
	 * Initialize the full screen button
	 */
	private void initFullScreenButton()
	{
		Bitmap btnImageFullScreen;
		// The Amazon path uses a bundled drawable. The Google path loads the image file named by
		// the description.
		if(_amazonMapsAvailable){
			// BITMAP AMAZON
			btnImageFullScreen = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_map_fullscreen_btn);
		}
		else{
			// BITMAP GOOGLE
			btnImageFullScreen = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonFullScreen().getFileSource().getAbsoluteFilePath());
		}
		
		_fullScreenButton.setImageBitmap(btnImageFullScreen);
		_fullScreenButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				startFullscreen();
			}
		});

	}
	
	/**
	 * Build the button Quit Full Screen
	 */
	private void buildQuitFullScreenButton()
	{
		_quitFullScreenButton = new ImageView(getContext());
		_quitFullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		

		FrameLayout.LayoutParams layoutQuitFullScreenButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		// The quit button is added only in full screen and uses a 50dp top margin.
		layoutQuitFullScreenButton.setMargins(Pixels.convertDipsToPixels(getContext(), 3), Pixels.convertDipsToPixels(getContext(), 50), 0, 0);
		layoutQuitFullScreenButton.width = Pixels.convertDipsToPixels(getContext(), 50);
		layoutQuitFullScreenButton.height = Pixels.convertDipsToPixels(getContext(), 50);
		_quitFullScreenButton.setLayoutParams(layoutQuitFullScreenButton);
	}
	
	/**
	 * Initialize the button Quit Full Screen
	 */
	private void initQuitFullScreenButton()
	{
		Bitmap btnImageQuitFullScreen = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonQuitFullScreen().getFileSource().getAbsoluteFilePath());
		_quitFullScreenButton.setImageBitmap(btnImageQuitFullScreen);
	}
	
	@Override
	public void onPreload()
	{
		// Full-screen mode restores the map state from the bundle given through setBundle. Inline
		// mode creates it from the hosting activity's intent extras.
		if(_googlePlayServiceAvailable){
			if(_isFullScreenEnabled){
				_iMap.onCreate(_bundle);
				initMap();
			}
			else{
				// onCreate and initMap run through SafeHandler, and this call waits for them to
				// finish. The toolbar and button setup below then sees a fully initialised map.
				SafeHandler.getInstance().postAndWait(new Runnable()
				{	
					@Override
					public void run()
					{
						_iMap.onCreate(((Activity) getContext()).getIntent().getExtras());
						
						initMap();	
					}
				});
			}
		}
		else if(_amazonMapsAvailable && _isFullScreenEnabled){
			buildAmazonMapView();
			initMap();
		}
		else{
			// Fallback when no map can be built: _iMap stays null, and onStart adds this layout
			// instead.
			buildFakeMap();
		}
		
		initToolBar();
		initFullScreenButton();
		initQuitFullScreenButton();
		setLoadContentState(Status.LoadState.Loaded);
	}
	
	@Override
	public void onLoad()
	{
		
	}
	
	@Override
	public void onActivityResume()
	{
		super.onActivityResume();
		// _iMap exists only when Google Play services are usable, or when Amazon maps are present
		// and this element is in full screen. Every lifecycle method uses this same test before
		// touching _iMap.
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)){
			_iMap.onResume();

			//Check if the permission was accept in the preference, to actualise the geolocalisation
			if(_hasOptionnelPermission && !_iMap.isGeolocEnabled())
			{
				_iMap.setGeolocalisation(true, false);
			}
		}	
	}
	
	@Override
	public void onActivityPause()
	{
		super.onActivityPause();
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)){
			_iMap.onPause();
			
			//Check if the permission was accept in the preference, to actualise the geolocalisation
			if(_hasOptionnelPermission && _iMap.isGeolocEnabled())
			{
				_iMap.setGeolocalisation(false, false);
			}
		}
	}
	
	@Override
	public void onStart()
	{
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)){
			addView(_iMap.getView());
			addView(_toolBarButton);
			// Full screen shows the quit button. Inline shows the full-screen button and resumes
			// the map here.
			if(_isFullScreenEnabled)
			{
				addView(_quitFullScreenButton);
			}
			else
			{
				addView(_fullScreenButton);
				_iMap.onResume();
			}
			if(_hasOptionnelPermission && !_iMap.isGeolocEnabled()){
				_iMap.setGeolocalisation(true, false);
			}
		}	
		else {
			addView(_fakeMapLayout);
		}
	}
	
	@Override
	public void onPause() 
	{
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)){
			_iMap.onPause();
			
			//Check if the permission was accept in the preference, to actualise the geolocalisation
			if(_hasOptionnelPermission && _iMap.isGeolocEnabled())
			{
				_iMap.setGeolocalisation(false, false);
			}
		}	
	}
	
	@Override
	public void onUnload()
	{
		
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)){
			_iMap.onPause();
			// The popup is dismissed so it does not stay attached after this element's views are
			// removed.
			_toolBarItemPopup.dismiss();
		}
		removeAllViews();
	}
	
	@Override
	public void onDestroy()
	{
		if(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled))
		{
			_toolBarItemPopup.dismiss();
			_iMap.onDestroy();
		}
	}
	
	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() 
	{
		return _gestureDetector;
	}
	
	@Override
	public void startFullscreen()
	{
		// Google full screen receives the current camera. Amazon full screen receives only the
		// description. Both use request code 6000.
		if(_googlePlayServiceAvailable){
			Intent intent = new Intent(getContext(), LEMapFullScreenActivity.class);
			// envoie la description
			intent.putExtra("ExtraDescription", _layoutElementDescription);
			// envoie la caméra
			intent.putExtra("ExtraCameraPosition", _iMap.getCameraPosition());
			((Activity) getContext()).startActivityForResult(intent, 6000);
		}
		else if(_amazonMapsAvailable){
			Intent intent = new Intent(getContext(), LEMapFullScreenAmazonActivity.class);
			// envoie la description
			intent.putExtra("ExtraDescription", _layoutElementDescription);
			
			((Activity) getContext()).startActivityForResult(intent, 6000);
		}
		
		((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
	}
	
	/**
	 * Does nothing when the fake map is shown, as _iMap is null then.
	 */
	public void goToLocation(double latitude, double longitude, float zoom, LEMapDescription.LEMapType mapType)
	{
		if (_iMap == null)
			return;
		
		_iMap.moveCameraTo(latitude, longitude, zoom);
		_iMap.changeMapType(mapType);
	}
	
	public ImageView getQuitFullScreenButton(){
		return _quitFullScreenButton;
	}
	
	public MapCameraPosition getCameraPosition()
	{
		return _iMap.getCameraPosition();
	}
	
	public void setFullScreenEnable(boolean isFullScreenEnabled){
		_isFullScreenEnabled = isFullScreenEnabled;
	}
	
	public void setBundle(Bundle bundle){
		_bundle = bundle;
	}
	
	public void updateMap(MapCameraPosition mapCamPos){
		_iMap.changeMapType(mapCamPos.getMapType());
		_iMap.moveCameraTo(mapCamPos.getLat(), mapCamPos.getLng(), mapCamPos.getZoom());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// The display size is read again so initToolBar sizes buttons for the new orientation.
		_deviceSize = DeviceUtils.getDisplaySize(getContext());
		
		if(!(_googlePlayServiceAvailable || (_amazonMapsAvailable && _isFullScreenEnabled)))
			return;
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			// The toolbar button is removed and added again so it is drawn above the map view
			// after the rebuild.
			removeView(_toolBarButton);
			_toolBarItemsLinearLayout.removeAllViews();
			initToolBar();
			addView(_toolBarButton);
			
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			_toolBarItemsLinearLayout.removeAllViews();
			removeView(_toolBarButton);
			
			initToolBar();
			addView(_toolBarButton);
		}
	}
	
	/**
	 * Check if the Google Plays' Components are available
	 * @return
	 */
	public boolean isGooglePlayServiceAvailable()
	{
		return _googlePlayServiceAvailable;
	}
	
	/**
	 * Check if the Amazon Maps' Components are available
	 * @return
	 */
	public boolean isAmazonMapsAvailable()
	{
		return _amazonMapsAvailable;
	}
	
	/**
	 * Check if the manifest has the permission
	 * @param permission
	 * 			the permission need to be checked
	 * @return
	 * 			true if the permission is accept
	 */
	private boolean checkIfManifestHasPermission(String permission)
	{
        // This checks a runtime grant of the permission, not only its declaration in the manifest.
        int res = getContext().checkCallingOrSelfPermission( permission );
        return (res == PackageManager.PERMISSION_GRANTED);

	}
	
	/**
	 * Check if the device support the OpenGL Version ES 2.0 or more
	 * @return
	 * 			true if it's ok
	 */
	private boolean detectOpenGLES20()
	{
		ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x20000 is ES 2.0 and any later version compares greater.
		return (info.reqGlEsVersion >= 0x20000);
	}
}
