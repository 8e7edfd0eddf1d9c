/*
 * Format of the application certificate (certificat.aveapp), an XML file:
 *
 * <certificate>
 *     <portal>...</portal>                      (optional)
 *     <accessCoreUrl>...</accessCoreUrl>
 *     <accessMediaUrl>...</accessMediaUrl>
 *     <accessMode>...</accessMode>
 *     <accessPortalUrl>...</accessPortalUrl>
 *     <applicationKey>...</applicationKey>
 *     <serverKey>...</serverKey>
 *     <applicationDetails>                      (one or more; the first is this application)
 *         <bundleId>...</bundleId>
 *         <iconUrl>...</iconUrl>
 *         <name>...</name>
 *         <applicationLicence>                  (zero or more)
 *             <sku>...</sku>
 *             <startDate>...</startDate>
 *         </applicationLicence>
 *     </applicationDetails>
 * </certificate>
 *
 * Every value is the Base64 text of an AES ciphertext; this parser keeps it as read (trimmed),
 * the ConnectionHelper decrypts each value. A missing element leaves its value "".
 */
package com.ralvavan.dp.connection.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser of the application certificate.
 */
public class CertificateParser extends DefaultHandler {

    /**
     * Element names are compared with equals, so matching is exact and case-sensitive; when a
     * simple element appears twice in the same scope, the later value overwrites the earlier one.
     */
    private static final String TAG_CERTIFICATE = "certificate";
    private static final String TAG_PORTAL = "portal";
    private static final String TAG_ACCESS_CORE_URL = "accessCoreUrl";
    private static final String TAG_ACCESS_MEDIA_URL = "accessMediaUrl";
    private static final String TAG_ACCESS_MODE = "accessMode";
    private static final String TAG_ACCESS_PORTAL_URL = "accessPortalUrl";
    private static final String TAG_APPLICATION_KEY = "applicationKey";
    private static final String TAG_SERVER_KEY = "serverKey";
    /**
     * A details builder is started only while a certificate is open, so an applicationDetails
     * element outside a certificate is ignored along with its children.
     */
    private static final String TAG_APPLICATION_DETAILS = "applicationDetails";
    private static final String TAG_BUNDLE_ID = "bundleId";
    private static final String TAG_ICON_URL = "iconUrl";
    private static final String TAG_NAME = "name";
    /**
     * A licence builder is started only while an application's details are open; a licence placed
     * directly under certificate is ignored, and its sku and startDate match no certificate-level
     * tag.
     */
    private static final String TAG_APPLICATION_LICENCE = "applicationLicence";
    private static final String TAG_SKU = "sku";
    private static final String TAG_START_DATE = "startDate";

    /**
     * Optional; when null, parseDocument asks SAXParserFactory.newInstance() for a fresh factory
     * on every call.
     */
    private SAXParserFactory _parserFactory;

    /**
     * The finished certificate; it is set only when the closing certificate tag is reached, so it
     * stays null for a document that never closes one.
     */
    private CertificateInfo _certificateInfo;
    /**
     * Builders for the elements currently open; endElement routes each value to the innermost one
     * that is not null.
     */
    private CertificateInfo _currentCertificate;
    private ApplicationDetailsInfo _currentDetails;
    private ApplicationLicenceInfo _currentLicence;
    /**
     * Text of the current element; SAX may deliver it over several characters calls, so it is
     * appended there and cleared at every start and end tag.
     */
    private StringBuilder _text;

    /**
     * @param parserFactory the SAX parser factory to use, or null for the platform default.
     */
    public CertificateParser(SAXParserFactory parserFactory) {
        _parserFactory = parserFactory;
        _certificateInfo = null;
        _text = new StringBuilder();
    }

    /**
     * Parse a certificate. Afterwards {@link #getCertificateInfo()} returns its content, or null
     * if the stream is null or is not a readable certificate. The stream is not closed.
     */
    public void parseDocument(InputStream inputStream) {
        // Cleared first so that a parser reused after an interrupted parse starts with no leftover
        // builders and no earlier result.
        _certificateInfo = null;
        _currentCertificate = null;
        _currentDetails = null;
        _currentLicence = null;

        // A null stream gives a null certificate without creating a parser.
        if (inputStream == null) {
            return;
        }

        try {
            SAXParserFactory factory = _parserFactory != null ? _parserFactory : SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            // Parses synchronously on the calling thread with this object receiving the callbacks;
            // the builders are instance fields, so one CertificateParser can run only one parse at
            // a time.
            parser.parse(inputStream, this);
        } catch (Exception e) {
            // Any failure, even one raised after the closing certificate tag was read, leaves the
            // result null; the exception is only printed, not rethrown.
            e.printStackTrace();
            _certificateInfo = null;
        }
    }

