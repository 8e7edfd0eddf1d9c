/*
 * Parses a generic action's XML into one attribute map per actionData element. As a
 * GenActionParserTask, it runs in the background and its list is then handed to the executor. A
 * parse failure is logged and returns the items gathered so far, so the method always returns a
 * list, possibly empty.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the {@code <actionData …/>} elements of a generic action: one map of attribute name to
 * value per element, in document order (e.g. {@code duration="1.5" loop="true"}).
 */
public class GenActionDataParser extends GenActionParserTask<Map<String, String>> {

    private static final String LOG_TAG = "GenActionDataParser";

    public GenActionDataParser(AveGenAction genericAction) {
        super(genericAction);
    }

    @Override
    public List<Map<String, String>> doInBackground() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String xml = _data.getActionXml();
        // Blank or missing XML skips the parser and returns an empty list.
        if (xml == null || xml.trim().length() == 0) {
            return result;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as nodes, and DOCTYPE declarations are refused where the
            // parser supports that feature. Otherwise only a warning is logged and parsing goes
            // on.
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                Log.w(LOG_TAG, "doctype feature unsupported: " + e);
            }
            // The action XML may hold several sibling elements; a root makes it one document.
            InputSource source = new InputSource(new StringReader("<root>" + xml + "</root>"));
            Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
            // getElementsByTagName searches the whole tree, so actionData elements nested inside
            // other elements are also collected, in document order.
            NodeList nodes = root.getElementsByTagName("actionData");
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                // A repeated attribute name within one element is already an XML error, so each
                // map holds distinct keys taken straight from the element.
                Map<String, String> data = new HashMap<String, String>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node attribute = attributes.item(j);
                    data.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                result.add(data);
            }
        } catch (Exception e) {
            // Catching here means a malformed action produces an empty list instead of an
            // exception escaping from the task.
            Log.w(LOG_TAG, "Cannot parse action data: " + e);
        }
        return result;
    }
}
