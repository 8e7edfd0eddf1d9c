package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.File;
import java.util.function.Supplier;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the child parsers that build one layout element description. The parent parser
 * forwards the element's events (root included) to it until {@link #isDone()}.
 *
 * The base creates the description on the root, keeps the XML id, reads the attributes every
 * element shares and collects the {@code <action>} children (see formats.md).
 */
public abstract class LEParser<T extends LayoutElementDescription> extends DefaultHandler {

    /**
     * Null until getDescription first runs, which the root's startElement triggers.
     */
    protected T _layoutElementDescription;

    protected AVEDocument _aveDocument;

    protected DefaultHandler _parentParser;

    /**
     * Raised at the end of startElement and lowered at the end of endElement, so it is back to 0
     * once the root closes.
     */
    private int _depth = 0;

    private boolean _rootParsed = false;

    private boolean _done = false;

    /**
     * Non-null while inside an <action>; it receives every event until it reports done.
     */
    private AveActionParser _actionParser;

    public LEParser(AVEDocument aveDocument) {
        super();
        _aveDocument = aveDocument;
    }

    public abstract T getLayoutElementDescription();

    /**
     * The description, made by the factory with a new unique id on the first call.
     */
    protected T getDescription(Supplier<? extends T> factory) {
        // The generated id is replaced at the root when the XML gives a non-empty id.
        if (_layoutElementDescription == null) {
            _layoutElementDescription = factory.get();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    public abstract boolean isParsingChildLayoutElement();

    public void setParentParser(DefaultHandler parentParser) {
        _parentParser = parentParser;
    }

    public DefaultHandler getParentParser() {
        return _parentParser;
    }

    /**
     * True once the root element closed (and after any further closing tag of a wrapper).
     */
    public boolean isDone() {
        return _done;
    }

    /**
     * Nesting level of the current element: 1 for the root (read after super.startElement).
     */
    protected int getDepth() {
        return _depth;
    }

    /**
     * True while the events belong to an {@code <action>} child.
     */
    protected boolean isParsingAction() {
        return _actionParser != null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // The first forwarded element is the layout element's root.
        if (!_rootParsed) {
            _rootParsed = true;
            T description = getLayoutElementDescription();
            String id = attributes.getValue("id");
            // An empty id keeps the generated one.
            if (id != null && id.length() > 0) {
                description.setUniqueID(id);
            }
            parseCommonAttributes(description, attributes);
        } else if (_actionParser != null) {
            _actionParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equalsIgnoreCase("action") && !isParsingChildLayoutElement()) {
            _actionParser = new AveActionParser(_aveDocument);
            _actionParser.startElement(uri, localName, qName, attributes);
        }

        // Incremented last, so subclasses that call super first see 1 on the root.
        _depth++;
        // A new start after isDone turned true makes the parser busy again.
        _done = false;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Cleared before onAveActionParsed runs, so subclasses handling the </action> see
        // isParsingAction as false.
        if (_actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            if (_actionParser.isDone()) {
                AveActionDescription action = _actionParser.getAveAction();
                _actionParser = null;
                // An action the action parser could not build is dropped.
                if (action != null) {
                    onAveActionParsed(action);
                }
            }
        }

        _depth--;
        // Uses <= rather than ==: a closing tag after the root, such as a wrapper's, drives depth
        // below 0 and keeps isDone true.
        if (_depth <= 0) {
            _done = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (_actionParser != null) {
            _actionParser.characters(ch, start, length);
        }
    }

    /**
     * Receives every action parsed among the element's children; subclasses route some of them
     * elsewhere (marker leave actions, compositions, collisions).
     */
    protected void onAveActionParsed(AveActionDescription action) {
        _layoutElementDescription.addAveAction(action);
    }

    /**
     * Attributes any element root may carry: persistent, interaction, statsInfo, groups (comma
     * separated group ids) and backgroundColor (#RRGGBBAA).
     */
    protected void parseCommonAttributes(T description, Attributes attributes) {
        // Only attributes that are present are set, so the description's defaults otherwise stay.
        if (attributes.getValue("persistent") != null) {
            description.setPersistent(Constants.parseBoolean(attributes.getValue("persistent")));
        }
        if (attributes.getValue("interaction") != null) {
            description.setUserInteractionEnable(Constants.parseBoolean(attributes.getValue("interaction"), true));
        }
        String statTag = attributes.getValue("statsInfo");
        if (statTag != null) {
            description.setStatTag(statTag);
        }
        String groups = attributes.getValue("groups");
        if (groups != null) {
            // "a, ,b " yields the groups "a" and "b"; blank entries are skipped.
            for (String group : groups.split(",")) {
                if (group.trim().length() > 0) {
                    description.addGroupID(group.trim());
                }
            }
        }
        String backgroundColor = attributes.getValue("backgroundColor");
        if (backgroundColor != null) {
            description.setBackgroundColor(parseColor(backgroundColor, Color.TRANSPARENT));
        }
    }

    /**
     * Builds a FileSource from a {@code <fileSource type="file|folder|url|flux" path="…"/>}
     * element. File and folder paths are relative to the document folder.
     */
    public FileSource parserFileSource(Attributes attributes) {
        return parseFileSource(_aveDocument, attributes);
    }

    public static FileSource parseFileSource(AVEDocument document, Attributes attributes) {
        return createFileSource(document, attributes.getValue("type"), attributes.getValue("path"));
    }

    public static FileSource createFileSource(AVEDocument document, String typeName, String path) {
        FileSource fileSource = new FileSource();
        Constants.FileSourceType type = parseFileSourceType(typeName);
        // Without a readable type, a path containing "://" is taken as a URL and anything else as
        // a file.
        if (type == null) {
            type = (path != null && path.contains("://")) ? Constants.FileSourceType.URL : Constants.FileSourceType.File;
        }
        fileSource.setType(type);
        fileSource.setRelativePath(path);
        // URL, flux, a null path or no document keep the path as is. File and folder paths are
        // prefixed: "img/a.png" under document path D gives D + separator + "img/a.png".
        if (path == null || type == Constants.FileSourceType.URL || type == Constants.FileSourceType.Flux || document == null) {
            fileSource.setAbsoluteFilePath(path);
        } else {
            fileSource.setAbsoluteFilePath(document.getDocumentPath() + File.separator + path);
        }
        return fileSource;
    }

    /**
     * Accepts the enum name in any case or its ordinal.
     */
    public static Constants.FileSourceType parseFileSourceType(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        Constants.FileSourceType[] types = Constants.FileSourceType.values();
        // Names are tried before ordinals, so "0" matches only by position, giving the first
        // constant.
        for (Constants.FileSourceType type : types) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        // -1 for a non-number, which the range check rejects.
        int index = Constants.parseInt(value, -1);
        if (index >= 0 && index < types.length) {
            return types[index];
        }
        return null;
    }

    /**
     * Parses "#RRGGBBAA" (or "#RRGGBB"); def when missing or invalid.
     */
    public static int parseColor(String value, int def) {
        if (value == null || value.trim().length() == 0) {
            return def;
        }
        try {
            // Color.parseColor reads #AARRGGBB, hence the reordering; it throws
            // IllegalArgumentException on a color it cannot read.
            return Color.parseColor(Constants.RGBAtoARGB(value));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
