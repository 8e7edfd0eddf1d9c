/*
 * On startup, reads a string resource to choose the store, sets the shared market id and one
 * licence entry, then fills the shared path constants from the external cache directory. Any value
 * other than "amazon" (case-insensitive) is treated as Google Play. initializeConstants can also
 * be called later with any context.
 */
package com.ralvavan.dp.template.zavereader;

import android.app.Application;
import android.content.Context;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.grupoasis.cevaturquia.R;

import java.io.File;

public class ZaveReaderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Clearing first leaves exactly one licence entry after the branch below.
		ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
		
		// Init ConnectionGlobals variables, market public cfg and applicationLicenseType
		if (getResources().getString(R.string.afdptzr_public_market_cfg).equalsIgnoreCase("amazon")) {
			// Amazon		
			ConnectionGlobals.MARKET_TYPE_ID = "4";
			ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.singledoc");
		} 
		else {
			// GooglePlay
			ConnectionGlobals.MARKET_TYPE_ID = "2";
			ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.singledoc");
		}

		// intialisation constants
		initializeConstants(this);
	}

	public static void initializeConstants(Context context) {
		// When no external cache directory is available, this returns null and the paths keep
		// their previous values, "_" by default.
		if (context.getApplicationContext()
				.getExternalCacheDir() != null) {
			// Workdirectory
			ZaveReaderConstants.PATH_WORKING_DIRECTORY = context.getApplicationContext()
					.getExternalCacheDir()
					.getAbsolutePath()
					+ File.separator;

			// zaveName
			ZaveReaderConstants.PATH_ZIP_AVE = ZaveReaderConstants.PATH_WORKING_DIRECTORY + "data.zave";

			// For example, a cache directory of /c gives /c/data.zave for the archive and /c/data
			// for the folder.
			ZaveReaderConstants.PATH_AVE = ZaveReaderConstants.PATH_WORKING_DIRECTORY + "data";
		}
	}
}
