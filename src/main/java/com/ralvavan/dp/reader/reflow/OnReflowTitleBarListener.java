package com.ralvavan.dp.reader.reflow;

/**
 * Listener of the reflow title bar, accepted by ReflowManager.setReflowManagerListener; the title
 * bar reports nothing through it.
 */
public interface OnReflowTitleBarListener
{
}
