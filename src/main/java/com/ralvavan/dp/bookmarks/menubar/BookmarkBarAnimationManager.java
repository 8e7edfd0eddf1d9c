/*
 * Drives the show, hide and slide animations of a bookmark bar's bookmark view and note view. Each
 * show or hide call builds an AnimationSet of a vertical translate plus a fade and starts it on
 * the view. If a tracked animation is still running, the call first samples its current offset and
 * alpha, so a reversal continues from where the view is. Start listeners store the running set in
 * shared fields, and end listeners report the final visibility back to the bar. A Handler posts a
 * delayed forced hide that can be cancelled.
 */
package com.ralvavan.dp.bookmarks.menubar;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.SafeHandler;

/**
 * Keeps per-view animation state between calls, so all calls for one bar should go through the
 * same instance on the thread that runs its animations.
 */
public class BookmarkBarAnimationManager
{

    /**
     * _animIn and _animOut are shared by the bookmark and the note, and each fade build overwrites
     * them, so they only ever hold the last fade built.
     */
    private Animation _animIn;
    private Animation _animOut;
    private BookmarkBar _bookmarkBar;
    /** Handler to manage the removing aspects of the bookmarkBar */
    private Handler _handler = SafeHandler.getInstance().createHandler();
    /** Runnable used to remove the bookmarkBar */
    private Runnable _removeBookmarkBarRunnable;
    private Animation _moveUpBookmark;
    private Animation _moveDownBookmark;
    /**
     * Set in onAnimationStart, not at creation, so it stays null until the first bookmark set has
     * actually started.
     */
    private Animation _currentBookmarkUpDownAnimation;
    private Animation _moveUpNote;
    private Animation _moveDownNote;
    private Animation _currentNoteUpDownAnimation;
    /**
     * Pixel offset sampled from a running animation's matrix; it becomes the from-value of the
     * next translate.
     */
    private int _bookmarkCurrentPosY;
    private int _noteCurrentPosY;
    private float _bookmarkAlpha, _noteAlpha;
    private Transformation _transformationBookmark;
    /**
     * Nine-float buffer for Matrix.getValues; MTRANS_X and MTRANS_Y index the translation entries.
     */
    private float[] _matrixBookmark;
    private Animation _moveLeftNote;
    private Animation _moveRightNote;
    private Transformation _transformationNote;
    private float[] _matrixNote;
    private int _noteCurrentPosX;

    /**
     * Only allocates the reusable Transformation and matrix buffers; no animation exists until a
     * show, hide or move call.
     */
    public BookmarkBarAnimationManager(BookmarkBar bookmarkBar)
    {
        this._bookmarkBar = bookmarkBar;
        _bookmarkCurrentPosY = 0;
        _matrixBookmark = new float[9];
        _transformationBookmark = new Transformation();
        _matrixNote = new float[9];
        _transformationNote = new Transformation();
    }

    /**
     * Create the hide Animation.
     * 
     * 
     * @return the created Animation.
     */
    public Animation buildFadeOutAnimation(float startOffset, float endOffset)
    {
        // Alpha animation startOffset -> endOffset
        _animOut = new AlphaAnimation(startOffset, endOffset);
        // Same 375 ms duration as the translates, so a fade and a move that share a set finish
        // together.
        _animOut.setDuration(375L);
        // Fill-after keeps the final alpha once the fade ends; without it the view would jump back
        // to full opacity.
        _animOut.setFillAfter(true);
        return _animOut;
    }

    /**
     * Create the show Animation.
     * 
     * @return the created Animation.
     */
    public Animation buildFadeInAnimation(float startOffset, float endOffset)
    {
        // Alpha animation startOffset -> endOffset
        _animIn = new AlphaAnimation(startOffset, endOffset);
        _animIn.setDuration(375L);
        _animIn.setFillAfter(true);
        return _animIn;
    }

    /**
     * TranslateAnimation takes fromX, toX, fromY, toY, so only Y moves, from currentY to moveY in
     * absolute pixels relative to the view's layout position.
     */
    public Animation buildMoveDownAnimation(View view, int currentY, int moveY)
    {
        TranslateAnimation tAnim = new TranslateAnimation(0, 0, currentY, moveY);
        tAnim.setDuration(375L);
        return tAnim;
    }

    /**
     * Builds the same vertical translate as buildMoveDownAnimation; the direction comes only from
     * the values passed in.
     */
    public Animation buildMoveUpAnimation(View view, int currentY, int deltaY)
    {
        TranslateAnimation tAnim = new TranslateAnimation(0, 0, currentY, deltaY);
        tAnim.setDuration(375L);
        return tAnim;
    }
    