    /**
     * @return the certificate read by {@link #parseDocument(InputStream)}, or null.
     */
    public CertificateInfo getCertificateInfo() {
        // Null before any parse, after a failed one, or when no certificate element was closed.
        return _certificateInfo;
    }

    /**
     * The three info types are inner, non-static classes that need an enclosing parser instance,
     * so these methods let other code build empty ones with every string set to "".
     */
    public CertificateInfo createEmptyCertificateInfo() {
        return new CertificateInfo();
    }

    public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
        return new ApplicationDetailsInfo();
    }

    public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
        return new ApplicationLicenceInfo();
    }

    /**
     * qName is preferred and localName is the fallback, because parsers that are not
     * namespace-aware may leave localName empty; a prefixed element keeps its prefix in qName, so
     * "x:name" would match no tag.
     */
    private static String elementName(String localName, String qName) {
        return (qName != null && qName.length() > 0) ? qName : localName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        // Clearing here drops text that comes before a child element, so a container's own text
        // never leaks into its first child's value.
        _text.setLength(0);

        // A second certificate start replaces any certificate builder still open, discarding what
        // it held.
        if (TAG_CERTIFICATE.equals(name)) {
            _currentCertificate = new CertificateInfo();
        } else if (TAG_APPLICATION_DETAILS.equals(name) && _currentCertificate != null) {
            _currentDetails = new ApplicationDetailsInfo();
        } else if (TAG_APPLICATION_LICENCE.equals(name) && _currentDetails != null) {
            _currentLicence = new ApplicationLicenceInfo();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text of one element can arrive in pieces, so each piece is appended rather than
        // assigned.
        _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = elementName(localName, qName);
        // Trimmed so the indentation and line breaks around the Base64 text are not stored; an
        // empty element yields "".
        String value = _text.toString().trim();
        _text.setLength(0);

        // The innermost open builder wins: while a licence is open only sku, startDate and its
        // closing tag count, so, for example, a name inside a licence is dropped instead of
        // renaming the application.
        if (_currentLicence != null) {
            if (TAG_SKU.equals(name)) {
                _currentLicence.setSku(value);
            } else if (TAG_START_DATE.equals(name)) {
                _currentLicence.setStartDate(value);
            } else if (TAG_APPLICATION_LICENCE.equals(name)) {
                // Attaching and then nulling hands dispatch back to the details level; for
                // <applicationDetails><name>A</name><applicationLicence><sku>S</sku></applicationLicence></applicationDetails>,
                // S goes to the licence, the licence is added to A's details here, and those
                // details reach the certificate at the closing applicationDetails.
                _currentDetails.addApplicationLicencesInfo(_currentLicence);
                _currentLicence = null;
            }
        } else if (_currentDetails != null) {
            // While details are open, certificate-level elements such as portal or serverKey are
            // ignored.
            if (TAG_BUNDLE_ID.equals(name)) {
                _currentDetails.setBundleId(value);
            } else if (TAG_ICON_URL.equals(name)) {
                _currentDetails.setIconUrl(value);
            } else if (TAG_NAME.equals(name)) {
                _currentDetails.setName(value);
            } else if (TAG_APPLICATION_DETAILS.equals(name)) {
                // Details are appended in document order, which is what makes the first entry this
                // application.
                _currentCertificate.addApplicationDetailInfo(_currentDetails);
                _currentDetails = null;
            }
        } else if (_currentCertificate != null) {
            // The portal element is optional; without it getPortal stays "".
            if (TAG_PORTAL.equals(name)) {
                _currentCertificate.setPortal(value);
            } else if (TAG_ACCESS_CORE_URL.equals(name)) {
                _currentCertificate.setAccessCoreUrl(value);
            } else if (TAG_ACCESS_MEDIA_URL.equals(name)) {
                _currentCertificate.setAccessMediaUrl(value);
            } else if (TAG_ACCESS_MODE.equals(name)) {
                _currentCertificate.setAccessMode(value);
            } else if (TAG_ACCESS_PORTAL_URL.equals(name)) {
                _currentCertificate.setAccessPortalUrl(value);
            } else if (TAG_APPLICATION_KEY.equals(name)) {
                _currentCertificate.setApplicationKey(value);
            } else if (TAG_SERVER_KEY.equals(name)) {
                _currentCertificate.setServerKey(value);
            } else if (TAG_CERTIFICATE.equals(name)) {
                // Published only here, at the close of the certificate, so a partly read
                // certificate is never exposed through getCertificateInfo.
                _certificateInfo = _currentCertificate;
                _currentCertificate = null;
            }
        }
    }

    /**
     * Content of a certificate.
     */
    public class CertificateInfo {

        /**
         * Every field starts as "" so that a missing element leaves "" rather than null; the
         * parser itself never stores null, since its values come from a trimmed StringBuilder.
         */
        private String _portal = "";
        private String _accessCoreUrl = "";
        private String _accessMediaUrl = "";
        private String _accessMode = "";
        private String _accessPortalUrl = "";
        private String _applicationKey = "";
        private String _serverKey = "";
        /**
         * Filled in document order as each applicationDetails element closes.
         */
        private final List<ApplicationDetailsInfo> _applicationDetailInfo = new ArrayList<ApplicationDetailsInfo>();

        public String getPortal() {
            return _portal;
        }

        public void setPortal(String portal) {
            _portal = portal;
        }

        public String getAccessCoreUrl() {
            return _accessCoreUrl;
        }

        public void setAccessCoreUrl(String accessCoreUrl) {
            _accessCoreUrl = accessCoreUrl;
        }

        public String getAccessMediaUrl() {
            return _accessMediaUrl;
        }

        public void setAccessMediaUrl(String accessMediaUrl) {
            _accessMediaUrl = accessMediaUrl;
        }

        public String getAccessMode() {
            return _accessMode;
        }

        public void setAccessMode(String accessMode) {
            _accessMode = accessMode;
        }

        public String getAccessPortalUrl() {
            return _accessPortalUrl;
        }

        public void setAccessPortalUrl(String accessPortalUrl) {
            _accessPortalUrl = accessPortalUrl;
        }

        public String getApplicationKey() {
            return _applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            _applicationKey = applicationKey;
        }

        public String getServerKey() {
            return _serverKey;
        }

        public void setServerKey(String serverKey) {
            _serverKey = serverKey;
        }

        /**
         * @return the applications of the certificate, the first one being this application.
         */
        public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
            // Returns the internal list itself, so any change made through it changes this
            // certificate.
            return _applicationDetailInfo;
        }

        public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailsInfo) {
            _applicationDetailInfo.add(applicationDetailsInfo);
        }
    }

    /**
     * An application of a certificate.
     */
    public class ApplicationDetailsInfo {

        /**
         * These stay "" for any element missing from this application's details.
         */
        private String _bundleId = "";
        private String _iconUrl = "";
        private String _name = "";
        private final List<ApplicationLicenceInfo> _applicationLicencesInfo = new ArrayList<ApplicationLicenceInfo>();

        public String getBundleId() {
            return _bundleId;
        }

        public void setBundleId(String bundleId) {
            _bundleId = bundleId;
        }

        public String getIconUrl() {
            return _iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            _iconUrl = iconUrl;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        /**
         * Like the certificate's list, returns the internal list, in document order.
         */
        public List<ApplicationLicenceInfo> getApplicationLicencesInfo() {
            return _applicationLicencesInfo;
        }

        public void addApplicationLicencesInfo(ApplicationLicenceInfo applicationLicenceInfo) {
            _applicationLicencesInfo.add(applicationLicenceInfo);
        }
    }

    /**
     * A licence of an application.
     */
    public class ApplicationLicenceInfo {

        /**
         * These stay "" when the licence lacks a sku or a startDate element.
         */
        private String _sku = "";
        private String _startDate = "";

        public String getSku() {
            return _sku;
        }

        public void setSku(String sku) {
            _sku = sku;
        }

        public String getStartDate() {
            return _startDate;
        }

        public void setStartDate(String startDate) {
            _startDate = startDate;
        }
    }
}
