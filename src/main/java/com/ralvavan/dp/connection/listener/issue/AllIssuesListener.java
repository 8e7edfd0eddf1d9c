package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Called when the issues of a title have been retrieved.
 */
public interface AllIssuesListener {

    /**
     * titleId is passed back with the issues, so replies for different titles can be told apart.
     */
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error);
}
