/*
 * Keeps one bound connection to PdfRendererService and forwards page-render requests over the
 * IPdfRenderer binder. getInstance creates the singleton, which binds at once. getPageBitmap calls
 * the renderer directly when it is bound; otherwise it rebinds and parks the request in
 * _pendingRequest until a connection callback runs it. Key and document path are static, so
 * initialize can set them before any instance exists. On connect they are passed to the remote
 * side before the pending request runs, and releaseInstance unbinds and clears them.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralvavan.utils.crypto.InputStreamFactory;

public class PdfRendererClient {

    interface AsyncRequest {
        void process(IPdfRenderer renderer);
    }

    /**
     * Holds at most one parked request; each call clears it first, so while unbound only the last
     * request made before the connection is served.
     */
    AsyncRequest _pendingRequest;
    private static PdfRendererClient _instance;
    Context _context;
    IPdfRenderer _renderer = null;
    private static String _key;
    private static String _documentPath;

    ServiceConnection _connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the pending request receives null, which its process turns into
            // onRendered(null), so the caller learns that nothing was written.
            _renderer = null;
            if (_pendingRequest != null) {
                _pendingRequest.process(_renderer);
                _pendingRequest = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _renderer = IPdfRenderer.Stub.asInterface(service);
            // Values from InputStreamFactory, when it exists, take precedence over those set by
            // initialize.
            if (InputStreamFactory.getInstance() != null){
                _key = InputStreamFactory.getInstance().getKey();
                _documentPath = InputStreamFactory.getInstance().getDocumentPath();
            }
            // The remote renderer is only initialized when both values are non-empty; otherwise it
            // is used as it is.
            if (!TextUtils.isEmpty(_key) && !TextUtils.isEmpty(_documentPath)){
                try {
                    _renderer.initialize(_key,_documentPath);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Runs after initialize, so the parked request renders with the key and path already
            // in place.
            if (_pendingRequest != null) {
                _pendingRequest.process(_renderer);
                _pendingRequest = null;
            }
        }
    };

    private PdfRendererClient(Context context) {
        // Uses the application context so the singleton does not hold on to an activity.
        _context = context.getApplicationContext();
        bindService();
    }

    public static void initialize(final String key, final String documentPath){
        _key = key;
        _documentPath = documentPath;
    }

    public static PdfRendererClient getInstance(Context c) {
        if (_instance == null) {
            _instance = new PdfRendererClient(c);
        }
        return _instance;
    }

    private void bindService() {
        Intent intent = new Intent(_context, PdfRendererService.class);
        _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
    }

    private void releaseService() {
        _context.unbindService(_connection);
    }

    /**
     * On the bound path the call is synchronous: the binder call returns once the service is done,
     * then onRendered reports outputPath. A RemoteException goes to onException instead.
     */
    public synchronized void getPageBitmap(final String path, final String outputPath, final int pageIndex, final int width, final int height,
                              final RendererListener listener) {
        _pendingRequest = null;
        if (_renderer != null) {
            try {
                _renderer.getPageBitmap(path, outputPath, pageIndex, width, height);
                listener.onRendered(outputPath);
            }
            catch (RemoteException e) {
                e.printStackTrace();
                listener.onException(e);
            }
        } else {
            // BIND_AUTO_CREATE starts the service if needed, and the result arrives through
            // _connection.
            bindService();
            _pendingRequest = new AsyncRequest() {

                @Override
                public void process(IPdfRenderer service) {
                    if (service != null) {
                        try {
                            _renderer.getPageBitmap(path, outputPath, pageIndex, width, height);
                            listener.onRendered(outputPath);
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                            listener.onException(e);
                        }
                    } else {
                        listener.onRendered(null);
                    }
                }
            };
        }
    }

    public static void releaseInstance() {
        if (_instance != null) {
            _instance.releaseService();
        }
        // With the statics cleared, a later getInstance binds anew and needs initialize or
        // InputStreamFactory to supply the key and path again.
        _instance = null;
        _key = null;
        _documentPath = null;
    }
}
