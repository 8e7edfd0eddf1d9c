/*
 * Draws each body's circle and square shapes in black, turning physics coordinates into pixels and
 * flipping the y axis. Each body's position is multiplied by PTM_RATIO and the current scale, then
 * shifted by the main layout's origin, and its shapes are rotated about that position by the
 * body's angle. The body list is held by reference, so bodies added or moved elsewhere appear on
 * the next frame, and draw requests another redraw every time it runs.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;

import java.util.List;

@SuppressLint("ViewConstructor")
public class PhysicsDebugView extends View {

	/** Scale ratios. */
	public static final float PTM_RATIO = 50.0f;
	public static final String TAG = "PhysicsDebugView";
	/**
	 * Equals 1 / PTM_RATIO, that is 1 / 50.
	 */
	public static final float MTP_RATIO = 0.02f;

	private final List<PhysicsBody> _bodyList;
	private Paint _paint;
	private float _scale;
	private Constants.Rect _posOfTheMainLayout;

	public PhysicsDebugView(Context context, List<PhysicsBody> bodyList, Constants.Rect posLay) {
		super(context);
		_bodyList = bodyList;
		_posOfTheMainLayout = posLay;
		_paint = new Paint();
		_scale = 1f;
		// Clears the will-not-draw flag so the framework runs draw for this view instead of
		// skipping it.
		setWillNotDraw(false);
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	@Override
	public void draw(Canvas canvas) {
		_paint.setColor(0xff000000);
		for (PhysicsBody body : _bodyList) {
			if (body.getBody() != null) {
				for (PhysicsShape shapeLayout : body.getShapeList()) {
					if (shapeLayout.getType() != null) {
						switch (shapeLayout.getType()) {
							case CIRCLE:
								canvas.save(Canvas.MATRIX_SAVE_FLAG);
								// The angle is negated because y is flipped. The pivot is the body
								// position without the shape offset, so an offset shape swings
								// around the body's center. Example: position (2, 3), scale 1 and
								// origin (0, 0) give a pivot of (100, -150).
								canvas.rotate(-(float) ((body.getAngle() * 180) / Math.PI), (float) (body.getPos().x * _scale * PTM_RATIO
									- _posOfTheMainLayout.origin.x), (float) -(body.getPos().y * _scale * PTM_RATIO
									+ _posOfTheMainLayout.origin.y));
								canvas.drawCircle((float) (body.getPos().x * _scale * PTM_RATIO + shapeLayout.getOffset().x * _scale
									- _posOfTheMainLayout.origin.x), (float) -(body.getPos().y * _scale * PTM_RATIO + shapeLayout.getOffset().y * _scale
									+ _posOfTheMainLayout.origin.y), _scale * shapeLayout.getSizeCircle() / 2, _paint);
								// Restoring undoes the rotation so it does not carry over to the
								// next shape.
								canvas.restore();
								break;
							case SQUARE:
								// A square with no size is skipped rather than drawn.
								if (shapeLayout.getSizeSquare() != null) {
									canvas.save(Canvas.MATRIX_SAVE_FLAG);
									canvas.rotate(-(float) ((body.getAngle() * 180) / Math.PI), (float) (body.getPos().x * _scale * PTM_RATIO
										- _posOfTheMainLayout.origin.x), (float) -(body.getPos().y * _scale * PTM_RATIO +
										_posOfTheMainLayout.origin.y));
									canvas.drawRect((int) (body.getPos().x * _scale * PTM_RATIO - shapeLayout.getSizeSquare().width / 2.0 - _posOfTheMainLayout.origin.x +
										shapeLayout.getOffset().x * _scale), (int) -(body.getPos().y * _scale * PTM_RATIO - shapeLayout.getSizeSquare().height / 2.0 +
										_posOfTheMainLayout.origin.y + shapeLayout.getOffset().y * _scale), (int) (body.getPos().x * _scale * PTM_RATIO + shapeLayout.getSizeSquare().width / 2.0 -
										_posOfTheMainLayout.origin.x + shapeLayout.getOffset().x * _scale), (int) -(body.getPos().y * _scale * PTM_RATIO
										+ shapeLayout.getSizeSquare().height / 2.0 + _posOfTheMainLayout.origin.y + shapeLayout.getOffset().y * _scale), _paint);
									canvas.restore();
								}
								break;
						}
					}
				}
			}
		}
		// Keep redrawing continuously while the debug view is shown
		invalidate();

	}

}
