package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.PointF;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

/**
 * One fixture of a physics body. A simple shape takes the bounds of the body's view; a compound
 * one takes the bounds of another view (the frame) and is offset from the body centre. Sizes and
 * offsets are in pixels; the controller fills them when the world is built.
 */
public class PhysicsShape {

    /**
     * Null until set.
     */
    private LEPhysicsLightDescription.ShapeType _type;
    private boolean _isCompound;
    /**
     * Read only for a compound shape, which takes its bounds from this view instead of the body's.
     */
    private String _idFrame;
    private float _sizeCircle;
    /**
     * Null until set.
     */
    private Constants.Size _sizeSquare;
    /**
     * Never null: the setter replaces null with (0, 0). A given PointF is stored as is, so later
     * changes to it move the shape.
     */
    private PointF _offset = new PointF(0, 0);
    /**
     * Defaults: density 1, friction 0.3, elasticity 0 (no bounce), and not a sensor.
     */
    private float _density = 1f;
    private float _friction = 0.3f;
    private float _elasticity;
    private boolean _isSensor;

    public LEPhysicsLightDescription.ShapeType getType() {
        return _type;
    }

    public void setType(LEPhysicsLightDescription.ShapeType type) {
        _type = type;
    }

    public boolean getIsCompound() {
        return _isCompound;
    }

    public void setIsCompound(boolean isCompound) {
        _isCompound = isCompound;
    }

    /** @return the id of the view giving a compound shape its bounds */
    public String getIdFrame() {
        return _idFrame;
    }

    public void setIdFrame(String idFrame) {
        _idFrame = idFrame;
    }

    /** @return the circle diameter */
    public float getSizeCircle() {
        return _sizeCircle;
    }

    public void setSizeCircle(float sizeCircle) {
        _sizeCircle = sizeCircle;
    }

    public Constants.Size getSizeSquare() {
        return _sizeSquare;
    }

    public void setSizeSquare(Constants.Size sizeSquare) {
        _sizeSquare = sizeSquare;
    }

    /** @return the offset from the body centre, never null */
    public PointF getOffset() {
        return _offset;
    }

    public void setOffset(PointF offset) {
        _offset = offset == null ? new PointF(0, 0) : offset;
    }

    public float getDensity() {
        return _density;
    }

    public void setDensity(float density) {
        _density = density;
    }

    public float getFriction() {
        return _friction;
    }

    public void setFriction(float friction) {
        _friction = friction;
    }

    /** @return the restitution */
    public float getElasticity() {
        return _elasticity;
    }

    public void setElasticity(float elasticity) {
        _elasticity = elasticity;
    }

    public boolean getIsSensor() {
        return _isSensor;
    }

    public void setIsSensor(boolean isSensor) {
        _isSensor = isSensor;
    }
}
