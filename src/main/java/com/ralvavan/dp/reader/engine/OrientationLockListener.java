package com.ralvavan.dp.reader.engine;

/**
 * Told (through DispatchListenersManager) when a view needs the screen orientation held, for
 * example while content is shown full screen, and when it may follow the sensor again.
 */
public interface OrientationLockListener {

    void onOrientationLocked();

    void onOrientationUnlocked();
}
