package com.ralvavan.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.Stack;

/**
 * ImageFileManager is a utility to load images from files on a background thread and display them in an
 * {@link ImageView}. Provide the file path instead of a drawable.
 * 
 */
public class ImageFileManager
{
	private ImageQueue _imageQueue = new ImageQueue();
	private Thread _imageLoaderThread;
	/**
	 * The singleton is created lazily without synchronization, so it should only be reached from
	 * one thread, such as the UI thread.
	 */
	private static ImageFileManager _instance;

	private ImageFileManager()
	{
		_imageLoaderThread = new Thread(new ImageQueueManager());
		_imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	public static ImageFileManager getInstance()
	{
		if (_instance == null)
			_instance = new ImageFileManager();

		return _instance;
	}

	public void displayImage(String pathBitmap, ImageView imageView)
	{
		displayImage(pathBitmap, imageView, -1);
	}

	public void displayImage(String pathBitmap, ImageView imageView, int defaultDrawableId)
	{
		// The path stored as the tag is later compared with the loaded path, so a view reused for
		// another file does not show a late result.
		imageView.setTag(pathBitmap);
		queueImage(pathBitmap, imageView, defaultDrawableId);

		if (defaultDrawableId != -1)
		{
			imageView.setImageResource(defaultDrawableId);
		}
	}

	private void queueImage(String url, ImageView imageView, int defaultDrawableId)
	{
		// This ImageView might have been used for other images, so we
		// clear
		_imageQueue.Clean(imageView);

		ImageRef p = new ImageRef(url, imageView, defaultDrawableId);

		// Requests go on a stack, so the most recent request is loaded first.
		synchronized (_imageQueue.imageRefs)
		{
			_imageQueue.imageRefs.push(p);
			_imageQueue.imageRefs.notifyAll();
		}



		// start thread if it hasn't yet been started
		if (_imageLoaderThread.getState() == Thread.State.NEW)
			_imageLoaderThread.start();
	}

	private Bitmap getFileBitmap(String imagePath)
	{
		Bitmap bmp = null;

		try
		{
			InputStream is = InputStreamFactory.getInstance().createInputStream(imagePath);
			// Decodes the image through BitmapUtils with 2048 as the size argument; any failure
			// returns null, and the default drawable is shown instead.
			bmp = BitmapUtils.getOptimizedBitmap(imagePath, is, 2048);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return bmp;
	}

	// task for the queue
	private class ImageRef
	{
		public String url;
		public ImageView imageView;
		public int defDrawableId;

		public ImageRef(String url, ImageView i, int defaultDrawableId)
		{
			this.url = url;
			imageView = i;
			defDrawableId = defaultDrawableId;
		}
	}

	private class ImageQueue
	{
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		// removes all instances of this ImageView
		public void Clean(ImageView view)
		{
			synchronized (imageRefs)
			{
				for (int i = 0; i < imageRefs.size();)
				{
					if (imageRefs.get(i).imageView == view)
						imageRefs.remove(i);
					else
						++i;
				}
			}
		}
	}

	// loads the queued images on the background thread
	private class ImageQueueManager implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					// thread waits until there are images in the
					// queue to be retrieved
					synchronized (_imageQueue.imageRefs)
					{
						if (_imageQueue.imageRefs.size() == 0)
						{
							_imageQueue.imageRefs.wait();
						}
					}

					// when we have images to be loaded
					if (_imageQueue.imageRefs.size() != 0)
					{
						ImageRef imageToLoad = null;

						synchronized (_imageQueue.imageRefs)
						{
							if (_imageQueue.imageRefs.size() != 0)
								imageToLoad = _imageQueue.imageRefs.pop();
						}

						if (imageToLoad == null)
							continue;

						Bitmap bmp = getFileBitmap(imageToLoad.url);

						Object tag = imageToLoad.imageView.getTag();

						// make sure the view wasn't reassigned to another file while we were loading
						if (tag != null && ((String)tag).equals(imageToLoad.url))
						{
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView, imageToLoad.defDrawableId);
							// Views must be changed on the UI thread, so the result is posted to
							// the view.
							imageToLoad.imageView.post(bmpDisplayer);
						}
					}

					if (Thread.interrupted())
						break;
				}
			}
			catch (InterruptedException e)
			{

			}
		}
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		int defDrawableId;

		public BitmapDisplayer(Bitmap b, ImageView i, int defaultDrawableId)
		{
			bitmap = b;
			imageView = i;
			defDrawableId = defaultDrawableId;
		}

		@Override
		public void run()
		{
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else if (defDrawableId != -1)
				imageView.setImageResource(defDrawableId);
		}
	}
}
