package com.ralvavan.dp.reader.model.actions;

/**
 * Starts a game hosted in a web view: routed as a media start (812), the XML is passed to the
 * page's JavaScript.
 */
public class AveActionStartGame extends AveActionDescription implements IAveActionXML {

    private static final long serialVersionUID = 1L;

    private String _xml;

    public AveActionStartGame() {
        // Uses the media-start code 812 rather than a code of its own.
        super(TYPE_MEDIA_START);
    }

    @Override
    public String getXML() {
        return _xml;
    }

    public void setXML(String xml) {
        _xml = xml;
    }
}
