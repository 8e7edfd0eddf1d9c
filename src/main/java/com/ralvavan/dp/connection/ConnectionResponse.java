package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Result of one portal request: its error, its data (as received and decrypted) and the URL of
 * the request.
 */
public class ConnectionResponse {

    private ConnectionError _connectionError;
    private HashMap<String, Object> _encryptedDataMap;
    private HashMap<String, Object> _decryptedDataMap;
    private String _urlRequest;

    /**
     * Everything starts null: no error, no data and no URL until the request sets them.
     */
    public ConnectionResponse() {
        _connectionError = null;
        _encryptedDataMap = null;
        _decryptedDataMap = null;
        _urlRequest = null;
    }

    public ConnectionError getConnectionError() {
        return _connectionError;
    }

    public void setConnectionError(ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * Keep the data map as sent by the server, still sealed.
     */
    public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap) {
        _encryptedDataMap = encryptedDataMap;
    }

    /**
     * Only this map is read back, through getDataMap.
     */
    public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap) {
        _decryptedDataMap = decryptedDataMap;
    }

    /**
     * @return the decrypted data of the response, or null if the request failed.
     */
    public HashMap<String, Object> getDataMap() {
        return _decryptedDataMap;
    }

    public String getURLRequest() {
        return _urlRequest;
    }

    public void setURLRequest(String urlRequest) {
        _urlRequest = urlRequest;
    }
}
