package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A description holding lists of actions keyed by an event object (e.g. a physics collision).
 * Keys are compared with their own equals / hashCode.
 */
public class LEActionConcentratorDescription<T> extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Keys mutated after being added may no longer be found. A null key is accepted as one more
     * key.
     */
    private HashMap<T, List<AveActionDescription>> _aveActionsLists = new HashMap<T, List<AveActionDescription>>();

    public LEActionConcentratorDescription() {
        super();
    }

    /**
     * Appends the actions to the list of that key (a new list is created for a new key).
     */
    public void addAveActionsList(T key, List<AveActionDescription> aveActions) {
        // An entry is created even when the actions are null, so the key then maps to an empty
        // list.
        List<AveActionDescription> list = _aveActionsLists.get(key);
        if (list == null) {
            list = new ArrayList<AveActionDescription>();
            _aveActionsLists.put(key, list);
        }
        if (aveActions != null) {
            // Appends rather than replaces; adding the same list twice doubles its actions.
            list.addAll(aveActions);
        }
    }

    /**
     * @return the actions of that key, an empty list when there is none
     */
    public List<AveActionDescription> getAveActionsList(T key) {
        List<AveActionDescription> list = _aveActionsLists.get(key);
        if (list == null) {
            // The empty list is immutable and adding to it throws; the list returned for a known
            // key is the live stored list.
            return Collections.emptyList();
        }
        return list;
    }
}
