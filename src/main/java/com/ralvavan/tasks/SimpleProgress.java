package com.ralvavan.tasks;

/**
 * Progress of one task: a title, a subtitle and a percent (0..100).
 */
public class SimpleProgress {

    protected String _title;
    protected String _subtitle;
    protected int _progress;

    /**
     * The percent is stored as given; nothing here keeps it within 0..100.
     */
    public SimpleProgress(String title, String subtitle, int progress) {
        _title = title;
        _subtitle = subtitle;
        _progress = progress;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    /**
     * @return the percent of the task, 0..100
     */
    public Number getProgress() {
        // Returned as a boxed Integer.
        return _progress;
    }

    @Override
    public String toString() {
        return "[SimpleProgress " + _title + " " + _subtitle + " " + _progress + "%]";
    }
}
