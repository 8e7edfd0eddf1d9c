/*
 * Holds the mutable state of one physics body: its position, size and angle, drag, drop and
 * collision flags, identifiers, a list of PhysicsShape parts and an optional JBox2D Body. Its
 * members are plain getters and setters, so the class keeps no rules of its own. PhysicsDebugView
 * reads the angle, position, shape list and Body, and draws a body only once setBody has given it
 * a non-null Body.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

public class PhysicsBody {

	/**
	 * Rotation that PhysicsDebugView reads as radians and turns into degrees with angle * 180 /
	 * PI; for example, PI / 2 becomes 90.
	 */
	private float _angle;
	private Point _size;
	/**
	 * Position in physics units; PhysicsDebugView multiplies it by PTM_RATIO and its scale to get
	 * pixels, so x = 2 at scale 1 is drawn at 100 pixels before the layout origin is subtracted.
	 */
	private PointF _pos;
	private PointF _posCurrent;
	private PointF _posOrigin;
	private float _previousAngle;
	private float _linearDamping;
	private float _gravityScale;
	private Point _offSetBrush;
	private String _idImg = null;
	private String _idDraw;
	/**
	 * Created empty with the object and never replaced, since setShapeList refills it in place, so
	 * getShapeList never returns null.
	 */
	private List<PhysicsShape> _shapeList = new ArrayList<PhysicsShape>();
	/**
	 * JBox2D body; it stays null until setBody is called, and while it is null PhysicsDebugView
	 * skips this body entirely.
	 */
	private Body _body;

//	attr
	private String _idBody;
	private String _bodyName;
	private boolean _isDraggable;
	private boolean _isDropable;
	private boolean _isBullet;

	private boolean _fixedRot;
	private boolean _isStatic;

	private boolean _isEnable;
	private boolean _wasEnable;
	private boolean _isInside;
	private boolean _gestureEnd;

	private int _collisionType;
	private int _filterList;


	public int getFilterList() {
		return _filterList;
	}

	public void setFilterList(int filterList) {
		_filterList=filterList;
	}

	public int getCollisionType() {
		return _collisionType;
	}

	public void setCollisionType(int collisionType) {
		_collisionType=collisionType;
	}

	public boolean isStatic() {
		return _isStatic;
	}
	public void setStatic(boolean isStatic) {
		_isStatic = isStatic;
	}
	public float getPreviousAngle() {
		return _previousAngle;
	}

	public void setPreviousAngle(float _previousAngle) {
		this._previousAngle = _previousAngle;
	}
	public boolean isDraggable() {
		return _isDraggable;
	}

	public void setDraggable(boolean isDraggable) {
		_isDraggable=isDraggable;
	}
	public boolean isDropable() {
		return _isDropable;
	}

	public void setDropable(boolean isDropable) {
		_isDropable=isDropable;
	}
	public boolean isBullet() {
		return _isBullet;
	}

	public void setBullet(boolean isBullet) {
		_isBullet=isBullet;
	}

	public boolean isGestureEnd() {
		return _gestureEnd;
	}

	public void setGestureEnd(boolean gestureEnd) {
		_gestureEnd = gestureEnd;
	}

	public boolean isInside() {
		return _isInside;
	}

	public void setInside(boolean isInside) {
		_isInside = isInside;
	}
	public boolean isEnable() {
		return _isEnable;
	}
	public void setEnable(boolean isEnable) {
		_isEnable=isEnable;
	}
	public boolean isWasEnable() {
		return _wasEnable;
	}
	public void setWasEnable(boolean wasEnable) {
		_wasEnable=wasEnable;
	}
	public boolean isFixedRot() {
		return _fixedRot;
	}
	public void setFixedRot(boolean fixedRot) {
		_fixedRot=fixedRot;
	}

	public String getIdBody() {
		return _idBody;
	}

	public void setIdBody(String idBody) {
		_idBody = idBody;
	}

	public String getIdImg() {
		return _idImg;
	}

	public void setIdImg(String idImg) {
		_idImg = idImg;
	}

	public String getIdDraw() {
		return _idDraw;
	}
	public void setIdDraw(String idDraw) {
		_idDraw = idDraw;
	}

	public float getAngle() {
		return _angle;
	}
	public void setAngle(float angle) {
		_angle = angle;
	}

	public float getGravityScale() {
		return _gravityScale;
	}
	public void setGravityScale(float gravityScale) {
		_gravityScale = gravityScale;
	}

	public float getLinearDamping() {
		return _linearDamping;
	}

	public void setLinearDamping(float linearDamping) {
		_linearDamping = linearDamping;
	}

	public PointF getPos() {
		return _pos;
	}

	public void setPos(PointF pos) {
		_pos = pos;
	}
	public Point getSize() {
		return _size;
	}
	public void setSize(Point size) {
		_size = size;
	}
	public PointF getPosOrigin() {
		return _posOrigin;
	}

	public void setPosOrigin(PointF posOrigin) {
		this._posOrigin=posOrigin;
	}

	public PointF getPosCurrent() {
		return _posCurrent;
	}
	public void setPosCurrent(PointF posCurrent) {
		this._posCurrent=posCurrent;
	}
	public Point getOffSetBrush() {
		return _offSetBrush;
	}

	public void setOffSetBrush(Point offSetBrush) {
		_offSetBrush = offSetBrush;
	}

	// Body
	public Body getBody() {
		return _body;
	}

	public void setBody(Body body) {
		this._body=body;
	}


	// List
	public List<PhysicsShape> getShapeList() {
		// Returns the live list, not a copy, so items a caller adds or removes change this body's
		// shapes directly.
		return _shapeList;
	}

	public void addToShapeList(PhysicsShape PhysicsShape) {
		this._shapeList.add(PhysicsShape);
	}
	public void setShapeList(List<PhysicsShape> shapeList) {
		// Clearing before copying leaves exactly the argument's elements, in its order, and later
		// changes to the argument list do not reach this body.
		this._shapeList.clear();
		this._shapeList.addAll(shapeList);
	}


	public String getBodyName() {
		return _bodyName;
	}
	public void setBodyName(String bodyName) {
		_bodyName=bodyName;
	}




}
