package com.ralvavan.dp.reader.model.actions;

/**
 * An action carrying an XML payload that is handed as is to the content (a web view) it targets.
 */
public interface IAveActionXML {

    /**
     * May return null; AveActionStartGame returns its field unchanged.
     */
    String getXML();
}
