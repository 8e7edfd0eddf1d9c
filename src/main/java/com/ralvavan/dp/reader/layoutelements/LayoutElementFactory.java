/*
 * Creates the layout element that displays a given description. A lazily built singleton holds a
 * map from description classes to element classes. getLayoutElement resolves the element class
 * through findElementClass, builds the element by reflection with its Context constructor, then
 * hands it the description. releaseInstance drops the singleton, so the next request rebuilds the
 * map. Unknown descriptions and failed constructions are logged and return null instead of
 * throwing.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.draw.LEColorPicker;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.motioncomposer.LEMotionComposer;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.togglebutton.LEToggleButton;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the element showing a description. The element class is looked up for the
 * description's class, then for its superclasses, so a subclass with its own element
 * (LEBackgroundPDFDescription, LEMotionComposerDescription, LEVideoDescription) gets it before its
 * parent's.
 */
public class LayoutElementFactory {

    private static final String LOG_TAG = "LayoutElementFactory";

    private static LayoutElementFactory _instance;

    /**
     * Filled once in the constructor and only read afterwards; keys are exact classes, so a
     * description subclass without its own entry is matched only by the superclass walk in
     * findElementClass.
     */
    private final Map<Class<? extends LayoutElementDescription>, Class<? extends LayoutElement<?>>> _elementClasses = new HashMap<Class<? extends LayoutElementDescription>, Class<? extends LayoutElement<?>>>();

    /**
     * Every element class registered here needs a public constructor taking a single Context,
     * because getLayoutElement creates it through getConstructor(Context.class); a class without
     * one fails when an element is requested, not here.
     */
    private LayoutElementFactory() {
        _elementClasses.put(LEAnimatedImageDescription.class, LEAnimatedImage.class);
        _elementClasses.put(LEColorPickerDescription.class, LEColorPicker.class);
        _elementClasses.put(LEDrawDescription.class, LEDraw.class);
        _elementClasses.put(LEImageDescription.class, LEImage.class);
        _elementClasses.put(LEMapDescription.class, LEMap.class);
        _elementClasses.put(LEMarkerDescription.class, LEMarker.class);
        _elementClasses.put(LEWebViewDescription.class, LEWebView.class);
        _elementClasses.put(LEMotionComposerDescription.class, LEMotionComposer.class);
        _elementClasses.put(LEPDFDescription.class, LEPDF.class);
        _elementClasses.put(LEBackgroundPDFDescription.class, LEBackgroundPDF.class);
        _elementClasses.put(LEToggleButtonDescription.class, LEToggleButton.class);
        _elementClasses.put(LESoundDescription.class, LESound.class);
        _elementClasses.put(LEVideoDescription.class, LEVideo.class);
        _elementClasses.put(LESubLayoutDescription.class, LESubLayout.class);
        _elementClasses.put(LEImageCollectionDescription.class, LEImagesCollection.class);
        _elementClasses.put(LEPhysicsLightDescription.class, LEPhysicsLight.class);
    }

    /**
     * Synchronized so that two threads making the first request cannot each build a factory; the
     * map is built on the first element request, not at class load.
     */
    private static synchronized LayoutElementFactory getInstance() {
        if (_instance == null) {
            _instance = new LayoutElementFactory();
        }
        return _instance;
    }

    /**
     * The registrations are fixed, so a factory rebuilt after this call holds the same map;
     * clearing only frees the current instance until the next request.
     */
    public static synchronized void releaseInstance() {
        _instance = null;
    }

    /**
     * @return a new element holding the description, or null when no element shows that kind
     *         of description.
     */
    public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
        if (description == null) {
            return null;
        }
        // getInstance rebuilds the factory here if releaseInstance cleared it earlier.
        Class<? extends LayoutElement<?>> elementClass = getInstance().findElementClass(description.getClass());
        if (elementClass == null) {
            Log.w(LOG_TAG, "No layout element for " + description.getClass().getSimpleName());
            return null;
        }
        try {
            // A missing public Context constructor, an abstract element class or an exception
            // thrown inside the constructor all surface as exceptions caught below, so the caller
            // gets null.
            LayoutElement<?> element = elementClass.getConstructor(Context.class).newInstance(context);
            // The description is set only after construction, so nothing in an element's
            // constructor can use it.
            element.setLayoutElementDescription(description);
            return element;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot create " + elementClass.getSimpleName() + ": " + e);
            return null;
        }
    }

    private synchronized Class<? extends LayoutElement<?>> findElementClass(Class<?> descriptionClass) {
        Class<?> type = descriptionClass;
        // The walk ends once the type is no longer a LayoutElementDescription or is null. For
        // example, a class extending LEPDFDescription with no entry of its own misses first, then
        // matches LEPDFDescription and gets LEPDF.
        while (type != null && LayoutElementDescription.class.isAssignableFrom(type)) {
            Class<? extends LayoutElement<?>> elementClass = _elementClasses.get(type);
            if (elementClass != null) {
                return elementClass;
            }
            type = type.getSuperclass();
        }
        // Reached when no class from the description's own class up to LayoutElementDescription is
        // registered; getLayoutElement then logs a warning.
        return null;
    }
}
