/*
 * Single-callback interface that delivers the matching IssueInfo list of a search together with a
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Called when a search has finished.
 */
public interface SearchIssuesListener {

    void onSearchIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
