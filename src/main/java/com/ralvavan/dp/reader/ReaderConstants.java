/*
 * Holds the reader's version name and version code as string constants.
 */
package com.ralvavan.dp.reader;

public class ReaderConstants {
	public static final String VERSION_NAME = "1.5.3";

	public static final String VERSION_CODE = "4";
	 

}
