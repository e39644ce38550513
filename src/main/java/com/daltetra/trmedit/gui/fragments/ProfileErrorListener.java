/*
 * Error callback passed with the profile request that is queued after a successful login; it keeps
 * a reference to the LoginFragment that sent the request.
 */
package com.daltetra.trmedit.gui.fragments;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileErrorListener implements Response.ErrorListener {


    final LoginFragment loginFragment;

    ProfileErrorListener(LoginFragment loginFragmentRef) {
        this.loginFragment = loginFragmentRef;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
