/*
 * Shows one comic page as a movable, zoomable sprite and steers a camera over it. In guided mode
 * the camera frames scenes or shots and puts a translucent mask around the framed zone. In free
 * mode it follows the user's drag, fling and pinch gestures. Navigation changes reported by the
 * comic navigation model arrive in onComicNavigationChanged, which either re-frames with
 * adjustCameraPlayer or starts a page-change animation; when that animation ends, onDraw calls
 * loadPage, whose background task decodes the image and answers through pageLoadedWithSuccess or
 * pageLoadedWithError. All motion is held as start, current and end PageAnimation values plus
 * start, current and end mask rectangles, which onDraw interpolates from elapsed time and copies
 * into the page sprite. setComic must run before any navigation, and until the first page loads
 * only the wait sprite is drawn.
 */
package com.ralvavan.playerscreen.screenview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.playerscreen.AFGlobalConstantsPlayer;
import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.playerscreen.AFPlayerUtils;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationChangedEvent;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationModel;
import com.ralvavan.playerscreen.screenview.comicnavigation.AFOnComicNavigationListener;
import com.ralvavan.playerscreen.screenview.sprites.AFGifSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFInfoSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFPageSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFShotBorderSprite;
import com.ralvavan.playerscreen.screenview.sprites.AFWaitSprite;
import com.ralvavan.utils.transition.BDTransitionEasing;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

/**
 * AFPlayerView Class
 * 
 * This View is the gesture of the player. It is a little bit special, because
 * it doesn't draw a rectangle of view, but draw the visible part of the
 * comic.
 */
