/*
 * Runs tasks on the Android main thread from any thread through one lazily created singleton: on
 * the main looper a task runs inline, otherwise it goes to a shared main-looper Handler, and
 * postAndWait also blocks the caller until it finishes.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler {
	public static SafeHandler getInstance() {
		return SafeHandlerHolder.sInstance;
	}

	/**
	 * The holder class defers creating the instance until the first getInstance call.
	 */
	private static class SafeHandlerHolder {
		private static SafeHandler sInstance = new SafeHandler();
	}

	public Handler createHandler() {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		return new Handler(looper);
	}

	private Handler _handler;
	
	private SafeHandler() {
	}

	private class WaitRunnable implements Runnable {
		Runnable _process;

		public void run() {
			try {
				_process.run();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The poster holds this lock from before posting until wait releases it, so this
				// notify cannot fire before the caller waits.
				synchronized(this) {
					notify();
				}
			}
		}
	}

	public synchronized void post (Runnable process){
		if (Looper.myLooper() == Looper.getMainLooper()) {
			process.run();
		} else {
			if(_handler == null)
				_handler = new Handler(Looper.getMainLooper());
			_handler.post(process);
		}
	}

	public void postAndWait (Runnable process){
		if (Looper.myLooper() == Looper.getMainLooper()) {
			process.run();
		} else {
			WaitRunnable waitRunnable = new WaitRunnable();
			synchronized(waitRunnable) {
				waitRunnable._process = process;
				try {
					if(_handler == null)
						_handler = new Handler(Looper.getMainLooper());
					_handler.post(waitRunnable);
					waitRunnable.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only tasks posted from other threads can be removed, since tasks run inline never reach the
	 * handler.
	 */
	public void removeCallbacks(Runnable run){
		if(_handler != null)
			_handler.removeCallbacks(run);
	}
}
