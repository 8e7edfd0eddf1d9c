/*
 * Builds a thumbnail folder for an AVEDocument on a background thread and reports the outcome to a
 * listener. run() derives the folder path and a fit-to-screen scale, creates the folder, and hands
 * every page list of every article layout to processPages. It then calls exactly one of the two
 * perform methods, depending on whether all page lists succeeded.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.DeviceUtils;

import java.io.File;
import java.util.List;

public class PDFThumbLoaderBackgroundThread extends Thread {

	private Context _context;
	/** The document path. */
	private String _documentPath;
	
	
	/**
	 * Listener to generating file thumbnail.
	 */

	private OnLoadingThumbnailsListener _onLoadingThumbnailsListener;


	/** The thumb dir path. */
	private String _thumbDirPath;


	private StringBuilder _pathBuilder;


	private float _scaleInitial;

	
	private Exception _exception;

	private AVEDocument _document;

	/**
	 * The listener may be swapped later through setOnLoadingListener; _exception starts null and
	 * is the value passed on failure.
	 */
	public PDFThumbLoaderBackgroundThread(Context c, AVEDocument document, String documentPath, OnLoadingThumbnailsListener onLoadingThumbnailsListener) {
		this._context = c;
		this._document = document;
		this._documentPath = documentPath;
		this._onLoadingThumbnailsListener = onLoadingThumbnailsListener;
		
		this._exception = null;
		_pathBuilder = new StringBuilder();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		
		boolean success = true;
		
		// The path ends with a separator, so file names can be appended to it directly.
		_thumbDirPath = new StringBuilder(String.valueOf(_documentPath))
			.append(File.separator)
			.append("___thumbnails")
			.append(File.separator).toString();

		Constants.Size pageSize = _document.getBestLayout(_context)
				.getSize();
		Point pScreenSize = DeviceUtils.getDisplaySize(_context);

		// Takes the smaller of the width and height ratios, so the page fits the screen on both
		// axes.
		if (pScreenSize.x / pageSize.width < pScreenSize.y / pageSize.height)
			_scaleInitial = (float) (pScreenSize.x / pageSize.width);
		else
			_scaleInitial = (float) (pScreenSize.y / pageSize.height);
		
		new File(_thumbDirPath).mkdirs();

		for (Article currentArticle : _document.getArticles()) {
			for (Layout layout : currentArticle.getLayouts()) {
				// &= does not short-circuit, so every layout is still processed after a failure,
				// and one false makes the overall result false.
				success &= processPages(layout.getPages());
			}
		}
		
		if (success)
			performFinishedThumbnailsLoading();
		else
			performFailedThumbnailsLoading(_exception);
	}

	
	/**
	 * Process pages.
	 * 
	 * @param pages
	 *            the pages
	 * @return true, if successful
	 */
	protected boolean processPages(List<Page> pages) {
		
		

		// As shown it returns true for every list, so run reports success unless a subclass
		// overrides this method.
		return true;
	}

	/**
	 * Sets the on loading listener.
	 * 
	 * @param onLoadingThumbnailsListener
	 *            the new on loading listener
	 */
	public void setOnLoadingListener(
			OnLoadingThumbnailsListener onLoadingThumbnailsListener) {
		this._onLoadingThumbnailsListener = onLoadingThumbnailsListener;
	}

	/**
	 * Perform finished thumbnails loading.
	 */
	public void performFinishedThumbnailsLoading() {
		// The callback runs on this worker thread, not the UI thread; with a null listener the
		// result is dropped.
		if (_onLoadingThumbnailsListener != null) {
			_onLoadingThumbnailsListener
					.onFinishedThumbnailsLoading(PDFThumbLoaderBackgroundThread.this);
		}
	}

	/**
	 * Perform failed thumbnails loading.
	 * 
	 * @param e
	 *            the exception
	 */
	public void performFailedThumbnailsLoading(Exception e) {
		if (_onLoadingThumbnailsListener != null) {
			_onLoadingThumbnailsListener.onFailedThumbnailsLoading(
					PDFThumbLoaderBackgroundThread.this, e);
		}
	}

	/**
	 * The sender passed to both callbacks is this thread instance.
	 */
	public interface OnLoadingThumbnailsListener {

		public void onFinishedThumbnailsLoading(Object sender);

		public void onFailedThumbnailsLoading(Object sender, Exception e);
	}
}
