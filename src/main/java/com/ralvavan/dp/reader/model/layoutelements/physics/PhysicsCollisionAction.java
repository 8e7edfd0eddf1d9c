package com.ralvavan.dp.reader.model.layoutelements.physics;

import java.io.Serializable;

/**
 * A collision watched in a physics scene: between two bodies ("contact", "contactEnd") or a body
 * released by the finger ("TouchUpInside"). The contact listener sets it fulfilled; the controller
 * then runs its actions and clears the flag. Used as a key by identity.
 */
public class PhysicsCollisionAction implements Serializable {

    /**
     * Carries no equals or hashCode, so two actions with the same type and bodies are still
     * separate map keys.
     */
    private static final long serialVersionUID = 1L;

    public static final String TYPE_CONTACT = "contact";
    public static final String TYPE_CONTACT_END = "contactEnd";
    public static final String TYPE_TOUCH_UP_INSIDE = "TouchUpInside";

    /**
     * A contact collision unless the constructor or setter says otherwise.
     */
    private String _collisionType = TYPE_CONTACT;
    /** Id of the first body involved. */
    private String _idBodyA;
    /** Id of the second body involved (may be null for a touch). */
    private String _idBodyB;
    /**
     * Set by the contact listener and cleared by the controller once the actions have run.
     */
    private boolean _fulfiled;

    public PhysicsCollisionAction() {
    }

    public PhysicsCollisionAction(String collisionType, String idBodyA, String idBodyB) {
        _collisionType = collisionType;
        _idBodyA = idBodyA;
        _idBodyB = idBodyB;
    }

    public String getCollisionType() {
        return _collisionType;
    }

    public void setCollisionType(String collisionType) {
        _collisionType = collisionType;
    }

    public String getIdBodyA() {
        return _idBodyA;
    }

    public void setIdBodyA(String idBodyA) {
        _idBodyA = idBodyA;
    }

    public String getIdBodyB() {
        return _idBodyB;
    }

    public void setIdBodyB(String idBodyB) {
        _idBodyB = idBodyB;
    }

    /**
     * @return true when the collision between the two given body ids (in any order) is this one's;
     *         a null second id of this action matches any body
     */
    public boolean concerns(String idA, String idB) {
        if (_idBodyA == null) {
            return false;
        }
        if (_idBodyA.equals(idA)) {
            return _idBodyB == null || _idBodyB.equals(idB);
        }
        if (_idBodyA.equals(idB)) {
            return _idBodyB == null || _idBodyB.equals(idA);
        }
        return false;
    }

    public boolean isFulfiled() {
        return _fulfiled;
    }

    public void setFulfiled(boolean fulfiled) {
        _fulfiled = fulfiled;
    }
}
