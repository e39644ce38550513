/*
 * Turns Volley's success and error callbacks into three app-level events. A network failure
 * reports the HTTP status, or -1 when no response arrived. A JSON reply is judged by its "code"
 * field: 0 and 660 count as success, and the nested "response" object, when present, becomes the
 * payload.
 */
package com.daltetra.trmedit.comm;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.utils.Settings;

import org.json.JSONObject;

public abstract class CommListener implements Response.Listener<JSONObject>, Response.ErrorListener{
	
	public abstract void onCommStart ();
	public abstract void onCommSuccess (Object object);
	public abstract void onCommError (int code, String msg);
	
	@Override
	public void onErrorResponse(VolleyError error) {
        if(error != null && error.networkResponse != null){
        	Log.e("PRUEBA", new String(error.networkResponse.data));
        	onCommError(error.networkResponse.statusCode,error.getMessage());
        }else{
        	onCommError(-1, error != null ? error.getMessage() : null);
		}
	}

	@Override
	public void onResponse(JSONObject response) {

        Settings.logDebug(" - response: " + response.toString());
		// optInt yields 0 when "code" is absent, so a reply without that field is treated as
		// success.
		int code=response.optInt("code");
		
		// 0 is success, 660 is also handled as success
		if (code == 0 || code == 660){
			JSONObject data= response.optJSONObject("response");
			onCommSuccess(data!=null ? data : response);
		}
		else
			onCommError(code, response.optString("msg"));
	}
}