public class AFPlayerView extends View implements
AFOnComicNavigationListener, AFOnLoadPageListener
{
	/**
	 * Animation tags name the current phase. Every tag comparison in this class uses ==, so a tag
	 * matches only when the field holds one of these same constant objects.
	 */
	public static final String ANIMATION_TAG_BACKPAGE = "Animation Back Page Changing";
	public static final String ANIMATION_TAG_FORWARDPAGE = "Animation Forward Page Changing";
	public static final String ANIMATION_TAG_CHANGEPAGE = "Animation Change Changing";
	/**
	 * A guided page change runs as a 375 ms fade-out, then a page load, then a 375 ms fade-in.
	 */
	public static final String ANIMATION_TAG_CHANGEPAGEFADEOUT = "Animation Page Changing With Fade Out";
	public static final String ANIMATION_TAG_CHANGEPAGEFADEIN = "Animation Page Changing With Fade In";
	/**
	 * stopAnimation sets this tag when a CHANGEPAGE slide finishes. Because isGestureAllowed does
	 * not list it, gestures work again after that point.
	 */
	public static final String ANIMATION_TAG_ENDCHANGEPAGE = "Animation End Page Changing";
	public static final String ANIMATION_TAG_CHANGEPAGEFADEEND = "Animation Page End Fading";
	public static final String ANIMATION_TAG_MOVE = "Animation Moving";
	/**
	 * Set by loadPageIfReleased while a released page is reloaded in free mode. onDraw shows the
	 * centered loader2 while it is set.
	 */
	public static final String ANIMATION_TAG_LOADING_FREENAVIGATION = "Animation Loading In Free Navigation Mode";
	public static final String ANIMATION_TAG_OTHER = "Animation Other";
	
	/**
	 * Receives the IDs passed to onViewerPageActived. Nothing is sent while it is null.
	 */
	public OnViewerPageListener onViewerPageListener = null;
	public interface OnViewerPageListener{
		public void OnViewerPageActived(String pageID, String sceneID);
	}

	public void setOnViewerPageListener(
			OnViewerPageListener onViewerPageListener) {
		this.onViewerPageListener = onViewerPageListener;
	}
	
	public void onViewerPageActived(String pageID, String sceneID){
		if(onViewerPageListener!=null){
			onViewerPageListener.OnViewerPageActived(pageID, sceneID);
		}
	}
		
	/**
	 * Pinch offsets that addZoom derives from the pinch center and the free-mode scale. zoomEnd
	 * folds them into the final page position.
	 */
	float _offsetCenterScaleX = 0;
	float _offsetCenterScaleY = 0;
	/**
	 * Pinch center in page coordinates, captured on the first zoomChanged of a gesture. Null means
	 * no pinch is in progress, and zoomEnd then does nothing.
	 */
	private Point _centerScale = null;
	
	// Multitouch
	private AFMultitouchWrapper _multiTouchWrapper;
	
	/** Constant for zoom **/
	private static final float ZOOM_MAX = 3;
	

	
	/** Gesture on the view **/
	private AFPlayerGesture _playerGesture = new AFPlayerGesture(this);
	/**
	 * Taps, scrolls and flings go to _playerGesture. The constructor also registers it for double
	 * taps.
	 */
	private GestureDetector _gestureDetector = new GestureDetector(_playerGesture);
	
	/** Sprites of view **/
	private AFInfoSprite _informationMode;
	private AFWaitSprite _waitSprite;
	private AFGifSprite _loader;
	private AFGifSprite _loader2;
	/**
	 * Rounded background 6 px wider and taller than loader2. Both are centered on the screen, so
	 * it leaves a 3 px rim on each side of the animation.
	 */
	private RectF _loader2Background;
	private Paint _paintLoader2Background;
	private AFPageSprite _page;
	/**
	 * Borders of the shots drawn over a zoomed-out scene in shot navigation. adjustCameraPlayer
	 * fills the list, and the borders are displayed when the MOVE animation ends.
	 */
	public Vector<AFShotBorderSprite> _shotsDrawing;
	private Paint _shotPaint;
	
	/**
	 * Page position when the current pinch started. zoomChanged stores it, and addZoom and zoomEnd
	 * compute from it.
	 */
	private float _lastPageX;
	private float _lastPageY;
	
	/** Comic Navigation Controller **/
	private AFComicNavigationModel _comicNavigation;
	
	/**
	 * Concatenated directly with the page file name, so it must carry any trailing separator
	 * itself.
	 */
	private String _dirPathComic;

	/** Page animation **/
	private PageAnimation _startPageAnimation;
	/**
	 * _currPageAnimation holds the value interpolated for the latest frame. _endPageAnimation is
	 * the target that gestures, camera framing and limits write. When no animation runs, onDraw
	 * applies the target directly.
	 */
	private PageAnimation _currPageAnimation;
	private PageAnimation _endPageAnimation;

	/** Mask Rectangles **/
	private Rect _startRectMaskTop;
	/**
	 * Four bands surround the framed zone. Top and bottom span the full width; left and right span
	 * only between them. onDraw interpolates only the inner edge of each band.
	 */
	private Rect _currRectMaskTop;
	private Rect _endRectMaskTop;
	private Rect _startRectMaskBottom;
	private Rect _currRectMaskBottom;
	private Rect _endRectMaskBottom;
	private Rect _startRectMaskLeft;
	private Rect _currRectMaskLeft;
	private Rect _endRectMaskLeft;
	private Rect _startRectMaskRight;
	private Rect _currRectMaskRight;
	private Rect _endRectMaskRight;

	/** Boolean for limit the animation **/
	private boolean _isModeFreeNavigation;
	/**
	 * Base zoom used by adjustCameraPlayer for bounds computations, and kept across free-mode page
	 * changes so the next page enters at the same scale.
	 */
	private float _currentZoom;
	private boolean _isAnimationRunning;
	/**
	 * Stays set after an animation ends. onDraw reads the leftover tag to decide whether the next
	 * page must be loaded.
	 */
	private String _animationTag;
	/**
	 * True from loadPage until a load result arrives. It stops onDraw from starting a second load
	 * of the same page.
	 */
	private boolean _isPageLoading;
	private boolean _isPlayerReady;
	private boolean _isPlayerStarted;

	/** Time and timer for the animation **/
	private long _startTime;
	/**
	 * Milliseconds for position and zoom animations; the fades use a fixed 375 ms. stopAnimation
	 * resets it to 750.
	 */
	private int _duration;

	/** Paint Object for the mask **/
	private Paint _maskPaint;

	/** Temporary **/
	private Rect mergeBoundsScene;
	private Rect mergeBoundsShot;
	private Rect currentMergeBoundsScene;
	private Rect currentMergeBoundsShot;
	/**
	 * Scene zone of the latest scene framing. It is passed, with lastCurrentZoom, to
	 * centerCameraPlayer2 when a shot is framed afterwards.
	 */
	private Rect _lastMergeBoundsScene;
	private float lastCurrentZoom;

	/** FPS **/
	private int _numberOfFrames;
	
	private Bitmap _rightArrow;
	private Bitmap _leftArrow;	
	/**
	 * releaseMemoryPage saves the mask flag in _isDisplayMaskLast and hides the mask.
	 * calculateBeginPagePosition restores the flag after the reload.
	 */
	private boolean _isDisplayMask;
	private boolean _isDisplayMaskLast;
	/**
	 * Easing code passed to BDTransitionEasing for every interpolation. stopAnimation resets it to
	 * CUBIC_IN whenever a running animation stops.
	 */
	private int _transition = BDTransitionEasing.CUBIC_IN;
	private boolean _isTrackballActivate;

	public AFPlayerView(Context context)
	{
		super(context);
		_gestureDetector.setOnDoubleTapListener(_playerGesture);
		
		// Multitouch
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
		{
			// The multitouch wrapper exists only on ECLAIR or newer. On older systems it stays
			// null and pinch zoom is unavailable.
			_multiTouchWrapper = new AFMultitouchWrapper();
			_multiTouchWrapper.setOnScaleCustomListener(_playerGesture);
		}
		
		// Focus is needed for onKeyDown to receive the trackball direction keys.
		setFocusable(true);
		requestFocusFromTouch();
		
		// LoadPageThread reports its result through this field, so page loads end in this view's
		// pageLoadedWithSuccess or pageLoadedWithError.
		onLoadPageListener = this;
		
		initialize();
	}

	/**
	 * Resets the navigation state and builds paints, sprites and resources. The wait sprite is
	 * displayed here so onDraw shows it until the first page arrives.
	 */
	private void initialize()
	{
		// Initialize variable
		_page = null;
		_comicNavigation = null;
		_startPagePosition = null;
		_shotsDrawing = new Vector<AFShotBorderSprite>();

		_startPageAnimation = new PageAnimation(0, 0, 1);
		_currPageAnimation = new PageAnimation(0, 0, 1);
		_endPageAnimation = new PageAnimation(0, 0, 1);
		
		// The start, current and end references share one Rect here, so a write to one shows in
		// all three. stopAnimation or generateMask later replace them with separate copies.
		_endRectMaskTop = new Rect();
		_currRectMaskTop = _endRectMaskTop;
		_startRectMaskTop = _endRectMaskTop;

		_endRectMaskBottom = new Rect();
		_currRectMaskBottom = _endRectMaskBottom;
		_startRectMaskBottom = _endRectMaskBottom;

		_endRectMaskLeft = new Rect();
		_currRectMaskLeft = _endRectMaskLeft;
		_startRectMaskLeft = _endRectMaskLeft;

		_endRectMaskRight = new Rect();
		_currRectMaskRight = _endRectMaskRight;
		_startRectMaskRight = _endRectMaskRight;

		_duration = 750;
		_currentZoom = 1;
		_isModeFreeNavigation = false;
		_isAnimationRunning = false;
		_isPageLoading = false;
		_isPlayerReady = false;
		_isPlayerStarted = false;

		_maskPaint = new Paint();
		_maskPaint.setStrokeWidth(1);
		// Mask fill is half-transparent light gray (alpha 128), so the masked page stays visible.
		_maskPaint.setColor(Color.argb(128, 200, 200, 200));
		_maskPaint.setStyle(Paint.Style.FILL);

		_shotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_shotPaint.setStrokeWidth(5);
		_shotPaint.setStyle(Paint.Style.STROKE);
		_shotPaint.setColor(Color.argb(255, 255, 235, 115));
		
		_rightArrow = AFPlayerRessources.getInstance(getContext()).right_arrow;
		_leftArrow = AFPlayerRessources.getInstance(getContext()).left_arrow;

		_loader = new AFGifSprite();
		_loader.setMovie(AFPlayerRessources.getInstance(getContext()).loading_changepage);
		
		_loader2 = new AFGifSprite();
		_loader2.setMovie(AFPlayerRessources.getInstance(getContext()).loading_changepage_freenavigation);
		_loader2Background = new RectF(0, 0, _loader2.width + 6f, _loader2.height + 6f);
		_paintLoader2Background = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintLoader2Background.setColor(Color.rgb(21, 99, 145));
		_paintLoader2Background.setStyle(Paint.Style.FILL);
		
		_informationMode = new AFInfoSprite(getContext(), 
												AFPlayerRessources.getInstance(getContext()).info_background,  
												AFLocalizedStrings.getInstance().getString("mode_guided_navigation"));
		
		_waitSprite = new AFWaitSprite(getContext(), 
												AFPlayerRessources.getInstance(getContext()).info_background,  
												AFLocalizedStrings.getInstance().getString("loading_player"));
		_waitSprite.display();
		
		_isDisplayMask = true;
		_isTrackballActivate = false;		
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks. The stream is closed in the
	 * finally block even when a read throws, and a null stream yields an empty string.
	 */
	public String convertStreamToString(InputStream is) throws IOException
	{
		if (is != null)
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try
			{
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			}
			finally
			{
				is.close();
			}

			return writer.toString();
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Recycles only the bitmap. The sprite object stays, so isReleasedMemoryPage can later detect
	 * the recycled bitmap.
	 */
	public void releaseMemory()
	{
		if(_page != null)
			_page.recycleBitmap();
	}
	
	/**
	 * Release memory and hide the mask
	 */
	public void releaseMemoryPage()
	{
		// In guided mode it also hides the mask and remembers the previous setting for
		// calculateBeginPagePosition to restore after the reload.
		if(_page != null)
			_page.recycleBitmap();
		
		if (!isModeFreeNavigation())
		{
			_isDisplayMaskLast = _isDisplayMask;
			_isDisplayMask = false;
		}
	}
	
	/**
	 * Call this method before draw.
	 * @param comic			Object Comic or Mag
	 * @param dirPathComic	Directory of the comic files
	 * @param pageID		Identifier of the Page (null for the first page)
	 * @param sceneID		Identifier of the Scene (null for the first scene)
	 */
	public void setComic(AveComic comic, String dirPathComic, String pageID, String sceneID)
	{		
		_dirPathComic = dirPathComic;
		// firstDraw blocks drawing and gestures until the first page of this comic has loaded.
		firstDraw = true;
		_isPlayerReady = true;
		_startPagePosition = null;
		// Snaps any running animation to its end values before the model is replaced.
		stopAnimation(false);
		_comicNavigation = new AFComicNavigationModel(comic);
		// The position is applied only when both IDs are given; otherwise the new model keeps its
		// own starting position.
		if (pageID != null && sceneID != null)
		{
			_comicNavigation.setPositionInComic(pageID, sceneID);
		}
		// Nothing is loaded here. startGuidedNavigation or startFreeNavigation must be called to
		// load the first page.
		_comicNavigation.addComicNavigationListener(this);
	}
	
	public void startFreeNavigation(float x, float y, float zoom)
	{
		// Set before loadPage because the load finishes asynchronously. pageLoadedWithSuccess then
		// applies this position instead of computing a framing.
		_startPagePosition = new PageAnimation(x, y, zoom);
		_playerGesture.setIsMovingInFreeNavigationMode(true);
		
		stopAnimation(false);
		enableModeFreeNavigation();
		loadPage(true);
	}
	
	public void startGuidedNavigation()
	{
		stopAnimation(false);
		loadPage(true);
	}
	
	public void setDisplayMask(boolean activate)
	{
		// Sets the saved value too, so a later restore in calculateBeginPagePosition keeps this
		// choice.
		_isDisplayMask = activate;
		_isDisplayMaskLast = activate;
	}
	
	public void setTrackballActivate(boolean activate)
	{
		_isTrackballActivate = activate;
	}
	
	/**
	 * True from construction and from setComic until a page load succeeds.
	 */
	private boolean firstDraw = true;

	public String getAnimationTag()
	{
		return _animationTag;
	}

	/**
	 * Returns false during slide-out, slide-in and both fades, and before the first page is shown.
	 * MOVE, OTHER and the end tags allow gestures.
	 */
	public boolean isGestureAllowed()
	{
		return (_animationTag != AFPlayerView.ANIMATION_TAG_BACKPAGE && 
				_animationTag != AFPlayerView.ANIMATION_TAG_FORWARDPAGE &&
				_animationTag != AFPlayerView.ANIMATION_TAG_CHANGEPAGE && 
				_animationTag != AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEIN &&
				_animationTag != AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT && 
				!firstDraw);
	}
	
	public boolean isPlayerReady()
	{
		return _isPlayerReady;
	}
	
	public boolean isPlayerStarted()
	{
		return firstDraw;
	}
	
	public AFComicNavigationModel getComicNavigationController()
	{
		return _comicNavigation;
	}

	/**
	 * Ignored while a page is sliding out. Otherwise it freezes the running animation at its
	 * current frame, clears the pinch center so the next zoomChanged captures a new one, and
	 * switches to free mode.
	 */
	public void zoomBegin()
	{
		if (_animationTag != AFPlayerView.ANIMATION_TAG_FORWARDPAGE && _animationTag != AFPlayerView.ANIMATION_TAG_BACKPAGE)
		{
			stopAnimation(true);
			_centerScale = null;
			enableModeFreeNavigation();
		}
	}

	/**
	 * Folds the pinch scale into page.zoom and the position target, then clamps and animates
	 * there. Example: lastPageX 100, offset -50, scale 2 gives 100 + (-100) - (100 - 200) = 100.
	 */
	public void zoomEnd()
	{
		if (_centerScale != null)
		{
			_centerScale = null;
			float scale = _page.getZoomInFreeMode();
			_page.resetZoomInFreeMode();
			_endPageAnimation.x = _lastPageX + _offsetCenterScaleX * scale - (_lastPageX - _lastPageX * scale);
			_endPageAnimation.y = _lastPageY + _offsetCenterScaleY * scale - (_lastPageY - _lastPageY * scale);
			_endPageAnimation.zoom = _page.zoom * scale;
			limitPagePosition(_endPageAnimation.x, _endPageAnimation.y,
					_endPageAnimation.zoom, 0f, 0f, false);
			startAnimation(AFPlayerView.ANIMATION_TAG_OTHER);
			this.invalidate();
		}
	}
	
	/**
	 * A scaleFactor of 1.1 becomes addZoom(0.1). On the first call of a pinch, the focus is
	 * converted to page coordinates and the page position is recorded, with offsets cleared.
	 */
	public void zoomChanged(float scaleFactor, float focusX, float focusY){
		
		if (_centerScale == null)
		{
			_centerScale = _page.convertPointScreenToPage(new Point((int) focusX, (int) focusY));
			_lastPageX = _page.x;
			_lastPageY = _page.y;
			_offsetCenterScaleX = 0;
			_offsetCenterScaleY = 0;
			// Logs the pinch center in screen and page coordinates.
			Log.e("PlayerView", "reelCenter:" + focusX + "," + focusY);
			Log.e("PlayerView", "centerScale:" + _centerScale.x + "," + _centerScale.y);
		}
		addZoom(scaleFactor - 1, _centerScale);
		
		
	}
	
	/**
	 * A change is accepted when zooming in, or when the resulting page still exceeds the screen
	 * minus 40 px in at least one dimension. It also requires the total zoom to stay below
	 * ZOOM_MAX. Example: page.zoom 1.5 with free factor 1.8 plus 0.3 gives 3.15, which is refused.
	 */
	public void addZoom(float zoom, Point pCenterScreen){
		
		if (isBoudsPageBiggestBoundsScreen(_page.zoom * (_page.getZoomInFreeMode() + zoom), true)
				|| zoom > 0)
		{
			
			if (_page.zoom * (_page.getZoomInFreeMode() + zoom) < ZOOM_MAX)
			{
				_page.setZoomInFreeMode(zoom, pCenterScreen);
				// Offset that keeps the pinch center in place: (c - c*s)/s. Example: center x 100
				// and scale 2 give (100 - 200)/2 = -50.
				_offsetCenterScaleX = (pCenterScreen.x - pCenterScreen.x * _page.getZoomInFreeMode()) * 1f / _page.getZoomInFreeMode();
				_offsetCenterScaleY = (pCenterScreen.y - pCenterScreen.y * _page.getZoomInFreeMode()) * 1f / _page.getZoomInFreeMode();
				Log.e("PlayerView", "Offset " + _offsetCenterScaleX + ":" + _offsetCenterScaleY);
				_endPageAnimation.x = _lastPageX + _offsetCenterScaleX;
				_endPageAnimation.y = _lastPageY + _offsetCenterScaleY;
		    }
			
			
		}
		
		// The view is redrawn even when the change was refused.
		invalidate();
	}

	public void addMove(float distanceX, float distanceY)
	{
		// Scroll distances are subtracted, so dragging right (negative distanceX) moves the page
		// right.
		_endPageAnimation.x = _page.x - distanceX;
		_endPageAnimation.y = _page.y - distanceY;
		// lastMoveActive true lets the page go past its edges with resistance and sets the
		// page-turn arrow flags. It does not snap the page back.
		limitPagePosition(_currPageAnimation.x, _currPageAnimation.y, _currPageAnimation.zoom,
				 distanceX,  distanceY, true);
		invalidate();
	}

	public void animationMove(float velocityX, float velocityY)
	{
		// The running animation is frozen at its current frame even when no fling follows.
		stopAnimation(true);
		// The fling only starts when a velocity coefficient exceeds 0.1, that is 240 px/s.
		// Example: velocityX 1200 gives 0.5, a 150 px glide and 1500*(0.33+0.33) = 990 ms.
		float velocityXCoeff = velocityX / 2400;
		float velocityYCoeff = velocityY / 2400;
		if (velocityXCoeff > 0.1 || velocityYCoeff > 0.1)
		{
			_endPageAnimation.x = _page.x + velocityXCoeff * 300;
			_endPageAnimation.y = _page.y + velocityYCoeff * 300;
			_duration = (int) (1500 * (0.33 + Math.max(velocityXCoeff, velocityYCoeff) * 0.66));

			limitPagePosition(_currPageAnimation.x, _currPageAnimation.y,
					_currPageAnimation.zoom, 0f, 0f, false);
			_transition = BDTransitionEasing.CUBIC_IN;
			startAnimation(AFPlayerView.ANIMATION_TAG_OTHER);
			invalidate();
		}
	}
	
	public void animationChangePage(AFComicNavigationModel.DirectionReading direction){
		stopAnimation(true);
		
			if(_isModeFreeNavigation){
				
				// In free mode the page slides off screen at its current zoom. The zoom is stored
				// in _currentZoom so calculateBeginPagePosition brings the next page in at the
				// same scale.
				float zoom = _endPageAnimation.zoom;
				
				Rect boundsScreen = this.getBoundsScreen();
				_currentZoom = zoom;
				
				if (direction == AFComicNavigationModel.DirectionReading.Back){
					// Back moves the page past the right edge by 20 px; forward moves it 20 px
					// beyond the left edge. Once the slide ends, onDraw sees the tag and calls
					// loadPage.
					_endPageAnimation.x = boundsScreen.width() + 20;
					startAnimation(AFPlayerView.ANIMATION_TAG_BACKPAGE);
				} else{
					_endPageAnimation.x = -(_page.width * zoom + 20f);
					startAnimation(AFPlayerView.ANIMATION_TAG_FORWARDPAGE);
				}
			}else{
				// Guided mode hides the mask and fades the page out. onDraw loads the next page
				// when the fade ends.
				_isDisplayMask = false;
				startAnimation(AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT);
			}
		
		this.invalidate();
	}
	
	/**
	 * Stop the movement when the page is blocked.
	 * 
	 * @param currentPageX		The position X of the page
	 * @param currentPageY		The position Y of the page
	 * @param currentPageZoom	The Zoom Factor of the page
	 * @param _lastMoveX
	 * @param _lastMoveY
	 * @param lastMoveActive
	 * @return a boolean to say if the position be modified
	 */
	public boolean limitPagePosition(float currentPageX, 
									 float currentPageY,
									 float currentPageZoom,
									 float _lastMoveX,
									 float _lastMoveY,
									 boolean lastMoveActive)
	{
		// Adjusts _endPageAnimation in place and records the given values as the animation start.
		// With lastMoveActive false it snaps the target: a narrower page is centered, and a wider
		// page has no gap at either edge. With lastMoveActive true (dragging) it only resists
		// overshoot and sets the page-turn arrow flags. It returns true when any adjustment was
		// made, which onTouchEvent uses to animate back.
		boolean isLimitApplied = false;
		Rect boundsScreen = getBoundsScreen();
		
		// Integer division; an 800 px wide screen gives a 100 px overshoot needed to arm a page
		// turn.
		float marginChangePage = (boundsScreen.width()/8);
		// Adding back two thirds of the drag delta leaves one third of the finger movement.
		// Example: page.x 0 and distanceX -30 give 30, then 30 - 20 = 10.
		float coeffElasticityChangePage = (2f/3f);
		
		float newZoom = currentPageZoom;		

		_startPageAnimation.x = currentPageX;
		_startPageAnimation.y = currentPageY;
		_startPageAnimation.zoom = currentPageZoom;
		
		// The page is narrower than the screen, so its resting x is the centered gap (screen width
		// - page width)/2.
		if (_page.width * newZoom < boundsScreen.width())
		{
			if(lastMoveActive == false){
				_endPageAnimation.x = (boundsScreen.width() - _page.width * newZoom) / 2;
				isLimitApplied = true;
			}else if(
						(_endPageAnimation.x > ((boundsScreen.width() - _page.width * newZoom) / 2)) 
						
					)
					{
						
						// The page is right of center and still being pushed right, so resistance
						// applies.
						if(		_lastMoveX < 0					
								)
						{
							_endPageAnimation.x += _lastMoveX * coeffElasticityChangePage;
							isLimitApplied = true;
						}
						
											
						// The back arrow arms once the page passes center plus the margin.
						if(_endPageAnimation.x < ((boundsScreen.width() - _page.width * newZoom) / 2) + marginChangePage 
								)
						{
							isBackOnePage = false;
						}else{
							isBackOnePage = true;
						}						
					
							
					}else if( 
							(_endPageAnimation.x + _page.width * newZoom
									< boundsScreen.width()
											- (boundsScreen.width() - _page.width * newZoom)
											/ 2)
							)
							{
						
						// The mirror case: the page is left of center and pushed left, which
						// resists and can arm the forward arrow.
						if(
								_lastMoveX > 0
							)
						{
							_endPageAnimation.x += _lastMoveX * coeffElasticityChangePage;
							isLimitApplied = true;
						}
						
						if(_endPageAnimation.x + _page.width * newZoom 
								> boundsScreen.width() - (boundsScreen.width() - _page.width * newZoom) / 2 - marginChangePage
								)
						{
							isForwarOnePage = false;
						}else{
							isForwarOnePage = true;
						}
						
						

					}				
					else
					{
						// Exactly centered: the target is written again and reported as adjusted.
						_endPageAnimation.x = (boundsScreen.width() - _page.width * newZoom) / 2;
						isLimitApplied = true;
					}
			} else
			{
				// The page is wider than the screen, and its left edge has come inside the screen.
				if (_endPageAnimation.x > 0)
				{
					
					if(lastMoveActive == false)
					{
						_endPageAnimation.x = 0;
						isLimitApplied = true;
					}else{
						
						if(_lastMoveX < 0)
						{
							_endPageAnimation.x += _lastMoveX *coeffElasticityChangePage;
							isLimitApplied = true;
						}
						
						// Example on an 800 px screen: the back arrow arms once the left edge is
						// 100 px or more inside.
						if(_endPageAnimation.x < marginChangePage )
						{
							isBackOnePage = false;
						}else{
							isBackOnePage = true;
						}
						
					}
						
					
					
				} 

				// The right edge has come inside the screen. A snap aligns it with the screen
				// edge; a drag resists and may arm the forward arrow.
				if (_endPageAnimation.x + _page.width * newZoom < boundsScreen.width())
				{
										
					if(lastMoveActive == false)
					{					
						_endPageAnimation.x = boundsScreen.width() - _page.width * newZoom;
						isLimitApplied = true;
					}else{
						
						if(_lastMoveX > 0)
						{
							_endPageAnimation.x += _lastMoveX * coeffElasticityChangePage;
							isLimitApplied = true;
						}				
						
						if(_endPageAnimation.x + _page.width * newZoom > boundsScreen.width() - marginChangePage)
						{ 
							isForwarOnePage = false;
						}else{
							isForwarOnePage = true;
						}
						
					}
					
					
				} 					
			}

			// The vertical rules mirror the horizontal ones, but without the two-thirds factor and
			// without arrows.
			if (_page.height * newZoom < boundsScreen.height())
			{
				float margin = (boundsScreen.height() - _page.height * newZoom) / 2;
				if(lastMoveActive == false)
				{
					_endPageAnimation.y = margin;
					isLimitApplied = true;
				}else if (_endPageAnimation.y > margin)
				{					
					if(_lastMoveY < 0)
					{
						// Adding the full delta back cancels the move. Example: page.y 0 and
						// distanceY -30 give 30, then 0, so no vertical overshoot happens.
						_endPageAnimation.y += _lastMoveY;
						isLimitApplied = true;
					}
				} else if (_endPageAnimation.y + _page.height * newZoom < (boundsScreen.height() - margin))
				{
					
					if(_lastMoveY > 0)
					{
						_endPageAnimation.y += _lastMoveY;
						isLimitApplied = true;
					}
				} else
				{
					// Exactly centered vertically: the centered y is written again.
					_endPageAnimation.y = (boundsScreen.height() - _page.height * newZoom) / 2;
					isLimitApplied = true;
				}
			} else
			{
				// The page is taller than the screen; the top edge is clamped to 0 on a snap, and
				// overshoot is cancelled while dragging.
				if (_endPageAnimation.y > 0)
				{
					if(lastMoveActive == false)
					{
						_endPageAnimation.y = 0;
						isLimitApplied = true;
					}else
					{
						if(_lastMoveY < 0)
						{
							_endPageAnimation.y += _lastMoveY;
							isLimitApplied = true;
						}
					}
				} 

				// The bottom edge has come inside the screen; the page is aligned to the screen
				// bottom on a snap, and overshoot is cancelled while dragging.
				if (_endPageAnimation.y + _page.height * newZoom < boundsScreen.height())
				{
					if(lastMoveActive == false)
					{
						_endPageAnimation.y = boundsScreen.height() - _page.height * newZoom;
						isLimitApplied = true;
					}else
					{
						if(_lastMoveY > 0)
						{
							_endPageAnimation.y += _lastMoveY;
							isLimitApplied = true;
						}
					}
				} 
			}
		
		return isLimitApplied;
	}
	
	/**
	 * Slack in pixels used by isBoudsPageBiggestBoundsScreen when withPadding is true.
	 */
	int paddingLimit = 40;
	/**
	 * Set during drags by limitPagePosition, drawn as arrows by onDraw, and turned into a page
	 * step, then cleared, on ACTION_UP in onTouchEvent.
	 */
	boolean isBackOnePage = false;
	boolean isForwarOnePage = false;
	/**
	 * Returns false only when the scaled page fits inside the screen minus the padding in both
	 * dimensions. Example: on 800x480 with padding 40, a 700x400 page gives false.
	 */
	public boolean isBoudsPageBiggestBoundsScreen(float newZoom, boolean withPadding)
	{
		Rect boundsScreen = getBoundsScreen();
		boolean result;
		
		int padding = paddingLimit;
		if(!withPadding)
		{
			padding = 0;
		}
		
		if (_page.width * newZoom < boundsScreen.width() - padding
				&& _page.height * newZoom < boundsScreen.height() - padding){
			result = false; 
		}
		else { 
			result = true;
		}
		return result;
	}
	
	public void enableModeFreeNavigation()
	{
		if (!_isModeFreeNavigation)
		{
			_isModeFreeNavigation = true;
			// The running flag is cleared without copying values, so the next frame jumps straight
			// to _endPageAnimation.
			_isAnimationRunning = false;
			_informationMode.setMessage(AFLocalizedStrings.getInstance().getString("mode_free_navigation"));
			_informationMode.display();
			
			invalidate();
		}
	}

	public void disableModeFreeNavigation()
	{
		if (_isModeFreeNavigation)
		{
			// The current frame is kept, then the masks collapse to zero-thickness bands at the
			// screen edges. adjustCameraPlayer copies these as mask start values, so the bands
			// grow inward during the MOVE animation.
			stopAnimation(true);
			_isModeFreeNavigation = false;
			_currentZoom = _page.zoom;
			Rect boundsScreen = getBoundsScreen();
			_currRectMaskTop.left = 0;
			_currRectMaskTop.top = 0;
			_currRectMaskTop.right = boundsScreen.width();
			_currRectMaskTop.bottom = 0;

			_currRectMaskBottom.left = 0;
			_currRectMaskBottom.top = boundsScreen.height();
			_currRectMaskBottom.right = boundsScreen.width();
			_currRectMaskBottom.bottom = boundsScreen.height();

			_currRectMaskLeft.left = 0;
			_currRectMaskLeft.top = 0;
			_currRectMaskLeft.right = 0;
			_currRectMaskLeft.bottom = boundsScreen.height();

			_currRectMaskRight.left = boundsScreen.width();
			_currRectMaskRight.top = 0;
			_currRectMaskRight.right = boundsScreen.width();
			_currRectMaskRight.bottom = boundsScreen.height();
			
			
			_informationMode.setMessage(AFLocalizedStrings.getInstance().getString("mode_guided_navigation"));
			_informationMode.display();
			
			adjustCameraPlayer(true);
			invalidate();
		}
	}

	public boolean isModeFreeNavigation()
	{
		return _isModeFreeNavigation;
	}
	
	public boolean isAnimationRunning()
	{
		return _isAnimationRunning;
	}
	
	public void setPositionInComic(String pageID, String sceneID)
	{
		if (_comicNavigation != null)
			_comicNavigation.setPositionInComic(pageID, sceneID);
	}
	
	public String getCurrentPageID()
	{
		return (_comicNavigation != null) ? _comicNavigation.getCurrentPage().getPageID() : null;
	}
	
	public String getCurrentSceneID()
	{
		return (_comicNavigation != null) ? _comicNavigation.getCurrentScene().getSceneID() : null;
	}
	
	/**
	 * The three free-navigation getters return -1 outside free mode. The zoom getter combines the
	 * base zoom with the pinch factor.
	 */
	public float getXInFreeNavigation()
	{
		return isModeFreeNavigation() ? _page.x : -1;	
	}
	
	public float getYInFreeNavigation()
	{
		return isModeFreeNavigation() ? _page.y : -1;	
	}
	
	public float getZoomInFreeNavigation()
	{
		return isModeFreeNavigation() ? _page.zoom * _page.getZoomInFreeMode() : -1;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus){
		super.onWindowFocusChanged(hasWindowFocus);
		Log.e("PlayerView", "WindowFocus:" + hasWindowFocus());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Click zones and sprite positions depend on the view size, so they are recomputed first.
		_playerGesture.initializeClickZones();
		
		_informationMode.setPosition(w / 2, 30);
		_waitSprite.setPosition(w / 2, 30);
		_loader2.x = (w - _loader2.width) / 2f;
		_loader2.y = (h - _loader2.height) / 2f;
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Before the first page is shown there is nothing to reposition.
		if (!firstDraw)
		{			
			if (!this.isModeFreeNavigation())
			{
				Log.e("adjustCameraPlayer", "adjustCameraPlayeradjustCameraPlayeradjustCameraPlayer");
				// Guided mode recomputes the framing for the new size without animation.
				adjustCameraPlayer(false);
			}
			else
			{

					// Free mode shifts the target by half the size change to keep the same center,
					// then clamps it. Example: width 800 to 480 moves x by -160.
					_endPageAnimation.x += ((w - oldw) / 2);
					_endPageAnimation.y += ((h - oldh) / 2);

					limitPagePosition(_endPageAnimation.x, _endPageAnimation.y,
							_endPageAnimation.zoom, 0f, 0f, false);
				
			}
			invalidate();
		}
	}

	/**
	 * Page quality is lowered for the duration of the motion; stopAnimation calls enableQuality.
	 * The start time drives onDraw's interpolation.
	 */
	public void startAnimation(String TAG)
	{

		if(_page != null)
			_page.disableQuality();
		
		_startTime = System.currentTimeMillis();
		_isAnimationRunning = true;
		_animationTag = TAG;

		// Slides show the side loader, and a fade-out starts the centered loader2. Other tags
		// start no loader.
		if (_animationTag == AFPlayerView.ANIMATION_TAG_FORWARDPAGE
				|| _animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE)
			_loader.start();
		if (_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT){
			_loader2.start();
		}
			
	}

	/**
	 * Does nothing unless an animation is running. With currentValuesKept the page freezes at its
	 * current frame; otherwise it jumps to the end values. Start, current and end are then made
	 * equal, and the masks become separate Rect copies.
	 */
	public void stopAnimation(boolean currentValuesKept)
	{
		if (_isAnimationRunning)
		{
			if(_page != null)
				_page.enableQuality();
			
			if (currentValuesKept)
			{
				_endPageAnimation.x = _page.x;
				_endPageAnimation.y = _page.y;
				_endPageAnimation.zoom = _page.zoom;

				_endRectMaskLeft = new Rect(_currRectMaskLeft);
				_endRectMaskTop = new Rect(_currRectMaskTop);
				_endRectMaskRight = new Rect(_currRectMaskRight);
				_endRectMaskBottom = new Rect(_currRectMaskBottom);
			}

			_currPageAnimation.x = _startPageAnimation.x = _endPageAnimation.x;
			_currPageAnimation.y = _startPageAnimation.y = _endPageAnimation.y;
			_currPageAnimation.zoom = _startPageAnimation.zoom = _endPageAnimation.zoom;

			_startRectMaskLeft = new Rect(_endRectMaskLeft);
			_startRectMaskTop = new Rect(_endRectMaskTop);
			_startRectMaskRight = new Rect(_endRectMaskRight);
			_startRectMaskBottom = new Rect(_endRectMaskBottom);
			_currRectMaskLeft = new Rect(_endRectMaskLeft);
			_currRectMaskTop = new Rect(_endRectMaskTop);
			_currRectMaskRight = new Rect(_endRectMaskRight);
			_currRectMaskBottom = new Rect(_endRectMaskBottom);

			_isAnimationRunning = false;
			
			// Easing and duration return to their defaults every time a running animation stops.
			_transition = BDTransitionEasing.CUBIC_IN;//Default transition
			_duration = 750;
			
			if(_page != null)
			{				
				_page.x = _endPageAnimation.x;
				_page.y = _endPageAnimation.y;
				_page.zoom = _endPageAnimation.zoom;
			}
			
			// Only CHANGEPAGE and FADEIN change their tag here. FADEOUT, FORWARDPAGE and BACKPAGE
			// keep theirs so onDraw can start the next page load.
			if (_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGE)
			{
				_animationTag = AFPlayerView.ANIMATION_TAG_ENDCHANGEPAGE;
				_loader.stop();
			}

			if(_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEIN)
			{
				_animationTag = AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEEND;
				_loader2.stop();
			}
			
			if(_animationTag == AFPlayerView.ANIMATION_TAG_LOADING_FREENAVIGATION)
			{
				_loader2.stop();
			}
			
			// Shot borders appear only once the camera move that framed them has finished.
			if (_animationTag == AFPlayerView.ANIMATION_TAG_MOVE)
				for (AFShotBorderSprite shotBorder : _shotsDrawing)
				{
					shotBorder.display();
				}

			// FPS
			Log.i("PlayerView Animation", "" + _numberOfFrames
					+ " frames has been displayed");
		}
	}

	/**
	 * Stops first so a running animation does not switch easing midway. The value lasts until
	 * stopAnimation next resets it.
	 */
	public void setTransition(int transition) {
		
		this.stopAnimation(false);

		this._transition = transition;
		
		this.invalidate();
	}
	
	
	/**
	 * Clamped to 100..5000 ms; for example 50 becomes 100 and 9000 becomes 5000.
	 */
	public void setDuration(int duration) {
		
		this.stopAnimation(false);
		
		if(duration<100)
			duration=100;
		
		if(duration>5000)
			duration=5000;
		
		this._duration = duration;
		
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Nothing of the page is drawn before the first load completes.
		if (_page != null && !firstDraw)
		{
			boolean moreAnimation = false;
			if (_isAnimationRunning)
			{
				long deltaTimeAnimation = System.currentTimeMillis() - _startTime;
				// Fade-out eases a value from 0 to 255 over 375 ms and draws 255 minus it. Past
				// 375 ms alpha is 0 and the animation stops. The frame also passes through the
				// position branch below, which leaves the page still because start and end were
				// made equal.
				if (_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT)
				{
					if(deltaTimeAnimation <= 375)
					{					
						float percentTime = (deltaTimeAnimation)/(375f);
						float interpolationAlpha = BDTransitionEasing.getEquationResultforCode(
								this._transition,
								percentTime,
								0,
								255,
								1f);
						_page.setAlpha((int) (255 - interpolationAlpha));
					} else
					{
						_page.setAlpha(0);
						stopAnimation(false);
					}
				} 
				
				// Fade-in runs the same easing but uses the value directly as alpha, ending at
				// 255.
				if (_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEIN)
				{
					if(deltaTimeAnimation <= 375)
					{
						float percentTime = (deltaTimeAnimation)/(375f);
						float interpolationAlpha = BDTransitionEasing.getEquationResultforCode(
								this._transition,
								percentTime,
								0,
								255,
								1f);
						_page.setAlpha((int) interpolationAlpha);
					} else
					{
						_page.setAlpha(255);
						stopAnimation(false);
					}
				}else if (deltaTimeAnimation <= _duration)
				{					
					// Elapsed fraction of _duration. Example: 375 ms of 750 gives 0.5.
					float percentTime = (deltaTimeAnimation)/((float)_duration);
					
					// Each property is eased from its start value over the distance to its end
					// value.
					float interpolationX = BDTransitionEasing.getEquationResultforCode(
							this._transition, 
							percentTime, 
							_startPageAnimation.x, 
							_endPageAnimation.x - _startPageAnimation.x, 
							1f);
					
					float interpolationY = BDTransitionEasing.getEquationResultforCode(
							this._transition, 
							percentTime, 
							_startPageAnimation.y, 
							_endPageAnimation.y - _startPageAnimation.y, 
							1f);			
					
					float interpolationZoom = BDTransitionEasing.getEquationResultforCode(
							this._transition, 
							percentTime, 
							_startPageAnimation.zoom, 
							_endPageAnimation.zoom - _startPageAnimation.zoom, 
							1f);
					
					_currPageAnimation.x = interpolationX;
					_currPageAnimation.y = interpolationY;
					_currPageAnimation.zoom = interpolationZoom;

					// Interpolated values are written into the sprite, which is drawn with them
					// below.
					_page.x = _currPageAnimation.x;
					_page.y = _currPageAnimation.y;
					_page.zoom = _currPageAnimation.zoom;					

					// Only the inner edges of the mask bands are interpolated.
					if (_isDisplayMask)
					{
						float interpolationBoundsMaskLeft = BDTransitionEasing.getEquationResultforCode(
								this._transition, 
								percentTime, 
								_startRectMaskLeft.right, 
								_endRectMaskLeft.right - _startRectMaskLeft.right, 
								1f);
						
						
						float interpolationBoundsMaskTop = BDTransitionEasing.getEquationResultforCode(
								this._transition, 
								percentTime, 
								_startRectMaskTop.bottom, 
								_endRectMaskTop.bottom - _startRectMaskTop.bottom, 
								1f);
						
						float interpolationBoundsMaskRight = BDTransitionEasing.getEquationResultforCode(
								this._transition, 
								percentTime, 
								_startRectMaskRight.left, 
								_endRectMaskRight.left - _startRectMaskRight.left, 
								1f);
						
						float interpolationBoundsMaskBottom = BDTransitionEasing.getEquationResultforCode(
								this._transition, 
								percentTime, 
								_startRectMaskBottom.top, 
								_endRectMaskBottom.top - _startRectMaskBottom.top, 
								1f);
						
						_currRectMaskLeft.right = Math.round(interpolationBoundsMaskLeft);
						_currRectMaskTop.bottom = Math.round(interpolationBoundsMaskTop);
						_currRectMaskRight.left = Math.round(interpolationBoundsMaskRight);
						_currRectMaskBottom.top = Math.round(interpolationBoundsMaskBottom);

						// The side bands take their top and bottom from the top and bottom bands
						// so they fill exactly the gap between them.
						_currRectMaskLeft.top = Math.round(interpolationBoundsMaskTop);
						_currRectMaskRight.top = Math.round(interpolationBoundsMaskTop);
						_currRectMaskLeft.bottom = Math.round(interpolationBoundsMaskBottom);
						_currRectMaskRight.bottom = Math.round(interpolationBoundsMaskBottom);
					}
				} else
				{
					// Once time is up, the page snaps to the exact end values.
					stopAnimation(false);
				}
			} else
			{
				// With no animation the page follows the target directly. This is how addMove and
				// addZoom take effect on the next frame.
				_page.x = _endPageAnimation.x;
				_page.y = _endPageAnimation.y;
				_page.zoom = _endPageAnimation.zoom;
				_currPageAnimation.x = _startPageAnimation.x = _endPageAnimation.x;
				_currPageAnimation.y = _startPageAnimation.y = _endPageAnimation.y;
				_currPageAnimation.zoom = _startPageAnimation.zoom = _endPageAnimation.zoom;				
				
				if(_isDisplayMask){
					
					_currRectMaskLeft.right = _startRectMaskLeft.right = _endRectMaskLeft.right;
					_currRectMaskTop.bottom = _startRectMaskTop.bottom = _endRectMaskTop.bottom;
					_currRectMaskRight.left = _startRectMaskRight.left = _endRectMaskRight.left;
					_currRectMaskBottom.top = _startRectMaskBottom.top = _endRectMaskBottom.top;
	
					_currRectMaskLeft.top = _startRectMaskLeft.top = _endRectMaskLeft.top;
					_currRectMaskRight.top = _startRectMaskRight.top = _endRectMaskRight.top;
					_currRectMaskLeft.bottom = _startRectMaskLeft.bottom = _endRectMaskLeft.bottom;
					_currRectMaskRight.bottom = _startRectMaskRight.bottom = _endRectMaskRight.bottom;
				}
			}			

			if (_animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT
				|| _animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEIN
				|| _animationTag == AFPlayerView.ANIMATION_TAG_LOADING_FREENAVIGATION)
			{
				// The loader background is centered and drawn before the page, so it shows through
				// as the page's alpha drops.
				_loader2Background.offsetTo(
						(getBoundsScreen().width() - _loader2Background.width())/2,
						(getBoundsScreen().height() - _loader2Background.height())/2
						);
				canvas.drawRoundRect(_loader2Background, 5, 5, _paintLoader2Background);				
				_loader2.draw(canvas);
			}

			_page.draw(canvas);

			if (!_isModeFreeNavigation)
			{
				if (_isDisplayMask)
				{
					canvas.drawRect(_currRectMaskTop, _maskPaint);
					canvas.drawRect(_currRectMaskBottom, _maskPaint);
					canvas.drawRect(_currRectMaskLeft, _maskPaint);
					canvas.drawRect(_currRectMaskRight, _maskPaint);

					// In shot navigation with a current shot no borders are drawn. Borders show
					// only while a zoomed-out scene is framed.
					if (_comicNavigation.isShotNavigation()
							&& _comicNavigation.getCurrentShot() != null)
					{
						// Do nothing
					} else
					{
						if (_comicNavigation.isShotNavigation())
						{
							for (AFShotBorderSprite shotBorder : _shotsDrawing)
							{
								// A border that is still animating keeps frames coming.
								if (shotBorder.draw(canvas))
								{
									moreAnimation = true;
								}
							}
						}
					}
				}
				
			} else{

				// Free mode shows the armed page-turn arrows, 5 px from the side edges and
				// centered vertically.
				if (isBackOnePage)
				{
					canvas.drawBitmap(_leftArrow, 5,
							(getBoundsScreen().height() - _leftArrow.getHeight()) / 2,
							null);
				}

				if (isForwarOnePage)
				{
					canvas.drawBitmap(_rightArrow, getBoundsScreen().width()
							- _rightArrow.getWidth() - 5,
							(getBoundsScreen().height() - _rightArrow.getHeight()) / 2,
							null);
				}
				
				if (_animationTag == AFPlayerView.ANIMATION_TAG_FORWARDPAGE
						|| _animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE)
				{
					// The loader sits at the edge the new page will come from: left for back,
					// right for forward.
					if (_animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE)
					{
						_loader.x = 10;
						_loader.y = (getBoundsScreen().height() - _loader.height) / 2f;
						_loader.draw(canvas);
					} else if (_animationTag == AFPlayerView.ANIMATION_TAG_FORWARDPAGE)
					{
						_loader.x = getBoundsScreen().width() - _loader.width - 10f;
						_loader.y = (getBoundsScreen().height() - _loader.height) / 2f;
						_loader.draw(canvas);
					}
				}
				
			}
			
			if(_informationMode.draw(canvas))
				moreAnimation = true;

			_numberOfFrames++;

			// Frames continue while anything animates. Once idle after a slide-out or fade-out,
			// the next page is loaded a single time thanks to the _isPageLoading guard.
			if (_isAnimationRunning || moreAnimation)
			{
				invalidate();
			} else
			{
				if ((_animationTag == AFPlayerView.ANIMATION_TAG_FORWARDPAGE
						|| _animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE 
						|| _animationTag == AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT) && !_isPageLoading)
				{
					loadPage(true);
				}
			}
		}
		
		
		// Until the first page loads, only the wait sprite is drawn and animated.
		if(firstDraw)
		{
			if(_waitSprite.draw(canvas))
				invalidate();
		}
	}
	
	public boolean isReleasedMemoryPage()
	{
		// True when there is no sprite, no bitmap, or a recycled bitmap.
		return (_page == null 
				|| _page.getBitmap() == null
				|| _page.getBitmap().isRecycled());
	}
	
	public void loadPageIfReleased()
	{
		if (!isPlayerReady())
			return;
		
		if (isReleasedMemoryPage())
		{
			// Frozen at the current frame so the free-mode getters below read the visible
			// position.
			stopAnimation(true); //Stop eventual animation is running
			
			if (isModeFreeNavigation())
			{
				// The current position and zoom are restored once the reload completes.
				_startPagePosition = new PageAnimation(
						getXInFreeNavigation(),
						getYInFreeNavigation(),
						getZoomInFreeNavigation());
				
				_loader2.start();
				_animationTag = AFPlayerView.ANIMATION_TAG_LOADING_FREENAVIGATION;
				loadPage(true);
			}
			else
			{
				// No animation is started. The next onDraw finds the FADEOUT tag idle and calls
				// loadPage.
				_isDisplayMask = false;
				_loader2.start();
				_animationTag = AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEOUT;
				invalidate();
			}
		}	
	}
	
	public void loadPage(boolean replacePage)
	{
		// Marked loading before anything else so onDraw cannot start a second load.
		_isPageLoading = true;
		stopAnimation(false);

		AFPlayerUtils.logHeap(AFPlayerView.this.getClass());
		// The old bitmap is recycled before the next one is decoded to lower peak memory. The old
		// sprite stays referenced until onPostExecute replaces it.
		if(_page != null)
			_page.recycleBitmap();
		
		System.gc();
		AFPlayerUtils.logHeap(AFPlayerView.this.getClass());
		//Load Image
		Log.e("PlayerView", _dirPathComic + _comicNavigation.getCurrentPageReference().getFileName());
		Log.e("PlayerView", "USER:" + AFGlobalConstantsPlayer.userID);
		LoadPageThread loadPageThread = new LoadPageThread(replacePage);
		// Decoding runs on a worker thread, and the result is delivered on the UI thread.
		loadPageThread.execute();
	}
	
	/**
	 * One-shot position consumed and cleared by the next successful load.
	 */
	private PageAnimation _startPagePosition;
	
	/**
	 * This method is called when the loading image is finish
	 */
	@Override
	public void pageLoadedWithSuccess(boolean replacePage)
	{
		// With replacePage false the new sprite keeps the current targets.
		if (replacePage)
		{
			if (null != _startPagePosition)
			{
				Log.e("PlayerMaintFrame", "_startPagePosition.x + ");
				_endPageAnimation.x = _startPagePosition.x;
				_endPageAnimation.y = _startPagePosition.y;
				_endPageAnimation.zoom = _startPagePosition.zoom;
				_startPagePosition = null;
			}
			else
			{
				Log.e("PlayerMaintFrame", "calculateBeginPagePosition()");
				calculateBeginPagePosition();
			}
		}
		
		_isPageLoading = false;
		// The first successful load enables drawing, gestures and navigation events.
		if (firstDraw)
		{
			firstDraw = false;
			_isPlayerStarted = true;
		}
		invalidate();
		
		AFPlayerUtils.logHeap(AFPlayerView.this.getClass());
	}
	
	@Override
	public void pageLoadedWithError(int status)
	{
		// Out of memory shows a blocking dialog. Any other status, including DECODE_INIT when the
		// file could not be read, skips one more page in the current reading direction.
		if (status == LoadPageThread.DECODE_OUT_OF_MEMORY)
		{
			showOutOfMemoryDialog();
		}
		else
		{
			_isPageLoading = false;
			if (_comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Back)
				_comicNavigation.backOnePage();
			if (_comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Forward)
				_comicNavigation.forwardOnePage();
		}
	}
	
	private void showOutOfMemoryDialog()
	{
		// The OK button finishes the hosting screen, so the view's context must be an Activity for
		// the cast.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_error_title"));
		builder.setMessage(AFLocalizedStrings.getInstance().getString("error_messages_outofmemory"));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			        ((Activity)getContext()).finish();
			   }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void calculateBeginPagePosition()
	{
		// Guided mode restores the mask setting, frames the camera without animation, places the
		// page there at once and fades it in.
		if (!isModeFreeNavigation())
		{
			_isDisplayMask = _isDisplayMaskLast;
			adjustCameraPlayer(false);	

			_page.x = _endPageAnimation.x;
			_page.y = _endPageAnimation.y;
			_page.zoom = _endPageAnimation.zoom;
			
			_currPageAnimation.x = _startPageAnimation.x = _endPageAnimation.x;
			_currPageAnimation.y = _startPageAnimation.y = _endPageAnimation.y;
			_currPageAnimation.zoom = _startPageAnimation.zoom = _endPageAnimation.zoom;
			
			startAnimation(AFPlayerView.ANIMATION_TAG_CHANGEPAGEFADEIN);
			
		} else
		{
			Rect boundsScreen = getBoundsScreen();

			_page.zoom = _currentZoom;

			// Free mode starts the new page off screen on the side it enters from, at the saved
			// zoom.
			if (_animationTag == AFPlayerView.ANIMATION_TAG_BACKPAGE)
				_page.x = 0 - _page.width * _currentZoom;
			else
				_page.x = boundsScreen.width() + _page.width * _currentZoom;

			// Pages taller than the screen are top-aligned; shorter ones are centered vertically.
			if (_page.height * _currentZoom >= boundsScreen.height())
				_page.y = 0;
			else
				_page.y = (boundsScreen.height() - _page.height * _currentZoom) / 2;

			_startPageAnimation.x = _page.x;
			_startPageAnimation.y = _page.y;
			_startPageAnimation.zoom = _page.zoom;
			// The target x of 0 is then clamped by a snap. Example: a 600 px page on an 800 px
			// screen ends centered at 100.
			_endPageAnimation.x = 0;
			_endPageAnimation.y = _page.y;
			_endPageAnimation.zoom = _currentZoom;
			limitPagePosition(_startPageAnimation.x, _startPageAnimation.y,
					_startPageAnimation.zoom, 0f, 0f, false);
			startAnimation(AFPlayerView.ANIMATION_TAG_CHANGEPAGE);
		}
	}

	public void adjustCameraPlayer(boolean isAnimated)
	{
		// Starts from the base zoom, and is replaced by a fit zoom when the zone does not fit the
		// screen.
		float pageZoom = _currentZoom;
		Rect reelBoundsShot = null;
		Rect reelBoundsScene = null;

		// ADJUST SHOT
		if (_comicNavigation.isShotNavigation() && _comicNavigation.getCurrentShot() != null)
		{
			reelBoundsShot = AFCameraUtil.getReelBoundsShot(_comicNavigation.getCurrentShot(), 
															_comicNavigation.getCurrentScene(), 
															_comicNavigation.getCurrentPage(), 
															pageZoom);
			mergeBoundsShot = new Rect(reelBoundsShot);
			// The landmark records the last shot included in the framed zone.
			_comicNavigation.setLandmarkShot(_comicNavigation.getCurrentShot());
			// If the shot fits, following shots (forward) or preceding shots (back) are merged one
			// by one while their union still fits the screen. The landmark advances each time.
			if (reelBoundsShot.width() <= getBoundsScreen().width()
					&& reelBoundsShot.height() <= getBoundsScreen().height())
			{

				// On regarde si l'ecran peut afficher les shots precedentes et
				// suivantes
				boolean isScreenContainMergeShots = true;
				while (isScreenContainMergeShots)
				{
					AveShot nextShot = _comicNavigation.getCurrentScene().
							getNextShot(_comicNavigation.getLandmarkShot().getShotID());
					AveShot previousShot = _comicNavigation.getCurrentScene().
							getPreviousShot(_comicNavigation.getLandmarkShot().getShotID());

					if ((nextShot != null && _comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Forward)
							|| (previousShot != null && _comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Back))
					{

						AveShot newShot = new AveShot();
						if (_comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Forward)
							newShot = nextShot;
						else
							newShot = previousShot;

						Rect reelBoundsNextShot = AFCameraUtil.getReelBoundsShot(newShot,
																				_comicNavigation.getCurrentScene(),
																				_comicNavigation.getCurrentPage(),
																				pageZoom);

						Rect newMergeBoundsShot = new Rect(mergeBoundsShot);
						newMergeBoundsShot.union(reelBoundsNextShot);

						if (newMergeBoundsShot.width() <= getBoundsScreen().width()
								&& newMergeBoundsShot.height() <= getBoundsScreen().height())
						{
							mergeBoundsShot = new Rect(newMergeBoundsShot);
							_comicNavigation.setLandmarkShot(newShot);
						} else
						{
							isScreenContainMergeShots = false;
						}
					} else
					{
						isScreenContainMergeShots = false;
					}

				}
			} else
			{
				// A shot too big for the screen is framed alone at the zoom AFCameraUtil chooses
				// for it.
				pageZoom = AFCameraUtil.determineZoomBoundsShotInScreen(_comicNavigation.getCurrentShot(),
																		_comicNavigation.getCurrentScene(),
																		_comicNavigation.getCurrentPage(),
																		getBoundsScreen(),
																		_currentZoom);				
				reelBoundsShot = AFCameraUtil.getReelBoundsShot(_comicNavigation.getCurrentShot(),
																_comicNavigation.getCurrentScene(),
																_comicNavigation.getCurrentPage(),
																pageZoom);
				mergeBoundsShot = new Rect(reelBoundsShot);
			}
		}
		// ADJUST SCENE
		else
		{
			reelBoundsScene = AFCameraUtil.getReelBoundsScene(_comicNavigation.getCurrentScene(),
																 _comicNavigation.getCurrentPage(), 
																 pageZoom);
			mergeBoundsScene = new Rect(reelBoundsScene);
			_comicNavigation.setLandmarkScene(_comicNavigation.getCurrentScene());
			// Scene framing starts without shot navigation and without borders; both may be
			// re-enabled below.
			_comicNavigation.setShotNavigation(false);
			_shotsDrawing.clear();

			// IF MODE NOT ZOOM
			if (reelBoundsScene.width() <= getBoundsScreen().width()
					&& reelBoundsScene.height() <= getBoundsScreen().height())
			{

				// ON REGARDE SI L'ECRAN PEUT AFFICHER LES SCENES PRECEDENTES ET
				// SUIVANTES
				boolean isScreenContainMergeScenes = true;
				// Neighbouring scenes are merged the same way as shots, in the reading direction.
				while (isScreenContainMergeScenes)
				{
					AveScene nextScene = _comicNavigation.getCurrentPage().
							getNextScene(_comicNavigation.getLandmarkScene().getSceneID());
					AveScene previousScene = _comicNavigation.getCurrentPage().
							getPreviousScene(_comicNavigation.getLandmarkScene().getSceneID());
					if ((nextScene != null && _comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Forward)
							|| (previousScene != null && _comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Back))
					{

						AveScene newScene = new AveScene();
						if (_comicNavigation.getDirectionReading() == AFComicNavigationModel.DirectionReading.Forward)
							newScene = nextScene;
						else
							newScene = previousScene;

						Rect reelBoundsNextScene = AFCameraUtil.getReelBoundsScene(newScene,
																					_comicNavigation.getCurrentPage(),
																					pageZoom);

						Rect newMergeBoundsScene = new Rect(mergeBoundsScene);
						newMergeBoundsScene.union(reelBoundsNextScene);

						if (newMergeBoundsScene.width() <= getBoundsScreen().width()
								&& newMergeBoundsScene.height() <= getBoundsScreen().height())
						{
							mergeBoundsScene = new Rect(newMergeBoundsScene);
							_comicNavigation.setLandmarkScene(newScene);
						} else
						{
							isScreenContainMergeScenes = false;
						}
					} else
					{
						isScreenContainMergeScenes = false;
					}
				}
			}
			// ELSE ZOOM
			else
			{
				pageZoom = AFCameraUtil.determineZoomBoundsSceneInScreen(_comicNavigation.getCurrentScene(),
																			_comicNavigation.getCurrentPage(),
																			getBoundsScreen(), _currentZoom);
				reelBoundsScene = AFCameraUtil.getReelBoundsScene(_comicNavigation.getCurrentScene(),
																  _comicNavigation.getCurrentPage(),
																  pageZoom);
				mergeBoundsScene = new Rect(reelBoundsScene);

				// Shot borders are considered only when the fit zoom is more than 25% below the
				// base zoom. Example: base 1.0 with fit 0.7 qualifies.
				if (pageZoom < _currentZoom - (1f / 4) * _currentZoom)
				{
					Rect boundsPage = new Rect(0, 0, (int) _page.width, (int) _page.height);
					Point pageOffset = AFCameraUtil.centerCameraPlayer(mergeBoundsScene,
																		getBoundsScreen(),
																		boundsPage,
																		pageZoom);

					for (AveShot shot : _comicNavigation.getCurrentScene().getShots())
					{
						
						
						Rect boundsShot = AFCameraUtil.getReelBoundsShot(shot,
																		 _comicNavigation.getCurrentScene(),
																		 _comicNavigation.getCurrentPage(), 
																		 pageZoom);
						// Shifting by the camera offset turns page bounds into screen coordinates
						// for the border sprite.
						boundsShot.left -= pageOffset.x;
						boundsShot.top -= pageOffset.y;
						boundsShot.right -= pageOffset.x;
						boundsShot.bottom -= pageOffset.y;
						
						Rect boundsShotWithoutZoom = AFCameraUtil.getReelBoundsShot(shot,
																					_comicNavigation.getCurrentScene(),
																					_comicNavigation.getCurrentPage(),
																					1.0);
						boundsShotWithoutZoom.left -= pageOffset.x;
						boundsShotWithoutZoom.top -= pageOffset.y;
						boundsShotWithoutZoom.right -= pageOffset.x;
						boundsShotWithoutZoom.bottom -= pageOffset.y;

						double scaleImageShot = AFCameraUtil.determineZoomBoundsShotInScreen(shot,
																							_comicNavigation.getCurrentScene(),
																							_comicNavigation.getCurrentPage(),																							 
																							getBoundsScreen(),
																							_currentZoom);

						// A shot gets a border, and turns shot navigation on, unless its bounds
						// are exactly 0,0,1,1. Its own fit zoom must also exceed pageZoom by more
						// than 0.25. Example: 1.2 against 0.7 qualifies.
						if (!(
								(shot.getShotBounds().left == 0 
								&& shot.getShotBounds().top == 0 
								&& shot.getShotBounds().right == 1 
								&& shot.getShotBounds().bottom == 1)
								 )
								 && (scaleImageShot-pageZoom > 0.25)
								 )
						{
							_comicNavigation.setShotNavigation(true);
							_shotsDrawing.add(new AFShotBorderSprite(boundsShot));
						}
					}
				}
			}
		}

		Point pageOffset;
		// We check if the screen containing the shots and the scene = the
		// precedent screen

		Rect boundsPage;
		if (_comicNavigation.isShotNavigation()
				&& _comicNavigation.getCurrentShot() != null)
		{
			boundsPage = new Rect(0, 0, (int) _page.width, (int) _page.height);
			// Shot framing is centered relative to the last scene zone and zoom. The mask
			// surrounds the current scene, not the shot.
			pageOffset = AFCameraUtil.centerCameraPlayer2(mergeBoundsShot,
															_lastMergeBoundsScene,
															getBoundsScreen(),
															boundsPage,
															pageZoom,
															lastCurrentZoom);

			currentMergeBoundsShot = new Rect(mergeBoundsShot);
			currentMergeBoundsShot.left -= pageOffset.x;
			currentMergeBoundsShot.top -= pageOffset.y;
			currentMergeBoundsShot.right -= pageOffset.x;
			currentMergeBoundsShot.bottom -= pageOffset.y;
			
			currentMergeBoundsScene = AFCameraUtil.getReelBoundsScene(_comicNavigation.getCurrentScene(),
																	  _comicNavigation.getCurrentPage(),
																	  pageZoom);
			
			currentMergeBoundsScene.left -= pageOffset.x;
			currentMergeBoundsScene.top -= pageOffset.y;
			currentMergeBoundsScene.right -= pageOffset.x;
			currentMergeBoundsScene.bottom -= pageOffset.y;

			generateMask(currentMergeBoundsScene);
			
			
		}
		else
		{
			boundsPage = new Rect(0, 0, (int) _page.width, (int) _page.height);
			// Scene framing remembers its zone and zoom for later shot framing, and masks around
			// the merged zone.
			pageOffset = AFCameraUtil.centerCameraPlayer(mergeBoundsScene,
															getBoundsScreen(),
															boundsPage,
															pageZoom);

			_lastMergeBoundsScene = new Rect(mergeBoundsScene);
			currentMergeBoundsScene = new Rect(mergeBoundsScene);
			currentMergeBoundsScene.left -= pageOffset.x;
			currentMergeBoundsScene.top -= pageOffset.y;
			currentMergeBoundsScene.right -= pageOffset.x;
			currentMergeBoundsScene.bottom -= pageOffset.y;

			generateMask(currentMergeBoundsScene);

			lastCurrentZoom = pageZoom;
		}

		// The page target is the negated camera offset at the chosen zoom; _currentZoom is left
		// unchanged.
		_endPageAnimation.x = -pageOffset.x;
		_endPageAnimation.y = -pageOffset.y;
		_endPageAnimation.zoom = pageZoom;
		
		if (isAnimated)
		{
			// The animated move starts from where the page is now, using QUART_IN_OUT easing.
			_startPageAnimation.x = _page.x;
			_startPageAnimation.y = _page.y;
			_startPageAnimation.zoom = _page.zoom;
			_transition = BDTransitionEasing.QUART_IN_OUT;
			startAnimation(AFPlayerView.ANIMATION_TAG_MOVE);
		}
		else
		{
			// Without animation the borders are shown at once; the new targets take effect on the
			// next idle frame.
			for (AFShotBorderSprite shotBorder : _shotsDrawing)
			{
				shotBorder.display();
			}
		}
	}

	private void generateMask(Rect currentBoundsZone)
	{
		// The current bands become the start of the transition. Current then jumps to copies of
		// the new end bands, so each set is a separate Rect object.
		_startRectMaskTop = new Rect(_currRectMaskTop);
		_startRectMaskBottom = new Rect(_currRectMaskBottom);
		_startRectMaskLeft = new Rect(_currRectMaskLeft);
		_startRectMaskRight = new Rect(_currRectMaskRight);
		Rect boundsScreen = this.getBoundsScreen();

		_endRectMaskTop.left = 0;
		_endRectMaskTop.top = 0;
		_endRectMaskTop.right = boundsScreen.width();
		_endRectMaskTop.bottom = currentBoundsZone.top;

		_endRectMaskBottom.left = 0;
		_endRectMaskBottom.top = currentBoundsZone.bottom;
		_endRectMaskBottom.right = boundsScreen.width();
		_endRectMaskBottom.bottom = boundsScreen.height();

		_endRectMaskLeft.left = 0;
		_endRectMaskLeft.top = currentBoundsZone.top;
		_endRectMaskLeft.right = currentBoundsZone.left;
		_endRectMaskLeft.bottom = currentBoundsZone.bottom;

		_endRectMaskRight.left = currentBoundsZone.right;
		_endRectMaskRight.top = currentBoundsZone.top;
		_endRectMaskRight.right = boundsScreen.width();
		_endRectMaskRight.bottom = currentBoundsZone.bottom;

		_currRectMaskTop = new Rect(_endRectMaskTop);
		_currRectMaskBottom = new Rect(_endRectMaskBottom);
		_currRectMaskLeft = new Rect(_endRectMaskLeft);
		_currRectMaskRight = new Rect(_endRectMaskRight);
	}

	public Rect getBoundsScreen()
	{
		// A new Rect each call, built from the view's edges in its parent's coordinates.
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	/** TrackBall Event **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// The direction keys step scenes only when enabled. The key is still passed to super in
    	// every case.
    	if (_isTrackballActivate)
    	{
			switch (keyCode)
			{
			// The event is still passed to super.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				_comicNavigation.backOneScene();
				break;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				_comicNavigation.forwardOneScene();
				break;
			}
    	}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pinch events go to the multitouch wrapper and taps, scrolls and flings to the gesture
	 * detector. Release handling follows. It always returns true so the view keeps receiving the
	 * gesture's later events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
		{
			if (_multiTouchWrapper != null)
				_multiTouchWrapper.onTouchEvent(event);
		}
		_gestureDetector.onTouchEvent(event);

		// check if the end action is an drag
		if (isGestureAllowed())
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (isModeFreeNavigation())
				{
					
					// Only a release ending a fling or scroll turns an armed arrow into a page
					// step; the flags are cleared on every release.
					if( 
							_playerGesture.getLastGestureAction() == AFPlayerGesture.GestureAction.Fling
							|| _playerGesture.getLastGestureAction() == AFPlayerGesture.GestureAction.Scroll){
						if (isBackOnePage){
							_comicNavigation.backOnePage();
						}else if (isForwarOnePage){
							_comicNavigation.forwardOnePage();
						}
					}
					
					isBackOnePage = false;
					isForwarOnePage = false;
					
					invalidate();
					
				}
				if (isModeFreeNavigation() && !_isAnimationRunning)
				{
					// The target is snapped back inside the limits and animated there when it was
					// out of bounds.
					if (limitPagePosition(_endPageAnimation.x, _endPageAnimation.y, _endPageAnimation.zoom, 0f, 0f, false))
					{
						startAnimation(AFPlayerView.ANIMATION_TAG_OTHER);
						invalidate();												
					}					
				}
			}
		}

		return true;
	}

	@Override
	public void onComicNavigationChanged(AFComicNavigationChangedEvent event){
		
		// Ignored until the first page has loaded.
		if(_isPlayerStarted){
			if(!isModeFreeNavigation()){
				stopAnimation(true);
				
				// In guided mode a page change starts the fade-out; a move within the page
				// re-frames with animation.
				if (_comicNavigation.isPageChanged())
				{
					animationChangePage(event.getDirectionReading());
				}else{
					adjustCameraPlayer(true);
					invalidate();
				}
			}else{
				// In free mode every navigation change is handled as a page slide.
				this.animationChangePage(event.getDirectionReading());
			}
		}
		
	}
	
	//**********************
    // THREAD HANDLER

    private AFOnLoadPageListener onLoadPageListener;
    
    /**
     * Decodes the current page image off the UI thread. The decode status is written in
     * doInBackground and read in onPostExecute.
     */
    private class LoadPageThread extends AsyncTask<Void, Integer, Bitmap>
    {
    	/**
    	 * The decode status stays DECODE_INIT when no image bytes were loaded.
    	 */
    	public static final int DECODE_INIT = 0;
    	public static final int DECODE_SUCCESS = 1;
    	public static final int DECODE_ERROR = -1;
    	public static final int DECODE_OUT_OF_MEMORY = -2;
    	
    	private boolean _replacePage;
    	private int _statusDecode;
    	
    	public LoadPageThread(boolean replacePage)
    	{
    		_replacePage = replacePage;
    		_statusDecode = DECODE_INIT;
    	}
    	
        /**
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */
        protected Bitmap doInBackground(Void... unused) {
            Bitmap bitmapPage = null;
        
            // Decode bmp
            byte[] bufferImage = AFPlayerUtils.loadImage(_dirPathComic + _comicNavigation.getCurrentPageReference().getFileName(), AFGlobalConstantsPlayer.userID, AFGlobalConstantsPlayer.isDRMActivated);
			// With no bytes, null is returned and the status stays DECODE_INIT.
			if (bufferImage != null)
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();					
					// A 16 KB scratch buffer is given to the decoder.
					options.inTempStorage = new byte[16 * 1024];
					bitmapPage = BitmapFactory.decodeByteArray(bufferImage, 0, bufferImage.length, options);
					_statusDecode = DECODE_SUCCESS;
				}
				catch (OutOfMemoryError e)
				{
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
					// be reported separately.
					_statusDecode = DECODE_OUT_OF_MEMORY;
				}catch (Exception e)
				{
					_statusDecode = DECODE_ERROR;
				}
			}
			
			return bitmapPage;
        }
        
        /**
         * Progress updates are not used.
         */
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(Bitmap bmp) {
        	// The new sprite replaces the one whose bitmap loadPage recycled, before the listener
        	// is notified.
        	if (bmp != null)
        	{
        		_page = new AFPageSprite(bmp);
        		if (onLoadPageListener != null)
    	        	onLoadPageListener.pageLoadedWithSuccess(_replacePage);
        	}else
        	{
        		if (onLoadPageListener != null)
        			onLoadPageListener.pageLoadedWithError(_statusDecode);
        	}
        }
    }
	
	/**
	 * Page position in pixels and zoom factor. Instances are mutable and updated in place by the
	 * animation code.
	 */
	public class PageAnimation
	{
		public float x;
		public float y;
		public float zoom;

		public PageAnimation(float pageX, float pageY, float pageZoom)
		{
			super();
			this.x = pageX;
			this.y = pageY;
			this.zoom = pageZoom;
		}
	}
}
