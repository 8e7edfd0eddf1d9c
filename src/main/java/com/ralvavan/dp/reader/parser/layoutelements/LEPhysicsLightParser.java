/*
 * Builds a physics world description in one pass over the element's events. The root sets the
 * world options. Each body is held in _currentBody while its shape children attach to it, and each
 * collision gathers its action children in _collisionActions. Bodies and collisions are added to
 * the description only on their closing tags. The base's action parser sees every event first, so
 * both handlers return early inside an action.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Point;
import android.graphics.PointF;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a {@code <physics idWorld gravity accelerometer dragNDrop maze debug backgroundColor>}
 * world: {@code <body>}s with their {@code <shape>}s, and {@code <collision type bodyA bodyB>}s
 * holding the actions run when the collision happens. The bodies refer to other layout elements
 * of the page by id (idImg, idDraw, shape idFrame).
 */
public class LEPhysicsLightParser extends LEParser<LEPhysicsLightDescription> {

    /**
     * Non-null only between a body tag and its closing tag; shapes outside a body are dropped.
     */
    private PhysicsBody _currentBody;

    private PhysicsCollisionAction _currentCollision;

    /**
     * Non-null while a collision is open; onAveActionParsed checks it to decide where an action
     * goes.
     */
    private List<AveActionDescription> _collisionActions;

    public LEPhysicsLightParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEPhysicsLightDescription getLayoutElementDescription() {
        return getDescription(LEPhysicsLightDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
        super.startElement(uri, localName, qName, a);
        if (isParsingAction()) {
            return;
        }
        // The description already exists, because the base created it on the root before this code
        // runs.
        LEPhysicsLightDescription world = _layoutElementDescription;
        if (getDepth() == 1) {
            world.setIdWorld(a.getValue("idWorld"));
            // 9.8 is the fallback handed to parseFloat for gravity.
            world.setGravity(Constants.parseFloat(a.getValue("gravity"), 9.8f));
            world.setAccelerometer(Constants.parseBoolean(a.getValue("accelerometer")));
            world.setIsDragNDrop(Constants.parseBoolean(a.getValue("dragNDrop")));
            world.setIsMaze(Constants.parseBoolean(a.getValue("maze")));
            world.setDebugActivate(Constants.parseBoolean(a.getValue("debug")));
            // Stored as the raw string, unlike the base's parseColor, which has already turned the
            // same attribute into an int through the common attributes.
            world.setBGroundColor(a.getValue("backgroundColor"));
        } else if (localName.equalsIgnoreCase("body")) {
            PhysicsBody body = new PhysicsBody();
            body.setIdBody(a.getValue("id"));
            body.setBodyName(a.getValue("name"));
            body.setIdImg(a.getValue("idImg"));
            body.setIdDraw(a.getValue("idDraw"));
            PointF pos = new PointF(Constants.parseFloat(a.getValue("x")), Constants.parseFloat(a.getValue("y")));
            body.setPos(pos);
            // A separate copy, so later changes to the live position leave the origin untouched.
            body.setPosOrigin(new PointF(pos.x, pos.y));
            // Width and height are read as integers, unlike position and angle.
            body.setSize(new Point(Constants.parseInt(a.getValue("width")), Constants.parseInt(a.getValue("height"))));
            body.setAngle(Constants.parseFloat(a.getValue("angle")));
            body.setGravityScale(Constants.parseFloat(a.getValue("gravityScale"), 1f));
            body.setLinearDamping(Constants.parseFloat(a.getValue("linearDamping")));
            body.setStatic(Constants.parseBoolean(a.getValue("static")));
            body.setDraggable(Constants.parseBoolean(a.getValue("draggable")));
            body.setDropable(Constants.parseBoolean(a.getValue("dropable")));
            body.setBullet(Constants.parseBoolean(a.getValue("bullet")));
            body.setFixedRot(Constants.parseBoolean(a.getValue("fixedRotation")));
            // Bodies are enabled unless enable says otherwise, unlike the other flags, which use
            // the one-argument parseBoolean.
            body.setEnable(Constants.parseBoolean(a.getValue("enable"), true));
            // Without them a body keeps Box2D's default filter: category 1, colliding with every category.
            body.setCollisionType(Constants.parseInt(a.getValue("collisionType"), 0x0001));
            body.setFilterList(Constants.parseInt(a.getValue("filter"), 0xFFFF));
            // A second body that opens before this one closes replaces it, and the first is never
            // added.
            _currentBody = body;
        } else if (localName.equalsIgnoreCase("shape") && _currentBody != null) {
            PhysicsShape shape = new PhysicsShape();
            // The type attribute is an integer decoded to a ShapeType.
            shape.setType(LEPhysicsLightDescription.ShapeType.decodeShape(Constants.parseInt(a.getValue("type"))));
            shape.setIdFrame(a.getValue("idFrame"));
            shape.setIsCompound(Constants.parseBoolean(a.getValue("compound")));
            // Radius and the width/height size are both read for every shape, whatever its type.
            shape.setSizeCircle(Constants.parseFloat(a.getValue("radius")));
            shape.setSizeSquare(new Constants.Size(Constants.parseFloat(a.getValue("width")), Constants.parseFloat(a.getValue("height"))));
            shape.setOffset(new PointF(Constants.parseFloat(a.getValue("offsetX")), Constants.parseFloat(a.getValue("offsetY"))));
            // Density falls back to 1 and friction to 0.3; elasticity uses the one-argument
            // parseFloat.
            shape.setDensity(Constants.parseFloat(a.getValue("density"), 1f));
            shape.setFriction(Constants.parseFloat(a.getValue("friction"), 0.3f));
            shape.setElasticity(Constants.parseFloat(a.getValue("elasticity")));
            shape.setIsSensor(Constants.parseBoolean(a.getValue("sensor")));
            _currentBody.addToShapeList(shape);
        } else if (localName.equalsIgnoreCase("collision")) {
            // Matched at any depth, so a collision may sit anywhere inside the world.
            _currentCollision = new PhysicsCollisionAction(a.getValue("type"), a.getValue("bodyA"), a.getValue("bodyB"));
            _collisionActions = new ArrayList<AveActionDescription>();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (isParsingAction()) {
            return;
        }
        // Only here is the finished body, with all its shapes, added to the world.
        if (localName.equalsIgnoreCase("body") && _currentBody != null) {
            _layoutElementDescription.addBody(_currentBody);
            _currentBody = null;
        } else if (localName.equalsIgnoreCase("collision") && _currentCollision != null) {
            _layoutElementDescription.addToCollisionList(_currentCollision);
            // The actions are stored against the collision object; a collision with no action
            // children gets an empty list.
            _layoutElementDescription.addAction(_currentCollision, _collisionActions);
            _currentCollision = null;
            _collisionActions = null;
        }
    }

    @Override
    protected void onAveActionParsed(AveActionDescription action) {
        // Inside an open collision every parsed action goes to its list instead of to the world's
        // own actions.
        if (_collisionActions != null) {
            _collisionActions.add(action);
        } else {
            super.onAveActionParsed(action);
        }
    }
}
