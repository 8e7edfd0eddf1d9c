package com.ralvavan.dp.reader.model.stats;

/**
 * Analytics services events can be sent to.
 */
public enum StatsType {
    RALVAVAN, URL, XITI, GOOGLE, ATXITI, DISABLED
}
