/*
 * Puts the same registration form in a regular fragment whose host activity handles every outcome
 * through CallbacksListener. saveData, which is public and not called within this class, is the
 * entry point. It runs validate to copy the form into the name, mail, password and marketingOption
 * fields, then either calls callApi when there are no errors or passes the errors to
 * onRegisterFail. A successful response stores the token and a user with email and id in Session
 * before onRegistrationOK is called. Links in the legal notice either go to the host as URLs or
 * fetch privacy content, which formatPrivacyHtml renders as HTML.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.LinkTextHandler;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.Utils;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {
    public static final String TAG = RegistrationFragment.class.getSimpleName();

    /**
     * validate writes the form values and callApi reads them. id keeps the userId from the last
     * successful response.
     */
    private String name, mail, password, id;
    /**
     * 0 means no choice, 1 means yes and 3 means no.
     */
    private int marketingOption;
    private CallbacksListener listener;


    public interface CallbacksListener {
        void onRegistrationOK();

        void onRegisterFail(ArrayList<String> errors);

        void onLinkURLClicked(String url);

        void onShowMessage(String msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        CustomTextView customTextView = (CustomTextView) rootView.findViewById(R.id.registration_legal_warning);
        customTextView.setText(Html.fromHtml(getString(R.string.passenger_details_disclaimer)));
        LinkTextHandler handler = new LinkTextHandler();
        handler.setOnLinkListener(new LinkTextHandler.OnLinkListener() {
            @Override
            public void onURLClicked(String url) {
                // URL taps go straight to the host, which decides how to open them.
                listener.onLinkURLClicked(url);
            }

            @Override
            public void onOtherLinkClicked() {
                /* Get privacy data to show */
                CustomJsonObjectRequest jsonRequest = new CustomJsonObjectRequest(Request.Method.GET, URLList.getUrlPrivacyRegister(), new JSONObject(), response -> {
                    // A response can arrive after removal. getString and getActivity need an
                    // attached fragment, so the result is dropped then.
                    if (!isAdded()) return;
                    JSONObject privacyToShow = response.optJSONObject("data");
                    // When there is no "data" object, the built-in privacy text is shown.
                    String html = privacyToShow != null ? formatPrivacyHtml(privacyToShow) : getString(R.string.privacity_terms_register_text_layer);
                    // Display the html with the dialog
                    WebViewFragment.newInstanceHTML(html).show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                }, error -> {
                    if (!isAdded()) return;
                    // Any failure shows the same built-in privacy text.
                    WebViewFragment.newInstanceHTML(getString(R.string.privacity_terms_register_text_layer)).show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                });
                NetworkManagerNewApi.addToRequestQueue(jsonRequest);
            }
        });
        customTextView.setMovementMethod(handler);
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CallbacksListener makes attach throw, so the host
        // contract is enforced here.
        if (context instanceof CallbacksListener) {
            listener = (CallbacksListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CallbacksListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Builds an HTML page from an optional centered bold privacyTitle, then one section per entry
     * of the blocks array: a bold title, a description paragraph and, when hasLink is true, a "+
     * INFO" link.
     */
    public String formatPrivacyHtml(JSONObject retrivedJson) {
        String htmlToDisplay = "<html><meta charset=\"UTF-8\"><body>";

        try {
            htmlToDisplay = htmlToDisplay + "<div><center><p><b>" + retrivedJson.getString("privacyTitle") + "</b></p></center></div>";
        } catch (JSONException e) {
        }
        // A missing key in any block stops the loop. Earlier sections are kept and the closing
        // tags are still added. For blocks [complete, missing description], the output ends
        // "</section><section></body></html>".
        try {
            JSONArray arrayBlocks = retrivedJson.getJSONArray("blocks");

            for (int i = 0; i < arrayBlocks.length(); i++) {
                JSONObject blockTmp = arrayBlocks.getJSONObject(i);
                htmlToDisplay = htmlToDisplay + "<section>";
                String title = blockTmp.getString("title");
                String description = blockTmp.getString("description");
                htmlToDisplay = htmlToDisplay + "<p><b>" + title + "</b></p>";
                htmlToDisplay = htmlToDisplay + "<p>" + description + "</p>";
                if (blockTmp.getBoolean("hasLink")) {
                    String link = blockTmp.getString("link");
                    htmlToDisplay = htmlToDisplay + "<a href=\"" + link + "\"> + INFO</a>";
                }
                htmlToDisplay = htmlToDisplay + "</section>";
            }
        } catch (JSONException e) {
        }
        htmlToDisplay = htmlToDisplay + "</body></html>";
        return htmlToDisplay;
    }

    // REGISTRATION
    public void saveData() {
        // Validation has to run first because it fills the fields that callApi sends.
        ArrayList<String> errors = validate();
        if (errors.size() == 0) {
            callApi();
        } else {
            // The host receives the raw error strings and decides how to show them.
            listener.onRegisterFail(errors);
        }
    }

    public ArrayList<String> validate() {
        ArrayList<String> errors = new ArrayList<>();

        // getView is non-null only after onCreateView, so validate must run while the view exists.
        CustomEditText nameView = (CustomEditText) getView().findViewById(R.id.form_user_name_et);
        CustomEditText mailView = (CustomEditText) getView().findViewById(R.id.form_user_mail_et);
        CustomEditText mailRepeatView = (CustomEditText) getView().findViewById(R.id.form_user_repeatmail_et);
        CustomEditText passwordView = (CustomEditText) getView().findViewById(R.id.form_user_password_et);
        CustomEditText passwordRepeatView = (CustomEditText) getView().findViewById(R.id.form_user_repeatpassword_et);

        name = nameView.getText().toString();
        mail = mailView.getText().toString();
        password = passwordView.getText().toString();

        // EMAIL
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            errors.add(getResources().getString(R.string.email_not_valid));
        }
        if (!mail.equals(mailRepeatView.getText().toString())) {
            errors.add(getResources().getString(R.string.email_not_equal));
        }
        // PASSWORD
        if (password.length() < 6) {
            errors.add(getResources().getString(R.string.password_length));
        }
        // Requires at least one lowercase and one uppercase letter in six or more characters.
        // "Abcdef" passes, while "abcdef" fails only this rule.
        if (!Pattern.compile("(?=.*?[a-z])(?=.*?[A-Z]).{6,}").matcher(password).matches()) {
            errors.add(getResources().getString(R.string.password_char));
        }
        if (!password.equals(passwordRepeatView.getText().toString())) {
            errors.add(getResources().getString(R.string.password_not_equal));
        }

        // MARKETING OPTION
        marketingOption = 0;
        RadioButton marketingYes = (RadioButton) getView().findViewById(R.id.registration_advise_yes);
        if (marketingYes != null) {
            if (marketingYes.isChecked()) {
                marketingOption = 1;
            }
        }
        RadioButton marketingNo = (RadioButton) getView().findViewById(R.id.registration_advise_no);
        if (marketingNo != null) {
            if (marketingNo.isChecked()) {
                marketingOption = 3;
            }
        }


        // Adds the error when neither radio button is checked or present.
        if (marketingOption == 0) {
            errors.add(getResources().getString(R.string.choose_spam_option));
        }

        return errors;
    }

    public void callApi() {
        final MyProgressDialog progress = new MyProgressDialog(getActivity());
        progress.show();
        // Call Api
        HashMap<String, Object> endPointParams = new HashMap<>();
        endPointParams.put("name", name);
        endPointParams.put("user", mail);
        endPointParams.put("pass", password);
        // Sends the same value as pass, because validate has already matched the repeated field.
        endPointParams.put("confirmpass", password);
        endPointParams.put("marketingoption", Utils.getMarketingValue(marketingOption));
        CustomJsonObjectRequest jsonRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/Register"), new JSONObject(endPointParams), response -> {
            // Closed before parsing, so it goes away on every response path.
            progress.dismiss();
            try {
                // A non-empty token or a non-empty userId counts as success. get throws for an
                // absent key and sends control to the catch. If token is non-empty, the userId key
                // is not read here. If both are empty, nothing further happens.
                if (!response.get("token").toString().equals("") || !response.get("userId").toString().equals("")) {
                    SalesforceTagsManager.addTagStatic("Registrado");
                    Session.setToken(response.get("token").toString());
                    User currentUser = new User();
                    currentUser.setMail(mail);
                    // optString gives "" when userId is absent, so the stored user can have an
                    // empty id.
                    id = response.optString("userId").toString();
                    currentUser.setId(id);
                    Session.setCurrentUser(currentUser);
                    // After detach the listener is null, yet the session has still been updated.
                    if (listener != null) listener.onRegistrationOK();
                }
            } catch (JSONException e) {
                if (Settings.isDebugMode()) {
                    e.printStackTrace();
                }
                // Parse failures reach the host as a message string, while network failures show
                // an alert directly.
                if (listener != null) listener.onShowMessage(getString(R.string.error_generic_operation));
            }
        }, error -> {
            progress.dismiss();
            // The error is logged before the isAdded check, so failures are logged even after the
            // fragment is removed.
            Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
            if (!isAdded()) return;
            // The exact text "400UserNameAlreadyExist" picks the email-in-use alert, and other
            // errors get the generic one. These casts require the host to be an AppCompatActivity.
            if (CustomJsonObjectRequest.getStringErrorMessage(error).equals("400UserNameAlreadyExist")) {
                AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.registration_error_email_in_use, true);
            } else {
                AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
            }
        });
        NetworkManagerNewApi.addToRequestQueue(jsonRequest);
    }
}
