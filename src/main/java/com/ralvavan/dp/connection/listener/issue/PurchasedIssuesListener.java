package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Called when the purchased issues have been retrieved.
 */
public interface PurchasedIssuesListener {

    /**
     * Purchased issues come wrapped as IssueInfo, and the error reports failure.
     */
    void onPurchasedIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
