package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Called when the issues (and sub-categories) of a category have been retrieved.
 */
public interface IssuesForCategoryListener {

    /**
     * tagInfo stays an untyped map, while the issues and sub-categories are wrapped in model
     * classes.
     */
    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories, HashMap<String, Object> tagInfo, ConnectionError error);
}
