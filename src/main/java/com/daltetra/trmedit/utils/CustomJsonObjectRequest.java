/*
 * Wraps Volley's JSON object request so each call logs its URL and body through Settings.logDebug,
 * gets a longer retry timeout, and sends the stored Session token as a bearer Authorization
 * header. Responses are decoded with the charset named in their headers, and an empty body becomes
 * an empty JSONObject rather than a parse error. The two static helpers take the VolleyError given
 * to an error listener and read the server's JSON error body, one as a status-plus-message string,
 * the other as a JSONObject.
 */
package com.daltetra.trmedit.utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest{

	/**
	 * Variant with an explicit HTTP method; its retry timeout is 60000 ms, twice that of the other
	 * constructor, with Volley's default retry count and backoff.
	 */
	public CustomJsonObjectRequest(int method, String url, JSONObject requestJSON,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, requestJSON, listener, errorListener);
		this.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Settings.logDebug("Url ".concat(url));
		if(requestJSON != null)
			Settings.logDebug("Data sent ".concat(requestJSON.toString()));
	}

	/**
	 * Without a method argument, Volley's JsonObjectRequest uses GET when the body is null and
	 * POST otherwise; the timeout here is 30000 ms.
	 */
	public CustomJsonObjectRequest(String url, JSONObject requestJSON,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, requestJSON, listener, errorListener);
		this.setRetryPolicy(new DefaultRetryPolicy(
				30000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Settings.logDebug("Url ".concat(url));
		if(requestJSON != null)
			Settings.logDebug("Data sent ".concat(requestJSON.toString()));
	}
	
	@Override 
    public Map getHeaders() { 
		// Only the Authorization header is returned; with no stored token the map is empty.
		HashMap headers = new HashMap();
		if (Session.getToken() != null) {
			headers.put("Authorization", "Bearer " + Session.getToken());
		}
		return headers; 
    }

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		JSONObject jsonResponse;

		try {
			// The charset comes from the Content-Type header through HttpHeaderParser, which uses
			// its own default when none is given.
			String jsonString = new String(
					response.data,
					HttpHeaderParser.parseCharset(response.headers));

			//si la respuesta no contiene nada. quiere decir que todo ha ido bien en el server.
			if (jsonString.length() > 0) {
				Settings.logDebug("Url ".concat(getUrl()));
				Settings.logDebug("Response " + jsonString);
				jsonResponse = new JSONObject(jsonString);
			} else {
				// An empty body still succeeds, so listeners must handle a JSONObject with no
				// keys.
				jsonResponse = new JSONObject();
			}
			return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}


	/**
	 * Transforma la respuesta con el error del servidor en un mensaje con solo el error.
	 * @param error
	 * @return
	 */
	public static String getStringErrorMessage(VolleyError error) {
		String message = "";
	    try {
	        if(error.networkResponse != null){
	        	String errorResponse = new String(error.networkResponse.data);
	        	JSONObject json = new JSONObject(errorResponse);
	        	message = json.get("message").toString();
	        	// The status code is prefixed with no separator: status 400 with message "Bad
	        	// data" yields "400Bad data".
	        	message = String.valueOf(error.networkResponse.statusCode).concat(message);
	        } else {
	        	return "Respuesta vacia";
	        }
	    } catch (JSONException e1) {
	        e1.printStackTrace();
	        // Reached when the body is not JSON or lacks a "message" key; the result is then only
	        // the status code, e.g. "500".
	        message = String.valueOf(error.networkResponse.statusCode);
	    } catch (NullPointerException e1) {
	        e1.printStackTrace();
	    }
	    return message;
	}
	
	/**
	 * Transforma la respuesta del servidor en un JSON Object
	 * @param error
	 * @return
	 */
	public static JSONObject getJSONErrorResponse(VolleyError error) {
	    JSONObject json = null;
	    try {
	        // Returns null when there is no network response, and also when the body is not valid
	        // JSON, since json keeps its initial null.
	        if(error.networkResponse != null){
	        	String errorResponse = new String(error.networkResponse.data);
	        	json = new JSONObject(errorResponse);
	        } else {
	        	return null;
	        }
	    } catch (JSONException e1) {
	        e1.printStackTrace();
	    } catch (NullPointerException e1) {
	        e1.printStackTrace();
	    }
	    return json;
	}
}
