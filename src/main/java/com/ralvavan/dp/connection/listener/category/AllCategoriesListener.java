package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Called when all categories have been retrieved.
 */
public interface AllCategoriesListener {

    /**
     * Categories come wrapped as CategoryInfo, and the error reports failure.
     */
    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);
}
