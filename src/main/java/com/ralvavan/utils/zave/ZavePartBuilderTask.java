package com.ralvavan.utils.zave;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Download every parts of a ZAVE and unzip them
 *
 */
public class ZavePartBuilderTask extends Task<String, SimpleProgress, String>
{
	class Part
	{
		String _id;
		String _partName;
	}

	private Context _context;
	private UnzipTask _lastUnzipTask;

	private String _zavePath;
	private String _downloadUrl;
	private List<ZavePart> _parts;
	private String _firstPart;

	private int _totalProgress;

	private Task<String[], ?, ?> _endTask;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param zavePath
	 * @param downloadUrl
	 */
	public ZavePartBuilderTask(Context context, String zavePath, String downloadUrl)
	{
		this(context, zavePath, downloadUrl, null);
	}

	/**
	 * Constructor
	 *
	 * @param context
	 * @param zavePath
	 * @param downloadUrl
	 * @param endTask
	 */
	public ZavePartBuilderTask(Context context, String zavePath, String downloadUrl, Task<String[], ?, ?> endTask)
	{
		_context = context;
		_zavePath = zavePath;
		_endTask = endTask;

		Uri downloadUri = Uri.parse(downloadUrl);
		if (!StringUtils.isNullOrEmpty(downloadUrl))
		{
			_downloadUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf(downloadUri.getLastPathSegment()));
		}
	}

	/**
	 * The first part to dowload next
	 *
	 * @param part
	 */
	public void setFirstDownloadedPart(String part)
	{
		_firstPart = part;
	}

	/**
	 * Get The raw ZavePart list (not downloaded and unziped)
	 */
	private void parseParts()
	{
		// Parsed once; a null result from an unreadable document leaves _parts null, so the next
		// call parses again.
		if (_parts == null)
			_parts = ZavePartParser.parseParts(_zavePath);
	}

	/**
	 * get the .zavepart folder for the current zaveFilePath
	 *
	 * @param zaveFilePath The zave file path
	 * @return The .zavepart folder path associated with the current zave
	 */
	protected String getZavePartsFolderPath(String zaveFilePath)
	{
		// Creates the folder when missing; mkdir creates one level only, so the zave folder itself
		// must already exist.
		File dir = new File(zaveFilePath + File.separator + ".zavepart" + File.separator);
		if (!dir.exists())
		{
			dir.mkdir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Check if the ZavePart has pending task, i.e that if every parts are not downloaded, or unziped and returns true
	 *
	 * @return true if there is pending task
	 */
	public boolean hasPendingTask()
	{
		boolean res = true;

		parseParts();

		String zavePartFolder = getZavePartsFolderPath(_zavePath);

		File partsDir = new File(zavePartFolder);
		if (partsDir.exists())
		{
			List<String> parts = new ArrayList<String>(Arrays.asList(partsDir.list()));

			// Counts every entry in .zavepart, not only unzipped part folders, against the number
			// of declared parts.
			res = (parts.size() != _parts.size());
		}
		return res;
	}

	/**
	 * Return the ZavePartBuilderTask progression, computed from the parts already present
	 * in the .zavepart folder, relative to the total progress
	 * @return completion percent (%)
	 */
	public float getCompletionPercent()
	{
		float res = 0;
		parseParts();

		String zavePartFolder = getZavePartsFolderPath(_zavePath);

		List<String> parts = new ArrayList<String>();

		File partsDir = new File(zavePartFolder);
		if (partsDir.exists())
		{
			parts = new ArrayList<String>(Arrays.asList(partsDir.list()));

			// Share of _totalProgress by entries present, e.g. 3 entries for 4 parts with a total
			// of 100 gives 75; zero parts gives 0 instead of dividing by zero.
			res = (_parts.size() != 0) ? parts.size() * _totalProgress / ((float) (_parts.size() * 1.0)) : res;
		}

		return res;
	}


	/**
	 * Do the process job : check every parts. If parts are not unzip, download and unzip them
	 *
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	protected String process(String params) throws Exception
	{

		parseParts();

		if (_parts != null)
		{
			Task<?, ?, ?> firstDownloadedPart = null;

			// number of parts already present in the .zavepart folder
			int nbPartCompleted = 0;

			// to compute the progress weight of each task
			int nbTasks = _parts.size();

			// Max number of tasks. Can be lower if parts have already been
			// downloaded
			int nbDownloadZipTasks = nbTasks * 2;

			/**
			 * Every part Weight percentage is weightPart/weightTotal.
			 *    95% of the weight of a part is given to the download.
			 *    5% of the weight of a part is given to the unzip.
			 */
            double downloadWeight = (_totalProgress / (nbDownloadZipTasks * 1.0)) * 1.9;
            // Each part's two tasks sum to total/nbTasks, e.g. total 100 and 4 parts: download
            // 12.5*1.9 = 23.75, unzip 12.5*0.1 = 1.25, so 25 per part.
            double zipWeight = (_totalProgress / (nbDownloadZipTasks * 1.0)) * 0.1;

			String zavePartFolder = getZavePartsFolderPath(_zavePath);

			List<String> parts = null;

			File partsDir = new File(zavePartFolder);
			if (partsDir.exists())
			{
				parts = new ArrayList<String>(Arrays.asList(partsDir.list()));
			}

			for (ZavePart part : _parts)
			{
				final String sourceId = part.getId();

				// A part counts as done when an entry named by its id already exists in .zavepart.
				if (!parts.contains(sourceId))
				{

					String path = part.getPartName();
					String urlPath = _downloadUrl + path;
					String zipPath = zavePartFolder + File.separator + path;

					String unzipPartPath = zavePartFolder + File.separator + sourceId;

					// Parts must be stored inside the .zavepart folder
					if (!isInsideFolder(partsDir, new File(zipPath)) || !isInsideFolder(partsDir, new File(unzipPartPath)))
					{
						// A part whose path or id resolves outside .zavepart, e.g. through "..",
						// is neither downloaded nor counted as completed.
						continue;
					}

					File partIsDownloaded = new File(unzipPartPath);

					if (!partIsDownloaded.exists())
					{
						final DownloadUrlTask downloadTask = new DownloadUrlTask(_context, urlPath, zipPath);
						downloadTask.setProgressWeight(downloadWeight);

						// An existing tag map is reused; partId and urlPath are added so the task
						// can be matched back to its part.
						HashMap<String, Object> map = (HashMap<String, Object>) downloadTask.getTag();
						if (map == null)
						{
							map = new HashMap<String, Object>();
							downloadTask.setTag(map);
						}

						map.put("partId", sourceId);
						map.put("urlPath", urlPath);

						final UnzipTask unzipTask = new UnzipTask(_context, zipPath, unzipPartPath, true);
						unzipTask.setProgressWeight(zipWeight);
						HashMap<String, Object> map1 = (HashMap<String, Object>) unzipTask.getTag();
						if (map1 == null)
						{
							map1 = new HashMap<String, Object>();
							unzipTask.setTag(map1);
						}
						map1.put("partId", sourceId);
						map1.put("urlPath", urlPath);
						// On unzip failure the listener deletes the target, so a broken part is
						// not later taken as present.
						unzipTask.addWeakExceptionListener(_exceptionListener);

						// Only the part whose id equals _firstPart becomes the playback head.
						if (!TextUtils.isEmpty(_firstPart) && _firstPart.equals(sourceId))
							firstDownloadedPart = downloadTask;

						// Link the tasks on the handler thread and wait for it
						Runnable linkTaskRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								// Chain the download and unzip
								downloadTask.linkedTo(unzipTask, true);

								// Managing the unzip links, one after another
								if (_lastUnzipTask == null)
								{
									// The first download hangs off this task; each later download
									// follows the previous unzip, so parts run one after another
									// in list order.
									ZavePartBuilderTask.this.linkedTo(downloadTask);
								}
								else
								{
									_lastUnzipTask.linkedTo(downloadTask);
								}

								// Keep up with chaining last unzip task
								_lastUnzipTask = unzipTask;

							}
						};
						// postAndWait makes the linking finish before the loop goes on, so the
						// next part sees the updated _lastUnzipTask.
						SafeHandler.getInstance().postAndWait(linkTaskRunnable);

					}

					// Start the playback from the requested first part
					if (firstDownloadedPart != null)
					{
						this.setPlayBackHead(firstDownloadedPart);
					}

                    if(_lastUnzipTask != null)
                    {
                        // Mark the zave as downloaded once the last unzip is done
                        Runnable linkTaskRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Chained after the unzip task that is last at this point;
                                // creating .downloaded is skipped if the file already exists.
                                Task<?, ?, ?> downloadedTask = _lastUnzipTask.linkedTo(new Task<String, SimpleProgress, String[]>()
                                {
                                    @Override
                                    protected String[] process(String params) throws Exception
                                    {
                                        File downloadedCheck = new File(_zavePath + File.separator + ".downloaded");
                                        if (!downloadedCheck.exists())
                                        {
                                            downloadedCheck.createNewFile();
                                        }
                                        return null;
                                    }
                                });
                                if (_endTask != null)
                                {
                                    downloadedTask.linkedTo(_endTask);
                                }
                            }
                        };
                        SafeHandler.getInstance().postAndWait(linkTaskRunnable);
                    }
                }
                else
                {
                    nbPartCompleted++;
                }
            }

            // if a part has already been downloaded, update the progress bar
            if (nbPartCompleted > 0)
            {
                // every part is already there: mark the zave as downloaded
                if (nbPartCompleted == _parts.size())
                {
                    // When every part is already present no task is chained, so the marker is
                    // written here directly.
                    File downloadedCheck = new File(_zavePath + File.separator + ".downloaded");
                    if (!downloadedCheck.exists())
                    {
                        downloadedCheck.createNewFile();
                    }
                }
                // Credits the full share of skipped parts, e.g. 2 of 4 present with a total of 100
                // adds 2*23.75 + 2*1.25 = 50.
                double progressToAdd = (nbPartCompleted * downloadWeight) + (nbPartCompleted * zipWeight);
                getGlobalProgress().addGlobalProgress(progressToAdd);
            }
        }
        return null;
    }

    /**
     * Check that a file lies inside the given folder
     * @param folder the base folder
     * @param file the file to check
     * @return true if the file is inside the folder
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String base = folder.getCanonicalPath() + File.separator;
        // Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
        // ".zavepart2" from matching the prefix.
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sets the total progress shared out between the parts
     * @param totalProgress
     */
	public void setTotalProgress(int totalProgress)
	{
		// Must be set before process or getCompletionPercent; left at 0, every weight and
		// percentage is 0.
		_totalProgress = totalProgress;
	}

    GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>()
    {

        @Override
        public void performed(Object sender, EventArgs<Exception> args)
        {
            try
            {
                UnzipTask unzipTask = (UnzipTask) sender;
                String path = unzipTask.getTargetPath();
                File f = new File(path);
                f.delete();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };

    FileFilter dirFilter = new FileFilter()
    {
        @Override
        public boolean accept(File pathname)
        {
            return pathname.isDirectory();
        }
    };
}
