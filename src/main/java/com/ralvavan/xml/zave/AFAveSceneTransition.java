/*
 * Describes a transition applied to a target. It holds a type, a direction (In 0 or Out 1), a time
 * and an easing, and the defaults are set in the constructor. The constant groups cover
 * appear/disappear, direction and ordering mode.
 */
package com.ralvavan.xml.zave;

public class AFAveSceneTransition {
    public static final int AFAveSceneTransitionAppear = 0;
    public static final int AFAveSceneTransitionDisappear = 1;

    /* values for direction */
    public static final int AFAveSceneTransitionIn = 0;
    public static final int AFAveSceneTransitionOut = 1;

    /* operation mode */
    public static final int AFAveSceneTransitionOrderWith = 301 ;
    /**
     * These resolve to 302 and 303, just after OrderWith at 301.
     */
    public static final int AFAveSceneTransitionOrderNext = AFAveSceneTransitionOrderWith + 1 ;
    public static final int AFAveSceneTransitionOrderPrevious = AFAveSceneTransitionOrderWith + 2 ;

    public String target = "";
	public String type = "";
	int direction;
	float time;
	int easing;

	/**
	 * The type starts as null, the direction as In, the time as 500 and the easing as 1.
	 */
	public AFAveSceneTransition(String _target)
	{
		this.target = _target;
		type = null;
		direction = 0;
		time = 500;
		easing = 1;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String _target) {
		this.target = _target;
	}

	/**
	 * Replaces a null type with "" and keeps it, so a later toString prints an empty type instead
	 * of "null".
	 */
	public String getType() {
		if (type == null)
		{
			type = "";
		}
		return this.type;
	}

	public void setType(String _type) {
		this.type = _type;
	}

	public int getDirection() {
		return this.direction;
	}

	public void setDirection(int _direction) {
		this.direction = _direction;
	}

	public float getTime() {
		return this.time;
	}

	public void setTime(float _time) {
		this.time = _time;
	}

	public int getEasing() {
		return this.easing;
	}

	public void setEasing(int _easing) {
		this.easing = _easing;
	}

	@Override
	public String toString()
	{
	   return type + " > "+"target: "+target + "   "+"direction: "+direction + "   "+"time: "+time + "   "+"easing: "+easing;
	}
}
