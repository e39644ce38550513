/*
 * Lets a signed-in user change their password: onCreateView binds three fields, and the host calls
 * saveData, which validates locally and then posts the old, new and repeated password to the
 * ChangePassword endpoint. A successful answer carries a new token, which replaces the session
 * token and stored password before the host is told through CallbacksListener. The host context
 * must implement that interface; it is bound in onAttach and dropped in onDetach, and the response
 * handlers check isAdded so no alert is shown once the fragment is gone.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    /* Constants */
    public static final String TAG = ChangePasswordFragment.class.getSimpleName();

    /* Interfaces */
    public interface CallbacksListener {
        void onChangePasswordDataSaved();
    }

    /* Listeners */
    private CallbacksListener listener;

    /**
     * Bound in onCreateView, so saveData may only be called once the view has been created.
     */
    private CustomEditText oldPasswd;
    private CustomEditText newPasswd;
    private CustomEditText repeatNewPasswd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile_change_password, container, false);

        oldPasswd = (CustomEditText) v.findViewById(R.id.old_password);
        newPasswd = (CustomEditText) v.findViewById(R.id.new_password);
        repeatNewPasswd = (CustomEditText) v.findViewById(R.id.repeat_new_password);

        return v;
    }


    /*
     * Lifecycle
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a context that does not implement CallbacksListener fails at once with a
        // RuntimeException naming the context.
        if (context instanceof CallbacksListener)
            listener = (CallbacksListener) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement CallbacksListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a late network answer does not notify a host that has gone.
        listener = null;
    }



    /**
     * Collects every problem instead of stopping at the first: a new password that fails
     * isValidPassword in either field and two fields that differ give two messages. An empty list
     * means the input may be sent; the old password is not checked here.
     */
    private ArrayList<String> validateData() {
        ArrayList<String> errors = new ArrayList<>();

        if (!Validation.isValidPassword(newPasswd.getText().toString()) ||
                !Validation.isValidPassword(repeatNewPasswd.getText().toString())) {
            errors.add(getString(R.string.password_char));
        }

        if( !newPasswd.getText().toString().equals(repeatNewPasswd.getText().toString())){
            errors.add( getString(R.string.password_not_equal));
        }
        return errors;
    }

    public void saveData() {

        ArrayList<String> errors = validateData();

        // All local errors are shown together in one alert, and nothing is sent.
        if (errors.size() > 0) {
            // Error
            AlertError.showErrorMessage((AppCompatActivity) getActivity(), errors, false);
        } else {

            final MyProgressDialog pg = new MyProgressDialog(getActivity());
            pg.show();

            // Field names for the old password, new password and confirmation, sent together as
            // one JSON object.
            Map<String, String> params = new HashMap<>();
            params.put("oldpass", oldPasswd.getText().toString());
            params.put("password", newPasswd.getText().toString());
            params.put("confirmpass", repeatNewPasswd.getText().toString());

            Response.Listener<JSONObject> success = response -> {
                pg.dismiss();

                // A reply without an "error" object counts as a failure; only code "0" with a
                // non-empty "token" counts as success, and any other code shows the generic error.
                JSONObject errorJSON = response.optJSONObject("error");
                if( errorJSON == null ) {
                    if (isAdded()) AlertError.showErrorMessage((AppCompatActivity)getActivity(), getString(R.string.error_generic_operation), true);
                }else {
                    String code = errorJSON.optString("code");
                    switch (code) {

                        case "0":
                            String newToken = response.optString("token");
                            if (StringUtils.isEmpty(newToken)) {
                                if (isAdded()) AlertError.showErrorMessage((AppCompatActivity)getActivity(), getString(R.string.error_generic_operation), true);
                                break;
                            }

                            // Replace Session token
                            Session.setToken(newToken);
                            // The password kept in Session is read from the field when the answer
                            // arrives, not when the request was sent.
                            Session.setPassword(newPasswd.getText().toString());
                            // The token is swapped before the host is notified, so anything it
                            // triggers already uses the new session. A screen left before the
                            // answer keeps the new token but has no host to notify.
                            if (listener != null) listener.onChangePasswordDataSaved();
                            break;

                        default:
                            if (isAdded()) AlertError.showErrorMessage((AppCompatActivity)getActivity(), getString(R.string.error_generic_operation), true);
                            break;
                    }
                }
            };

            Response.ErrorListener error = error1 -> {
                pg.dismiss();
                if (!isAdded()) return;
                // The error text "400PasswordIncorrect" from CustomJsonObjectRequest means the old
                // password was wrong; every other failure is reported as a rejected new password.
                if(CustomJsonObjectRequest.getStringErrorMessage(error1).equals("400PasswordIncorrect"))
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), getString(R.string.change_password_wrong_password), true);
                else
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), getString(R.string.change_password_bad_new_passwd), true);

            };

            String uri = URLList.getUrlEndpointNewApi("/v1/User/ChangePassword");
            CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(uri,new JSONObject(params), success, error );
            NetworkManagerNewApi.addToRequestQueue(jsonObjectRequest);
        }
    }
}
