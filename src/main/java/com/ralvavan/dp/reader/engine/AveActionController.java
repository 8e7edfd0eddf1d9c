/*
 * Turns reader actions into effects: page and anchor navigation, mail, broadcasts, popups,
 * galleries, drawing screens, modal documents, quitting, and per-element operations such as
 * showing, hiding, media control and content-index changes. Actions come in through
 * onAveActionHappened, which either queues them while pending mode is on or sends them down a
 * fixed chain of type checks. Types not handled directly are looked up in a SparseArray of
 * AveActionProcess handlers and run on each targeted element between beginProcess and endProcess.
 * Navigation to an anchor can leave a follow-up action keyed by article and page, and that action
 * fires once the reader reports it is on that page. After handling, each action is also
 * rebroadcast to registered AveActionListener instances.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements AveActionListener as the action entry point, OnPageChangeListener so it can hear
 * about page changes after anchor navigation, and IReaderFactory.EventsListener to receive the
 * launch intent when a modal document is opened.
 */
public class AveActionController implements AveActionListener, OnPageChangeListener, IReaderFactory.EventsListener<Intent> {
    
    /**
     * Reader view that supplies the document, the current article and page, the element lookup and
     * the navigation calls; it is also the sender passed along when a page-pending action fires.
     */
    private ReaderView _readerController;
    /**
     * While true, incoming actions are queued instead of run; it is an AtomicBoolean so the flag
     * can be read while the queue drains.
     */
    private AtomicBoolean _isPendingModeEnable;
    /**
     * FIFO of deferred actions, filled by onAveActionHappened in pending mode and emptied by
     * pendingAveActions(false).
     */
    private Queue<AsyncAveAction> _pendingAveActions;
    private Context _context;
    /**
     * Anchor map read once from the document in the constructor and used by the go-to-marker
     * handler.
     */
    private Map<String, Anchor> _documentAnchors;
    
    /**
     * Follow-up actions waiting for a page, keyed by Point with x as the article index and y as
     * the page index. A second action registered for the same page replaces the first.
     */
    private HashMap<Point, AveActionDescription> _pagePendingAveActions = new HashMap<Point, AveActionDescription>();
    /**
     * Handler table indexed by action type, filled once by buildAveActionsProcess; a type with no
     * entry here and no explicit branch gets the unknown-action toast.
     */
    private SparseArray<AveActionProcess> _aveActionsProcess;
    
    /**
     * Extra keys used only by the fallback gallery intent, which starts GalleryActivity when the
     * action is null but a gallery exists.
     */
    public static final String EXTRA_DISPLAYIMAGE = "name";	
	public static final String EXTRA_MODE = "mode";
    
