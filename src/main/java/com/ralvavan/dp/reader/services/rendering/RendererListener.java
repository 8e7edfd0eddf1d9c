package com.ralvavan.dp.reader.services.rendering;

/**
 * Answer of PdfRendererClient.getPageBitmap.
 */
public interface RendererListener {

    /**
     * @param outputPath the file the page was rendered into, or null when nothing was written
     *            (no service connected)
     */
    void onRendered(String outputPath);

    /**
     * The call to the service failed (a RemoteException).
     */
    void onException(Exception exception);
}
