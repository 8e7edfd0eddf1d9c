/*
 * Draws a scrollbar handle along the bottom edge, or along the right edge when vertical, inside an
 * area _maxRight wide and _maxBottom tall. The handle's center is placed by _currentValue, a
 * fraction from 0 to 1. Callers set the area with setMaxRight and setMaxBottom and the handle
 * length with setPosition or setSize, and draw() recomputes the bounds on each frame. Visibility
 * follows _currentAlpha: show() restarts a timer on the handler, and when the timer fires while
 * the bar is fully opaque, an AnimationMultiple fades the alpha from 1 to 0 and reports each step
 * through the listener methods, which redraw.
 */
package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.easing.Easing;
import com.ralvavan.tasks.Debug;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.R;
import com.ralvavan.utils.SafeHandler;

public class ScrollBarDrawable extends Drawable implements AnimationMultiple.AnimationMultipleListener {
	
    /**
     * NONE suppresses drawing, WHITE and BLACK tint the handle, and DEFAULT or any other value
     * clears the tint.
     */
    public final static int     DRAW_STYLE_NONE                  = 0;
	public final static int     DRAW_STYLE_DEFAULT               = 1;
	public final static int     DRAW_STYLE_WHITE                 = 2;
	public final static int     DRAW_STYLE_BLACK                 = 3;

	private int            		_horizontalRessourceID         	= R.drawable.scrollbar_handle_holo_dark;
	private int            		_verticalRessourceID           	= R.drawable.scrollbar_handle_holo_dark;
	private int            		_currentRessourceId            	= _horizontalRessourceID;
	private Drawable            _currentDrawable        		= null;
	private Context        		_context;
	
	private boolean				_isAlwaysVisible;

	/**
	 * Places the handle's center, not its edge: 0 puts it at the start of the track and 1 at the
	 * end.
	 */
	private float              	_currentValue;
	// in pixels
	private int        		 	_maxRight                    	= 0;
	private int        			_maxBottom                   	= 0;

	// in pixels
	private int        			_width;
	private int        			_height;
	// in pixels
	private int            		_minWidth;
	private int            		_minHeight;

	private Rect               	_currentBounds;
	private int                	_drawStyle                    	= DRAW_STYLE_DEFAULT;
	private boolean            	_isVertical                   	= false;

	/**
	 * Stays 0 until setSize is called, and isSizeReady reports 0 as not ready.
	 */
	private int                	_requestedSize                	= 0;

	private float              	_currentAlpha               	= 1;

    private Handler             _handler;
    private Runnable            _timerRunnable;
    private AnimationMultiple   _animationAlpha;
    
    private boolean             _leaveRoomForVerticalBar   		= false;

	public ScrollBarDrawable(Context c, boolean vertical) {
		super();
		init(c, vertical);
	}

	public synchronized void init(Context c, boolean vertical) {
		_handler = SafeHandler.getInstance().createHandler();	
		_isAlwaysVisible = false;	
		_context = c;
		if (vertical) { 
			_currentRessourceId = _verticalRessourceID;
		}
		_isVertical = vertical;

		_currentDrawable = c.getResources().getDrawable(_currentRessourceId);
        // The minimum length is the larger of 70dp in pixels and the drawable's intrinsic size,
        // and the handle starts at that length.
        _minWidth = Math.max(Pixels.convertDipsToPixels(c, 70), _currentDrawable.getIntrinsicWidth());
        _minHeight = Math.max(Pixels.convertDipsToPixels(c, 70), _currentDrawable.getIntrinsicHeight());

		if (_currentDrawable != null) {
		    _width = _minWidth;
		    _height = _minHeight;
			_currentBounds = new Rect(0, 0, _width, _height);
		}
		
        // Fades the bar out once it has been fully visible for a while
		_timerRunnable = new Runnable() {
            public void run() {
                // The fade starts only when none is running and the bar is fully shown, so a bar
                // set to 0 by hide() or shownAtStart(false) stays hidden.
                if (! _animationAlpha.isAnimationRunning()){
                    if (_currentAlpha == 1){
                        _animationAlpha.startAnimation();
                    }
                }
            }
        };
        
        _animationAlpha = new AnimationMultiple(1, 0, 350);
        _animationAlpha.setAnimationEasing(Easing.LINEAR);
        _animationAlpha.addAnimationMultipleListener(this);
        
        // The first fade is due 2000 ms after creation; each later show() reschedules it 500 ms
        // out.
        _handler.postDelayed(_timerRunnable, 2000);
	}

	public void setVertical(final boolean vertical) {
	    if (vertical) {
            _currentRessourceId = _verticalRessourceID;
        }
	    _currentDrawable = _context.getResources().getDrawable(_currentRessourceId);
	    _isVertical = vertical;
	}

	public boolean isVertical() {
		return _isVertical;
	}
	
