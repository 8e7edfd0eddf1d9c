package com.ralvavan.dp.reader.services.rendering;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the PDF rendering service, in the shape aidl generates for:
 * <pre>
 * interface IPdfRenderer {
 *     void getPageBitmap(String pdfPath, String outputPath, int pageIndex, int width, int height);
 *     void initialize(String aesKey, String documentPath);
 * }
 * </pre>
 */
public interface IPdfRenderer extends IInterface {

    /**
     * Renders the page of the PDF into outputPath (a JPEG file) at the given size.
     */
    void getPageBitmap(String pdfPath, String outputPath, int pageIndex, int width, int height) throws RemoteException;

    /**
     * Gives the service the key and folder of the document, so it can read encrypted files.
     */
    void initialize(String aesKey, String documentPath) throws RemoteException;

    /**
     * Service side: subclasses implement the methods, the binder unpacks the calls.
     */
    abstract static class Stub extends Binder implements IPdfRenderer {

        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both ends must use exactly the same string or every call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.ralvavan.dp.reader.services.rendering.IPdfRenderer";

        /**
         * The transaction codes are matched by number, so the proxy and the stub must agree on
         * them; swapping these two makes each call run the other method.
         */
        static final int TRANSACTION_getPageBitmap = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initialize = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service object itself when the binder lives in this process, else a proxy
         *         that sends the calls through the binder; null for a null binder
         */
        public static IPdfRenderer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder was created in this process, the stub itself comes back and calls
            // skip parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPdfRenderer) {
                return (IPdfRenderer) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getPageBitmap: {
                // Throws SecurityException when the caller's token is not DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                // The reads must follow the proxy's write order exactly: two strings, then three
                // ints.
                String pdfPath = data.readString();
                String outputPath = data.readString();
                int pageIndex = data.readInt();
                int width = data.readInt();
                int height = data.readInt();
                getPageBitmap(pdfPath, outputPath, pageIndex, width, height);
                // The proxy's reply.readException reads this marker first, so it is written even
                // for void methods.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_initialize: {
                data.enforceInterface(DESCRIPTOR);
                String aesKey = data.readString();
                String documentPath = data.readString();
                initialize(aesKey, documentPath);
                reply.writeNoException();
                return true;
            }
            default:
                // Codes not handled here go to Binder, which handles the standard system
                // transactions and returns false for the rest.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of a binder living in another process.
         */
        private static class Proxy implements IPdfRenderer {

            private IBinder _remote;

            Proxy(IBinder remote) {
                _remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return _remote;
            }

            @Override
            public void getPageBitmap(String pdfPath, String outputPath, int pageIndex, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pdfPath);
                    data.writeString(outputPath);
                    data.writeInt(pageIndex);
                    data.writeInt(width);
                    data.writeInt(height);
                    // Flag 0 makes this a two-way call, which blocks the calling thread until the
                    // service has finished rendering.
                    _remote.transact(TRANSACTION_getPageBitmap, data, reply, 0);
                    // Rethrows here an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // The parcels come from a shared pool, so they are returned in finally even
                    // when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void initialize(String aesKey, String documentPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(aesKey);
                    data.writeString(documentPath);
                    _remote.transact(TRANSACTION_initialize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
