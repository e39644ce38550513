/*
 * Drives the sign-in screen: the entered mail and password are posted to the login endpoint, and a
 * returned token leads to storing the token, password, mail and a provisional user in Session
 * before the host is told through CallbacksListener.onLogin. A profile request is queued at the
 * same time, and its response comes back through ProfileResponseListener into processProfileJSON,
 * which replaces the provisional user. When Session already holds a mail and password, a biometric
 * prompt is shown as soon as the view exists, and a successful scan replays the same login call.
 * The host activity must implement CallbacksListener, which onAttach checks before any view is
 * built.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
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
import com.daltetra.trmedit.utils.fingerprint.FingerPrintHelper;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen
 */
public class LoginFragment extends Fragment {

    public static final String TAG = "LoginFragment";

    private CustomEditText customEditTextMail;
    private CustomEditText customEditTextPassword;
    /**
     * Written by loginCallApi and rememberPassword, and read later inside the login response
     * lambda, so the user built there gets the mail that was sent rather than whatever the field
     * holds by then.
     */
    private String mail;
    /**
     * userId taken from the login response; empty when the response has no such key.
     */
    private String id;
    /**
     * Host activity, set in onAttach and cleared in onDetach; all three button actions and the
     * login success path call into it.
     */
    private CallbacksListener listener;
    /**
     * Built in setupBiometricAuth, which runs once per created view.
     */
    private FingerPrintHelper fingerPrintHelper;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        customEditTextMail = (CustomEditText) view.findViewById(R.id.login_username);
        customEditTextPassword = (CustomEditText) view.findViewById(R.id.login_password);

        Button btnRegistration = (Button) view.findViewById(R.id.login_registration);
        // Each button is wired only if the inflated layout contains it, so a layout without one of
        // them does not crash here.
        if (btnRegistration != null) {
            btnRegistration.setOnClickListener(v -> listener.onRegister());
        }