    public Animation buildMoveLeftAnimation(View view, int currentX, int moveX)
    {
        // Horizontal counterpart: X moves from currentX to moveX while Y stays 0.
        TranslateAnimation tAnim = new TranslateAnimation(currentX,moveX, 0, 0);
        tAnim.setDuration(375L);
        return tAnim;
    }
    
    public Animation buildMoveRightAnimation(View view, int currentX, int moveX)
    {
        TranslateAnimation tAnim = new TranslateAnimation(currentX,moveX, 0, 0);
        tAnim.setDuration(375L);
        return tAnim;
    }

    public void moveBookmarkBarDown()
    {
        // Slides the whole bar from its layout position down by getOffsetY() pixels in 100 ms.
        TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, _bookmarkBar.getOffsetY());
        tAnim.setDuration(100L);
        // Fill-before applies the start transform before the first frame. Fill-after is not set,
        // so when the animation ends the bar drops its translation and initBookmarkBar(true) takes
        // over.
        tAnim.setFillEnabled(true);
        tAnim.setFillBefore(true);
        tAnim.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                _bookmarkBar.initBookmarkBar(true);
            }
        });

        _bookmarkBar.startAnimation(tAnim);
    }

    @SuppressLint("NewApi")
    public void showBookmark(final BookmarkNote note)
    {
        AnimationSet animationSet = new AnimationSet(true);

        // A non-null value means a bookmark set has started and may still be running. Sampling it
        // at the current animation clock gives the on-screen offset and alpha.
        if (_currentBookmarkUpDownAnimation != null)
        {
            // Resume from the current state of the running bookmark animation
            _currentBookmarkUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationBookmark);
            _transformationBookmark.getMatrix().getValues(_matrixBookmark);
            // Example: if a hide with getOffsetY() 100 is halfway, MTRANS_Y is about -50 and alpha
            // about 0.5. The new set then moves from -50 to 0 and fades from 0.5 to 1.
            _bookmarkCurrentPosY = Math.round(_matrixBookmark[Matrix.MTRANS_Y]);
            _bookmarkAlpha = _transformationBookmark.getAlpha();

            // The old set is cleared only after sampling; clearing first would lose the transform
            // to resume from.
            _bookmarkBar.getBookmark().clearAnimation();

            _moveDownBookmark = buildMoveDownAnimation(_bookmarkBar.getBookmark(), _bookmarkCurrentPosY, 0);
            _animIn = buildFadeInAnimation(_bookmarkAlpha, 1.0f);
        }
        else
        {
            // Fresh start: the bookmark enters from getOffsetY() pixels above its layout position,
            // fully transparent.
            _moveDownBookmark = buildMoveDownAnimation(_bookmarkBar.getBookmark(), -_bookmarkBar.getOffsetY(), 0);
            _animIn = buildFadeInAnimation(0.0f, 1.0f);
        }
        animationSet.addAnimation(_moveDownBookmark);
        animationSet.addAnimation(_animIn);

        animationSet.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                // Recording the set here lets the next show or hide sample it mid-flight.
                _currentBookmarkUpDownAnimation = animation;
                if (note != null)
                {
                    // The note's sideways move starts at the same moment as the bookmark's
                    // drop-in.
                    moveToLeft(note);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Runs only when the set reaches its end; a set cleared by a later call can skip
                // this.
                _bookmarkBar.updateBookmarkVisibility(true);
            }

        });
        _bookmarkBar.getBookmark().startAnimation(animationSet);
    }

    public void hideBookmark(final BookmarkNote note)
    {
        AnimationSet animationSet = new AnimationSet(true);

        if (_currentBookmarkUpDownAnimation != null)
        {
            _currentBookmarkUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationBookmark);
            _transformationBookmark.getMatrix().getValues(_matrixBookmark);
            _bookmarkCurrentPosY = Math.round(_matrixBookmark[Matrix.MTRANS_Y]);
            _bookmarkAlpha = _transformationBookmark.getAlpha();

            _bookmarkBar.getBookmark().clearAnimation();

            // Target is -getOffsetY(), the same point a fresh show starts from, so hide and show
            // mirror each other.
            _moveUpBookmark = buildMoveDownAnimation(_bookmarkBar.getBookmark(), _bookmarkCurrentPosY, -_bookmarkBar.getOffsetY());
            _animOut = buildFadeOutAnimation(_bookmarkAlpha, 0.0f);
        }
        else
        {
            // Fresh hide: from the resting position to getOffsetY() pixels above, fading from
            // opaque to transparent.
            _moveUpBookmark = buildMoveUpAnimation(_bookmarkBar.getBookmark(), 0, -_bookmarkBar.getOffsetY());
            _animOut = buildFadeOutAnimation(1.0f, 0.0f);
        }

        animationSet.addAnimation(_moveUpBookmark);
        animationSet.addAnimation(_animOut);
        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                _currentBookmarkUpDownAnimation = animation;
                if (note != null)
                {
                    // When there is a note, it slides right while the bookmark rises.
                    moveToRight();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                _bookmarkBar.updateBookmarkVisibility(false);
            }
        });
        _bookmarkBar.getBookmark().startAnimation(animationSet);
    }

    public void showNote(Bookmark bookmark)
    {
        // Tells the bar whether a bookmark is present before the note set is built.
        _bookmarkBar.updateNotePosition(bookmark != null);

        // Clears both tracked animations, so the following check sees null and the note animates
        // from the fixed positions in the else branch. A later bookmark call also starts from its
        // fixed positions.
        resetAnimations();

        AnimationSet animationSet = new AnimationSet(true);

        if (_currentNoteUpDownAnimation != null)
        {
            _currentNoteUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationNote);
            _transformationNote.getMatrix().getValues(_matrixNote);
            _noteCurrentPosY = Math.round(_matrixNote[Matrix.MTRANS_Y]);
            _noteAlpha = _transformationNote.getAlpha();

            _bookmarkBar.getBookmarkNote().clearAnimation();

            _moveDownNote = buildMoveDownAnimation(_bookmarkBar.getBookmarkNote(), _noteCurrentPosY, 0);
            _animIn = buildFadeInAnimation(_noteAlpha, 1.0f);
        }
        else
        {

            // The note enters from getOffsetY() pixels above its layout position, fading in from
            // transparent.
            _moveDownNote = buildMoveDownAnimation(_bookmarkBar.getBookmarkNote(), -_bookmarkBar.getOffsetY(), 0);
            _animIn = buildFadeInAnimation(0.0f, 1.0f);

        }

        animationSet.addAnimation(_moveDownNote);
        animationSet.addAnimation(_animIn);

        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Tracks the note's set so moveToLeft and moveToRight can sample its position.
                _currentNoteUpDownAnimation = animation;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                _bookmarkBar.updateNoteVisibility(true);
            }
        });

        _bookmarkBar.getBookmarkNote().startAnimation(animationSet);
    }

    public void hideNote(Bookmark bookmark)
    {
        // Same pre-step as showNote: the position update comes first, then tracking is cleared.
        _bookmarkBar.updateNotePosition(bookmark != null);

        resetAnimations();

        AnimationSet animationSet = new AnimationSet(true);

        if (_currentNoteUpDownAnimation != null)
        {
            _currentNoteUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationNote);
            _transformationNote.getMatrix().getValues(_matrixNote);
            _noteCurrentPosY = Math.round(_matrixNote[Matrix.MTRANS_Y]);
            _noteAlpha = _transformationNote.getAlpha();

            _bookmarkBar.getBookmarkNote().clearAnimation();

            _moveUpNote = buildMoveDownAnimation(_bookmarkBar.getBookmarkNote(), _bookmarkCurrentPosY, -_bookmarkBar.getOffsetY());
            _animOut = buildFadeOutAnimation(_noteAlpha, 0.0f);
        }
        else
        {
            // Fresh hide: from the resting position up by getOffsetY(), fading out fully.
            _moveUpNote = buildMoveUpAnimation(_bookmarkBar.getBookmarkNote(), 0, -_bookmarkBar.getOffsetY());
            _animOut = buildFadeOutAnimation(1.0f, 0.0f);
        }

        animationSet.addAnimation(_moveUpNote);
        animationSet.addAnimation(_animOut);
        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                _currentNoteUpDownAnimation = animation;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Reports the note as hidden once the rise-and-fade completes.
                _bookmarkBar.updateNoteVisibility(false);
            }
        });

        _bookmarkBar.getBookmarkNote().startAnimation(animationSet);
    }

    public BookmarkBar getBookmarkBar()
    {
        return _bookmarkBar;
    }

    public void setBookmarkBar(BookmarkBar bookmarkBar)
    {
        this._bookmarkBar = bookmarkBar;
    }

    /**
     * Sets both views' final state directly, with no animation.
     */
    public void updateBookmarkBarVisibility(boolean bookmarkActivated, boolean noteActivated)
    {
        _bookmarkBar.updateBookmarkVisibility(bookmarkActivated);
        _bookmarkBar.updateNoteVisibility(noteActivated);
    }

    public void removeBookmarkBarAfter(int removingDelayMillis)
    {
        // The runnable is stored when posted. Each call replaces the stored reference, so
        // cancelRemovingBookmark can remove only the one posted most recently.
        _handler.postDelayed(_removeBookmarkBarRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                // Runs on the handler after removingDelayMillis and hides the bar with no
                // animation.
                _bookmarkBar.forceHide();
            }
        }, removingDelayMillis);
    }

    /** Cancel the currently declared removing action. */
    public void cancelRemovingBookmark()
    {
        // Before any removal is scheduled the runnable is null, and nothing is removed.
        if (_handler != null && _removeBookmarkBarRunnable != null)
            _handler.removeCallbacks(_removeBookmarkBarRunnable);
    }

    /**
     * Slides the note left by getOffsetX() pixels and keeps it there with fill-after. The note's
     * horizontal position is sampled from whatever note animation is tracked.
     */
    public void moveToLeft(BookmarkNote note)
    {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        if (_currentNoteUpDownAnimation != null)
        {

            // New Transformation and buffer on each call, replacing the ones allocated in the
            // constructor.
            _transformationNote = new Transformation();

            _currentNoteUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationNote);
            _matrixNote = new float[9];
            _transformationNote.getMatrix().getValues(_matrixNote);
            
            // Only the X translation is read here. Any Y offset or alpha from a tracked vertical
            // set is dropped when the animation is cleared.
            _noteCurrentPosX = Math.round(_matrixNote[Matrix.MTRANS_X]);

            _bookmarkBar.getBookmarkNote().clearAnimation();
            int deltaEndX = -_bookmarkBar.getOffsetX();
            // When the note's right edge matches the bookmark's right edge, the note ends at
            // -getOffsetX(). Otherwise it returns to 0. Example: getOffsetX() 40, edges equal,
            // sampled X 15 gives a move from 15 to -40.
            if(_bookmarkBar.getBookmarkNote().getRight() != _bookmarkBar.getBookmark().getRight())
            {
                deltaEndX = 0;
            }

            _moveLeftNote = buildMoveLeftAnimation(_bookmarkBar.getBookmarkNote(), _noteCurrentPosX, deltaEndX);
        }
        else
        {
            // With nothing tracked, the note moves from 0 to -getOffsetX(), for example 0 to -40.
            _moveLeftNote = buildMoveLeftAnimation(_bookmarkBar.getBookmarkNote(), 0, -_bookmarkBar.getOffsetX());
        }

        animationSet.addAnimation(_moveLeftNote);
        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The horizontal set becomes the tracked note animation, so a later move or hide
                // samples its X.
                _currentNoteUpDownAnimation = animation;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The no-argument form is called here, unlike the show and hide end listeners,
                // which pass an explicit flag.
                _bookmarkBar.updateNoteVisibility();
            }
        });

        _bookmarkBar.getBookmarkNote().startAnimation(animationSet);
    }

    /**
     * Mirror of moveToLeft: it moves the note right by getOffsetX() and keeps it there with
     * fill-after.
     */
    public void moveToRight()
    {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        if (_currentNoteUpDownAnimation != null)
        {

            _transformationNote = new Transformation();

            _currentNoteUpDownAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _transformationNote);
            _matrixNote = new float[9];
            _transformationNote.getMatrix().getValues(_matrixNote);
            
            // Defaults to 0, the resting X, which applies when the note's and bookmark's right
            // edges match.
            int deltaEndX = 0;
            
            _noteCurrentPosX = Math.round(_matrixNote[Matrix.MTRANS_X]);

            _bookmarkBar.getBookmarkNote().clearAnimation();

            if(_bookmarkBar.getBookmarkNote().getRight() != _bookmarkBar.getBookmark().getRight())
            {
                // When the right edges differ, the note ends getOffsetX() pixels to the right.
                deltaEndX = _bookmarkBar.getOffsetX();
            }
            
            _moveRightNote = buildMoveRightAnimation(_bookmarkBar.getBookmarkNote(), _noteCurrentPosX, deltaEndX);
        }
        else
        {
            // With nothing tracked, the note moves from 0 to getOffsetX().
            _moveRightNote = buildMoveRightAnimation(_bookmarkBar.getBookmarkNote(), 0, _bookmarkBar.getOffsetX());
        }

        animationSet.addAnimation(_moveRightNote);
        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                _currentNoteUpDownAnimation = animation;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                _bookmarkBar.updateNoteVisibility();
            }
        });

        _bookmarkBar.getBookmarkNote().startAnimation(animationSet);
    }

    /**
     * Nulling both fields makes the next show or hide start from fixed positions instead of a
     * sampled transform. Views already animating are not cleared here.
     */
    public void resetAnimations()
    {
        _currentBookmarkUpDownAnimation = null;
        _currentNoteUpDownAnimation = null;
    }
}
