/*
 * Turns the XML of one generic action into motion composer actions. doInBackground wraps the
 * action XML in a root element, parses it with DOM, and walks every action element. It builds each
 * one through MotionComposerActionFactory from its name attribute. callAction entries take the id
 * of the list to run, and goTo entries take pause, slide and state values from their actionData
 * children. Parse failures are logged and give an empty list.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.GenActionParserTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionGoTo;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerActionFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generic Action parser for the LEMotionComposer LayoutElement
 */
public class LEMotionComposerGenActionParser extends GenActionParserTask<MotionComposerAction>
{
    /** The tag for the log */
    private static final String LOG_TAG = "LEMotionComposerGenActionParser";

    /**
     * Create a new task to parse the generic action
     * 
     * @param genericAction The GenericAction
     */
    public LEMotionComposerGenActionParser(AveGenAction genericAction)
    {
        super(genericAction);
    }

    /**
     * Parses the action xml of the generic action into motion composer actions; the returned list
     * holds at most one entry, the last action read.
     */
    @Override
    public List<MotionComposerAction> doInBackground()
    {
        List<MotionComposerAction> _motionComposerActions = new ArrayList<MotionComposerAction>();
        MotionComposerAction action = null;
        StringBuilder _actionName = new StringBuilder();

        // The action XML may hold several sibling elements, which is not a well-formed document by
        // itself. For example, `<action name="goTo">...</action><action name="callAction"
        // id="x"/>` only parses once it is wrapped in the added root.
        String xmlToParse = _data.getActionXml();
        String finalXml = "<root> ";
        finalXml = finalXml.concat(xmlToParse);
        finalXml = finalXml.concat(" </root>");

        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        // no entity expansion nor document type declarations in the action xml
        fact.setExpandEntityReferences(false);
        try
        {
            // An unsupported feature throws ParserConfigurationException. It is logged, and
            // parsing continues without that feature.
            fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e1)
        {
            Log.w(LOG_TAG, "ParserConfigurationException DOM : " + e1);
        }
        // root stays null if building or parsing fails, and then an empty list is returned.
        Element root = null;
        try
        {
            DocumentBuilder db = fact.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(finalXml));
            root = db.parse(is).getDocumentElement();
        }
        catch (ParserConfigurationException e1)
        {
            Log.w(LOG_TAG, "ParserConfigurationException DOM : " + e1);
        }
        catch (SAXException e)
        {
            Log.w(LOG_TAG, "SAXException DOM : " + e);
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "IOException DOM : " + e);
        }

        if (root == null)
        {
            return _motionComposerActions;
        }

        // getElementsByTagName searches every descendant, in document order, so action elements
        // nested at any depth are visited too.
        NodeList nList = root.getElementsByTagName("action");

        for (int k = 0; k < nList.getLength(); k++)
        {

            Node nNode = nList.item(k);
            if (nNode.getNodeName().equalsIgnoreCase("action"))
            {
                // The buffer is cleared before each element so names from earlier elements do not
                // run together.
                _actionName.setLength(0);
                Element e = (Element)nNode;
                _actionName.append(e.getAttribute("name"));
                // The factory chooses the concrete class from the name, and the casts below depend
                // on it returning MCActionCall for callAction and MCActionGoTo for goTo.
                action = MotionComposerActionFactory.CreateAction(_actionName.toString());

                if (_actionName.toString().equals("callAction"))
                {
                    ((MCActionCall)action).setListIdToExecute(e.getAttribute("id"));
                }
                else if (_actionName.toString().equals("goTo"))
                {
                    // If a goTo has several actionData descendants, each one overwrites the values
                    // set before, so the last one wins.
                    NodeList actionDataList = e.getElementsByTagName("actionData");
                    for (int j = 0; j < actionDataList.getLength(); j++)
                    {
                        Node actionDataNode = actionDataList.item(j);
                        if (actionDataNode.getNodeName().equalsIgnoreCase("actionData"))
                        {
                            Element actionDataElement = (Element)actionDataNode;
                            ((MCActionGoTo)action).setAndPause(Constants.parseBoolean(actionDataElement.getAttribute("andPause")));
                            ((MCActionGoTo)action).setSlideIndex(Constants.parseInt(actionDataElement.getAttribute("slideIndex")));
                            ((MCActionGoTo)action).setStateIndex(Constants.parseInt(actionDataElement.getAttribute("stateIndex")));
                        }
                    }
                }
            }
        }
        // Only the action from the last loop pass is added; with no action elements at all, the
        // list is empty.
        if (action != null)
        {
            _motionComposerActions.add(action);
        }
        return _motionComposerActions;
    }
}
