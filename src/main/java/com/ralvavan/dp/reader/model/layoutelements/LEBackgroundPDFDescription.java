package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;

/**
 * The PDF page drawn as background of a spread page, with the preview image rendered for it.
 */
public class LEBackgroundPDFDescription extends LEPDFDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Null and 0 by 0 until set.
     */
    private String _pdfPreviewPath;
    private int _previewWidth;
    private int _previewHeight;
    private LEBackgroundPDFStatus _pdfStatus;

    public LEBackgroundPDFDescription() {
        super();
    }

    public String getPDFPreviewPath() {
        return _pdfPreviewPath;
    }

    public void setPDFPreviewPath(String pdfPreviewPath) {
        _pdfPreviewPath = pdfPreviewPath;
    }

    public int getPreviewWidth() {
        return _previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        _previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return _previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        _previewHeight = previewHeight;
    }

    /**
     * @return the status, which also carries the state of the preview image
     */
    @Override
    public synchronized LEBackgroundPDFStatus getStatus() {
        // Created lazily; synchronized so concurrent callers get the same instance.
        if (_pdfStatus == null) {
            _pdfStatus = new LEBackgroundPDFStatus();
        }
        return _pdfStatus;
    }

    @Override
    public Object clone() {
        LEBackgroundPDFDescription elem = (LEBackgroundPDFDescription) super.clone();
        // A clone gets its own status, with no listener
        elem._pdfStatus = null;
        return elem;
    }
}
