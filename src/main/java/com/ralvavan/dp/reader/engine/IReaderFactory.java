/*
 * Declares how a reader is launched for a document. An implementation picks the Reader kind for a
 * document path and collects named launch extras through the putExtra overloads and helpers. start
 * then delivers the resulting Intent. Both detection and launch report back through the generic
 * EventsListener, as a result or an exception.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;

public abstract class IReaderFactory {

	public static final String READER_EXTRA_DOC_PATH = "ExtraDocumentPath";
	public static final String READER_EXTRA_ISSUE_ID = "ExtraIssueID";
	public static final String READER_EXTRA_GO_TO_LOCATION = "readerLocation";

	public static final String READER_EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";
	public static final String READER_EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";
	public static final String READER_EXTRA_ANDROID_HASH = "ExtraAndroidHash";

	public static final String READER_EXTRA_PREV_DOC = "ExtraOptionPreviousDoc";
	
	/**
	 * Fully qualified activity name held as a string, so the activity can be targeted without a
	 * compile-time reference to its class.
	 */
	public static final String READER_CLASS_NAME = "com.ralvavan.dp.reader.ReaderActivity";

	/**
	 * getType returns the explicit code 1, 2 or 3, which differs from ordinal() (0, 1, 2), so
	 * store or compare the code, not the ordinal.
	 */
	public static enum Reader {
		COMICS_SCREEN(1), COMICS_ANIME(2), MAGAZINES(3);

		private int _type;
		private Reader(int type) {
			_type = type;
		}

		public int getType() {
			return _type;
		}
	}

	public interface EventsListener<T> {
		public void onDocTypeDetermined(T params);

		public void onDocTypeDeterminationException(Exception e);
	}


	/**
	 * Reports the chosen Reader through onDocTypeDetermined or a failure through
	 * onDocTypeDeterminationException, while the protected synchronous variant returns it or
	 * throws.
	 */
	public abstract void getReaderForDocumentPath(Context context, String docSourcePath, EventsListener<Reader> listener);

	protected abstract Reader getReaderForDocumentPathSynchronous(Context context, String docSourcePath) throws Exception;

	public abstract void putExtra(String name, boolean value);

	public abstract void putExtra(String name, double value);

	public abstract void putExtra(String name, long value);

	public abstract void putExtra(String name, String value);

	public abstract void putExtra(String name, Serializable value);

	public abstract void putExtra(String name, Parcelable value);

	public abstract void putExtraLocation(ReaderLocation location);
	public abstract void putExtraPreviousDocument(String filePath);
	
	public abstract void putExtraDebug(String logFileName);
	
	public abstract void putExtraIntegrityInfo(String token, String cookieToken);
	
	public abstract void start(EventsListener<Intent> listener);
}
