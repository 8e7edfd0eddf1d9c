/*
 * Runs a Box2D (JBox2D) simulation behind a physics page element. createWorld turns the
 * description's bodies into Box2D bodies placed from their views' bounds, and createWorldBox walls
 * the world in with four thin static boxes. setPaused(false) starts a Timer that steps the world,
 * copies each body's position and angle back into its PhysicsBody, and posts _updateBoundsRunnable
 * to the handler, which moves and rotates the views and fires actions for fulfilled collisions.
 * Pixels and meters are converted with PTM_RATIO and MTP_RATIO, and y is negated because view y
 * grows downward while Box2D y grows upward. Touch callbacks pick _bodySelected, which dragBody,
 * stopBody and stopBodyIfNotDropable then move or halt; the world step and those methods
 * synchronize on the controller.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.utils.SafeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * Controls the main physics work of an {@link LEPhysicsLight}
 * 
 */
public class LEPhysicsLightController {

    /**
     * Milliseconds between timer ticks; the constructor chooses it from the drag-and-drop flag.
     */
    private long _tickPeriod;

    private LEPhysicsLight _mainLayout;
    /**
     * Box2D world; it stays null until createWorld runs, so the timer must not be started before
     * that.
     */
    private World _world;
    /**
     * Stepping timer; a cancelled java.util.Timer cannot schedule again, so setPaused builds a
     * fresh one on every resume.
     */
    private Timer _timer;

    private LEPhysicsLightDescription _model;
    private LEPhysicsLightListener _contactListener;
    /**
     * Page views keyed by id; read for body and frame bounds in createWorld and written back with
     * new bounds on each update.
     */
    private HashMap<String, LayoutElement<?>> _layoutElements;
    /**
     * True once the user's drag gesture has ended; dragBody acts only while it is false, and the
     * stop methods only while it is true.
     */
    private boolean _gestureIsFinish;
    /**
     * Starts true because no timer task is scheduled until setPaused(false) is called.
     */
    private boolean _paused = true;
    private boolean _isDestroyed;
    /**
     * Copied into the world's gravity on each tick, but only when the model's accelerometer flag
     * is set.
     */
    private PointF _gravity;
    /**
     * Body under the user's finger, set by the touch listener and cleared by unselectDragView and
     * reset.
     */
    private PhysicsBody _bodySelected;

    /**
     * Multiplied into pixel positions when views are placed; 1.0 until setScale is called, and
     * reset puts it back to 1.0.
     */
    private Double _scale;

    /**
     * Pixels per meter: a 100-pixel view becomes a 2-meter body.
     */
    public static final float PTM_RATIO = 50.0f;
    /**
     * Meters per pixel (0.02), used whenever view geometry is handed to Box2D.
     */
    public static final float MTP_RATIO = 1 / PTM_RATIO;

    // variables animation

