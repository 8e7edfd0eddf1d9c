package com.ralvavan.dp.reader.parser;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Gives the parser matching a document type: PDF-structure documents or magazines.
 */
public class AVEDocumentParserFactory {

    private static AVEDocumentParserFactory _instance;

    private AVEDocumentParserFactory() {
    }

    /**
     * The instance is created lazily; synchronization ensures concurrent first calls share one
     * instance.
     */
    public static synchronized AVEDocumentParserFactory getFactory() {
        if (_instance == null) {
            _instance = new AVEDocumentParserFactory();
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        // The next getFactory call creates a new instance.
        _instance = null;
    }

    /**
     * @param xmlPath the start reader's XML file (inside the document folder)
     */
    public AVEDocumentParser getDocumentParser(Context context, Constants.AVEDocumentType documentType, String xmlPath) {
        // Only the PDF type gets the PDF parser. Every other type, including null, is parsed as a
        // magazine.
        if (documentType == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            return new AVEPDFDocumentParser(context, xmlPath);
        }
        return new AVEDocumentParser(context, xmlPath);
    }
}
