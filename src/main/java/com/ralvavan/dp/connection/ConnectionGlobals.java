package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Global settings and enums of the portal connection.
 */
public final class ConnectionGlobals {

    /**
     * Licence SKUs accepted for this application. When none of the certificate licences is in
     * this list, the ConnectionHelper starts the demo reminder. Empty list: no licence check.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

    /**
     * Market of the application, sent as the "deviceId" field: "2" Google Play, "4" Amazon.
     */
    public static String MARKET_TYPE_ID = "2";

    /**
     * Version of the connection protocol, sent as the "version" field.
     */
    public static String DPCONNECTION_VERSION = "2.0";

    /**
     * When true, every request is flagged for the in-app purchase sandbox.
     */
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    /**
     * Only static members; never instantiated.
     */
    private ConnectionGlobals() {
    }

    /**
     * The portal the certificate belongs to.
     */
    public enum AFDPPortalType {
        /**
         * Order of these values is not used by the code here; only the names identify them.
         */
        AFDPPortalTypeAVE,
        AFDPPortalTypeQuark
    }

    /**
     * Filter on the availability of the issues returned by the portal.
     */
    public enum IssueAvailability {
        /**
         * The codes sent in the "filter" field: 0 all, 1 free, 2 paid.
         */
        All(0),
        Free(1),
        Paid(2);

        private final int _filterCode;

        IssueAvailability(int filterCode) {
            _filterCode = filterCode;
        }

        /**
         * @return the value sent in the "filter" field of a request.
         */
        public Object getFilterCode() {
            // Returns the int code boxed as an Integer, for example 2 for Paid.
            return _filterCode;
        }
    }

    /**
     * The images the portal serves for an issue.
     */
    public enum IssueImageType {
        AFDPConnectionIssueImageThumb,
        AFDPConnectionIssueImageMiniThumb,
        AFDPConnectionIssueImagePreview,
        AFDPConnectionIssueImageSummary
    }
}
