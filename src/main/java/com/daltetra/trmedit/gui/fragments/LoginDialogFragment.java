/*
 * Runs a login dialog that checks the typed email, posts the credentials to the login endpoint
 * and, when a token comes back, stores it in Session before fetching the user's profile. The host
 * context must implement CallbacksListener, which onAttach enforces. onLoginSuccess fires as soon
 * as the token is stored, while the profile request is still pending. Error alerts appear only if
 * setActivity has been called, because every failure path checks activity before using AlertError.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.Validation;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment {

    public static final String TAG = "LoginDialogFragment";

    private CallbacksListener listener;

    private AppCompatActivity activity;
    private String mail;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removing the title and making the dialog non-cancelable means that only the cancel
        // button or a successful login closes it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);

        final TextView login = (TextView) view.findViewById(R.id.login_dialog_login);
        TextView cancel = (TextView) view.findViewById(R.id.login_dialog_cancel);
        login.setOnClickListener(clicked -> loginCallApi());
        cancel.setOnClickListener(clicked -> dismiss());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException at attach time when the host cannot receive
        // onLoginSuccess.
        if(!(context instanceof CallbacksListener))
            throw new RuntimeException(context.toString() + " must implement CallbacksListener");

        this.listener = (CallbacksListener)context;
    }
    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared on detach, so the host is not held after the dialog leaves it.
        listener = null;
    }
    /**
     * Used only to show error alerts; when it is never set, every failure, including an invalid
     * email, is silent.
     */
    public void setActivity(AppCompatActivity a){
        activity=a;
    }

    private void loginCallApi(){
        mail = ((CustomEditText)getView().findViewById(R.id.login_dialog_username)).getText().toString();
        // An invalid email stops here, before any request is queued or the progress dialog is
        // shown.
        if(!Validation.isValidEmail(mail)){
            //el email no es válido
            if(activity!=null)
                AlertError.showErrorMessage(activity, R.string.email_not_valid, true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user", mail);
        // The same password field is sent under both the password and confirmpass keys.
        params.put("password", ((CustomEditText)getView().findViewById(R.id.login_dialog_password)).getText().toString());
        params.put("confirmpass", ((CustomEditText)getView().findViewById(R.id.login_dialog_password)).getText().toString());
        // The progress dialog is dismissed at the start of both the success and error handlers of
        // the login request.
        final MyProgressDialog progress = new MyProgressDialog(getActivity());
        progress.show();
        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(
                URLList.getUrlEndpointNewApi("/v1/User/Login"),
                new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject SessionDataJson) {
                progress.dismiss();
                try {
                    // optString returns an empty string when the key is absent, so a missing token
                    // and an empty one both take the error branch.
                    if(!SessionDataJson.optString("token").toString().equals("")) {
                        Session.setToken(SessionDataJson.get("token").toString());
                        User currentUser = new User();
                        currentUser.setMail(mail);
                        // The profile request is only queued here. The lines after it run at once,
                        // so Session first holds a User with just the email, and
                        // processProfileJSON replaces it when the profile arrives.
                        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile"), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                processProfileJSON(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(activity!=null)
                                    AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                            }
                        }));
                        Session.setCurrentUser(currentUser);
                        // The host is told about the login, and the dialog closes, without waiting
                        // for the profile request.
                        listener.onLoginSuccess();
                        dismiss();
                    }else{
                        if(activity!=null){
                            AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                        }
                    }
                } catch (JSONException e) {
                    if(activity!=null)
                        AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progress.dismiss();
                if(activity!=null){
                    AlertError.showErrorMessage(activity, R.string.error_login_fail, true);
                }
            }
        }));
    }

    /**
     * Replaces the session user with one built from the profile JSON and passes a non-empty
     * Salesforce id to SalesforceTagsManager as the contact key. On a parse error it shows the
     * generic error and triggers a back press once that alert is dismissed.
     */
    final void processProfileJSON(JSONObject jsonObj){
        try {
            Session.setCurrentUser(new User(jsonObj));
            String idSalesForce = Session.getCurrentUser().getIdSalesForce();
            if(idSalesForce != null && !idSalesForce.equals("")){
                SalesforceTagsManager.changeContactKey(idSalesForce);
            }
        }catch(JSONException e){
            // The stack trace is printed only in debug mode; the user sees the alert in every
            // case.
            if(Settings.isDebugMode())
                e.printStackTrace();
            if(activity!=null) {
                AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                AlertError.dialogFragment.setOnDismissListener(() -> {
                    activity.onBackPressed();
                });
            }
        }
    }

    public interface CallbacksListener {
        /**
         * Called once the token is stored, possibly before the profile has loaded into Session.
         */
        void onLoginSuccess();
    }
}
