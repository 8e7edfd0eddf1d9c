/*
 * Bound service that renders one PDF page into a JPEG file for PdfRendererClient, with the native
 * library loaded when the class is first used. initialize sets up InputStreamFactory with the
 * document path and key. getPageBitmap opens the PDF through PdfContainer, draws the page into a
 * bitmap of the requested size and writes it to outputPath. onDestroy releases the factory.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class PdfRendererService extends Service {

    static {
        System.loadLibrary("nativeInterface");
    }

    private IPdfRenderer.Stub myRemoteServiceStub = new IPdfRenderer.Stub() {

        @Override
        public void getPageBitmap(final String pdfPath, final String outputPath, final int pageIndex, final int w, final int h) throws RemoteException {
            long startTime = System.currentTimeMillis();
            Log.e("Debug", "Start rendering " + pdfPath);
            FileOutputStream os = null;
            try {
                PdfContainer.getInstance().open(pdfPath);
                
                // A cached bitmap of exactly w by h is reused; a new ARGB_8888 bitmap is allocated
                // only on a cache miss.
                Bitmap bitmap = ReusedBitmapCache.getInstance().remove(w, h);
                if (bitmap == null) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                
                bitmap = PdfContainer.getInstance().getPageBitmap(bitmap, pageIndex, 0, 0, w, h);

                if (bitmap != null) {
                    os = new FileOutputStream(outputPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                }
                // Returned to the cache for the next request of the same size.
                ReusedBitmapCache.getInstance().add(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(os);
            }
            long span = System.currentTimeMillis() - startTime;
            Log.e("Debug", "Rendered in: " + span + "ms");

        }


        @Override
        public void initialize(String key, String documentPath) throws RemoteException {
            InputStreamFactory.getInstance(documentPath, key);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return myRemoteServiceStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        InputStreamFactory.release();
    }

}
