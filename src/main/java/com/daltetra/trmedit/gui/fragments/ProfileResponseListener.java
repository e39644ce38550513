/*
 * Success callback for the profile request queued after login; it hands the profile JSON to
 * LoginFragment.processProfileJSON, which replaces the session's current user.
 */
package com.daltetra.trmedit.gui.fragments;

import com.android.volley.Response;

import org.json.JSONObject;

class ProfileResponseListener implements Response.Listener<JSONObject> {

    final LoginFragment loginFragment;

    ProfileResponseListener(LoginFragment loginFragmentRef) {
        this.loginFragment = loginFragmentRef;
    }

    @Override
    public void onResponse(JSONObject response) {
        loginFragment.processProfileJSON(response);
    }
}
