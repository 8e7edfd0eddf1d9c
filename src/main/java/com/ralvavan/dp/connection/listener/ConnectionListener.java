/*
 * Combines twelve portal callback interfaces (connection, accounts, titles, categories, issues,
 * issue sources, subscriptions and restored transactions) into one type and adds seven callbacks
 * of its own for issue media, metadata and notifications, so a class implementing it has to
 * provide every one of them.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * All the callbacks of the portal connection in one listener.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, LookUpAccountListener,
        OnAccountLinkedListener, OnAccountUnlinkedListener, AllTitlesListener, AllCategoriesListener, IssuesForCategoryListener,
        AllIssuesListener, SourceIssueListener, UserSubscriptionsListener, OnTransactionRestoredListener {

    /**
     * The thumb, mini thumb, preview and summary callbacks carry only an issue map, with no
     * ConnectionError argument to report a failure.
     */
    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);

    /**
     * Metadata arrives as a map together with a ConnectionError, unlike the four media callbacks
     * above.
     */
    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);

    /**
     * Subscribing and unsubscribing report only a ConnectionError, without any payload.
     */
    void onNotificationSubscribed(ConnectionError error);

    void onNotificationUnsubscribed(ConnectionError error);
}