    /**
     * Processes for AveAction
     */
    private AveActionProcess processActionChangeContentIndex = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction){
            // With Direction.NONE the index carried by the action is applied directly. With
            // PREVIOUS or NEXT that index is replaced by the element's current index minus or plus
            // one, so the persisted value follows the move. For example, current index 3 with
            // PREVIOUS stores 2.
            int index = ((AveActionChangeContentIndex) aveAction).getIndex();
            AveActionChangeContentIndex.Direction direction = ((AveActionChangeContentIndex) aveAction).getDirection();
            if (direction == AveActionChangeContentIndex.Direction.NONE) {
                layoutElement.changeContentIndex(index);
            } else if (direction == AveActionChangeContentIndex.Direction.PREVIOUS) {
                // The index is computed before previousContentIndex runs, so it is based on the
                // index as it was before the move.
                index = layoutElement.getContentIndex() - 1;
                layoutElement.previousContentIndex();
            } else if (direction == AveActionChangeContentIndex.Direction.NEXT) {
                index = layoutElement.getContentIndex() + 1;
                layoutElement.nextContentIndex();
            }
            
            // Only actions with a group ID record the resulting index, under the key
            // "change_content_index", in LEPersistance.
            if (aveAction.getGroupID() != null) {
                LEPersistance.getInstance(context).addGroupIDEntry(
                        aveAction.getGroupID(), "change_content_index", index);
            }
        }
        
    };
    
    /**
     * Shows, hides or toggles elements. When a persistent group toggles, the whole group is given
     * one shared outcome instead of each element flipping its own state.
     */
    private AveActionProcess processActionHideElement = new AveActionProcess(){
        // Group-wide visibility decision for the current dispatch, set in beginProcess and read in
        // process and endProcess. It lives on this shared handler instance, so dispatches must not
        // overlap.
        boolean groupSwitchToVisible = true;
        
        // Runs once before the per-element loop. For an explicit SHOW or HIDE the group decision
        // is fixed; for a toggle it comes from the stored "hidden" group entry, which defaults to
        // true. That value is used directly as "make visible", so a group stored as hidden is
        // shown next. Without a group ID the field keeps its previous value, but it is not read in
        // that case.
        @Override
        public void beginProcess(Context context, AveActionDescription aveAction) {
            if (aveAction.getGroupID() != null) {
                groupSwitchToVisible = true;
                switch (((AveActionHideElement) aveAction).getHidden()) {
                case AveActionHideElement.SHOW:
                    groupSwitchToVisible = true;
                    break;
                case AveActionHideElement.HIDE:
                    groupSwitchToVisible = false;
                    break;
                default:
                    // Worked toggle: no stored entry gives true, so the group is shown and
                    // endProcess stores hidden=false. The next toggle reads false, hides the group
                    // and stores hidden=true.
                    groupSwitchToVisible = LEPersistance.getInstance(context).getGroupIDEntry(Arrays.asList(aveAction.getGroupID()), "hidden", true);
                    break;
                }
            }
        }
        
        // Picks the target visibility per element. SHOW and HIDE are absolute; any other value
        // toggles against the element's own isShown state.
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            boolean switchToVisible;
            switch (((AveActionHideElement) aveAction).getHidden()) {
            case AveActionHideElement.SHOW:
                switchToVisible = true;
                break;
            case AveActionHideElement.HIDE:
                switchToVisible = false;
                break;
            default:
                switchToVisible = layoutElement.isShown() ? false : true;
                
                // A persistent group toggle overrides the per-element flip, so elements whose
                // states differ still end up the same.
                if (aveAction.getGroupID() != null && ((AveActionHideElement) aveAction).isPersistent()) {
                    switchToVisible = groupSwitchToVisible;
                }
            }
            
            // Any outcome other than visible becomes View.INVISIBLE, never GONE, so the element
            // keeps its layout space.
            layoutElement.setVisibilityWithAnimation(!switchToVisible ? View.INVISIBLE : View.VISIBLE);
        }
        
        // Runs after all elements are processed. It saves the inverse of the group decision as
        // "hidden", which is what the next toggle reads in beginProcess.
        @Override
        public void endProcess(Context context, AveActionDescription aveAction) {
            super.endProcess(context, aveAction);
            if (aveAction.getGroupID() != null && ((AveActionHideElement) aveAction).isPersistent()) {
                LEPersistance.getInstance(context).addGroupIDEntry(aveAction.getGroupID(), "hidden", !groupSwitchToVisible);
            }
        }
        
    };
    
    private AveActionProcess processActionStartAnimation = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction){
            layoutElement.startAnimationFromDescription();
        }
    };
    
    /**
     * Casts both the action and the element to the map types and passes latitude, longitude, zoom
     * and map type on unchanged.
     */
    private AveActionProcess processActionMapGotoLocation = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction){
            AveActionMapGoToLocation mapAction = (AveActionMapGoToLocation)aveAction;
            
            LEMap map = (LEMap)layoutElement;
            map.goToLocation(mapAction.getLatitude(), mapAction.getLongitude(), mapAction.getZoom(), mapAction.getMapType());
        }
    };
    
    private AveActionProcess processActionStopAnimation = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction){
            layoutElement.stopAnimationFromDescription();
        }
    };

    private AveActionProcess processActionMediaGoTo = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                // A positive target position on an LEAnimatedImage goes to its own go-to; other
                // media elements (a video back from full screen) take the generic one.
                if (((AveActionMediaGoTo)aveAction).getTargetPosition() > 0 && layoutElement instanceof LEAnimatedImage) {
                     ((LEAnimatedImage)layoutElement).goToMedia((AveActionMediaGoTo)aveAction);
                } else {
                    ((LayoutElementMedia)layoutElement).goToMedia((AveActionMediaGoTo)aveAction);
                }
           }
        }
    };

    private AveActionProcess processActionMediaToggle = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                 ((LayoutElementMedia)layoutElement).toggleMedia();
            }
        }
    };

    private AveActionProcess processActionMediaReset = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia)layoutElement).resetMedia();
            }
        }
    };

    /**
     * Only sublayout elements react. The marker ID is resolved through the anchor map cached at
     * construction, so an unknown ID passes null to goToMarker.
     */
    private AveActionProcess processActionGoToMarker = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESubLayout) {
                String markerId = ((AveActionGoToMarker) aveAction).getMarkerId();
                Anchor myMarker = _documentAnchors.get(markerId);
                
                ((LESubLayout)layoutElement).goToMarker(myMarker);
            }
        }
    };

    /**
     * Media elements simply start. A web view instead receives the action's XML for its
     * JavaScript, but only when the action implements IAveActionXML.
     */
    private AveActionProcess processActionMediaStart = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia)layoutElement).startMedia();
            } else if (aveAction instanceof IAveActionXML && layoutElement instanceof LEWebView) {
                ((LEWebView)layoutElement).launchAveGenActionInJavascript(((AveActionStartGame) aveAction).getXML());
            }
        }
    };

    private AveActionProcess processActionMediaPause = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                 ((LayoutElementMedia)layoutElement).pauseMedia();
            }
        }
    };

    /**
     * Has no type check, unlike the media handlers, so it calls startFullscreen on every targeted
     * element.
     */
    private AveActionProcess processActionFullscreen = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
                layoutElement.startFullscreen();
        }
    };

    /**
     * Each of the three recording handlers acts only on LESound elements and ignores any other
     * target.
     */
    private AveActionProcess processActionMediaStartRecord = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).startRecording();
           }
        }
    };
    
    private AveActionProcess processActionMediaStopRecord = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).stopRecording();
           }
        }
    };
    
    private AveActionProcess processActionMediaDeleteRecord = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).deleteRecord();
           }
        }
    };
    
    /**
     * Registered for TYPE_GENERIC. It runs only when the element implements IGenActionExecutor and
     * the action is an AveGenAction; otherwise nothing happens.
     */
    private AveActionProcess processUnknowAction = new AveActionProcess(){
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof IGenActionExecutor && aveAction instanceof AveGenAction) {
                ((IGenActionExecutor) layoutElement).executeGenAction((AveGenAction)aveAction);
            }
        }
    };
    
    /**
     * Reads the document anchors and the context from the reader view, so the view must already
     * have its document when this controller is built. Pending mode starts off.
     */
    public AveActionController(ReaderView readerController)
    {
        _readerController = readerController;
        _documentAnchors = _readerController.getAVEDocument().getAnchors();
        
        _context = _readerController.getContext();
        _isPendingModeEnable = new AtomicBoolean(false);
        // A concurrent queue lets actions be queued from another thread while the drain runs.
        _pendingAveActions = new ConcurrentLinkedQueue<AsyncAveAction>();
        
        buildAveActionsProcess();
    }
    
    /**
     * Links each per-element action type to its handler. The navigation and system types are
     * handled by explicit branches in onAveActionHappened and are not in this table.
     */
    private void buildAveActionsProcess(){
        _aveActionsProcess = new SparseArray<AveActionProcess>();
        _aveActionsProcess.put(AveActionDescription.TYPE_CHANGE_CONTENT_INDEX, processActionChangeContentIndex);
        _aveActionsProcess.put(AveActionDescription.TYPE_GOTO_MARKER, processActionGoToMarker);
        _aveActionsProcess.put(AveActionDescription.TYPE_HIDE_ELEMENT, processActionHideElement);
        _aveActionsProcess.put(AveActionDescription.TYPE_FULLSCREEN, processActionFullscreen);
        _aveActionsProcess.put(AveActionDescription.TYPE_MEDIA_START, processActionMediaStart);
        _aveActionsProcess.put(AveActionDescription.TYPE_MEDIA_RESET, processActionMediaReset);
        _aveActionsProcess.put(AveActionDescription.TYPE_MEDIA_PAUSE, processActionMediaPause);
        _aveActionsProcess.put(AveActionDescription.TYPE_MEDIA_TOGGLE, processActionMediaToggle);
        _aveActionsProcess.put(AveActionDescription.TYPE_START_ANIMATION, processActionStartAnimation);
        _aveActionsProcess.put(AveActionDescription.TYPE_STOP_ANIMATION, processActionStopAnimation);
        _aveActionsProcess.put(AveActionDescription.TYPE_MEDIA_GOTO, processActionMediaGoTo);
        _aveActionsProcess.put(AveActionDescription.TYPE_RECORD_START, processActionMediaStartRecord);
        _aveActionsProcess.put(AveActionDescription.TYPE_RECORD_STOP, processActionMediaStopRecord);
        _aveActionsProcess.put(AveActionDescription.TYPE_RECORD_DELETE, processActionMediaDeleteRecord);
        _aveActionsProcess.put(AveActionDescription.TYPE_MAP_GOTO_LOCATION, processActionMapGotoLocation);
        _aveActionsProcess.put(AveActionDescription.TYPE_GENERIC, processUnknowAction);
    }
    
    /**
     * Turning pending mode on only sets the flag. Turning it off replays queued actions in arrival
     * order, and each replay goes through onAveActionHappened, which now runs them because the
     * flag is false.
     */
    public void pendingAveActions(boolean isEnable)
    {
        _isPendingModeEnable.set(isEnable);

        // The flag is read back instead of using the parameter, so a concurrent set(true) made
        // just after this one stops the drain before it begins.
        if (_isPendingModeEnable.get() == false)
        {
            // Draining replays each queued action through onAveActionHappened; if pending mode is
            // turned on again during the drain, the drain stops and the rest stay queued.
            while (_pendingAveActions.peek() != null && !_isPendingModeEnable.get())
            {
                // The polled wrapper calls onAveActionHappened with the original sender and action
                // it captured.
                AsyncAveAction request = _pendingAveActions.poll();
                request.process();
            }
        }
    }
    
    /**
     * Called when an AveAction happened on a layoutElement
     * 
     * @param sender
     *            the reporting view.
     * @param aveAction
     *            the AveAction description
     */
    @Override
    public void onAveActionHappened(final View sender, final AveActionDescription aveAction) {

        /**
         * Manage the AveAction
         */
        if (aveAction != null) {

            // The explicit branches are tested first, so a type that is both mapped and handled
            // explicitly is never sent to the handler table. A null action is ignored entirely.
            if (_isPendingModeEnable.get() == false) {
                if (aveAction.getType() == AveActionDescription.TYPE_GOTO_ARTICLE) {
                    performGoToArticle(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_GOTO_SCENE) {
                    performGoToScene(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_GOTO_WEB) {
                    performGoToWeb(sender, aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_SEND_MAIL) {
                    performSendMail(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_BROADCAST_NOTIFICATION) {
                    performBroadcastNotification(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_SHOW_POPUP) {
                    performShowPopup(sender, aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_START_GALLERY) {
                    performShowGallery(sender, aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_SHOW_OVERLAY_FULLSCREEN) {
                    Toast.makeText(_context, "ACTION_TYPE_SHOWOVERLAYFULLSCREEN not implemented yet", Toast.LENGTH_LONG).show();
                } else if (aveAction.getType() == AveActionDescription.TYPE_SIMPLE_DRAW) {
                    performSimpleDraw(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_READ_MODAL_AVE) {
                    performReadModalAve(aveAction);
                } else if (aveAction.getType() == AveActionDescription.TYPE_GOTO_REFLOW) {
                    Toast.makeText(_context, "ACTION_TYPE_GOTOREFLOW not implemented yet", Toast.LENGTH_LONG).show();
                } else if (aveAction.getType() == AveActionDescription.TYPE_QUIT) {
                    performQuit();
                } else if (aveAction.getType() == AveActionDescription.TYPE_GOTO_ANCHOR) {
                    performGoToAnchor(aveAction);
                } else if (isAveActionMapped(aveAction)){
                    performActionForLayoutElements(sender, aveAction);
                }else {
                    Toast.makeText(_context, "Unknown action : " + aveAction.getType(), Toast.LENGTH_LONG).show();
                }
                
                // Runs after every action handled here, including unknown types that only raised a
                // toast, so every registered AveActionListener hears about it. Queued actions
                // reach it only when they are replayed.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<AveActionListener>(
                        AveActionListener.class) {
                    
                    @Override
                    public void dispatch(AveActionListener t) {
                        t.onAveActionHappened(sender, aveAction);
                    }
                });

            } else {
                // The wrapper captures sender and action so the whole dispatch can be repeated
                // later. Nothing is dispatched to listeners at queue time.
                _pendingAveActions.add(new AsyncAveAction() {
                    public void process() {
                        onAveActionHappened(sender, aveAction);
                    }
                });
            }
        }
    }

    /**
     * Called when many AveAction happened on a layoutElement
     * 
     * @param sender
     *            the reporting view.
     * @param aveAction
     *            the list of AveAction descriptions
     */
    @Override
    public void onAveActionsHappened(final View sender, final List<AveActionDescription> aveAction) {
        // Each action goes through the single-action path in list order, so pending mode applies
        // to each one separately.
        for (AveActionDescription action : aveAction) {
            onAveActionHappened(sender, action);
        }
    }

    /**
     * Start the gallery
     * @param aveAction
     */
    private void performShowGallery(final View sender, final AveActionDescription aveAction) {
        Intent intent = null;
        // Nothing opens unless GalleryControler holds a gallery. The controller's state is
        // adjusted before the intent is built.
        if (aveAction != null && GalleryControler.getInstance().getGallery() != null) {
            GalleryControler.getInstance().notQuitGallery();
            GalleryControler.getInstance().galleryActivityFinish();
            GalleryControler.getInstance().sortByDefault();

            AveActionStartGallery startGallery = (AveActionStartGallery) aveAction;
            // FULLSCREEN and DETAIL both use the "ExtraDiaporamaIndex" and
            // "ExtraGalleryDescription" keys. Any other mode opens GalleryActivity with
            // "ExtraCurrentImage" and "ExtraGallery" instead.
            if (startGallery.getMode() == AveActionStartGallery.MODE_FULLSCREEN) {
                intent = new Intent(_context, LEImageListFullScreenActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", ((AveActionStartGallery) aveAction).getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());

            } else if	(startGallery.getMode() == AveActionStartGallery.MODE_DETAIL){
				intent = new Intent(_context, GalleryDetailActivity.class);				
				intent.putExtra("ExtraDiaporamaIndex", ((AveActionStartGallery) aveAction).getImageStarter()); 	
				intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());
							
			} else {
                intent = new Intent(_context, GalleryActivity.class);
                intent.putExtra("ExtraCurrentImage", ((AveActionStartGallery) aveAction).getImageStarter());
                intent.putExtra("ExtraGallery", GalleryControler.getInstance().getGallery());
            }
                
        } else	if (GalleryControler.getInstance().getGallery() != null) {
			// This branch is reached only when aveAction is null and a gallery exists. It opens
			// GalleryActivity with fixed extras under the class's EXTRA_ keys.
			intent = new Intent(_context, GalleryActivity.class);				
			intent.putExtra(EXTRA_DISPLAYIMAGE, "first Image"); 	
			intent.putExtra(EXTRA_MODE, 0);
		}

       
		// The intent stays null when there is no gallery, so the call does nothing then.
		if (intent != null) {
            _context.startActivity(intent);
        }
    }
    
    /**
     * Indicate if an AveAction is implemented
     */
    private boolean isAveActionMapped(AveActionDescription aveAction){
        // The lookup is keyed on the integer type; the SparseArray returns null for an absent key.
        return _aveActionsProcess.get(aveAction.getType()) != null;
    }

    /**
     * Perform an AveAction for all LayoutElements targeted
     * 
     * @param sender
     * @param aveAction
     */
    public void performActionForLayoutElements(final View sender, final AveActionDescription aveAction){
        // Targets come from getLayoutElementsTarget. A null result, which happens with content ID
        // "self", falls back to the sender alone, and the sender must then be a LayoutElement or
        // the cast fails.
        List<LayoutElement<?>> target = getLayoutElementsTarget(aveAction);
        if (target == null){
            target = new ArrayList<LayoutElement<?>>();
            target.add((LayoutElement<?>)sender);
        }
        
        // beginProcess runs exactly once before the loop and endProcess exactly once after it,
        // even when the target list is empty. Handlers with group state rely on this bracketing.
        AveActionProcess processAveAction = _aveActionsProcess.get(aveAction.getType());
        processAveAction.beginProcess(_context, aveAction);
        // Null entries, such as an ID that matched nothing, are skipped.
        for (LayoutElement<?> layoutElement : target){
            if (layoutElement != null) {
                if(processAveAction != null) {
                    // Each element runs in its own try block, so an exception on one element is
                    // logged with its ID and the loop continues with the rest.
                    try {
                        processAveAction.process(_context, layoutElement, aveAction);
                    } catch (Exception e) {
                        Log.w("AveActionController", "AveAction throw exception with LayoutElement with id : " + layoutElement.getLayoutElementDescription().getID());
                        e.printStackTrace();
                    }
                } else {
                    Log.w("AveActionController", "Cannot define AveActionProcess for AveAction type : " + aveAction.getType());
                }
            }
        }
        processAveAction.endProcess(_context, aveAction);
    }
	
	private void performSendMail(final AveActionDescription aveAction) {
		if (aveAction == null || !(aveAction instanceof AveActionSendMail)) {
			return;
		}
		
		AveActionSendMail mailAveAction = (AveActionSendMail) aveAction;		
		String mailSubject = mailAveAction.getSubject();
		String mailBody = mailAveAction.getBody();
		// The recipient lists become String arrays because the EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC
		// extras of ACTION_SEND take arrays.
		String[] mailSendTo = mailAveAction.getTo().toArray(new String[0]);
		String[] mailSendCC = mailAveAction.getCC().toArray(new String[0]);
		String[] mailSendBCC = mailAveAction.getBCC().toArray(new String[0]);

		// The message/rfc822 type narrows the chooser to apps that handle email.
		String mimeType = "message/rfc822";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, mailSendTo);
		emailIntent.putExtra(Intent.EXTRA_CC, mailSendCC);
		emailIntent.putExtra(Intent.EXTRA_BCC, mailSendBCC);
		emailIntent.setType(mimeType);
		
		// When IntentSupport reports no handler, an alert dialog with a single close button
		// appears instead of the chooser.
		if (IntentSupport.isIntentAvailable(_context, emailIntent)) {
			_context.startActivity(Intent.createChooser(emailIntent, _context.getString(R.string.afdpreaderengine_send_email)));
		}
		else {
			int iconId = android.R.drawable.ic_dialog_alert;
			String title = _context.getString(R.string.afdpreaderengine_dialog_title_error);
			String message = _context.getString(R.string.afdpreaderengine_error_mailapp_notfound);
			String btnTxt = _context.getString(R.string.afdpreaderengine_dialog_btn_close);
			
			DialogUtils.showSimpleQuestionDial(_context, iconId, title, message, btnTxt, null, null);
		}
	}

	private void performBroadcastNotification(final AveActionDescription aveAction) {
		if (aveAction == null || !(aveAction instanceof AveActionBroadcastNotification)) {
			return;
		}
		AveActionBroadcastNotification broadcastNotificationAveAction = (AveActionBroadcastNotification) aveAction;
		// The action string is the app's package name plus ".intent.action.notification". The name
		// and parameter from the action travel as extras beside a fixed notificationType.
		Intent intent = new Intent(_context.getPackageName() + ".intent.action.notification");
		intent.putExtra("notificationType", "readerActionNotification");
		intent.putExtra("notificationName",	broadcastNotificationAveAction.getNotificationName());
		intent.putExtra("notificationParameter", broadcastNotificationAveAction.getParameter());
		_context.sendBroadcast(intent);
	}

	/**
	 * Get Layout elements targeted by the action
	 * 
	 * @param aveAction
	 */
	public List<LayoutElement<?>> getLayoutElementsTarget(final AveActionDescription aveAction)
	{
	    List<LayoutElement<?>> layoutElements = null;
		// Priority is content ID, then group ID. An action with neither returns an empty list,
		// which runs no elements but still calls beginProcess and endProcess.
		if (aveAction.getContentID() != null) {
			layoutElements = new ArrayList<LayoutElement<?>>();
			LayoutElement<?> layoutElement = getLayoutElementByID(aveAction.getContentID());
			layoutElements.add(layoutElement);
			// "self" turns the result into null, which makes performActionForLayoutElements target
			// the sender instead of any element found by that ID.
			if(aveAction.getContentID().equals("self")){
                layoutElements = null;
            }
		} else if (aveAction.getGroupID() != null) {
            // A group lookup covers only the current page's container. Elements in the same group
            // on other pages are not affected.
            layoutElements = getLayoutElementByGroupIDInCurrentPage(aveAction.getGroupID());
		} else {
		    // Empty rather than null, so the caller does not fall back to the sender.
		    layoutElements = new ArrayList<LayoutElement<?>>();
		}
        return layoutElements;
	}

    /**
	 * Retrieve a list of LayoutElement object that has at least one group ID
	 * 
	 * @param groupId
	 *            the group ID
	 * @return list of LayoutElement object
	 */
	public List<LayoutElement<?>> getLayoutElementByGroupIDInCurrentPage(String groupId) {
	    // Delegates to the reader view and searches only the elements of the current layout
	    // container.
	    List<LayoutElement<?>> layoutElements = _readerController.findLayoutElementByGroupID(groupId, _readerController.getCurrentLayoutContainer().getLayoutElements());
	    return layoutElements;
	}
	
	/**
	 * Retrieve a LayoutElement object
	 * 
	 * @param layoutElementID
	 *            the layout element ID
	 * @return LayoutElement object
	 */
	private LayoutElement<?> getLayoutElementByID(String layoutElementID) {
        AVEDocument document = _readerController.getAVEDocument();
        // Looks first in the current container. If the ID is not there, it builds a fresh element
        // from the document's description through LayoutElementFactory, and returns null if the
        // document has no such description either.
        LayoutElement<?> layoutElement = _readerController.findLayoutElementByID(layoutElementID, _readerController.getCurrentLayoutContainer().getLayoutElements());
		if (layoutElement == null) {
			LayoutElementDescription leDescription = document.findLayoutElementDescriptionByID(layoutElementID);
			if (leDescription != null) {
				layoutElement = LayoutElementFactory.getLayoutElement(leDescription, _context);
			} 
		}
		return layoutElement;
	}

	/**
     * Demande à la vue de charger l'article qui contient l'anchor spécifiée et de naviguer à la bonne page.
     * @param aveAction
     *            l'action contenant le nom de l'anchor
     */
    private void performGoToAnchor(AveActionDescription aveAction) {
        // An unknown anchor name does nothing. A known anchor supplies the target article and page
        // indexes.
        Anchor anchorTarget = _readerController.getAVEDocument().getAnchor(((AveActionGoToAnchor)aveAction).getAnchorName());
        
        if (anchorTarget != null) {
            int articleIndex = anchorTarget.getArticleIndex();
            int pageIndex = anchorTarget.getPageIndexInArticle();
            AveActionDescription secondaryAveAction = null;
            
            // A sublayout marker is handed straight to the reader's goToAnchor. The page
            // navigation below still runs for this anchor type as well.
            if (anchorTarget.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                _readerController.goToAnchor(((AveActionGoToAnchor)aveAction).getAnchorName());
            } else if (anchorTarget.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex) {
                // An image-collection anchor becomes a content-index change aimed at the anchor's
                // element and index, to be run once its page is showing.
                secondaryAveAction = new AveActionChangeContentIndex();
                secondaryAveAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                secondaryAveAction.setContentId(anchorTarget.getLayoutElementID());
                ((AveActionChangeContentIndex)secondaryAveAction).setIndex(anchorTarget.getIndexInLayoutElement());
            }
            
            // Only the image-collection case produces a follow-up, keyed by article and page. Any
            // earlier follow-up for that page is replaced.
            if (secondaryAveAction != null) {
                registerPageChangeAction(articleIndex, pageIndex, secondaryAveAction);
            }
            
            // On the target page already, the follow-up fires at once. Otherwise this controller
            // listens for the next page selection and then navigates, so the follow-up runs after
            // arrival.
            if (articleIndex == _readerController.getCurrentArticleIndex() && pageIndex == _readerController.getCurrentPageIndex()) {
                launchPagePendingAveAction();
            } else {
                // The listener is added before navigating so that a page change reported during
                // goToPageInArticle is not missed.
                _readerController.addPageChangeListener(this);
                _readerController.goToPageInArticle(articleIndex, pageIndex, true);
            }
            
        }
    }
	
	/**
	 * Demande à la vue de charger l'article correspondant à l'id de page,
	 * à l'id d'article ou à l'index de page PDF.
	 * 
	 * @param aveAction
	 *            l'action GoToArticle
	 */
	private void performGoToArticle(final AveActionDescription aveAction) {		
		
		AVEDocument avepdfToReach = _readerController.getAVEDocument();
		// -1 means no target was found; navigation happens only if the article index is resolved.
		int articleIndexToReach = -1;
		int pageIndexToReach = -1;
		
		// A single-page ID is tried as an anchor name first and then as a page ID.
		String whichId = ((AveActionGoToArticle)aveAction).getSinglePageId();
		if (whichId != null) {
		    Anchor anchor = avepdfToReach.getAnchor(whichId);
		    if (anchor != null) {
		        articleIndexToReach = anchor.getArticleIndex();
	            pageIndexToReach = anchor.getPageIndexInArticle(); 
		    } else {
	            // An ID that is not an anchor is looked up as a page ID; an unknown ID leaves page
	            // null and the indexes at -1.
	            Page page = avepdfToReach.getPageWithPageId(_context, whichId);
	            if (page != null) {
		            articleIndexToReach = page.getArticleIndex();
		            pageIndexToReach = page.getIndexInArticle();
	            }
		    }
	    } else {
			// With an article ID, the page index comes from the action itself.
			whichId = ((AveActionGoToArticle)aveAction).getArticleID();
			if (whichId != null) {
				articleIndexToReach = avepdfToReach.getIndexForArticle(whichId);
				pageIndexToReach = ((AveActionGoToArticle)aveAction).getPageIndex();
			} else {
				// With neither ID, the action's page index is read as an index in the PDF. Only
				// the article is resolved, so the page index stays -1.
				int pagePDFIndex = ((AveActionGoToArticle)aveAction).getPageIndex();
				articleIndexToReach = avepdfToReach.getIndexArticleFromPageIndexAVEPDF(pagePDFIndex);
			}
		}
		
		// An article lookup that returns -1 means nothing happens. The page index is passed as
		// found, including -1.
		if (articleIndexToReach != -1) {
			_readerController.goToPageInArticle(articleIndexToReach, pageIndexToReach, true);
		}
	}
	
	/**
	 * Not implemented: does nothing.
	 * @param aveAction
	 */
	private void performGoToScene(final AveActionDescription aveAction) {
		
	}
	
	/**
	 * Open an activity and load the specified address
	 * 
	 * @param aveAction
	 *            description of the AveAction
	 */
	private void performGoToWeb(final View sender, final AveActionDescription aveAction) {
		// Navigation to the web address is handed to the reader view along with the sender view.
		_readerController.goToWeb(sender, (AveActionGoToWeb) aveAction);
	}
	
	/**
	 * Show a popup
	 * 
	 * @param aveAction
	 *            description of the AveAction
	 */
	private void performShowPopup(final View sender, final AveActionDescription aveAction) {
	    // The popup is shown by the reader view, anchored to the sending view.
	    _readerController.showPopup(sender, (AveActionShowPopup) aveAction);
	}
	
	/**
	 * Finish the reader activity
	 */
	private void performQuit() {
		((Activity) _readerController.getContext()).finish();
	}
	
	/**
	 * Display a SimpleDraw
	 * 
	 * @param aveAction
	 *            description of the AveAction
	 */
	private void performSimpleDraw(final AveActionDescription aveAction) {
        // The action itself travels as the "leDescription" extra. The fade-in transition requires
        // the context to be an Activity.
        Intent simpleDrawIntent = new Intent(_context, SimpleDrawActivity.class);
        simpleDrawIntent.putExtra("leDescription", (AveActionSimpleDraw)aveAction);
        _context.startActivity(simpleDrawIntent);
        ((Activity)_context).overridePendingTransition(android.R.anim.fade_in, 0);
    }
	
	/**
	 * Read a modal AVE
	 * 
	 * @param aveAction
	 *            description of the AveAction
	 */
	private void performReadModalAve(final AveActionDescription aveAction) {
	    try {
            // The modal document's path is resolved from its FileSource by the current document.
            FileSource fileSource = ((AveActionReadModalAVE) aveAction).getFileSource();
            // ReaderFactory is looked up by name and built through its (Context, String)
            // constructor, then used only through IReaderFactory.
            Class<?> readerFactory = Class.forName("com.ralvavan.dp.reader.ReaderFactory");
            Constructor<?> consFactory = readerFactory.getConstructor(Context.class, String.class);
            IReaderFactory factory = (IReaderFactory) consFactory.newInstance(_context, _readerController.getAVEDocument().getPathForFileSource(fileSource));
            // The current document's path is passed along as the previous document for the modal
            // reader.
            factory.putExtraPreviousDocument(_readerController.getAVEDocument().getDocumentPath());
            // Passing this controller means the result comes back through onDocTypeDetermined or
            // onDocTypeDeterminationException. Any exception during setup is printed and otherwise
            // ignored.
            factory.start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public void onDocTypeDetermined(final Intent intent) {
        // Receives the launch intent built by the factory. If it targets ReaderActivity, it is
        // redirected to ReaderPrivateActivity and the current activity is finished; any other
        // target is started with nothing finished.
        boolean finish = false;
        // The short class name is compared with the fully qualified name.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
            finish = true;
            intent.setClassName(_context, "com.ralvavan.dp.reader.ReaderPrivateActivity");
        }
        // call "finish()" must be run on UIThread.
        final boolean finishFinal = finish;
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finishing happens before startActivity, inside the same UI-thread runnable, so
                // both steps happen in that order on the UI thread.
                if (finishFinal) {
                    ((Activity)_context).finish();
                }
                _context.startActivity(intent);
            }
        });
    }

    @Override
    public void onDocTypeDeterminationException(final Exception e) {
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. It logs the failure and shows a dialog built from a
                // format resource with the exception message inserted.
                Log.e("readModalAve", e.getMessage());
                e.printStackTrace();
                String message = String.format(_context.getString(R.string.afdpreaderengine_fatal_error_cant_find_reader), e.getMessage());
                DialogUtils.showSimpleDialog(_context, -1, "", message, null);
            }
        });
    }
    
    /**
     * A negative page index is stored as 0 so the key matches launchPagePendingAveAction, which
     * clamps the current page the same way.
     */
    public void registerPageChangeAction(int articleIndex, int pageIndex, AveActionDescription aveActionDescription) {
    	if (pageIndex < 0) {
			pageIndex = 0;
		}
    	// Point uses value equality for its hash key, so an action registered for (2, 0) is found
    	// when the reader is at article 2, page 0.
    	_pagePendingAveActions.put(new Point(articleIndex, pageIndex), aveActionDescription);
    }
    
    /**
     * Works as a one-shot listener: it unregisters on the first page selection and then tries the
     * pending action for whatever page is now current.
     */
    @Override
    public void onPageSelected(ReaderViewAbs controller, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection navigationDirection) {
    	//no more change page listener
    	_readerController.removePageChangeListener(this);
    	launchPagePendingAveAction();
	}
    
    private void launchPagePendingAveAction() {
    	
    	// The key is built from the reader's current position, not from the indexes given to
    	// onPageSelected.
    	int articleIndex = _readerController.getCurrentArticleIndex();
    	int pageIndex = _readerController.getCurrentPageIndex();
    	
    	if (pageIndex < 0) {
			pageIndex = 0;
		}
    	
    	Point key = null;
    	AveActionDescription action = null;
    	// Scans every entry for the current article and page. The map allows one action per key,
    	// so at most one can match.
    	for (Map.Entry<Point, AveActionDescription> pageChangeActionEntry : _pagePendingAveActions.entrySet()) {
    		 Point position = pageChangeActionEntry.getKey();
             if (articleIndex == position.x && pageIndex == position.y) {
            	 key = position;
            	 action = pageChangeActionEntry.getValue();
             }
		}
    	
    	// The entry is removed before it fires, so it runs once. It goes through
    	// onAveActionHappened with the reader view as sender and can therefore be queued if
    	// pending mode is on.
    	if (key != null && action != null) {
    		_pagePendingAveActions.remove(key);
    		onAveActionHappened(_readerController, action);
    	}
    	
    }
    
    /**
     * Deferred unit held in the pending queue; each instance replays one captured action when
     * process is called.
     */
    private abstract class AsyncAveAction {
        public abstract void process();
    }

}
