package com.ralvavan.dp.connection.listener;

/**
 * Called when the application runs without a valid licence (demo mode).
 */
public interface DemoListener {

    /**
     * Takes no arguments, because entering demo mode is the whole message.
     */
    void onDemoEnabled();
}
