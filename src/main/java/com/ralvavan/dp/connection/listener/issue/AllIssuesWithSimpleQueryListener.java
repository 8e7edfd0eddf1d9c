package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Called when the issues of a simple query have been retrieved, by title id (null map on error).
 */
public interface AllIssuesWithSimpleQueryListener {

    /**
     * The map keys are title ids, matching the "titleId" that each TitleQuery sends.
     */
    void onAllIssuesWithSimpleQueryFinished(HashMap<String, Object> issuesByTitleId, ConnectionError error);
}
