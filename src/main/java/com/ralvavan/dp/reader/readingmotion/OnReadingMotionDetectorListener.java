package com.ralvavan.dp.reader.readingmotion;

/**
 * Listener of a {@link ReadingMotionDetector}; the sender is the detector.
 */
public interface OnReadingMotionDetectorListener {

    /**
     * Receives the detector and the event of the motion it found.
     */
    public void onReadingMotionDetected(Object sender, ReadingMotionDetectEvent rmDetectEvent);

    public void onReadingMotionNotDetected(Object sender);
}