	public void shownAtStart(boolean shown){
		if(shown){
			_currentAlpha = 1;
		}
		else{
			_currentAlpha = 0;
		}
	}
	
	public void setAlwaysVisible(boolean isAlwaysVisible) {
		_isAlwaysVisible = isAlwaysVisible;
		// Cancels any pending or running fade before show(), which posts no new timer for an
		// always-visible bar.
		_handler.removeCallbacks(_timerRunnable);
		_animationAlpha.stopAnimation();
		show();
	}

	public boolean isAlwaysVisible() {
		return _isAlwaysVisible;
	}
	
	public int getMaxRight() {
		return _maxRight;
	}

	public void setMaxRight(int maxRight) {
		this._maxRight = maxRight;
	}

	public int getMaxBottom() {
		return _maxBottom;
	}

	public void setMaxBottom(int maxBottom) {
		this._maxBottom = maxBottom;
	}

	public void setCurrentValue(float value) {
        setCurrentValue(value, true);
    }
	
	public void setCurrentValue(float value, boolean show){
		this._currentValue  = value;
		if (show){
			show();
		}
	}

	public void setPosition(float start, float end) {
	    if(_isVertical) {
            // The length is the visible fraction of the track. Start 0.2 and end 0.5 over
            // _maxRight 1000 give width (0.3 * 1000 + 0.5) = 300 and _currentValue 0.35. The
            // length is not clamped here; computePosition widens it when the bar is drawn.
            _height = (int) (((end - start) * _maxBottom) + 0.5f);
            _width = _currentDrawable.getIntrinsicWidth();
        } else {
        	_width = (int) (((end - start) * _maxRight) + 0.5f);
            _height = _currentDrawable.getIntrinsicHeight();
        }
	    
	    
	    _currentValue = (start + end) / 2.0f;
	    
	    // A range covering the whole track, start 0 and end 1, leaves visibility unchanged.
	    if (end < 1 || start > 0)
	        show();
	}
	
	private void show(){
	    // Removing the timer first keeps only one fade pending, due 500 ms after the latest call.
	    _handler.removeCallbacks(_timerRunnable);
	    if (!_isAlwaysVisible){
	        _handler.postDelayed(_timerRunnable, 500);
	    }
        _currentAlpha = 1;
        invalidateSelf();
	}

	public void hide(){
	    _handler.removeCallbacks(_timerRunnable);
	    _currentAlpha = 0;
        invalidateSelf();
    }
	
	public void setSize(int size) {
		_requestedSize = size;
		if(_isVertical) {
			// The size is clamped to the minimum, and the bar is shown only when it is shorter
			// than the whole track.
			_height  = Math.max(size, _minHeight);
			_width = _currentDrawable.getIntrinsicWidth();
			if (_height < _maxBottom) {
                show();
            }
		} else {
			_width  = Math.max(size,_minWidth);
			_height = _currentDrawable.getIntrinsicHeight();
			if (_width < _maxRight) {
                show();
            }
		}
	}
	
	public int getMinWidth() {
		return _minWidth;
	}

	public void setMinWidth(int minSize) {
		this._minWidth = minSize;
	}
	
	public int getMinHeight() {
		return _minHeight;
	}

	public void setMinHeight(int minSize) {
		this._minHeight = minSize;
	}

	public int getDrawStyle() {
		return _drawStyle;
	}

	public void setDrawStyle(int drawStyle) {
		this._drawStyle = drawStyle;
	}

	public int getSize() {
	    return _isVertical ? _height : _width ; 
	}
	
	public int getRequestedSize() {
		return _requestedSize;
	}

	public boolean isSizeReady() {
		if(_currentDrawable == null) {
	        if(Debug.LOGENABLED) {
				Log.e("ScrollBars", "check the drawable before checking size !! " +
						"  its null...");
			}
			return false;
		} else {
			return _requestedSize != 0;
		}

	}

	@Override
    public void draw(Canvas canvas) {
		if (_currentDrawable != null) {
			computePosition(_currentBounds);
			_currentDrawable.setBounds(_currentBounds);
			_currentDrawable.setAlpha((int) (255 * _currentAlpha));
			// switchColorFiler runs only for a non-zero alpha, so a fully faded bar skips its tint
			// update.
			if (_currentAlpha != 0 && switchColorFiler()) {
				_currentDrawable.draw(canvas);
			}
		}
	}

	private boolean switchColorFiler() {
	    boolean shouldBeDraw = true;
		switch (_drawStyle) {
		case DRAW_STYLE_WHITE:
			_currentDrawable
					.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			break;
		case DRAW_STYLE_BLACK:
			_currentDrawable
					.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
			break;
		case DRAW_STYLE_NONE:
		    shouldBeDraw = false;
		    break;
		default:
			_currentDrawable.setColorFilter(null);
			break;
		}
		return shouldBeDraw;
	}

