package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the source of an issue has been retrieved; hashUBIH is MD5(applicationId + issueId + hash).
 */
public interface SourceIssueListener {

    /**
     * All five values arrive in one call, with the error last.
     */
    void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error);
}
