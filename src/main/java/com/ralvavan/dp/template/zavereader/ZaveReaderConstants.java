package com.ralvavan.dp.template.zavereader;

/**
 * Paths here are mutable statics shared process-wide; the controller overwrites PATH_ZIP_AVE and
 * PATH_AVE before deleting an old version.
 */
public class ZaveReaderConstants {
	
	public static final String LOG_FILENAME = "TemplateZaveReader.log";
	
	/**
	 * Stays "_" until initializeConstants finds an external cache directory; every other path is
	 * built from this value.
	 */
	public static String PATH_WORKING_DIRECTORY = "_";

	public static String PATH_ZIP_AVE = "_";
	
	public static String PATH_AVE = "_";
	
}
