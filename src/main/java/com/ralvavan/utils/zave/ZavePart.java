/*
 * Holds one part's id and name. The download manager matches the id against the folder names under
 * .zavepart.
 */
package com.ralvavan.utils.zave;

public class ZavePart {
    String _id;
    String _partName;


    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public String getPartName() {
        return _partName;
    }

    public void setPartName(String _partName) {
        this._partName = _partName;
    }
}
