/*
 * Volley JSON array request that adds a Bearer token from Session, uses a 60-second timeout with
 * one retry, and writes URLs and response bodies to the debug log. The response body is decoded
 * with the charset from its headers and parsed into a JSONArray together with its cache headers;
 * encoding or JSON failures become a ParseError. Two static helpers turn a VolleyError into either
 * a status-plus-message string or the raw JSON body.
 */
package com.daltetra.trmedit.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json array request that adds the session token to the request header
 * for authentication and sets its own retry policy
 */
public class CustomJsonArrayRequest extends JsonArrayRequest {


    public CustomJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // The initial timeout is 60000 ms with one retry; the backoff multiplier of 1.0 keeps the
        // retry's timeout at 60000 ms as well.
        DefaultRetryPolicy dfp=new DefaultRetryPolicy(60000,
                1,
                1.0F);
        this.setRetryPolicy(dfp);
        Settings.logDebug("Url "+url);

    }

    //get the headers from
    @Override
    public Map getHeaders() throws AuthFailureError {
        Map headers = new HashMap<>();
        // With no token, no Authorization header is sent.
        if (Session.getToken() != null) {
            headers.put("Authorization", "Bearer " + Session.getToken());
        }
        return headers;
    }

    //parse the response recevied so that we can get the cache response of the volley file
    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to Volley's default charset when Content-Type names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if(jsonString.length()>0) {
                Settings.logDebug("Url "+getUrl());
                Settings.logDebug("Response "+jsonString);
            }
            // An empty or non-array body fails to parse as a JSONArray and yields a ParseError.
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }


    /**
     * get error message from a response error: status code followed by the "message" field
     * @param error
     *
     */
    public static String getStringErrorMessage(VolleyError error){
       String messageError="";
        try {
            NetworkResponse networkResponse=error.networkResponse;
            // With no HTTP response, such as on a timeout or with no connection, a fixed text is
            // returned.
            if(networkResponse==null){
                return "Respuesta vacia";
            }

            // The body is decoded with the platform default charset.
            String responseBody=new String(error.networkResponse.data);
            JSONObject jsonObject=new JSONObject(responseBody);
            String message=jsonObject.get("message").toString();
            // The status code and message are joined without a separator, so 404 with "Not found"
            // gives "404Not found".
            messageError=String.valueOf(error.networkResponse.statusCode)+
                    message;
        } catch(JSONException jsonException) {
            jsonException.printStackTrace();
            // A body that is not JSON, or that lacks "message", falls back to the status code
            // alone.
            messageError=String.valueOf(error.networkResponse.statusCode);
        }catch (NullPointerException npe){
            // A null data array ends up here, and the method returns "".
            npe.printStackTrace();
        }
        return messageError;
    }


    /**
     * get the body of an error response as JSON
     * @param error
     * @return
     */
    public static JSONObject getJSONErrorResponse(VolleyError error){
        try {
            NetworkResponse networkResponse=error.networkResponse;
            // Returns null when there is no response, when the body is not a JSON object, or when
            // the data array is null.
            if(networkResponse==null){
                return null;
            }

            String responseBody=new String(error.networkResponse.data);
            return new JSONObject(responseBody);

        } catch(JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }catch (NullPointerException npe){
            npe.printStackTrace();
            return null;
        }

    }

}
