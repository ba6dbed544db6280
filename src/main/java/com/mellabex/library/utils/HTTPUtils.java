/*
 * Sends JSON, form-encoded and binary HTTP requests through the Apache HttpClient and returns the
 * status code with the body wrapped in MyHttpResponse. Each do… method builds a fresh
 * DefaultHttpClient with connect and read timeouts, executes the request, reads the entity through
 * convertStreamToString or convertStreamToByteArray, and then shuts the client down. Most requests
 * carry ApiKey and DeviceId headers, and the token variants add three auth headers built by
 * createTokenHeader from the current login state. The short public overloads call a tryAgain
 * overload with true, and on an IOException that overload calls itself once with false, so a
 * request is attempted at most twice. The setup… methods only build a request, so a caller can
 * keep it, abort it, and pass it to a do…Connection method.
 */
package com.mellabex.library.utils;

import android.content.SharedPreferences;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.data.C;
import com.mellabex.library.model.Customer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTPUtils {
	/**
	 * Milliseconds, passed to setSoTimeout, so it limits the wait between incoming packets rather
	 * than the whole response; a body that keeps trickling in can take longer than 20 s in total.
	 */
	private final static int READ_TIMEOUT = 20000;
	/**
	 * Milliseconds allowed to establish the connection; a failure to connect in time surfaces as
	 * an IOException and so goes through the retry branches below.
	 */
	private final static int CONNECT_TIMEOUT = 10000;
	/**
	 * Used in place of the standard pair when doHTTPPostConnection gets useLongTimeout or
	 * doHTTPGetRequest gets inBackground.
	 */
	private final static int READ_TIMEOUT_LONG = 20000;
	private final static int CONNECT_TIMEOUT_LONG = 10000;
	
	/**
	 * Builds, but does not send, a GET with ApiKey and DeviceId headers and no token headers. Pass
	 * it to doHTTPGetConnection, and keep the reference if the request may need aborting later.
	 */
	public static HttpGet setupHTTPGetRequest(String url) {
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		httpget.addHeader("ApiKey", C.Server.API_KEY);
		httpget.addHeader("Content-Type", "application/json");
		// The device id is read when the request is built, so a request built before the id is
		// stored carries an empty DeviceId.
		httpget.addHeader("DeviceId", getDeviceId());
		return httpget;
	}
	
	/**
	 * Default entry point, which allows one retry.
	 */
	public static MyHttpResponse doHTTPGetConnection(HttpGet connection) throws ClientProtocolException, IOException {
		return doHTTPGetConnection(connection, true);
	}
	
	/**
	 * Executes a prebuilt GET. The retry re-executes the same HttpGet object, so its headers are
	 * not rebuilt between attempts.
	 */
	public static MyHttpResponse doHTTPGetConnection(HttpGet connection, boolean tryAgain) throws ClientProtocolException, IOException {
		MyHttpResponse theresponse = null;
		try {
			String result = "";
			// A new parameter set and client are created for every call, and nothing is pooled
			// between requests.
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			try {
				HttpResponse response = httpclient.execute(connection);
				int status = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();
				// When a response has no entity, for example a 204, result stays the empty string
				// rather than null.
				if (entity != null) {
					InputStream is = entity.getContent();
					result = convertStreamToString(is);
				}
				// Non-2xx statuses are returned, not thrown, so callers must check the status
				// themselves.
				theresponse = new MyHttpResponse(status, result);
			} finally {
				// Runs whether execute or the body read succeeded or threw. It comes after
				// convertStreamToString because shutting down the connection manager releases the
				// connection the entity stream reads from.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			// Retries only on the first attempt and only if the caller has not aborted the
			// request. The recursive call passes false, and read timeouts are retried here as
			// well.
			if (tryAgain && !connection.isAborted()) {
				theresponse = doHTTPGetConnection(connection, false);
			}
			else if (connection.isAborted()) {
				throw new IOException("Connection aborted by app as not needed anymore");
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}
	
	
	/**
	 * Convenience GET with no token headers, allowing one retry.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url) throws ClientProtocolException, IOException {
		return doHTTPGetRequest(url, true);
	}
	
	/**
	 * Same flow as doHTTPGetConnection, but it builds its own request, so a retry rebuilds the
	 * headers and rereads the device id.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, boolean tryAgain) throws ClientProtocolException, IOException {
		MyHttpResponse theresponse = null;
		try {
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("ApiKey", C.Server.API_KEY);
			httpget.addHeader("Content-Type", "application/json");
			httpget.addHeader("DeviceId", getDeviceId());
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			// Shutdown comes only after the body is read, since it releases the connection the
			// entity stream depends on. An exception thrown before this point goes straight to the
			// catch blocks.
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			// Any other IOException, including a read timeout, gets exactly one more attempt, and
			// a second failure is thrown. Against an unreachable server the caller can therefore
			// wait about two connect timeouts, 2 × 10 s.
			if (tryAgain){
				theresponse = doHTTPGetRequest(url, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}

	/**
	 * Declares throws Exception even though the overload it calls throws only IOException, so
	 * callers of this form must catch Exception.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, String json) throws Exception {
		return doHTTPPostRequest(url, json, true);
	}
	
	/**
	 * JSON POST with Accept, ApiKey, DeviceId and Content-Type headers but no token headers.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			// Create a new HttpClient and Post Header
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", C.Server.API_KEY);
			httppost.addHeader("DeviceId", getDeviceId());
			httppost.addHeader("Content-Type", "application/json");
			// The body is encoded as UTF-8, and a null json throws from the StringEntity
			// constructor before any network activity.
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			// A SocketTimeoutException is rethrown at once, so a read timeout never makes the body
			// be sent a second time. Other IOExceptions get one retry.
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				theresponse = doHTTPPostRequest(url, json, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}

	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, String json) throws Exception {
		return doHTTPPostRequestLongTimeout(url, json, true);
	}
	
	/**
	 * Builds the same JSON POST as doHTTPPostRequest, with the same headers, timeout constants and
	 * retry rule.
	 */
	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			// Create a new HttpClient and Post Header
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", C.Server.API_KEY);
			httppost.addHeader("DeviceId", getDeviceId());
			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				theresponse = doHTTPPostRequestLongTimeout(url, json, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}
	
	
	public static MyHttpResponse doHTTPPostRequestToOutsideServer(String url, String json) throws Exception {
		return doHTTPPostRequestToOutsideServer(url, json, true);
	}
	
	/**
	 * Sends only the body: no Accept, ApiKey, DeviceId or Content-Type header is added, so none of
	 * the library's identifying headers reach this url.
	 */
	public static MyHttpResponse doHTTPPostRequestToOutsideServer(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			// Create a new HttpClient and Post Header
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			// With no explicit Content-Type header, the request carries whatever content type
			// StringEntity sets by default.
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				theresponse = doHTTPPostRequestToOutsideServer(url, json, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}
	
	public static MyHttpResponse doHTTPPostRequestToSageServer(String url, List<BasicNameValuePair> nvp) throws Exception {
		return doHTTPPostRequestToSageServer(url, nvp, true);
	}
	
	/**
	 * Form POST without ApiKey, DeviceId or token headers; the Content-Type is set explicitly to
	 * the form encoding.
	 */
	public static MyHttpResponse doHTTPPostRequestToSageServer(String url, List<BasicNameValuePair> nvp, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			// Create a new HttpClient and Post Header
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// Each name/value pair is percent-encoded and joined with &, so pairs (a,1) and (b,"x
			// y") become a=1&b=x+y. An empty list gives an empty body.
			httppost.setEntity(new UrlEncodedFormEntity(nvp));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			// EntityUtils.toString reads the whole body and closes the stream itself. Unlike the
			// JSON methods, data is null rather than empty when the response has no entity.
			String data = entity == null ? null : EntityUtils.toString(entity);
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, data);
		} catch (IOException e) {
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				// Same retry rule as the JSON POSTs: one retry, but none after a read timeout.
				theresponse = doHTTPPostRequestToSageServer(url, nvp, false);
			}
			else {
				throw e;
			}
		} 
		return theresponse;
	}
	
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String json) throws IOException {
		return doHTTPPostRequestWithToken(url, json, true);
	}
	
	/**
	 * JSON POST that adds the three token headers from createTokenHeader to the ApiKey and
	 * DeviceId headers.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		// Starts as null, so a response with no entity gives the caller a null body, not the empty
		// string that doHTTPPostRequest returns.
		String result = null;

		try {
			// Create a new HttpClient and Post Header
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", C.Server.API_KEY);
			httppost.addHeader("DeviceId", getDeviceId());

			// createTokenHeader returns a non-null array of length three, so this check passes.
			// Its slots may still be empty strings for password login or after an encryption
			// failure.
			String[] authHeaders = createTokenHeader();
			if (authHeaders != null && authHeaders.length == 3) {
				// The slots map in a fixed order: index 0 to TokenType, 1 to the encrypted Token,
				// and 2 to AuthProvider.
				httppost.addHeader("TokenType", authHeaders[0]);
				httppost.addHeader("Token", authHeaders[1]);
				httppost.addHeader("AuthProvider", authHeaders[2]);
			}

			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				theresponse = doHTTPPostRequestWithToken(url, json, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}

	public static MyHttpResponse doHTTPPostRequestWithToken(String url, List<BasicNameValuePair> nvp) throws ClientProtocolException, IOException, IllegalStateException {
		return doHTTPPostRequestWithToken(url, nvp, true);
	}
	
	/**
	 * Form POST with token headers. Unlike the JSON variant, it keeps the response body only when
	 * the status is 200.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, List<BasicNameValuePair> nvp, boolean tryAgain) throws ClientProtocolException, IOException, IllegalStateException {
		MyHttpResponse theresponse = null;
		String result = null;

		try {
			// Create a new HttpClient and Post Header
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", C.Server.API_KEY);
			httppost.addHeader("DeviceId", getDeviceId());

			String[] authHeaders = createTokenHeader();
			if (authHeaders != null && authHeaders.length == 3) {
				httppost.addHeader("TokenType", authHeaders[0]);
				httppost.addHeader("Token", authHeaders[1]);
				httppost.addHeader("AuthProvider", authHeaders[2]);
			}

			httppost.setEntity(new UrlEncodedFormEntity(nvp));
			HttpResponse response;
			response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			
	        // Only a 200 body is read. Any other status, including 201, returns a null body along
	        // with the status.
	        if(status == 200){
	            HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream is = entity.getContent();
	                result = convertStreamToString(is);
	            }
	        } else if (response.getEntity() != null) {
	            // Drains the unread body so the connection is left in a clean state before the
	            // shutdown below.
	            response.getEntity().consumeContent();
	        }
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			if (tryAgain && !(e instanceof SocketTimeoutException)) {
				theresponse = doHTTPPostRequestWithToken(url, nvp, false);
			}
			else {
				throw e;
			}
		} catch (IllegalStateException l) {
			throw l;
		}
		return theresponse;
	}
	
	/**
	 * Builds, but does not send, a JSON POST with ApiKey, DeviceId and token headers, for use with
	 * doHTTPPostConnection. The token is computed now, so a request kept for later carries the
	 * credentials current at build time.
	 */
	public static HttpPost setupHTTPPostRequestWithToken(String url, String json) throws UnsupportedEncodingException {
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Accept", "application/json");
		httppost.addHeader("ApiKey", C.Server.API_KEY);
		httppost.addHeader("DeviceId", getDeviceId());

		String[] authHeaders = createTokenHeader();
		if (authHeaders != null && authHeaders.length == 3) {
			httppost.addHeader("TokenType", authHeaders[0]);
			httppost.addHeader("Token", authHeaders[1]);
			httppost.addHeader("AuthProvider", authHeaders[2]);
		}
		httppost.addHeader("Content-Type", "application/json");
		httppost.setEntity(new StringEntity(json, "UTF-8"));
		return httppost;
	}
	
	/**
	 * Default form, which allows one retry.
	 */
	public static MyHttpResponse doHTTPPostConnection(HttpPost connection, boolean useLongTimeout) 
			throws ClientProtocolException, IOException {
		return doHTTPPostConnection(connection, useLongTimeout, true);
	}
	
	/**
	 * Executes a prebuilt POST. A retry re-sends the same HttpPost object with the same headers
	 * and entity.
	 */
	public static MyHttpResponse doHTTPPostConnection(HttpPost connection, boolean useLongTimeout, boolean tryAgain) 
			throws ClientProtocolException, IOException {
		MyHttpResponse theresponse = null;
		try {
			String result = null;
			HttpParams my_httpParams = new BasicHttpParams();
			// useLongTimeout selects the _LONG constants, and the same flag is passed to the
			// retry.
			if(useLongTimeout){
				HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT_LONG);
				HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT_LONG);
			}
			else{
				HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);	
			}
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpResponse response = httpclient.execute(connection);
			int status = response.getStatusLine().getStatusCode();
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			// No retry after a read timeout or an abort. A ClientProtocolException never reaches
			// this branch because it is caught just above.
			if (tryAgain && !(e instanceof SocketTimeoutException) && !connection.isAborted()){
				theresponse = doHTTPPostConnection(connection, useLongTimeout, false);
			}
			else if (connection.isAborted()) {
				throw new IOException("Connection aborted by app as not needed anymore");
			}
			else {
				throw e;
			}
		} 
		return theresponse;
	}
	
	public static MyHttpResponse doHTTPPostRequestWithTokenLongTimeout(String url, String json) throws Exception {
		return doHTTPPostRequestWithTokenLongTimeout(url, json, true);
	}
	
	/**
	 * Same headers, body encoding, timeout constants and retry rule as the JSON form of
	 * doHTTPPostRequestWithToken.
	 */
	public static MyHttpResponse doHTTPPostRequestWithTokenLongTimeout(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		String result = null;
		try {
			// Create a new HttpClient and Post Header
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", C.Server.API_KEY);
			httppost.addHeader("DeviceId", getDeviceId());

			String[] authHeaders = createTokenHeader();
			if (authHeaders != null && authHeaders.length == 3) {
				httppost.addHeader("TokenType", authHeaders[0]);
				httppost.addHeader("Token", authHeaders[1]);
				httppost.addHeader("AuthProvider", authHeaders[2]);
			}
			httppost.addHeader("Content-Type", "application/json");
			StringEntity params = new StringEntity(json,"UTF-8");
			httppost.setEntity(params);
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			if(tryAgain && !(e instanceof SocketTimeoutException)){
				theresponse = doHTTPPostRequestWithTokenLongTimeout(url, json, false);
			}
			else{
				throw e;
			}
		}
		return theresponse;
	}
	
	// Builds an authenticated GET request; contentType may be null, in which case no Content-Type header is sent.
	public static HttpGet setupHTTPGetRequest(String url, String contentType) {
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		httpget.addHeader("ApiKey", C.Server.API_KEY);
		httpget.addHeader("DeviceId", getDeviceId());
		if(contentType!=null) httpget.addHeader("Content-Type", contentType);
		// Unlike the one-argument setupHTTPGetRequest, this adds the three token headers, so use
		// it for GETs that must carry the token.
		String[] authHeaders = createTokenHeader();

		if (authHeaders != null && authHeaders.length == 3) {
			httpget.addHeader("TokenType", authHeaders[0]);
			httpget.addHeader("Token", authHeaders[1]);
			httpget.addHeader("AuthProvider", authHeaders[2]);
		}

		return httpget;
	}

	/**
	 * Foreground default: standard timeouts and one retry allowed.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, String contentType) throws IOException {
		return doHTTPGetRequest(url, contentType, true, false);
	}
	
	/**
	 * GET with token headers. inBackground selects the _LONG timeout constants and is kept on the
	 * retry.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, String contentType, boolean tryAgain, boolean inBackground) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			if (inBackground) {
				HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT_LONG);
				HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT_LONG);
			}
			else {
				HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			}

			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("ApiKey", C.Server.API_KEY);
			// A null contentType sends no Content-Type header at all.
			if(contentType!=null) httpget.addHeader("Content-Type", contentType);

			String[] authHeaders = createTokenHeader();

			if (authHeaders != null && authHeaders.length == 3) {
				httpget.addHeader("TokenType", authHeaders[0]);
				httpget.addHeader("Token", authHeaders[1]);
				httpget.addHeader("AuthProvider", authHeaders[2]);
			}

			httpget.addHeader("DeviceId", getDeviceId());
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
		} catch (IOException e) {
			// Read timeouts are retried here too, unlike in the POST methods.
			if (tryAgain){
				theresponse = doHTTPGetRequest(url, contentType, false, inBackground);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}

	public static MyHttpResponse doHTTPGetDataRequest(String url, String contentType) throws IOException {
		return doHTTPGetDataRequest(url, contentType, true);
	}

	/**
	 * GET with token headers that returns the body as raw bytes instead of text.
	 */
	public static MyHttpResponse doHTTPGetDataRequest(String url, String contentType, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			// Stays null when the response has no entity, so callers then see null data.
			byte[] result = null;
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("ApiKey", C.Server.API_KEY);
			if(contentType!=null) httpget.addHeader("Content-Type", contentType);

			String[] authHeaders = createTokenHeader();

			if (authHeaders != null && authHeaders.length == 3) {
				httpget.addHeader("TokenType", authHeaders[0]);
				httpget.addHeader("Token", authHeaders[1]);
				httpget.addHeader("AuthProvider", authHeaders[2]);
			}

			httpget.addHeader("DeviceId", getDeviceId());
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				// The bytes are kept as they are instead of being decoded as UTF-8 text, so binary
				// content is not altered.
				result = convertStreamToByteArray(is);
			}
			httpclient.getConnectionManager().shutdown();
			// The text body is always the empty string, and the bytes are attached through
			// setData.
			theresponse = new MyHttpResponse(status, "");
			theresponse.setData(result);
		} catch (IOException e) {
			if (tryAgain){
				theresponse = doHTTPGetDataRequest(url, contentType, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}


	public static MyHttpResponse doHTTPPutRequest(String url, String json) throws IOException {
		return doHTTPPutRequest(url, json, true);
	}

	/**
	 * JSON PUT with token headers that also records a success flag based on the status.
	 */
	public static MyHttpResponse doHTTPPutRequest(String url, String json, boolean tryAgain) throws IOException {
		MyHttpResponse theresponse = null;
		try {
			String result = "";
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(my_httpParams);
			HttpPut httpput = new HttpPut(url);
			httpput.addHeader("Accept", "application/json");
			httpput.addHeader("ApiKey", C.Server.API_KEY);
			httpput.addHeader("DeviceId", getDeviceId());

			String[] authHeaders = createTokenHeader();
			if (authHeaders != null && authHeaders.length == 3) {
				httpput.addHeader("TokenType", authHeaders[0]);
				httpput.addHeader("Token", authHeaders[1]);
				httpput.addHeader("AuthProvider", authHeaders[2]);
			}

			httpput.addHeader("Content-Type", "application/json");
			httpput.setEntity(new StringEntity(json,"UTF-8"));
			HttpResponse response = httpclient.execute(httpput);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			httpclient.getConnectionManager().shutdown();
			theresponse = new MyHttpResponse(status, result);
			// Success is true only for 200 or 201. For example, a 204 or a 400 gives false, while
			// the body is still returned.
			if(status != 200 && status != 201) theresponse.setSuccess(false);
			else theresponse.setSuccess(true);
		} catch (IOException e) {
			// Retries on any IOException, including a read timeout, unlike the POST methods.
			if (tryAgain) {
				theresponse = doHTTPPutRequest(url, json, false);
			}
			else {
				throw e;
			}
		}
		return theresponse;
	}

	
	/**
	 * Reads the stream as UTF-8 text, line by line, and closes it.
	 * @param is stream to read
	 * @return the text read, each line followed by a newline
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// Decodes as UTF-8 whatever charset the server declares in its Content-Type.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine strips \n, \r or \r\n, and each line gets \n back. So "a\r\nb" becomes
			// "a\nb\n": line endings are normalised, a final newline is always added, and an empty
			// stream gives "".
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			// Closing the underlying stream is enough, because the reader holds no other resource,
			// and it runs even if a read fails.
			is.close();
		}
		return sb.toString();
	}

	/**
	 * Reads the whole stream into a byte array.
	 * @param is stream to read
	 * @return the bytes read
	 * @throws IOException
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		// Reads in chunks of up to 16384 bytes. read may return fewer, so only nRead bytes of each
		// chunk are copied. A 40000-byte body needs at least three reads, for example 16384, 16384
		// and 7232.
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		// Unlike convertStreamToString, this method leaves the stream open.
		return buffer.toByteArray();
	}
	
	/**
	 * Returns the stored device_id preference, or the empty string if none is stored. Every
	 * builder that sends ApiKey also calls this, so DeviceId is sent even when it is empty.
	 */
	public static String getDeviceId() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		return prefs.getString("device_id", "");
	}
	
	
	// Token is stored in 3 parts. With the Token_Type in the first element, the encrypted Token value in the second, 
		// and Auth_Provider in the next.
		// If the current user is logged in via Facebook or Google,
		// returns Token encrypted from the username and the Facebook or Google access token.
		// Otherwise, returns Token encrypted from username and password.
		private static String[] createTokenHeader() {
			// A fresh cipher and header set are built on every call, so a change of login state
			// applies from the next request built.
			MessageCipher cypher = new MessageCipher();
			String[] token = new String[3];
			boolean oauthUser = false;
			// OAuth login takes precedence over the stored username and password.
			if (OAuthUtils.isFacebookLoggedIn() || OAuthUtils.isGoogleLoggedIn()) {
				oauthUser = true;
			}
			
			if (oauthUser) {
				token[0] = "oauth";
				token[1] = "";
				token[2] = "";
				try {
					// Facebook is checked first, so it is used when both logins report active.
					if (OAuthUtils.isFacebookLoggedIn()) {
						// The provider is set before encrypting, so if encryption throws, the
						// headers go out with a provider but an empty Token.
						token[2] = "Facebook";
						// The plaintext is the username and the access token joined by a
						// semicolon; for example, user u1 with token xyz gives u1;xyz.
						token[1] = cypher.encrypt(Customer.getUserName() + ";" + OAuthUtils.getFacebookAccessToken(), "YOUR_CIPHER_KEY_");
					}
					else if (OAuthUtils.isGoogleLoggedIn()) {
						token[2] = "Google";
						token[1] = cypher.encrypt(Customer.getUserName() + ";" + OAuthUtils.getGoogleAccessToken(), "YOUR_CIPHER_KEY_");						
					}		
				} catch (InvalidKeyException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (NoSuchAlgorithmException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (NoSuchPaddingException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (InvalidAlgorithmParameterException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (IllegalBlockSizeException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (BadPaddingException e) {
						Logger.LOG("UbiC/HTTPUtils",
								"createTokenHeader(): " + e.toString());
						new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} 
			}
			else { // use username and password
				// Password login sends an empty TokenType and AuthProvider, and only Token carries
				// a value.
				token[0] = "";
				token[1] = "";
				token[2] = "";
				try {
					// Same semicolon-joined plaintext as the OAuth path, with the password in
					// place of the access token.
					token[1] = cypher.encrypt(Customer.getUserName() + ";" + Customer.getPassword(), "YOUR_CIPHER_KEY_");
				} catch (InvalidKeyException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (NoSuchAlgorithmException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (NoSuchPaddingException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (InvalidAlgorithmParameterException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (IllegalBlockSizeException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				} catch (BadPaddingException e) {
					Logger.LOG("UbiC/HTTPUtils",
							"createTokenHeader(): " + e.toString());
					new SystemReport(MellabexLib.app,e,"HTTPUtils", SystemReport.SEVERE);
				}
			}
			// Always a non-null array of length three, which is exactly what the callers' checks
			// require.
			return token;
		}

}
