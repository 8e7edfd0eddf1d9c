package com.ralvavan.playerscreen.screenview;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

/**
 * Camera maths of the guided navigation. "Reel" bounds are bounds in the page image scaled by the
 * zoom, relative to the page's top left corner; a camera offset is the point of the zoomed page
 * shown at the screen's top left corner.
 */
public class AFCameraUtil {

    public static Rect getReelBoundsScene(AveScene scene, AvePage page, float zoom) {
        RectF bounds = sceneBounds(scene, page);
        return new Rect(Math.round(bounds.left * zoom), Math.round(bounds.top * zoom),
                Math.round(bounds.right * zoom), Math.round(bounds.bottom * zoom));
    }

    /**
     * The shot's bounds are fractions of its scene's bounds.
     */
    public static Rect getReelBoundsShot(AveShot shot, AveScene scene, AvePage page, double zoom) {
        RectF bounds = shotBounds(shot, scene, page);
        return new Rect((int) Math.round(bounds.left * zoom), (int) Math.round(bounds.top * zoom),
                (int) Math.round(bounds.right * zoom), (int) Math.round(bounds.bottom * zoom));
    }

    /**
     * Zoom that fits the scene in the screen, never above the reading zoom currentZoom.
     */
    public static float determineZoomBoundsSceneInScreen(AveScene scene, AvePage page, Rect screen, float currentZoom) {
        return fitZoom(sceneBounds(scene, page), screen, currentZoom);
    }

    /**
     * Zoom that fits the shot in the screen, never above the reading zoom currentZoom.
     */
    public static float determineZoomBoundsShotInScreen(AveShot shot, AveScene scene, AvePage page, Rect screen, float currentZoom) {
        return fitZoom(shotBounds(shot, scene, page), screen, currentZoom);
    }

    /**
     * Camera offset that centres the zone on the screen, kept inside the zoomed page when the page
     * is larger than the screen; on an axis where the page is smaller, the page is centred.
     */
    public static Point centerCameraPlayer(Rect zone, Rect screen, Rect pageBounds, float zoom) {
        return new Point(
                center(zone.centerX(), screen.width(), pageBounds.width() * zoom),
                center(zone.centerY(), screen.height(), pageBounds.height() * zoom));
    }

    /**
     * Camera offset for a shot. When the shot is shown at the zoom of the last scene framing and
     * lies inside it, the camera stays where the scene put it (only the mask changes); otherwise
     * it centres on the shot.
     */
    public static Point centerCameraPlayer2(Rect shotZone, Rect lastSceneZone, Rect screen, Rect pageBounds, float zoom, float lastZoom) {
        if (lastSceneZone != null && Math.abs(zoom - lastZoom) < 0.001f && lastSceneZone.contains(shotZone)
                && lastSceneZone.width() <= screen.width() && lastSceneZone.height() <= screen.height()) {
            return centerCameraPlayer(lastSceneZone, screen, pageBounds, lastZoom);
        }
        return centerCameraPlayer(shotZone, screen, pageBounds, zoom);
    }

    private static int center(int zoneCenter, int screenSize, float pageSize) {
        if (pageSize <= screenSize) {
            return Math.round((pageSize - screenSize) / 2f);
        }
        float offset = zoneCenter - screenSize / 2f;
        offset = Math.max(0, Math.min(offset, pageSize - screenSize));
        return Math.round(offset);
    }

    private static float fitZoom(RectF bounds, Rect screen, float currentZoom) {
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return currentZoom;
        }
        float zoom = Math.min(screen.width() / bounds.width(), screen.height() / bounds.height());
        return Math.min(zoom, currentZoom);
    }

    private static RectF sceneBounds(AveScene scene, AvePage page) {
        RectF bounds = scene.getSceneBounds();
        if (bounds == null) {
            bounds = new RectF(0, 0, page.getWidth(), page.getHeight());
        }
        return bounds;
    }

    private static RectF shotBounds(AveShot shot, AveScene scene, AvePage page) {
        RectF sceneRect = sceneBounds(scene, page);
        RectF shotBounds = shot.getShotBounds();
        return new RectF(
                sceneRect.left + shotBounds.left * sceneRect.width(),
                sceneRect.top + shotBounds.top * sceneRect.height(),
                sceneRect.left + shotBounds.right * sceneRect.width(),
                sceneRect.top + shotBounds.bottom * sceneRect.height());
    }
}