    private final Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Id of the view most recently given the breathing cursor animation.
     */
    private String _cursorId;
    /**
     * Set through setPageIsStarted; the tick starts cursor animations, and the listeners keep the
     * loop going, only while this is true.
     */
    private boolean _isStarted = false;
    /**
     * When true, the breathing loop stops at its next animation end; dragBody sets it in
     * drag-and-drop mode, and destroyWorld and reset clear it.
     */
    private boolean _stopAnimCursor = false;
    /**
     * Grows a view from 85% back to full size around its center; it alternates with
     * _inScaleAnimation to form the breathing loop.
     */
    private final Animation _outScaleAnimation = new ScaleAnimation(0.85f, 1.0f, 0.85f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Shrinks a view from full size to 85% around its center; this is the first half of the loop.
     */
    private final Animation _inScaleAnimation = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Only stores references and picks the tick period; the Box2D world itself is built later by
     * createWorld.
     */
    public LEPhysicsLightController(LEPhysicsLightDescription p_model, HashMap<String, LayoutElement<?>> p_layouts,
            LEPhysicsLight p_layoutLight) {

        _mainLayout = p_layoutLight;
        _layoutElements = p_layouts;
        _model = p_model;
        _gravity = new PointF();
        _isDestroyed = true;
        _timer = new Timer();
        _scale = 1.0;
        _gestureIsFinish = false;
        // The listener receives the collision list, but createWorld registers it with the world
        // only when that list is non-null.
        _contactListener = new LEPhysicsLightListener(_model.getCollisionList());

        // Non drag-and-drop pages tick every 6 ms, paired with a 1/130 s step in setPaused;
        // drag-and-drop pages tick every 33 ms with a 1/30 s step.
        if (!_model.isDragNDrop()) {
            _tickPeriod = 6;// about 166 FPS
        } else {
            _tickPeriod = 33; // 30 FPS
        }

    }

    /**
     * The value is used as is, in world units, by the next tick.
     */
    public void setGravityAcc(PointF p_gravity) {
        this._gravity = p_gravity;
    }

    public void setScale(double pPageScale) {
        this._scale = pPageScale;
    }

    /**
     * Mirrors the flag into the contact listener, whose touch-up-inside state
     * _updateBoundsRunnable checks before it fires TouchUpInside actions.
     */
    public void setGestureIsFinish(boolean p_gestureIsFinish) {
        this._gestureIsFinish = p_gestureIsFinish;
        if (p_gestureIsFinish) {
            _contactListener.setTouchUpInside(true);
        } else {
            _contactListener.setTouchUpInside(false);
        }
    }

    /**
     * create the Box2D World
     */
    public void createWorld() {

        // Cleared first, so a later destroyWorld call tears this world down.
        _isDestroyed = false;
        // The model's gravity is negated because Box2D's y axis points up, so a positive value
        // pulls bodies down the screen.
        _world = new World(new Vec2(0.0f, -_model.getGravity()));
        _world.setContinuousPhysics(true);
        // Sleeping lets resting bodies skip simulation; the toggle and stop methods wake bodies
        // explicitly after changing them.
        _world.setAllowSleep(true);

        // Without a collision list there are no actions to match, so no contact listener is
        // attached.
        if (_model.getCollisionList() != null) {
            _world.setContactListener(_contactListener);
        }
        // The walls are built before the loop, and createWorldBox also appends a "world"
        // PhysicsBody to the same list that this loop then walks.
        createWorldBox();
        FixtureDef fixtureDef;
        for (PhysicsBody body : _model.getBodyList()) {
            // Create Body Definition
            BodyDef bodyDef = new BodyDef();
            // A body with no matching view is skipped entirely and never gets a Box2D body.
            final LayoutElement<?> elementController = _layoutElements.get(body.getIdImg());

            if (elementController != null) {
                // The view is tagged with the body name, so the touch listener can tell which body
                // was touched.
                if (body.isDraggable()) {

                    elementController.setTag(body.getBodyName());
                    elementController.setBlockGesture(true);
                    elementController.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Picks the body whose name matches the touched view's tag.
                            for (PhysicsBody temp : getBodyList()) {
                                if (temp.getBodyName() == v.getTag()) {
                                    _bodySelected = temp;
                                }
                            }

                            // Returning false leaves the event unconsumed, so the view's other
                            // touch handling still runs.
                            return false;
                        }
                    });
                }
                // Calculate PosX and PosY
                // Add width or Height / 2 because the anchor of the View is the
                // top left
                body.setPos(new PointF((float) (elementController.getBounds().origin.x + elementController.getBounds().size.width / 2),
                        -(float) (elementController.getBounds().origin.y + elementController.getBounds().size.height / 2)));

                // posOrigin keeps this pixel center for reset. Example: a view at (100,40) sized
                // 60x20 gives pos (130,-50).
                body.setPosOrigin(body.getPos());
                body.setPosCurrent(body.getPos());
                body.setSize(new Point(elementController.getWidth(), elementController.getHeight()));

                // A disabled body is parked at a random spot 1 to 1001 pixels along both axes,
                // while posCurrent keeps its real position.
                if (!body.isEnable()) {
                    float val = (float) Math.random() * 1000 + 1;
                    body.setPosCurrent(body.getPos());
                    body.setPos(new PointF(val, val));
                }

                // Converts pixels to meters: (130,-50) becomes (2.6,-1.0).
                bodyDef.position.set(body.getPos().x * MTP_RATIO, body.getPos().y * MTP_RATIO);
                // Converts degrees to radians: 90 becomes about 1.571.
                bodyDef.angle = (float) (Math.PI * body.getAngle() / 180.0);

                // Both branches store the PhysicsBody as userData, which the tick uses to write
                // position and angle back.
                if (body.isStatic()) {
                    bodyDef.type = BodyType.STATIC;
                    bodyDef.userData = body;
                } else {
                    bodyDef.type = BodyType.DYNAMIC;
                    bodyDef.userData = body;
                }

                Body b = _world.createBody(bodyDef);

                b.setFixedRotation(body.isFixedRot());

                // Maze pages swap the roles: linear damping is fixed at 0.2, and the body's linear
                // damping value is used as angular damping instead.
                if (!_model.isMaze()) {
                    b.setLinearDamping(body.getLinearDamping());
                    b.setAngularDamping(0.1f);
                } else {
                    b.setLinearDamping(0.2f);
                    b.setAngularDamping(body.getLinearDamping());
                }

                // Bullet mode turns on continuous collision against dynamic bodies, so a body
                // dragged fast does not pass through them.
                if (body.isDraggable()) {
                    b.setBullet(true);
                }

                // Links the PhysicsBody back to its Box2D body, so the drag, stop, toggle and
                // reset methods can reach it.
                body.setBody(b);

                // Create fixture for body
                for (PhysicsShape element : body.getShapeList()) {
                    // A shape with no type, or a type other than SQUARE or CIRCLE, adds no
                    // fixture.
                    if (element.getType() != null) {
                        switch (element.getType()) {
                        case SQUARE:
                            fixtureDef = createSquare(element, elementController, body);

                            // A null result means a compound shape whose frame view is missing;
                            // that shape is simply left out.
                            if (fixtureDef != null) {
                                b.createFixture(fixtureDef);
                            }
                            break;

                        case CIRCLE:
                            fixtureDef = createCircle(element, elementController, body);

                            if (fixtureDef != null) {
                                b.createFixture(fixtureDef);
                            }
                            break;

                        default:
                            break;

                        }

                    }
                }
                // posCurrent stays in pixels for the fixture offsets above; a disabled body keeps
                // it in meters from here on.
                if (!body.isEnable()) {
                    body.setPosCurrent(new PointF(body.getPosCurrent().x * MTP_RATIO, body.getPosCurrent().y * MTP_RATIO));
                }
            }
        }

    }

    /**
     * Builds a circle fixture. A plain shape uses the view's smaller side as its diameter and sits
     * centered on the body. A compound shape uses its frame's smaller side, offset by the frame
     * center minus the body center. Example: frame at (110,40) sized 20x30 with posCurrent
     * (130,-50) gives diameter 20 and offset (110+10-130, -(40+15-50)) = (-10,-5) pixels.
     */
    public FixtureDef createCircle(PhysicsShape element, LayoutElement<?> elementController, PhysicsBody body) {
        // Take view bounds if not compound
        if (!element.getIsCompound()) {

            // When width and height are equal, the first branch applies and takes the width.
            if (elementController.getBounds().size.width <= elementController.getBounds().size.height) {
                element.setSizeCircle((float) elementController.getBounds().size.width);
            } else if (elementController.getBounds().size.height <= elementController.getBounds().size.width) {
                element.setSizeCircle((float) elementController.getBounds().size.height);
            }

            element.setOffset(new PointF(0, 0));

        } else {
            // Take frame bound if compound shape
            final LayoutElement<?> frame = _layoutElements.get(element.getIdFrame());
            // Returning null makes createWorld skip this shape.
            if (frame == null) {
                return null;
            }

            if (frame.getBounds().size.width <= frame.getBounds().size.height) {
                element.setSizeCircle((float) frame.getBounds().size.width);
                // posCurrent.y is already negated, so adding it and then negating the sum gives
                // the frame's Box2D y minus the body's Box2D y.
                element.setOffset(new PointF((float) (frame.getBounds().origin.x + frame.getBounds().size.width / 2.0 - body.getPosCurrent().x),
                        (float) -(frame.getBounds().origin.y + frame.getBounds().size.height / 2.0 + body.getPosCurrent().y)));

            } else if (frame.getBounds().size.height <= frame.getBounds().size.width) {
                element.setSizeCircle((float) frame.getBounds().size.height);
                element.setOffset(new PointF((float) (frame.getBounds().origin.x + frame.getBounds().size.width / 2.0 - body.getPosCurrent().x),
                        (float) -(frame.getBounds().origin.y + frame.getBounds().size.height / 2.0 + body.getPosCurrent().y)));
            }

        }

        CircleShape circleShape = new CircleShape();
        // The diameter is halved and converted to meters: a 20-pixel circle gets a 0.2 m radius.
        circleShape.m_radius = (element.getSizeCircle() / 2.0f) * MTP_RATIO;
        circleShape.m_p.set(element.getOffset().x * MTP_RATIO, element.getOffset().y * MTP_RATIO);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circleShape;
        fixtureDef.density = element.getDensity();
        fixtureDef.friction = element.getFriction();
        fixtureDef.restitution = element.getElasticity();
        fixtureDef.isSensor = element.getIsSensor();
        // Outside maze mode, the body's collision type becomes the fixture category, and its
        // filter list becomes the mask of categories it collides with; maze fixtures keep Box2D's
        // default filter.
        if (!_model.isMaze()) {
            fixtureDef.filter.maskBits = body.getFilterList();
            fixtureDef.filter.categoryBits = body.getCollisionType();
        }
        return fixtureDef;

    }

    /**
     * Box counterpart of createCircle. A plain shape takes the view's full bounds with no offset,
     * and a compound shape takes its frame's size and center offset. It returns null when the view
     * or the compound frame is missing.
     */
    public FixtureDef createSquare(PhysicsShape element, LayoutElement<?> elementController, PhysicsBody body) {
        FixtureDef fixtureDef = null;
        if (elementController != null) {
            if (!element.getIsCompound()) {
                element.setSizeSquare(elementController.getBounds().size);
                element.setOffset(new PointF(0, 0));
            } else {
                final LayoutElement<?> frame = _layoutElements.get(element.getIdFrame());
                if (frame == null) {
                    return null;
                }
                element.setSizeSquare(frame.getBounds().size);

                element.setOffset(new PointF((float) (frame.getBounds().origin.x + frame.getBounds().size.width / 2.0 - body.getPosCurrent().x),
                        (float) -(frame.getBounds().origin.y + frame.getBounds().size.height / 2.0 + body.getPosCurrent().y)));
            }
            PolygonShape squareShape = new PolygonShape();
            Vec2 offSet = new Vec2(element.getOffset().x * MTP_RATIO, element.getOffset().y * MTP_RATIO);
            // setAsBox takes half extents: a 60x20-pixel view gives half sizes of 0.6 m by 0.2 m,
            // unrotated and centered at the offset.
            squareShape.setAsBox(((float) (element.getSizeSquare().width * MTP_RATIO) / 2), ((float) (element.getSizeSquare().height * MTP_RATIO) / 2),
                    offSet, 0);
            fixtureDef = new FixtureDef();
            fixtureDef.shape = squareShape;
            fixtureDef.density = element.getDensity();
            fixtureDef.friction = element.getFriction();
            fixtureDef.restitution = element.getElasticity();
            fixtureDef.isSensor = element.getIsSensor();
            if (!_model.isMaze()) {
                fixtureDef.filter.categoryBits = body.getCollisionType();
                fixtureDef.filter.maskBits = body.getFilterList();
            }
        }
        return fixtureDef;
    }

    /**
     * Create a world box body in the physics mode Box2D.
     * <p>
     * Cette fonction met en place un monde "boite" grâce à 4 objets en mode
     * statiques au niveau des bords.
     * 
     */
    public void createWorldBox() {
        // Get information about this body
        LayoutElement<?> leWorld = _layoutElements.get(_model.getIdWorld());
        // Create a body needed by the Box2D engine
        PhysicsBody world = new PhysicsBody();
        // This single PhysicsBody stands for all four walls; its idBody is the world view id,
        // which reset compares against.
        world.setBodyName("world");
        world.setEnable(true);
        world.setWasEnable(true);
        world.setStatic(true);
        world.setIdBody(_model.getIdWorld());
        // Create the Body Definition (rotation,position...)
        BodyDef groundBodyDef = new BodyDef();
        // The ground is centered horizontally on the world view's bottom edge, with that edge's y
        // negated into Box2D's upward axis.
        groundBodyDef.type = BodyType.STATIC;

        // Set a static position
        groundBodyDef.position.set((float) (leWorld.getBounds().origin.x * MTP_RATIO + (leWorld.getBounds().size.width / 2) * MTP_RATIO),
                (float) ((-leWorld.getBounds().size.height) * MTP_RATIO - (leWorld.getBounds().origin.y) * MTP_RATIO));

        // Create the Body and define the attributes
        Body groundBody = _world.createBody(groundBodyDef);
        world.setBody(groundBody);
        // create a fixtureDef
        FixtureDef groundFixture = new FixtureDef();
        // The tick writes position and angle into whatever PhysicsBody a Box2D body carries, and
        // this includes the wall marker.
        groundBody.setUserData(world);

        // Set the shape of the fixture
        PolygonShape groundBox = new PolygonShape();
        groundFixture.shape = groundBox;
        // With every bit set (-1), the walls belong to every category and collide with every
        // category.
        groundFixture.filter.categoryBits = -1;
        groundFixture.filter.maskBits = -1;
        // The half-width equals the full view width, so the ground reaches a whole width past each
        // side; a 0.02 m half-thickness is one pixel each way.
        groundBox.setAsBox((float) (leWorld.getBounds().size.width) * MTP_RATIO, 0.02f);
        groundBody.createFixture(groundFixture);

        // same action for the 3 other faces
        BodyDef leftWallBodyDef = new BodyDef();
        leftWallBodyDef.type = BodyType.STATIC;
        leftWallBodyDef.userData = world;
        FixtureDef leftFixture = new FixtureDef();
        leftWallBodyDef.userData = world;

        PolygonShape leftBox = new PolygonShape();
        leftFixture.shape = leftBox;
        leftFixture.filter.categoryBits = -1;
        leftFixture.filter.maskBits = -1;
        // The left wall is centered vertically on the view's left edge, with a half-height equal
        // to the full view height.
        leftWallBodyDef.position.set((float) ((leWorld.getBounds().origin.x) * MTP_RATIO),
                (float) (-leWorld.getBounds().size.height / 2 * MTP_RATIO - leWorld.getBounds().origin.y * MTP_RATIO));
        Body leftWallBody = _world.createBody(leftWallBodyDef);
        leftBox.setAsBox(0.02f, (float) leWorld.getBounds().size.height * MTP_RATIO);
        leftWallBody.createFixture(leftFixture);

        BodyDef rightWallBodyDef = new BodyDef();
        rightWallBodyDef.type = BodyType.STATIC;
        rightWallBodyDef.userData = world;
        FixtureDef rightFixture = new FixtureDef();
        leftWallBodyDef.userData = world;

        PolygonShape rightBox = new PolygonShape();
        rightFixture.shape = rightBox;
        rightFixture.filter.categoryBits = -1;
        rightFixture.filter.maskBits = -1;
        // The right wall is the same as the left one, shifted by the view width.
        rightWallBodyDef.position.set((float) ((leWorld.getBounds().origin.x) * MTP_RATIO + (leWorld.getBounds().size.width) * MTP_RATIO),
                (float) (-leWorld.getBounds().size.height / 2 * MTP_RATIO - leWorld.getBounds().origin.y * MTP_RATIO));
        Body rightWallBody = _world.createBody(rightWallBodyDef);
        rightBox.setAsBox(0.02f, ((float) leWorld.getBounds().size.height) * MTP_RATIO);
        rightWallBody.createFixture(rightFixture);

        BodyDef ceilingBodyDef = new BodyDef();
        ceilingBodyDef.type = BodyType.STATIC;
        ceilingBodyDef.userData = world;
        FixtureDef ceilingFixture = new FixtureDef();
        leftWallBodyDef.userData = world;

        PolygonShape ceilingBox = new PolygonShape();
        ceilingFixture.shape = ceilingBox;
        ceilingFixture.filter.categoryBits = -1;
        ceilingFixture.filter.maskBits = -1;
        // The ceiling sits on the top edge, whose Box2D y is the negated origin.y.
        ceilingBodyDef.position.set(
                (float) ((leWorld.getBounds().origin.x) * MTP_RATIO + ((leWorld.getBounds().size.width) / 2) * MTP_RATIO),
                (float) (-(leWorld.getBounds().origin.y) * MTP_RATIO));
        Body ceilingBody = _world.createBody(ceilingBodyDef);
        ceilingBox.setAsBox(((float) leWorld.getBounds().size.width) * MTP_RATIO, 0.02f);
        ceilingBody.createFixture(ceilingFixture);

        // Appended so the update runnable, reset and the toggles that walk the body list also see
        // the wall body.
        _model.getBodyList().add(world);

    }

    public boolean isPaused() {
        return _paused;
    }

    /**
     * Pausing cancels and purges the timer; resuming schedules a new task on a fresh timer every
     * _tickPeriod ms, starting immediately.
     */
    public void setPaused(boolean pPaused) {

        if (pPaused) {
            _timer.cancel();
            _timer.purge();
        } else {

            _timer = new Timer();

            _timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    float timeStep;
                    // The step size matches the mode's tick rate chosen in the constructor.
                    if (!_model.isDragNDrop()) {
                        // Physics movement timeStep
                        timeStep = 1.0f / 130.0f;
                    } else {
                        // Physics movement timeStep
                        timeStep = 1.0f / 30.0f;
                    }

                    // Physics iteration
                    int velocityIterations = 100;
                    int positionIterations = 100;

                    // The step runs under the controller's lock, so it never overlaps the
                    // synchronized drag, stop, toggle, reset or destroy methods.
                    try {
                        synchronized (LEPhysicsLightController.this) {
                            _world.step(timeStep, velocityIterations, positionIterations);
                        }
                    } catch (Exception ex) {
                        // Box2D sometimes throws while stepping; the step is skipped
                    }
                    // Each Box2D body that carries a PhysicsBody gets its position (meters) and
                    // angle (radians) copied back.
                    Body b = _world.getBodyList();

                    PhysicsBody temp = new PhysicsBody();
                    // Gravity is set after the step, so the new value takes effect on the next
                    // step.
                    if (_model.getAccelerometer()) {
                        _world.setGravity(new Vec2(_gravity.x, _gravity.y));

                    }
                    while (b != null) {

                        if (b.getUserData() != null) {
                            temp = ((PhysicsBody) b.getUserData());
                            temp.setPos(new PointF(b.getPosition().x, b.getPosition().y));
                            temp.setAngle(b.getAngle());

                            // starts breathing high light animation
                            if (_model.isDragNDrop() && temp.isDraggable() && _isStarted) {

                                startCursorAnimation(temp.getIdImg());

                            }
                        }


                        b = b.getNext();
                    }

                    // The view update is posted to the handler, so it runs on that handler's
                    // thread rather than on the timer thread.
                    _handler.post(_updateBoundsRunnable);

                }

            }, 0, _tickPeriod);
        }

        this._paused = pPaused;

    }

    /**
     * Converts each body's meter center into a top-left view origin. Example at scale 1: center
     * (2.6,-1.0) with a 60x20 view gives x = 130-30 = 100 and y = 50-10 = 40.
     */
    private Runnable _updateBoundsRunnable = new Runnable() {
        @Override
        public void run() {
            for (PhysicsBody temp : _model.getBodyList()) {
                final LayoutElement<?> tempLayout = _layoutElements.get(temp.getIdImg());

                if (tempLayout != null) {

                    if (temp.isEnable()) {
                        tempLayout.setBounds(new Constants.Rect(
                                temp.getPos().x * PTM_RATIO * _scale - tempLayout.getBounds().size.width / 2,
                                -(temp.getPos().y * PTM_RATIO * _scale) - tempLayout.getBounds().size.height / 2,
                                tempLayout.getBounds().size.width,
                                tempLayout.getBounds().size.height));
                        rotateView(tempLayout, temp, (float) (temp.getAngle() * 180F / Math.PI));

                    } else {
                        // A disabled body is drawn at posCurrent, which createWorld and
                        // setToggleBodyEnable leave in meters, while its Box2D body stays parked
                        // elsewhere.
                        tempLayout.setBounds(new Constants.Rect(
                                temp.getPosCurrent().x * PTM_RATIO * _scale - tempLayout.getBounds().size.width / 2,
                                -(temp.getPosCurrent().y * PTM_RATIO * _scale) - tempLayout.getBounds().size.height / 2,
                                tempLayout.getBounds().size.width,
                                tempLayout.getBounds().size.height));

                        rotateView(tempLayout, temp, (float) (temp.getAngle() * 180F / Math.PI));

                    }

                }

            }

            // contact and contactEnd actions fire as soon as they are fulfilled, while
            // TouchUpInside waits for the listener's touch-up state; clearing the flag after the
            // actions run makes each fulfilment fire once.
            if (_model.getCollisionList() != null) {
                for (PhysicsCollisionAction collision : _model.getCollisionList()) {
                    if (collision.isFulfiled() && _mainLayout != null) {
                        if (collision.getCollisionType().equals("contact") || collision.getCollisionType().equals("contactEnd")) {

                            _mainLayout.performOnAveActions(_model.getAction().getAveActionsList(collision));
                            collision.setFulfiled(false);

                        } else if (collision.getCollisionType().equals("TouchUpInside")) {

                            if (_contactListener.isTouchUpInside()) {

                                _mainLayout.performOnAveActions(_model.getAction().getAveActionsList(collision));
                                collision.setFulfiled(false);
                            }

                        }

                    }
                }
            }

        }
    };

    /**
     * Views are rotated only outside drag-and-drop mode, animating from the stored previous angle;
     * the new angle in degrees is then stored as the start of the next rotation.
     */
    public void rotateView(LayoutElement<?> tempLayout, PhysicsBody b, float angle) {

        if (!_model.isDragNDrop()) {
            tempLayout.setRotationWithAnimation(b.getPreviousAngle(), angle);
            b.setPreviousAngle(angle);
        }
    }

    public List<PhysicsBody> getBodyList() {
        return _model.getBodyList();
    }

    /**
     * Stops both scale animations, the timer and any queued view update, but leaves the Box2D
     * world alive.
     */
    public void destroyTick() {

        _outScaleAnimation.cancel();
        _inScaleAnimation.cancel();


        _timer.purge();
        _timer.cancel();

        _handler.removeCallbacks(_updateBoundsRunnable);

    }

    /**
     * Clear forces and destroy the Box2D world after all manipulation
     */
    public synchronized void destroyWorld() {

        // Once the world is flagged destroyed, repeated calls do no Box2D work.
        if (!_isDestroyed) {
            Body b;
            Body bNext = _world.getBodyList();
            _world.clearForces();

            for (b = _world.getBodyList(); b != null; b = null) {
                bNext = b;
                _world.destroyBody(b);
                b.setUserData(null);
            }

            bNext.getNext();

        }

        // Ending of Box2D world
        _isDestroyed = true;
        // Clears the cursor stop flag, so the breathing loop can run again on a later page.
        this._stopAnimCursor = false;
    }

    /**
     * While the gesture is active, drives the selected body by setting its velocity from the drag
     * vector, with x negated. In drag-and-drop mode it also stops the breathing loop and clears
     * the dragged view's animation.
     */
    public synchronized void dragBody(PointF p_point) {

        if (_bodySelected != null && !_gestureIsFinish) {
            _contactListener.setDragged(true);
            _bodySelected.getBody().setLinearVelocity(new Vec2(-p_point.x, (p_point.y)));
            System.out.println(_bodySelected.getAngle());
        }
        if (_model.isDragNDrop()) {
            this._stopAnimCursor = true;
            if (_bodySelected != null) {
                _layoutElements.get(_bodySelected.getIdImg()).setAnimation(null);
            }

        }

    }

    /**
     * Once the gesture has ended, halts the selected body unless it is droppable; waking it keeps
     * it in the simulation after the velocity change.
     */
    public synchronized void stopBodyIfNotDropable() {
        if (_bodySelected != null && !_bodySelected.isDropable() && _gestureIsFinish) {

            _bodySelected.getBody().setLinearVelocity(new Vec2(0, 0));
            _bodySelected.getBody().setAwake(true);
        }
    }

    /**
     * Like stopBodyIfNotDropable, but halts the selected body whether or not it is droppable.
     */
    public synchronized void stopBody() {
        if (_bodySelected != null && _gestureIsFinish) {

            _bodySelected.getBody().setLinearVelocity(new Vec2(0, 0));
            _bodySelected.getBody().setAwake(true);
        }
    }

    public void unselectDragView() {
        this._bodySelected = null;
    }

    public boolean isABodySelected() {
        return this._bodySelected != null;
    }

    public PhysicsBody getSelectedBody() {
        return this._bodySelected;
    }

    public LEPhysicsLight getMainLayout() {
        return _mainLayout;
    }

    public double getScale() {
        return _scale;
    }

    public double getTickPeriod() {
        return _tickPeriod;
    }

    /**
     * Every body with the given name and a Box2D body is toggled, and one already in the requested
     * state is left alone. Enabling moves the body to posCurrent in meters at angle 0 with zero
     * velocity and reactivates it. Disabling stores its meter position in posCurrent, parks it at
     * a random point 0 to 3 m along each axis, and deactivates it so it stops colliding.
     */
    public synchronized void setToggleBodyEnable(String p_bodyName, boolean b) {

        if (b) {
            for (PhysicsBody body : _model.getBodyList()) {

                if (body.getBodyName().equals(p_bodyName)) {
                    if (body.getBody() != null) {
                        if (!body.isEnable()) {
                            Vec2 posOrigin = new Vec2(body.getPosCurrent().x, body.getPosCurrent().y);
                            body.getBody().setActive(true);
                            body.getBody().setAwake(true);
                            body.getBody().setLinearVelocity(new Vec2(0, 0));
                            body.getBody().setTransform(posOrigin, 0);
                            body.setEnable(true);

                        }
                    }
                }
            }
        } else {

            for (PhysicsBody body : _model.getBodyList()) {
                if (body.getBodyName().equals(p_bodyName)) {
                    if (body.getBody() != null) {
                        if (body.isEnable()) {
                            body.setPosCurrent(body.getPos());
                            Vec2 posOrigin = new Vec2((float) (Math.random() * 3), (float) (Math.random() * 3));
                            body.getBody().setTransform(posOrigin, 0);
                            body.getBody().setActive(false);
                            body.getBody().setAwake(false);
                            body.setEnable(false);

                        }
                    }
                }
            }
        }

    }

    /**
     * Sends each body, except the one whose idBody is the world id, back to posOrigin converted to
     * meters at angle 0. Only bodies that were enabled at the start are re-enabled and have their
     * velocities zeroed. The scale and the selection are reset as well.
     */
    public synchronized void reset() {

        this._stopAnimCursor = false;
        _scale = 1.0;
        for (PhysicsBody body : _model.getBodyList()) {
            if (body.getBody() != null && body.getIdBody() != _model.getIdWorld()) {
                body.getBody().setTransform(
                        new Vec2(body.getPosOrigin().x * MTP_RATIO, (body.getPosOrigin().y * MTP_RATIO)),
                        0);
                if (body.isWasEnable()) {
                    body.setEnable(true);
                    body.getBody().setActive(true);
                    body.getBody().setAngularVelocity(0);
                    body.getBody().setLinearVelocity(new Vec2(0, 0));
                }
            }
        }

        _bodySelected = null;
    }

    public LEPhysicsLightDescription getModel() {

        return _model;
    }

    /*****************************
     * GETTER AND SETTER ANIMATION
     *****************************/

    public LEPhysicsLightListener getContactList() {
        return _contactListener;
    }

    /**
     * Gates both the tick's calls to startCursorAnimation and the animation listeners' restarts.
     */
    public void setPageIsStarted(boolean b) {
        this._isStarted = b;
    }

    /**
     * Sets up a loop on the view: shrink to 85% over 900 ms, then grow back over 900 ms, with each
     * end listener starting the other while the page is started and the cursor is not stopped. It
     * does nothing when the view already has an animation.
     */
    public void startCursorAnimation(final String p_cursorId) {

        this._cursorId = p_cursorId;
        final LayoutElement<?> elementController = _layoutElements.get(p_cursorId);

        if (elementController.getAnimation() == null) {

            _inScaleAnimation.setDuration(900);
            _outScaleAnimation.setDuration(900);

            // fillAfter keeps the full-size state of the grow animation after it ends.
            _outScaleAnimation.setFillAfter(true);
            _outScaleAnimation.setFillEnabled(true);

            _inScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation pAnimation) {
                    // breathing high light
                    if (_isStarted && !_stopAnimCursor) {
                        // Rewinds the finished animation so it can be started again on the next
                        // cycle.
                        pAnimation.reset();
                        elementController.startAnimation(_outScaleAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation pAnimation) {
                }

                @Override
                public void onAnimationStart(Animation pAnimation) {
                }
            });

            // Posted to the handler because the tick calls this method from the timer thread.
            _handler.post(new Runnable() {
                @Override
                public void run() {

                    if (!_stopAnimCursor) {
                        elementController.startAnimation(_inScaleAnimation);
                    }
                }

            });

            _outScaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (_isStarted && !_stopAnimCursor) {
                        animation.reset();
                        elementController.startAnimation(_inScaleAnimation);
                    }
                }

            });

        }
    }
}
