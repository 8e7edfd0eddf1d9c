/*
 * Holds the settings of a physics scene element: world id, gravity, background colour, the bodies
 * in the scene, the collision actions, and flags for accelerometer, drag and drop, maze mode and a
 * debug view. Bodies and collisions are added one at a time through addBody and
 * addToCollisionList, or replaced in bulk by copying into the existing lists. The actions that
 * collisions trigger are kept in a separate concentrator held in _action, which addAction fills,
 * and not in the one this class inherits.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsDebugView;

import java.util.ArrayList;
import java.util.List;

public class LEPhysicsLightDescription extends LEActionConcentratorDescription<PhysicsCollisionAction>
{

    private static final long serialVersionUID = 5508007353944827938L;

    private String _backGroundColor;
    private float _gravity;
    private String _idWorld;

    /**
     * Created at declaration and never reassigned, so a list obtained from getBodyList keeps
     * showing the current bodies after setBodyList.
     */
    private List<PhysicsBody> _bodyList = new ArrayList<PhysicsBody>();
    private List<PhysicsCollisionAction> _collisionList;

    private boolean _accelerometer;
    private boolean _isDragNDrop;

    private boolean _isMaze;

    /**
     * Separate from the inherited concentrator; replacing it through setAction drops every action
     * added earlier through addAction.
     */
    private LEActionConcentratorDescription<PhysicsCollisionAction> _action;
    private boolean _isDebugActivated;
    private PhysicsDebugView _debugView;

    public enum ShapeType
    {
        CIRCLE(1),
        SQUARE(2);

        private int _value;

        private ShapeType(int rawValue)
        {
            _value = rawValue;
        }

        public int getRawValue()
        {
            return _value;
        }

        /**
         * Maps a numeric shape code to a shape. Only 2 gives SQUARE; any other value, such as 1, 0
         * or 7, falls through to CIRCLE, so an unknown code never fails.
         */
        public static ShapeType decodeShape(int xmlCode)
        {
            ShapeType result;

            switch (xmlCode)
            {
                case 2:
                    result = SQUARE;
                    break;
                case 1:
                default:
                    result = CIRCLE;
            }

            return result;
        }
    }

    public LEPhysicsLightDescription()
    {
        super();
        _isMaze = false;
        // Both collections are created here, so addAction and addToCollisionList work on a new
        // instance without a null check.
        _action = new LEActionConcentratorDescription<PhysicsCollisionAction>();
        _collisionList = new ArrayList<PhysicsCollisionAction>();
    }

    public LEActionConcentratorDescription<PhysicsCollisionAction> getAction()
    {
        return _action;
    }

    public boolean isMaze()
    {
        return _isMaze;
    }

    public void setIsMaze(boolean isMaze)
    {
        _isMaze = isMaze;
    }

    public void setAction(LEActionConcentratorDescription<PhysicsCollisionAction> action)
    {
        _action = action;
    }

    /**
     * Registers the actions to run for one collision on _action, not on this object's inherited
     * concentrator.
     */
    public void addAction(PhysicsCollisionAction coli, List<AveActionDescription> listA)
    {
        _action.addAveActionsList(coli, listA);
    }

    public boolean isDebugActivate()
    {
        return _isDebugActivated;
    }

    public void setDebugActivate(boolean isDebugActivated)
    {
        _isDebugActivated = isDebugActivated;
    }

    public PhysicsDebugView getDebugView()
    {
        return _debugView;
    }

    public void setDebugView(PhysicsDebugView debugView)
    {
        _debugView = debugView;
    }

    public List<PhysicsCollisionAction> getCollisionList()
    {
        return _collisionList;
    }

    public void setCollisionList(List<PhysicsCollisionAction> collisionList)
    {
        // Clears and then copies, so the caller's list is not kept. Passing the list returned by
        // getCollisionList therefore leaves it empty, and a null argument throws from addAll.
        _collisionList.clear();
        _collisionList.addAll(collisionList);
    }

    public boolean isDragNDrop()
    {
        return _isDragNDrop;
    }

    public void setIsDragNDrop(boolean isDragNDrop)
    {
        _isDragNDrop = isDragNDrop;
    }

    public boolean isAccelerometer()
    {
        return _accelerometer;
    }

    public List<PhysicsBody> getBodyList()
    {
        return _bodyList;
    }

    public void setBodyList(List<PhysicsBody> bodyList)
    {
        // Same copy-in behaviour as setCollisionList: the existing list object is kept and
        // refilled.
        _bodyList.clear();
        _bodyList.addAll(bodyList);
    }

    public float getGravity()
    {
        return _gravity;
    }

    public void setGravity(float gravity)
    {
        _gravity = gravity;
    }

    public String getIdWorld()
    {
        return _idWorld;
    }

    public void setIdWorld(String idWorld)
    {
        _idWorld = idWorld;
    }

    public void addToCollisionList(PhysicsCollisionAction cA)
    {
        _collisionList.add(cA);
    }

    public void addBody(PhysicsBody b)
    {
        _bodyList.add(b);
    }

    public void setAccelerometer(boolean a)
    {
        _accelerometer = a;
    }

    /**
     * Reads the same field as isAccelerometer.
     */
    public boolean getAccelerometer()
    {
        return _accelerometer;
    }

    public String getBGroundColor()
    {
        return _backGroundColor;
    }

    public void setBGroundColor(String color)
    {
        _backGroundColor = color;
    }

}
