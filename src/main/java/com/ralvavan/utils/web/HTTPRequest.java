/*
 * Performs one blocking HTTP GET or POST with HttpURLConnection and records the outcome in fields
 * instead of throwing: call connect(), then read isSuccess(), getError() and getResponseResult().
 * Failures while preparing the request, including writing a POST body, and failures while
 * connecting map to separate negative codes, and only a 200 response stores the body and sets
 * success.
 */
package com.ralvavan.utils.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class HTTPRequest {
	
	/**
	 * Negative codes name the stage that failed; NO_ERROR with isSuccess() false means the server
	 * answered with a status other than 200.
	 */
	public static final int ERROR_CONNECTION = -5;
	public static final int ERROR_OPEN_CONNECTION	= -4;
	public static final int ERROR_MALFORMED_URL		= -3;
	public static final int ERROR_PARAMETER_POST	= -2;
	public static final int ERROR_UNKNOW			= -1;
	public static final int ERROR_TIMEOUT			= -6;
	public static final int NO_ERROR		= 0;
	
	// =================================================================================================================
	// Settings
	// =================================================================================================================
	
	private static final int REQUEST_TIME_OUT = 20000;
	
	// =================================================================================================================
	// Fields
	// =================================================================================================================
	
	private AsyncHTTPRequest.HTTPRequestMethodType _methodType;
	private String _url;
	private HashMap<String, String> _args;
	
	private String _responseString;
	private HttpURLConnection _connection;
	private boolean _isSuccess;
	private int _error;
	
	//Accessors
	public int getError() {
		return _error;
	}
	
	public boolean isSuccess() {
		return _isSuccess;
	}
	
	//Constructors
	public HTTPRequest(String url) {
		
		_url = url;
		
		// With this constructor the method type stays null, which connect() treats as GET.
		this.init();
	}
	
	public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType type, HashMap<String, String> args) {
		
		_url = url;
		_methodType = type;
		_args = args;
		
		this.init();
	}
	
	//Methods
	public void init() {
		_responseString = null;
		_connection = null;
		_isSuccess = false;
		_error = NO_ERROR;
		
		// Replaced by an empty map so connect() can iterate the arguments for a POST without a
		// null check.
		if(_args == null){
			_args = new HashMap<String, String>();
		}
	}
	
	public void connect() {
		// Resets the outcome so the same object can be connected again; the previous response
		// string is kept until a new 200 response replaces it.
		_isSuccess = false;
		_error = NO_ERROR;
		
		try {
			URL url = new URL(_url);
			_connection = (HttpURLConnection) url.openConnection();
			_connection.setConnectTimeout(REQUEST_TIME_OUT);
			
			if( _methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST ){
				_connection.setRequestMethod("POST");
				_connection.setDoOutput(true);
				
				OutputStream os = null;
				
				try {
					os = _connection.getOutputStream();
					
					StringBuilder argsURLFormated = new StringBuilder();
					Iterator<String> argsIterator = _args.keySet().iterator();
    	        	while(argsIterator.hasNext()){
    	        		String key = argsIterator.next();
    	        		// Each pair is written as "&key=value" with keys and values as given, so
    	        		// {a=1, b=2} becomes "&a=1&b=2" in the map's iteration order.
    	        		argsURLFormated.append("&");
    	        		argsURLFormated.append(key);
    	        		argsURLFormated.append("=");
    	        		argsURLFormated.append(_args.get(key));
    	        	}
					
    	        	// getBytes() encodes with the platform default charset.
    	        	os.write(argsURLFormated.toString().getBytes());
				} catch (SocketTimeoutException e) {
					_error = ERROR_TIMEOUT;
					e.printStackTrace();
				} catch (IOException e) {
					_error = ERROR_PARAMETER_POST;
					e.printStackTrace();
				} finally {
					if(os != null){
						try {
							os.flush();
							os.close();
						} catch (Exception e) {
							_error = ERROR_PARAMETER_POST;
							e.printStackTrace();
						}
					}
				}
				
			}else{
				_connection.setRequestMethod("GET");
			}
			
		} catch (MalformedURLException e) {
			_error = ERROR_MALFORMED_URL;
			e.printStackTrace();
		} catch (IOException e) {
			_error = ERROR_OPEN_CONNECTION;
			e.printStackTrace();
		} catch (Exception e) {
			_error = ERROR_OPEN_CONNECTION;
			e.printStackTrace();
		}
	
		// Any error set above skips the connect step, so getError() reports the first stage that
		// failed.
		if(_error == NO_ERROR){
			try {
				_connection.connect();
				
				if( _connection.getResponseCode() == HttpURLConnection.HTTP_OK ){
					_responseString = getStringFromStream( _connection.getInputStream() );
					_isSuccess = true;
				}
				
				_connection.disconnect();
				
			}catch (SocketTimeoutException e) {
				_error = ERROR_TIMEOUT;
				e.printStackTrace();
			} catch (IOException e) {
				_error = ERROR_CONNECTION;
				e.printStackTrace();
			} catch (Exception e) {
				_error = ERROR_CONNECTION;
				e.printStackTrace();
			}
		}
		
	}
	
	private static String getStringFromStream(InputStream inStream) throws IOException {
		String content = null;
		if(inStream != null) {
			StringWriter stringWriter = new StringWriter();
			// The body is decoded as UTF-8 whatever charset the server declares.
			IOUtils.copy(inStream, stringWriter, "UTF-8");
			content = stringWriter.toString();
		}
        return content;
	}
	
	public String getResponseResult(){
		return _responseString;
	}
	
}
