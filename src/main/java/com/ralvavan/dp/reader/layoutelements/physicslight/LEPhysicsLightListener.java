package com.ralvavan.dp.reader.layoutelements.physicslight;

import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.List;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * Box2D contact listener of a physics scene: marks the watched collisions fulfilled, which the
 * controller then acts on.
 * <ul>
 * <li>"contact" when the two bodies start touching, "contactEnd" when they stop;</li>
 * <li>"TouchUpInside" when a dragged body touches the other one; it is dropped again if they part
 * before the finger is lifted (the controller fires it once the gesture has ended).</li>
 * </ul>
 * Runs on the physics timer thread.
 */
public class LEPhysicsLightListener implements ContactListener {

    /**
     * The controller's list; this listener only sets the fulfilled flag of its actions and never
     * adds or removes any.
     */
    private final List<PhysicsCollisionAction> _collisions;

    /** The finger left the screen (set by the controller at the end of a gesture). */
    private volatile boolean _isTouchUpInside;

    /** A body is being dragged by the finger. */
    private volatile boolean _isDragged;

    public LEPhysicsLightListener(List<PhysicsCollisionAction> collisions) {
        _collisions = collisions;
    }

    /**
     * True at the end of a gesture, false when one starts. The end of a gesture also ends the
     * drag: contacts after it no longer count as a drop.
     */
    public void setTouchUpInside(boolean touchUpInside) {
        _isTouchUpInside = touchUpInside;
        if (touchUpInside) {
            _isDragged = false;
        }
    }

    public boolean isTouchUpInside() {
        return _isTouchUpInside;
    }

    public void setDragged(boolean dragged) {
        _isDragged = dragged;
    }

    @Override
    public void beginContact(Contact contact) {
        PhysicsBody bodyA = getPhysicsBody(contact.getFixtureA());
        PhysicsBody bodyB = getPhysicsBody(contact.getFixtureB());
        // A fixture whose body carries no PhysicsBody user data never matches a collision.
        if (bodyA == null || bodyB == null || _collisions == null) {
            return;
        }
        // Worked out once per contact. Only one of the two bodies needs to be draggable, and only
        // while a drag is under way.
        boolean isDrop = _isDragged && (bodyA.isDraggable() || bodyB.isDraggable());
        for (PhysicsCollisionAction collision : _collisions) {
            String type = collision.getCollisionType();
            if (!concerns(collision, bodyA, bodyB)) {
                continue;
            }
            if (PhysicsCollisionAction.TYPE_CONTACT.equals(type)) {
                collision.setFulfiled(true);
            } else if (PhysicsCollisionAction.TYPE_TOUCH_UP_INSIDE.equals(type) && isDrop) {
                collision.setFulfiled(true);
            }
        }
    }

    @Override
    public void endContact(Contact contact) {
        PhysicsBody bodyA = getPhysicsBody(contact.getFixtureA());
        PhysicsBody bodyB = getPhysicsBody(contact.getFixtureB());
        if (bodyA == null || bodyB == null || _collisions == null) {
            return;
        }
        for (PhysicsCollisionAction collision : _collisions) {
            String type = collision.getCollisionType();
            if (!concerns(collision, bodyA, bodyB)) {
                continue;
            }
            // A touch-up-inside fulfilled by a drop is withdrawn when the bodies part while the
            // finger is still down. Once the finger is lifted it stays fulfilled for the
            // controller.
            if (PhysicsCollisionAction.TYPE_CONTACT_END.equals(type)) {
                collision.setFulfiled(true);
            } else if (PhysicsCollisionAction.TYPE_TOUCH_UP_INSIDE.equals(type) && !_isTouchUpInside) {
                // Left the target before the drop.
                collision.setFulfiled(false);
            }
        }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }

    /**
     * The collision names its bodies by id, or by name.
     */
    private static boolean concerns(PhysicsCollisionAction collision, PhysicsBody bodyA, PhysicsBody bodyB) {
        // Either pairing is enough: the ids match, or the names match.
        return collision.concerns(bodyA.getIdBody(), bodyB.getIdBody()) || collision.concerns(bodyA.getBodyName(), bodyB.getBodyName());
    }

    private static PhysicsBody getPhysicsBody(Fixture fixture) {
        if (fixture == null) {
            return null;
        }
        Body body = fixture.getBody();
        Object data = body != null ? body.getUserData() : null;
        // instanceof is false for null, so a body without user data gives null.
        return data instanceof PhysicsBody ? (PhysicsBody) data : null;
    }
}
