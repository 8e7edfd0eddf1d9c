package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when an issue has been added to the current account (requestId may be null).
 */
public interface OnIssueAddedListener {

    /**
     * issueId tells which add request finished, and the error sits between the two ids.
     */
    void onIssueAdded(String issueId, ConnectionError error, String requestId);
}
