/*
 * Turns reader events into statistics calls on the shared StatsController. The constructor
 * registers each of the document's stat settings under the issue id. It then subscribes this
 * object to the reader view's global listener and to the shared dispatch manager. Each callback
 * passes the element's stat tag, together with a page id, link, duration or event type, to
 * StatsController. Media time is measured in two steps: onStart records each element's position by
 * id, and onPause or onStop subtracts that position from the current one and reports the
 * difference. The instance is a singleton, so releaseInstance must run before another document can
 * get its own controller.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.OnLEImageFullScreenListener;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.OnLEImagesCollectionFullScreenListener;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.visitor.LESoundVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LEVideoVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.stats.StatEventType;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.media.MediaControllerView;

import java.util.HashMap;
import java.util.List;

/**
 * Class to manage all the stats in the reader.
 * 
 */
public class StatController implements ReaderGlobalListener.OnGoToPageInArticleListener,
		ReaderGlobalListener.OnGoToWebListener, LayoutElementMedia.MediaEventListener,
		LESubLayout.SubLayoutEventListener, OnLEImageFullScreenListener, OnLEImagesCollectionFullScreenListener,
		OnStartGuidedReadingListener, AveActionListener {

	/**
	 * Built by the first getInstance call and kept until releaseInstance clears it.
	 */
	private static StatController _instance;

	private ReaderView _readerView;
	private AVEDocument _aveDocument;
	private StatsController _statsController;
	/**
	 * The issue id that every stat setting is registered under, both in the constructor and in
	 * register.
	 */
	private String _issueId = null;
	private ReaderGlobalListener _globalListener = null;

	/**
	 * Visitor to execute the mediaStart.
	 */
	private LEMediaVisitor startVisitor = new LEMediaVisitor() {

		// A later start for the same element id replaces the earlier recorded position.
		protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> void setStartPosition(T view) {
			_mapStartPosition.put(view.getId(), view.getMediaCurrentPosition());
		}

		@Override
		public void visit(LESound element) {
			setStartPosition(element);

		}

		@Override
		public void visit(LEVideo element) {
			setStartPosition(element);

		}
	};

	/**
	 * Visitor to execute the mediaPauseStop.
	 */
	private LEMediaVisitor stopPauseVisitor = new LEMediaVisitor() {

		// Returns 0 when no start was recorded for this id. The start entry is removed once read, so
		// a second pause after one start reports nothing.
		protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> int getDuration(T view) {
			int statDuration = 0;
			int mediaId = view.getId();

			if (_mapStartPosition.containsKey(mediaId)) {
				// remove both reads and clears the start. For example, a start at 5000 and a pause
				// at 12000 gives 7000. If the position went back before the pause, the result is
				// negative and is not reported.
				statDuration = (view.getMediaCurrentPosition() - _mapStartPosition.remove(mediaId));
			}
			return statDuration;
		}

		@Override
		public void visit(LESound element) {
			int duration = getDuration(element);

			if (duration > 0) {
				// The ratio uses the view's on-screen width and height, not the size of the media
				// itself.
				_statsController.listenPodcast(String.valueOf(element.getId()), duration,
						(double) element.getWidth() / element.getHeight(), element.getLayoutElementDescription()
								.getStatTag());
			}
		}

		@Override
		public void visit(LEVideo element) {
			int duration = getDuration(element);

			if (duration > 0) {
				// Uses the real video size, for example 1920 by 1080 gives about 1.78. The ratio
				// falls back to 0 when the height is not positive, which avoids dividing by zero.
				double ratio = element.getReelVideoHeight() > 0 ? (double) element.getReelVideoWidth()
						/ (double) element.getReelVideoHeight() : 0;
				_statsController.watchVideo(String.valueOf(element.getId()), duration, ratio,
						element.getLayoutElementDescription().getStatTag());
			}
		}
	};

	/**
	 * HashMap to keep the position of each media resource.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> _mapStartPosition = new HashMap<Integer, Integer>();

	private StatController(ReaderView readerView, AVEDocument aveDocument, String issueId) {
		_readerView = readerView;
		_aveDocument = aveDocument;
		_issueId = issueId;
		// The shared StatsController is taken from the reader view's context, and the
		// registrations below go to it.
		_statsController = StatsController.getInstance(_readerView.getContext());

		List<StatSettings> settings = aveDocument.getStatsSettings();
		for (StatSettings setting : settings) {
			// Null entries in the document's settings list are skipped.
			if (setting != null) {
				_statsController.register(issueId, setting);
			}
		}

		if (_statsController != null) {
			_globalListener = _readerView.getGlobalListener();
			// A reader view without a global listener gets no page, sub-layout, web or media
			// events. The dispatch registrations below still happen.
			if (_globalListener != null) {
				_globalListener.addOnGoToPageInArticleListener(this);
				_globalListener.addSubLayoutListener(this);
				_globalListener.addOnGoToWebListener(this);
				_globalListener.addMediaListener(this);
			}

			// Registered under each interface class so the dispatch manager routes those event
			// types here. releaseInstance removes exactly these four.
			DispatchListenersManager.getInstance().addListener(OnLEImageFullScreenListener.class, this);
			DispatchListenersManager.getInstance().addListener(OnLEImagesCollectionFullScreenListener.class, this);
			DispatchListenersManager.getInstance().addListener(OnStartGuidedReadingListener.class, this);
			DispatchListenersManager.getInstance().addListener(AveActionListener.class, this);
		}

	}

	public static StatController getInstance(ReaderView readerView, AVEDocument aveDocument, String issueId) {
		// The arguments are used only when no instance exists. Later calls return the existing
		// controller, still bound to its first view, document and issue, and ignore their
		// arguments.
		if (_instance == null) {
			_instance = new StatController(readerView, aveDocument, issueId);
		}
		return _instance;
	}

	/**
	 * Takes the instance off the dispatch manager, which the next reader shares; the global
	 * listener it was added to belongs to its own reader view.
	 */
	public static void releaseInstance() {
		if (_instance != null) {
			DispatchListenersManager.getInstance().removeListener(OnLEImageFullScreenListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(OnLEImagesCollectionFullScreenListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(OnStartGuidedReadingListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(AveActionListener.class, _instance);
		}
		_instance = null;
		// The shared StatsController is released together with this singleton.
		StatsController.releaseInstance();
	}

	public void register(StatSettings statSettings) {
		// Adds another setting under the issue id given at construction.
		_statsController.register(_issueId, statSettings);
	}

	public StatsController getStatsController() {
		return _statsController;
	}

	@Override
	public void onCompletion(LayoutElementMedia<?> sender, LESoundDescription description) {
		// Unused.
	}

	@Override
	public void onStart(LayoutElementMedia<?> sender, LESoundDescription description) {
		// The element accepts the visitor, whose visit overloads handle LESound and LEVideo
		// separately.
		sender.accept(startVisitor);
	}

	@Override
	public void onPause(LayoutElementMedia<?> sender, LESoundDescription description) {
		// Pause and stop share one visitor, so whichever comes first closes the timed span. A stop
		// after a pause finds no start entry and reports nothing.
		sender.accept(stopPauseVisitor);
	}

	@Override
	public void onStop(LayoutElementMedia<?> sender, LESoundDescription description) {
		sender.accept(stopPauseVisitor);
	}

	@Override
	public void onGoToWeb(LayoutElement<?> sender, String url) {
		// Reports the link target together with the tag of the element that opened it.
		_statsController.selectLink(url, sender.getLayoutElementDescription().getStatTag());
	}

	@Override
	public void onGoToPageInArticle(LayoutContainer sender, int article, int page) {

		Page pageModel = sender.getPageModel();
		String pageId;
		// PDF documents use a plain page number taken from the page's own index. For example, a
		// first index of 3 becomes "4". If the split yields nothing, the article number plus one
		// is used instead.
		if (_aveDocument.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
			List<String> pagesIndex = SpreadHelper.splitString(pageModel.getPageIndex());
			if (pagesIndex.size() > 0) {
				pageId = new StringBuilder(String.valueOf(new Integer(pagesIndex.get(0)) + 1)).toString();
			} else {
				pageId = new StringBuilder(String.valueOf(article + 1)).toString();
			}
		} else {
			// Other documents use the article number and page number, both counted from one. For
			// example, article 0, page 2 becomes "1-3".
			pageId = new StringBuilder(String.valueOf(article + 1)).append("-").append(page + 1).toString();
		}

		// Looks up the title with the article index, so the index must be valid for the document's
		// article list.
		_statsController.isAtPage(pageId, sender.getPageModel().getStatTag(), _aveDocument.getArticles().get(article)
				.getTitle());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLEImageFullScreen(LEImage leImage) {
		_statsController.triggerAction(StatEventType.IMAGEFULLSCREEN, leImage.getLayoutElementDescription()
				.getStatTag());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLEImagesCollectionFullScreen(LEImagesCollection leImagesCollection) {
		_statsController.triggerAction(StatEventType.SLIDESHOWFULLSCREEN, leImagesCollection
				.getLayoutElementDescription().getStatTag());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void OnStartGuidedReading(ReadingMotion readingMotion) {
		// Guided reading is reported only when both the motion and its description are present.
		if (readingMotion != null && readingMotion.getReadingMotionDescription() != null) {
			_statsController.triggerAction(StatEventType.GUIDEDREADING, readingMotion.getReadingMotionDescription()
					.getStatTag());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAveActionHappened(View sender, AveActionDescription aveAction) {
		_statsController.triggerAction(StatEventType.ACTION, aveAction.getStatTag());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAveActionsHappened(View sender, List<AveActionDescription> aveAction) {
	}

	@Override
	public void onPageSelected(LESubLayout sender, int position) {
		// Reports the tag of the sub-layout's current container. The position argument is not
		// used.
		_statsController.isAtSubPage(sender.getCurrentLayoutContainer().getPageModel().getStatTag());
	}

	/**
	 * Visitor interface with all the interfaces for a media element.
	 */
	public interface LEMediaVisitor extends LEVideoVisitor, LESoundVisitor {
	}

}
