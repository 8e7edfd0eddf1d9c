/*
 * Sends a stats event to the Ralvavan service as Base64-encoded JSON inside a URL built by
 * ConnectionHelper. createUrlRequest takes rawData from restored info when present, otherwise
 * builds it from the event dictionary merged with device info. restoredData saves rawData next to
 * the base class data, so an operation rebuilt from that map resends the same payload;
 * restoreIfNoService returns true.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.util.Base64;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.DeviceInfo;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class RalvavanStatOperation extends WebStatOperation {

	/**
	 * Holds the JSON payload, either freshly built or taken back from restored info.
	 */
	private String rawData;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param statsType
	 * @param restoredInfo
	 */
	public RalvavanStatOperation(Context context, StatsType statsType, HashMap<String, Object> restoredInfo) {
		super(context, statsType, restoredInfo);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param statEvent
	 * @param statsType
	 * @param statSettings
	 */
	public RalvavanStatOperation(Context context, StatEvent statEvent, StatsType statsType, StatSettings statSettings) {
		super(context, statEvent, statsType, statSettings);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.WebStatOperation#processResponse(com.ralvavan.utils.web.HTTPRequest)
	 */
	@Override
	protected void processResponse(HTTPRequest webService) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.WebStatOperation#restoreIfNoService()
	 */
	@Override
	public boolean restoreIfNoService() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.WebStatOperation#createUrlRequest()
	 */
	@Override
	protected String createUrlRequest() {
		// Stays empty when there is no payload or encoding fails.
		String request = "";

		// Restored info takes precedence, so a retry resends the saved payload instead of
		// rebuilding it.
		if (restoredEvent != null) {
			// this event has already been tried, retrieve raw data
			rawData = (String) restoredEvent.get("rawData");
		} else if (currentEvent != null && !StringUtils.isNullOrEmpty(currentEvent.getIssueId())) {

			HashMap<String, Object> dataDict = currentEvent.toDictionnary();
			// Device info is merged last, so on a shared key its value replaces the event's.
			dataDict.putAll(DeviceInfo.getInstance(_context).toDictionary());

			// create data JSON
			Gson jsonParser = new Gson();
			rawData = jsonParser.toJson(dataDict);
		}
		// if raw data exists, build url request
		if (!StringUtils.isNullOrEmpty(rawData)) {
			try {
				// NO_WRAP below keeps the Base64 text on one line with no line breaks.
				byte[] rawDataUTF8 = rawData.getBytes("UTF-8");

				HashMap<String, Object> requestDict = new HashMap<String, Object>();
				requestDict.put("data", Base64.encodeToString(rawDataUTF8, Base64.NO_WRAP));

				request = ConnectionHelper.getInstance(_context).buildURLRequest(ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestStats, requestDict);
			} catch (UnsupportedEncodingException e) {
				// On failure the request stays empty.
				e.printStackTrace();
			}
		}
		return request;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.WebStatOperation#restoredData()
	 */
	@Override
	protected HashMap<String, Object> restoredData() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// The base class data is copied first so rawData is added alongside it.
		dict.putAll(super.restoredData());
		if (!StringUtils.isNullOrEmpty(rawData)) {
			dict.put("rawData", rawData);
		}
		return dict;
	}

}
