/*
 * Runs a manual exercise of the connection library inside an Android activity, with a full-screen
 * ImageView as its only UI. onCreate gets the shared ConnectionHelper and initializes it from a
 * certificate file under external storage. Only when that initialization reports success does it
 * connect with this activity as the ConnectionListener and start the in-app tests. The tests log
 * in with fixed credentials, walk all titles and then the issues of each title, and add a fixed
 * issue to the account, logging every result. The ConnectionListener overrides below receive the
 * helper's callbacks; most only log or do nothing, and onIssuePreviewFinished puts the returned
 * bitmap into the view.
 */
package com.ralvavan.dp.connection.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Debug;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TestActivity extends Activity implements ConnectionListener {

	private static final String TAG = "DPConnection";
	
	/**
	 * Set in onCreate and then shared by every test method and listener callback; it is null
	 * before onCreate runs.
	 */
	ConnectionHelper dpConnect = null;
	/**
	 * Used as the whole content view, and as the place where onIssuePreviewFinished shows a
	 * preview bitmap.
	 */
	ImageView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Debug.LOGENABLED)
			Log.i(TAG, "onCreate");

		view = new ImageView(this);
		view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT));

		setContentView(view);

		dpConnect = ConnectionHelper.getInstance(this);

		// The certificate path is built from the external storage root; initialize receives only
		// this path string.
		String path = Environment.getExternalStorageDirectory() + "/myKiosk/certificat.aveapp";
		
		// Nothing else happens until this listener reports; if success is false, no connection is
		// made and no test runs.
		dpConnect.initialize(path, new OnConnectionHelperInitializedListener() {

			@Override
			public void onConnectionHelperInitialized(boolean success) {
				if (success) {
					// Registers this activity as the ConnectionListener, so the overrides further
					// down receive the helper's results.
					dpConnect.connect(TestActivity.this);
									
				// The tests start right after connect is called, without waiting for
				// onConnectionEtablished to report.
				launchTests();
				}

			}
		});
	}
	
	private void launchTests() {
		inAppTests();
	}
	
	private void inAppTests() {

		Log.d("DPConnection", "inAppTests");

		// Logs in with fixed test credentials; the outcome is only logged and does not hold back
		// the requests issued right after this call.
		dpConnect.connect(
				"test@test.test",
				"1234", new OnConnectionEstablishedListener() {
					
					@Override
					public void onConnectionEtablished(ConnectionError error) {
						Log.d("DPConnection", "test " + error.getMessage());
					}
				}, true);
		
		
		dpConnect
				.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(
							List<TitleInfo> allTitles, ConnectionError error) {
						// Each title starts its own issue request; new Date(0) passes a time value
						// of zero milliseconds, together with IssueAvailability.All.
						for (final TitleInfo title : allTitles) {
							dpConnect
							.getIssuesForTitle(
									title.getId(), new Date(0),
									ConnectionGlobals.IssueAvailability.All,
									new AllIssuesListener() {

										@Override
										public void onAllIssuesFinished(
												String titleId,
												List<IssueInfo> allIssues,
												ConnectionError error) {
											// Each title's callback logs the error message and the
											// issue count, then the id of each issue in the list.
											Log.i("DPConnection", "onAllIssuesFinished, error:" + error.getMessage() + " allIssues:" + allIssues.size());
											
											for(IssueInfo info : allIssues)
											{
												Log.d("DPConnection", info.getId());
											} 
										}
									});
						}
					}
				});
		
		// Fixed literal values passed unchanged to addIssueToCurrentAccount below.
		String issueId = "9B21C53D3DD310D771A2C7B5AA82D3F6";
		String receipJson = "truc";
		String signature = "truc";


		// Adds the issue to the current account; the callback logs the error message together with
		// the returned transaction id.
		dpConnect.addIssueToCurrentAccount(
				issueId,
				receipJson,
				signature,
				"3", new OnIssueAddedListener() {
					
					@Override
					public void onIssueAdded(String issueId, ConnectionError connectionError, String transactionId) {
						Log.d("DPConnection", "onIssueAdded : error:\"" + connectionError.getMessage() +"\" requestId:" + transactionId);

					}
				});
	}
	
	/**
	 * Requests all titles, then the issues of the first title only, with a null date;
	 * allTitles.get(0) needs at least one title in the list.
	 */
	private void accountTests() {

		dpConnect
				.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(
							List<TitleInfo> allTitles, ConnectionError error) {
						dpConnect
								.getIssuesForTitle(
										allTitles.get(0).getId(),
										null,
										ConnectionGlobals.IssueAvailability.All,
										new AllIssuesListener() {

											@Override
											public void onAllIssuesFinished(
													String titleId,
													List<IssueInfo> allIssues,
													ConnectionError error) {

											}
										});
					}
				});
	}

	// interface ConnectionHelperListener

	@Override
	public void onConnectionEtablished(ConnectionError errorNumber) {
		// Only a NoError result leads to the two follow-up requests; any other error type does
		// nothing here.
		if (errorNumber.getType() == ConnectionError.ConnectionErrorType.NoError) {
			
		// Requests the source of a fixed issue id, passing an empty string and null as the second
		// and third arguments.
		dpConnect.getSourceForIssue("730323899D7F4F5FA4801634405338DB", "", null, new SourceIssueListener() {
			
			@Override
			public void onIssueSourceFinished(String issueId,
					String source, String hashUBIH, String kind,
					ConnectionError error) {
			}
		});

			dpConnect.getAllTitles(new AllTitlesListener() {

				@Override
				public void onAllTitlesFinished(List<TitleInfo> allTitles,
						ConnectionError error) {
					// Logs the entire title list through its toString at error level.
					Log.e("Test", allTitles.toString());
				}
			});
		}
	}

	@Override
	public void onAccountCreationFinished(ConnectionError errorNumber) {
		// The account callbacks in this group log nothing but the error message, at error level
		// under their own tag.
		Log.e("DPConnect", "ConnectionHelperAccountCreationDidFinishWithError: "
				+ errorNumber.getMessage());

	}

	@Override
	public void onLookUpAccountFinished(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperLookUpDidFinishWithError: "
				+ errorNumber.getMessage());

	}

	@Override
	public void onAccountLinked(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperLinkDidFinishWithError: "
				+ errorNumber.getMessage());
	}

	@Override
	public void onAccountUnlinked(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperUnlinkDidFinishWithError: "
				+ errorNumber.getMessage());

	}

	@Override
	public void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error) {
		// This listener-level titles callback logs only the error message and ignores the list.
		Log.i("DPConnect", " error : " + error.getMessage());
	}

	@Override
	public void onAllCategoriesFinished(List<CategoryInfo> list,
			ConnectionError error) {

	}

	@Override
	public void onIssuesForCategoriesFinished(List<IssueInfo> issues,
			List<CategoryInfo> categories, HashMap<String, Object> info,
			ConnectionError error) {

	}

	@Override
	public void onIssueThumbFinished(HashMap<String, Object> issueInfo) {

	}

	@Override
	public void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo) {

	}

	@Override
	public void onIssuePreviewFinished(HashMap<String, Object> issueInfo) {
		// The preview map carries its bitmap under the key "image"; it is cast to Bitmap and shown
		// in the full-screen view.
		Bitmap b = (Bitmap) issueInfo.get("image");
		view.setImageBitmap(b);
	}

	@Override
	public void onIssueSummaryFinished(HashMap<String, Object> issueInfo) {

	}

	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo,
			ConnectionError error) {
	}

	@Override
	public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues,
			ConnectionError error) {

	}

	@Override
	public void onIssueSourceFinished(String issueId,
			String source, String hashUBIH, String kind,
			ConnectionError error) {

	}

	@Override
	public void onUserSubscriptionsFinished(String titleId,
			List<ProductInfo> allSubscriptions, ConnectionError error) {

	}

	@Override
	public void onNotificationSubscribed(ConnectionError error) {

	}

	@Override
	public void onNotificationUnsubscribed(ConnectionError error) {

	}

	@Override
	public void onTransactionRestored(ConnectionError error,
			String payload) {

	}
	
	/**
	 * Holds a hash and a hashUBIH string; the no-argument constructor starts both as empty strings
	 * instead of null.
	 */
	public class Hashes {
		private String hash;
		private String hashUBIH;

		Hashes() {
			hash = "";
			hashUBIH = "";
		}

		Hashes(String hash, String hashUB) {
			this.hash = hash;
			hashUBIH = hashUB;
		}
	}

}
