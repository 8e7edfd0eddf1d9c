/*
 * Passes one object from one activity to another outside the intent: the sender calls putExtra
 * with the receiving class, and the first getExtra from that class returns the object and clears
 * it, so any later read returns null.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

/**
 * Class that manages the extras absent in intent like bitmap !
 *
 */
public class ActivityExtraReference {
	private Object _reference = null;
	private Class<?> _classTarget;
	
	private static class ActivityExtraReferenceHolder {
		private static ActivityExtraReference sInstance = new ActivityExtraReference();
	}
	
	private ActivityExtraReference() {
	}

	public static ActivityExtraReference getInstance() {
		return ActivityExtraReferenceHolder.sInstance;
	}
	
	public void putExtra(Class<?> classTarget, Object extra) {
		_classTarget = classTarget;
		_reference = extra;
	}
	
	public Object getExtra(Class<?> classTarget) {
		Object localReference = null;
		
		// Classes are compared by identity; a different class gets null and leaves the stored
		// object in place.
		if(_classTarget == classTarget) {
			localReference = _reference;
			_reference = null;
		}
		
		return localReference;
	}
}
