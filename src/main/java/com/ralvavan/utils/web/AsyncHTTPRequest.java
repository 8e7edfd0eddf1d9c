package com.ralvavan.utils.web;

/**
 * Holds the HTTP method type used by {@link HTTPRequest}.
 */
public class AsyncHTTPRequest {

    /**
     * Only these two methods exist for requests.
     */
    public enum HTTPRequestMethodType {
        GET, POST
    }
}
