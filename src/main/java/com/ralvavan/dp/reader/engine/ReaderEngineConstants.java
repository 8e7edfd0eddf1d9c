/*
 * Global engine settings: the two final fields are compile-time constants, while every other field
 * is a mutable static shared across the process.
 */
package com.ralvavan.dp.reader.engine;

import android.graphics.Color;

public class ReaderEngineConstants {
	
	
	public static final boolean GENERATING_PREVIEW = true;
	public static final int GENERATING_PREVIEW_SIZE = 1280;
	
	public static boolean LOG_ENABLE = false;
	
	public static boolean DEBUG_MODE = false;
	public static boolean DEBUG_ENABLE_HIERARCHY_VIEWER = true;
	public static boolean MONKEYRUNNER_TEST_MODE = false;
	public static boolean CACHE_PDF_TILE_ENABLED = true;

	public static boolean LOW_PREVIEW_QUALITY_OPTION_ENABLED = false;

	public static String ZAVE_PART_FOLDER = ".zavepart";

    public static boolean DEBUG_GUIDED_READING = false;

	/**
	 * Holds an ARGB int, and the default Color.BLACK is fully opaque.
	 */
	public static int READER_BACKGROUND_COLOR = Color.BLACK;
}
