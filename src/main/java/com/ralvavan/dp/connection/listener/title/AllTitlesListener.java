package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Called when all titles have been retrieved.
 */
public interface AllTitlesListener {

    /**
     * Titles come wrapped as TitleInfo, and the error reports failure.
     */
    void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error);
}
