package com.ralvavan.utils.zave;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class parse a ZAVE to obtain the parts in order to download them
 *
 */
public class ZavePartParser
{

    /**
     * @param node
     * @param attrName
     * @return the attribute value, or null if missing
     */
    private static String attributeValue(Node node, String attrName)
    {
        // Returns null for a missing attribute, so a ZavePart can carry a null id or path.
        if (node.getAttributes() != null)
        {
            Node namedItem = node.getAttributes().getNamedItem(attrName);
            if (namedItem != null)
            {
                return namedItem.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Parse a current ZAVE to obtain the parts. The documentInfo.proj or xml file is needed to obtain the informations
     *
     * @param zavePath
     * @return List of ZavePart, or null if the file could not be read
     */
    public static List<ZavePart> parseParts(String zavePath)
    {
        List<ZavePart> parts = new ArrayList<ZavePart>();

        // documentInfo.proj takes precedence; documentInfo.xml is used only when the .proj file is
        // absent.
        String documentInfo = zavePath + "/documentInfo.proj";

        if (!new File(documentInfo).exists())
            documentInfo = zavePath + "/documentInfo.xml";

        InputStream instream = null;
        try
        {
            instream = new FileInputStream(documentInfo);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            Document dom = builder.parse(instream);
            Element root = dom.getDocumentElement();

            // extract tasks
            NodeList nodesSources = root.getElementsByTagName("resources");

            if (nodesSources != null && nodesSources.getLength() > 0)
            {
                // Only the direct children of the first resources element are read; deeper nodes
                // are ignored.
                NodeList sources = root.getElementsByTagName("resources").item(0).getChildNodes();

                if (sources != null && sources.getLength() > 0)
                {
                    int nbTasks = sources.getLength();
                    for (int i = 0; i < nbTasks; i++)
                    {

                        Node sourceNode = sources.item(i);
                        // Skips whitespace text and comment nodes between the resource elements.
                        if (sourceNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        ZavePart p = new ZavePart();

                        p.setId(attributeValue(sourceNode, "id"));
                        p.setPartName(attributeValue(sourceNode, "path"));

                        parts.add(p);

                    }

                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file or malformed XML, yields null rather than a
            // partial list; a document with no resources element yields an empty list.
            parts = null;
        }
        finally
        {
            if (instream != null)
            {
                try
                {
                    instream.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }

        return parts;
    }
}
