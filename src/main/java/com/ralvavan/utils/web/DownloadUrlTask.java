package com.ralvavan.utils.web;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.exceptions.NetworkLostException;
import com.ralvavan.exceptions.NoActiveNetworkException;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.exceptions.NoSpaceAvailableException;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.R;
import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.EnumSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a URL with an HTTP GET into a local file, after checking that a connected network of
 * an allowed type exists and that external storage has room for the announced size. Bytes are
 * copied in 4096-byte chunks while progress is published about every percent; cancellation stops
 * the copy and deletes the partial file. Failures inside the download are rethrown as an HTTP
 * error, NoSpaceAvailableException or NetworkLostException, and the result is a one-element array
 * holding the destination path.
 */
public class DownloadUrlTask extends Task<String, SimpleProgress, String[]> {

	protected String _url;
	protected String _destPath;
	protected Context _context;

	/**
	 * Size of download buffer
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Connection types allowed by default; the constructor taking an EnumSet replaces this set.
	 */
	protected EnumSet<ConnectionType> _type = EnumSet.of(ConnectionType.WIFI, ConnectionType.MOBILE, ConnectionType.ETHERNET,
			ConnectionType.WIMAX);

	public DownloadUrlTask(Context context, String url, String localDestinationPath) throws MalformedURLException {
		super(false, false);

		_url = url;
		_destPath = localDestinationPath;
		_context = context.getApplicationContext();
	}

	public DownloadUrlTask(Context context, String url, String localDestinationPath, EnumSet<ConnectionType> type)
			throws MalformedURLException {
		super(false, false);

		_url = url;
		_destPath = localDestinationPath;
		_context = context.getApplicationContext();
		_type = type;
	}

	@Override
	protected String[] process(final String s) throws Exception {

		long beginTime = SystemClock.uptimeMillis();

		BufferedOutputStream outStream = null;
		int error = -1;
		HttpGet httpRequest = null;

		EnumSet<ConnectionType> availableConnection = NetworkUtils.getAvailableConnection(_context);

		// No connection at all and no connection of an allowed type give two different exceptions;
		// both are thrown before the try, so they reach the caller unchanged.
		if (availableConnection.size() == 0) {
			throw new NoNetworkException(_context);
		} else {
			availableConnection.retainAll(_type);
			if (availableConnection.size() == 0) {
				throw new NoActiveNetworkException(_context);
			}
		}

		try {
			final HttpClient client = new DefaultHttpClient();
			httpRequest = new HttpGet(_url);

			HttpResponse response = client.execute(httpRequest);

			HttpEntity responseEntity = response.getEntity();

			error = response.getStatusLine().getStatusCode();

			// Any status of 300 or more, redirects included, fails the download; the catch block
			// adds the code to the message.
			if (error >= 300) {
				throw new Exception(_context.getString(R.string.download_error));
			}

			if (responseEntity != null) {

				long length = responseEntity.getContentLength();

				// getContentLength() is -1 when the size is unknown, which always passes this
				// check since free space is never negative.
				if (!isSpaceSDCardAvailable(length)) {

					// Integer division gives whole megabytes, so 5,767,168 bytes logs 5.
					Log.w("DownloadTask", " Memory fulled for downloaded file (" + length / 1024 / 1024 + " mo)");
					throw new NoSpaceAvailableException(_context);

				} else {

					_isIndeterminateProgress = (length == -1) ? true : false;

					BufferedInputStream inputBuff = new BufferedInputStream(responseEntity.getContent());
					outStream = new BufferedOutputStream(new FileOutputStream(_destPath));

					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

					int progress = 0;
					int count;

					float nextPercentCalc = 0;

					publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), 	"", 0));

					// Cancellation is checked before each read, so it stops the copy within one
					// buffer of data; read() returns -1 at the end of the stream.
					while ((!isCancelled()) && (count = inputBuff.read(buffer)) > 0) {

						outStream.write(buffer, 0, count);
						progress += count;

						if (length != -1) {

							final float percent = (float) progress / (float) length * 100f;

							// Publishes only when progress grew by at least one point since the
							// last report: with length 1,000,000, a report at 1.2% sets the mark
							// to 1.2, so the next comes at 2.2% or above.
							if (percent >= nextPercentCalc + 1) {

								nextPercentCalc = percent;

								String sizeProgress = new StringBuilder().append(FileUtils.byteCountToDisplaySize(progress)).append(" / ")
										.append(FileUtils.byteCountToDisplaySize(length)).toString();

								publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading),
										sizeProgress, (int) percent));

							}
						}

					}

					_isIndeterminateProgress = false;
					if (!isCancelled())
						publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_download_finished), "", 100));
				}
			} else {
				throw new Exception(_context.getString(R.string.download_error));
			}

		} catch (Exception e) {

			String error_msg = _context.getString(R.string.download_error);

			// Free space is measured again so that a failure on a nearly full card, under 5 MiB
			// free, is reported as a space problem rather than a network loss.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long sdAvailSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();

			// error holds the status code once a response arrived and stays -1 when the request
			// itself failed, so such failures fall to the space or network branches.
			if ((error >= 300) && (error <= 600)) {
				error_msg += ("\nHTTP Response Error : " + error);
				e.printStackTrace();
				throw new Exception(error_msg);
			} else if (sdAvailSize < 5 * 1024 * 1024 || (e.getMessage() != null && e.getMessage().contains("Memory"))) {
				throw new NoSpaceAvailableException(_context);
			} else {
				throw new NetworkLostException(_context);
			}

		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Aborting the request releases the underlying connection whether the copy finished or
			// not.
			if (httpRequest != null) {
				try {
					httpRequest.abort();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isCancelled()) {
				File partialFile = new File(_destPath);
				partialFile.delete();
			}
			_isIndeterminateProgress = false;
		}

		long endTime = SystemClock.uptimeMillis();

		if (Debug.LOGENABLED) {
			Log.e("DownloadUrlTask", "Time : " + ((endTime - beginTime) / 1000.0F));
		}

		// The path is returned even after cancellation, when finally has already deleted the file.
		return new String[] { _destPath };

	}

	/**
	 * Check that the sdcard has enough space
	 * 
	 * @return true if sdcard is ok, false if not.
	 */
	public boolean isSpaceSDCardAvailable(long fileSize) {

		boolean sdCardSpaceok = true;

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The block count is widened to long before multiplying: 1,000,000 blocks of 4096 bytes
		// make 4,096,000,000, past the int range.
		long sdAvailSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();

		sdCardSpaceok = (sdAvailSize > fileSize);

		return sdCardSpaceok;
	}

	@Override
	public String toString() {
		return "[downloadUrlTask url:" + _url + " destPath:" + _destPath + " id:" + getId() + " + tag:" + getTag() + "]";
	}

}
