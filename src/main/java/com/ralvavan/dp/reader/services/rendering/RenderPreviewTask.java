/*
 * Renders a preview bitmap of one PDF page through PdfContainerNewLib. The bitmap is sized so its
 * longer side equals the page's maximum preview size, and it is returned as the task result, or
 * null on any failure.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.tasks.Task;

public class RenderPreviewTask extends Task<String, Object, Object> {

    ParcelablePage _page;

    public RenderPreviewTask (ParcelablePage page) {
        _page = page;
    }

    @Override
    protected Object process(String param) throws Exception {
        Bitmap res = null;
        try {
            PdfContainerNewLib.getInstance().open(_page.getPdfPath());
            Constants.Size pageSize = PdfContainerNewLib.getInstance().GetPageSize(_page.getPageIndexInPdf());
            
            float pageRatio = (float) (pageSize.width / pageSize.height);
            int maxSize = _page.getMaxPreviewSize();
            int w,h;
            // Landscape pages fix the width and all others fix the height. For example, a ratio of
            // 1.5 with maxSize 400 gives w=400 and h=266.
            if (pageRatio > 1) {
                w = maxSize;
                h = (int) (1 * maxSize / pageRatio);
            } else {
                h = maxSize;
                w = (int) (pageRatio * maxSize);
            }
            
            res = PdfContainerNewLib.getInstance().getPageBitmap(_page.getPageIndexInPdf(), 0, 0, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }

}
