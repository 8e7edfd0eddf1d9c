package com.ralvavan.stats;

/**
 * Told by StatsController of every stat call, whether or not a stats service is registered.
 */
public interface StatOperationListener {

    /**
     * sender is the StatsController that was called; each method stands for one of its stat calls.
     */
    void isAtPage(StatsController sender, String pageId, String statsInfo, String title);

    void isAtSubPage(StatsController sender, String subPageId);

    void selectLink(StatsController sender, String linkName, String statsInfo);

    void watchVideo(StatsController sender, String videoName, long duration, double ratio, String statsInfo);

    void listenPodcast(StatsController sender, String podcastName, long duration, double ratio, String statsInfo);

    void triggerAction(StatsController sender, StatEventType type, String statsInfo);
}
