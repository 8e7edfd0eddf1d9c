package com.ralvavan.dp.reader;

/**
 * The reader as started from inside the application (ZaveReaderActivity, modal documents, going
 * back to a previous document); it behaves as {@link ReaderActivity}, integrity check included.
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
