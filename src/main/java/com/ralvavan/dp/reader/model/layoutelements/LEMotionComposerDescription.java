package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A motion composer composition shown in a web view. The composition calls named action lists
 * ("callAction") and, once ready, the will-appear actions run.
 */
public class LEMotionComposerDescription extends LEWebViewDescription {

    private static final long serialVersionUID = 1L;

    /** When true the composition handles its own fade in and the element shows no fade. */
    private boolean _fade;
    /**
     * Maps a list id to the actions the composition calls by that id.
     */
    private HashMap<String, List<AveActionDescription>> _compositionLists = new HashMap<String, List<AveActionDescription>>();
    private List<AveActionDescription> _willAppearActions = new ArrayList<AveActionDescription>();

    public boolean isFade() {
        return _fade;
    }

    public void setFade(boolean fade) {
        _fade = fade;
    }

    /**
     * @return the action list with that id, or null
     */
    public List<AveActionDescription> getCompositionList(String id) {
        return _compositionLists.get(id);
    }

    /**
     * Appends actions to the list with that id.
     */
    public void addCompositionList(String id, List<AveActionDescription> aveActions) {
        List<AveActionDescription> list = _compositionLists.get(id);
        if (list == null) {
            list = new ArrayList<AveActionDescription>();
            _compositionLists.put(id, list);
        }
        if (aveActions != null) {
            list.addAll(aveActions);
        }
    }

    /** @return the actions run when the composition is ready, never null */
    public List<AveActionDescription> getWillAppearActions() {
        return _willAppearActions;
    }

    public void addWillAppearAction(AveActionDescription aveAction) {
        // Null actions are dropped, so the list never holds null.
        if (aveAction != null) {
            _willAppearActions.add(aveAction);
        }
    }
}