        Button btnGoOn = (Button) view.findViewById(R.id.login_goon);
        if (btnGoOn != null) {
            btnGoOn.setOnClickListener(v -> {

                String password = ((CustomEditText) getView().findViewById(R.id.login_password)).getText().toString();
                String mail = ((CustomEditText) getView().findViewById(R.id.login_username)).getText().toString();

                if ("".equals(password) || "".equals(mail) || password == null || mail == null) {
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_login_fail, true);
                } else {
                    loginCallApi();
                }
            });
        }

        final ImageView remember_button_curve = (ImageView) view.findViewById(R.id.login_remember_button_curve);
        final Button btnRemember = (Button) view.findViewById(R.id.login_remember);

        if (btnRemember != null) {

            // A touch listener is used instead of a click listener so the button and its curve
            // image switch to the pressed look together on ACTION_DOWN and back on ACTION_UP. The
            // action itself runs on ACTION_UP, and returning true consumes every event so no
            // separate click is delivered.
            btnRemember.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    remember_button_curve.setBackgroundResource(R.drawable.img_remember_button_pressed);
                    btnRemember.setBackgroundResource(R.color.color_d00907);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    remember_button_curve.setBackgroundResource(R.drawable.img_remember_button_default);
                    btnRemember.setBackgroundResource(R.color.color_f91816);
                    rememberPassword();
                }
                return true;
            });
        }

        final ImageView continue_button_curve = (ImageView) view.findViewById(R.id.login_continue_button_curve);
        final Button btnNoReg = (Button) view.findViewById(R.id.login_noreg);

        if (btnNoReg != null) {

            // Same pressed-look handling as the remember button, but release hands control to the
            // host through onContinueWithoutLogin.
            btnNoReg.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    continue_button_curve.setBackgroundResource(R.drawable.img_continue_button_pressed);
                    btnNoReg.setBackgroundResource(R.color.color_d00907);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    continue_button_curve.setBackgroundResource(R.drawable.img_continue_button_default);
                    btnNoReg.setBackgroundResource(R.color.color_f91816);
                    listener.onContinueWithoutLogin();
                }
                return true;
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done after the view exists because a successful scan calls loginWithFingerPrint, which
        // writes into the two edit texts.
        setupBiometricAuth();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that does not implement the interface fails here with a RuntimeException, at
        // attach time rather than on the first button press.
        if (context instanceof CallbacksListener) {
            listener = (CallbacksListener) context;
        } else {
            throw new RuntimeException(context.toString() + " " +
                    "must implement CallbacksListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void setupBiometricAuth() {
        // Only success is overridden, and it starts the stored-credential login.
        fingerPrintHelper = new FingerPrintHelper(this, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                loginWithFingerPrint();
            }
        });
        // The prompt appears only when both a mail and a password are stored and non-empty, such
        // as after a successful loginCallApi, which saves both.
        if (Session.getMail() != null && !Session.getMail().isEmpty() &&
                Session.getPassword() != null && !Session.getPassword().isEmpty()) {
            fingerPrintHelper.authenticate();
        }
    }

    private void loginCallApi() {
        // The dialog stays up until one of the two request callbacks below dismisses it.
        final MyProgressDialog dialog = new MyProgressDialog(getActivity());
        dialog.show();

        mail = customEditTextMail.getText().toString();

        // Request body becomes {"User": mail, "Password": password}, with both values read from
        // the edit texts at call time.
        final HashMap<String, String> credentialsHashMap = new HashMap<>();
        credentialsHashMap.put("User", mail);
        credentialsHashMap.put("Password", customEditTextPassword.getText().toString());

        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/Login"),
                new JSONObject(credentialsHashMap),
                (Response.Listener<JSONObject>) response -> {

                    try {
                        // optString returns "" when "token" is missing, so an absent token and an
                        // empty token both count as wrong credentials.
                        if (response.optString("token").toString().equals("")) {
                            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.login_login_wrong, true);
                        } else {
                            Session.setToken(response.get("token").toString());
                            // Saving the password together with the mail (set below) is what lets
                            // setupBiometricAuth offer fingerprint login on later visits.
                            Session.setPassword(customEditTextPassword.getText().toString());
                            // This provisional user carries only the mail and id. Volley delivers
                            // the profile response later on the main thread, so onLogin below
                            // always runs before processProfileJSON replaces this user.
                            User user = new User();
                            user.setMail(mail);
                            NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile"),
                                    null,
                                    new ProfileResponseListener(LoginFragment.this),
                                    new ProfileErrorListener(LoginFragment.this)));

                            id = response.optString("userId").toString();
                            Log.d("Se recibe el id: ", id);
                            user.setId(id);
                            Session.setCurrentUser(user);
                            Session.setMail(mail);
                            listener.onLogin();
                        }
                        // Dismissed after either branch; the catch block below dismisses
                        // separately because it skips this line.
                        dialog.dismiss();
                    } catch (JSONException e) {
                        dialog.dismiss();
                        if (Settings.isDebugMode()) {
                            e.printStackTrace();
                        }
                        // A JSON failure while reading the response is shown as the same
                        // wrong-login message.
                        AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.login_login_wrong, true);
                    }


                },
                error -> {
                    // Network or HTTP failures show the generic login-failed message, not the
                    // wrong-credentials one.
                    dialog.dismiss();
                    Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                    AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.error_login_fail, true);
                }));
    }

    /**
     * Package-private so ProfileResponseListener can call it. It replaces the session user with
     * one built from the full profile JSON and, when that user has a non-empty Salesforce id,
     * switches the Salesforce contact key to it. If the JSON cannot be parsed, an error is shown,
     * and closing that dialog navigates back.
     */
    final void processProfileJSON(JSONObject response) {
        try {
            Session.setCurrentUser(new User(response));
            String idSalesForce = Session.getCurrentUser().getIdSalesForce();
            if (idSalesForce != null && !idSalesForce.equals("")) {
                SalesforceTagsManager.changeContactKey(idSalesForce);
            }
        } catch (JSONException e) {
            if (Settings.isDebugMode()) {
                e.printStackTrace();
            }
            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.error_generic_operation, true);
            // The listener is set on AlertError.dialogFragment right after showErrorMessage, so
            // this relies on that call having just stored the dialog it shows.
            AlertError.dialogFragment.setOnDismissListener(() -> LoginFragment.this.getActivity().onBackPressed());
        }
    }

    private void rememberPassword() {

        mail = ((CustomEditText) getView().findViewById(R.id.login_username)).getText().toString();

        // The mail format is checked locally first, so a malformed address never reaches the
        // server.
        if (Validation.isValidEmail(mail)) {
            rememberPasswordCallApi();

        } else {
            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.email_not_valid, false); //INCORRECT MAIL FORMAT
        }

    }

    private void rememberPasswordCallApi() {
        final MyProgressDialog dialog = new MyProgressDialog(getActivity());
        dialog.show();

        final HashMap<String, String> credentialsHashMap = new HashMap<>();
        // Body is {"mailToSend": mail}, read from the field again rather than from the mail field
        // of this class.
        credentialsHashMap.put("mailToSend", ((CustomEditText) getView().findViewById(R.id.login_username)).getText().toString());

        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/RememberPassword"),
                new JSONObject(credentialsHashMap),
                (Response.Listener<JSONObject>) response -> {
                    dialog.dismiss();
                    // Success is reported through the same dialog helper used for errors, with the
                    // new-password message.
                    AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.new_password_generated, true);
                },
                error -> {
                    dialog.dismiss();
                    Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                    // The error body decides the message. For a body of {"code": 3}, optString
                    // turns the number into "3", which gives email_not_valid. "500", any other
                    // code, or a missing body (errorCode stays "") all show
                    // error_generic_operation.
                    JSONObject errorResponse = CustomJsonObjectRequest.getJSONErrorResponse(error);
                    // Without an error body the generic message is shown
                    String errorCode = "";
                    if (errorResponse != null) {
                        errorCode = errorResponse.optString("code");
                    }

                    switch (errorCode) {
                        case "3":
                            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.email_not_valid, true);
                            break;
                        case "500":
                            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.error_generic_operation, true);
                            break;
                        default:
                            AlertError.showErrorMessage(((AppCompatActivity) getActivity()), R.string.error_generic_operation, true);
                    }

                }));
    }


    private void loginWithFingerPrint() {
        // loginCallApi reads its credentials from the two edit texts, so the stored ones are
        // written into them first.
        customEditTextMail.setText(Session.getMail());
        customEditTextPassword.setText(Session.getPassword());
        loginCallApi();
    }

    /**
     * Implemented by the host activity: onLogin after a token is received, onContinueWithoutLogin
     * from the no-registration button, and onRegister from the registration button.
     */
    public interface CallbacksListener {
        void onLogin();

        void onContinueWithoutLogin();

        void onRegister();
    }
}