	private void computePosition(Rect bounds) {
		if(_isVertical)
			computeVerticalPosition(bounds);
		else
			computeHorizontalPosition(bounds);
	}

    private void computeHorizontalPosition(Rect bounds) {
        // When room is left for a vertical bar, the track is shortened by this bar's own height.
        int  offset = _leaveRoomForVerticalBar ? _height : 0;
        
        int minNewCenter = (int) (_width / 2.0f + 0.5f);
        int maxNewCenter = (int) (_maxRight - offset - _width / 2.0f + 0.5f);
        // With _maxRight 1000, _width 300, offset 0 and value 0.5, the centers run from 150 to 850
        // and newCenter is 150 + 350 = 500, so left is 350 and right is 650.
        int newCenter = minNewCenter + (int) (((maxNewCenter - minNewCenter) * _currentValue) + 0.5f);
        int left = (int) (newCenter - _width / 2.0f + 0.5f);
        int top = _maxBottom - _height;
        int right = (int) (newCenter + _width / 2.0f + 0.5f);
        int bottom = _maxBottom;
        int currentWidth = right - left;
        // A handle shorter than the minimum grows by half the shortfall on each side; integer
        // division loses a pixel when the shortfall is odd.
        if (currentWidth < _minWidth) {
            right += (_minWidth - currentWidth) / 2;
            left -= (_minWidth - currentWidth) / 2;
        }
        // The handle is then shifted back into the track: left when it passes the right end, right
        // when it lies wholly before 0. The left edge can still end up negative.
        if (right > _maxRight) {
            left -= (right - _maxRight);
            right -= (right - _maxRight);
        }
        if (right < 0) {
            left -= right;
            right -= right;
        }
        bounds.set(left, top, right, bottom);
    }

    private void computeVerticalPosition(Rect bounds) {
		int minNewCenter = (int) (_height / 2.0f + 0.5f);
		// The track end always reserves _width pixels at the bottom, the bar's own thickness,
		// whatever _leaveRoomForVerticalBar holds.
		int maxNewCenter = (int) (_maxBottom - _width - _height / 2.0f + 0.5f);
		int newCenter = minNewCenter + (int) (((maxNewCenter - minNewCenter) * _currentValue) + 0.5f);
		int left =  _maxRight - _width;
	
		int top = (int) (newCenter - _height / 2.0f + 0.5f);
		int right = _maxRight;
		int bottom = (int) (newCenter + _height / 2.0f + 0.5f);
		int currentHeight = bottom - top;
		if (currentHeight < _minHeight) {
			bottom += (_minHeight - currentHeight) / 2;
			top -= (_minHeight - currentHeight) / 2;
		}
		if(bottom > _maxBottom) {
			top -= (bottom - _maxBottom);
			bottom -= (bottom - _maxBottom);
		}
		if(bottom < 0) {
			top -= bottom;
			bottom -= bottom;
		}
		bounds.set(left, top, right, bottom);
	}

	@Override
	public int getOpacity() {
		return _currentDrawable != null ? _currentDrawable.getOpacity() : 0;
	}

	/**
	 * draw() reapplies the alpha from _currentAlpha on every frame, so a value set here lasts only
	 * until the next draw.
	 */
	@Override
	public void setAlpha(int alpha) {
		if (_currentDrawable != null) {
			_currentDrawable.setAlpha(alpha);
		}
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		if (_currentDrawable != null) {
			_currentDrawable.setColorFilter(cf);
		}
	}	
	
	@Override
	public int getIntrinsicWidth() {
		return _currentDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return _currentDrawable.getIntrinsicHeight();
	}

    public void setStyle(int type) {
        _drawStyle = type;
    }
    
    /**
     * true to leave room for the vertical bar at the right end
     */
    public boolean leaveRoomForVerticalBar() {
        return _leaveRoomForVerticalBar;
    }

    /**
     * <p>
     *  Set if the bar leave room for the vertical bar at the right end.
     * </p>
     * @param leaveRoomForVerticalBar
     */
    public void setLeaveRoomForVerticalBar(boolean leaveRoomForVerticalBar) {
        _leaveRoomForVerticalBar = leaveRoomForVerticalBar;
    }

    
    @Override
    public void onAnimationMultipleStarted(Object sender) {
        _currentAlpha = 1;
    }

    @Override
    public void onAnimationMultipleChanged(Object sender, float[] values) {
        // values[0] is the animated alpha, going from 1 to 0.
        _currentAlpha = values[0];
        invalidateSelf();
    }

    @Override
    public void onAnimationMultipleEnded(Object sender) {
        // Sets exactly 0 at the end, so the timer runnable and draw() treat the bar as hidden.
        _currentAlpha = 0;
        invalidateSelf();
    }

    /**
     * A stop leaves the alpha where the fade left it; setAlwaysVisible follows its stop with
     * show() to restore 1.
     */
    @Override
    public void onAnimationMultipleStopped(Object sender) {
    }
}
