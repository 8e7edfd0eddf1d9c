/*
 * Groups the three user library callbacks, one for reading the library and two for adding or
 * removing issues.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Called when the user library has been read or changed.
 */
public interface DisplayInLibraryIssuesListener {

    /**
     * Reading yields full IssueInfo objects, while adding and removing report only issue id
     * strings.
     */
    void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error);

    void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

    void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);
}
