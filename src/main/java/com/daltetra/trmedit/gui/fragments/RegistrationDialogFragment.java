/*
 * Collects a name, email, password and marketing choice in a non-cancellable dialog and registers
 * the user with a POST to the user registration endpoint. The register button runs validate, which
 * copies the form into the name, mail, password and marketingOption fields, and only when validate
 * finds no errors does callApi send those fields, so the two must run in that order. On success
 * the token and a user holding the email are stored in Session, the host activity is told through
 * CallbacksListener, and the dialog closes. A link in the legal notice either opens a URL in
 * WebViewActivity or fetches privacy content, which formatPrivacyHtml renders for an HTML dialog.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.activities.WebViewActivity;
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

public class RegistrationDialogFragment extends DialogFragment {
    public static final String TAG = RegistrationDialogFragment.class.getSimpleName();

    /**
     * validate fills these and callApi reads them. They keep the last typed values even when
     * validation failed.
     */
    private String name, mail, password;
    /**
     * 0 means no choice, 1 means the yes button and 3 means the no button, as set in validate.
     */
    private int marketingOption;
    /**
     * Set from the host in onAttach and cleared in onDetach.
     */
    private CallbacksListener listener;
    /**
     * Only setActivity assigns this. callApi shows its error alerts on it, and while it is null
     * the error listener shows nothing.
     */
    private AppCompatActivity activity;

    public interface CallbacksListener {
        void onRegistrationSuccess();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_dialog, container, false);
        TextView registrationBtn = rootView.findViewById(R.id.registration_dialog_register);
        TextView cancelBtn = rootView.findViewById(R.id.registration_dialog_cancel);
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> errors = validate();
                // Example: mismatched emails and the password "abc" give three errors (email
                // mismatch, length, character mix), each followed by a newline, shown together in
                // one alert.
                if (errors.size() == 0) {
                    callApi();
                } else {
                    String errorMessage = "";
                    for (String error : errors) {
                        errorMessage = errorMessage.concat(error).concat("\n");
                    }
                    // The host must be an AppCompatActivity for this cast to succeed.
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), errorMessage, false);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CustomTextView customTextView = (CustomTextView) rootView.findViewById(R.id.registration_legal_warning);
        // Html.fromHtml turns the disclaimer's markup into spans, and LinkTextHandler then routes
        // taps on its links to the listener below.
        customTextView.setText(Html.fromHtml(getString(R.string.passenger_details_disclaimer)));
        LinkTextHandler handler = new LinkTextHandler();
        handler.setOnLinkListener(new LinkTextHandler.OnLinkListener() {
            @Override
            public void onURLClicked(String url) {
                // Opens the tapped URL in WebViewActivity with an empty title extra.
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("__EXTRA_URL", url);
                intent.putExtra("__EXTRA_TITLE", "");
                startActivity(intent);
            }

            @Override
            public void onOtherLinkClicked() {
                /* Get privacy data to show */
                CustomJsonObjectRequest jsonRequest = new CustomJsonObjectRequest(Request.Method.GET, URLList.getUrlPrivacyRegister(), new JSONObject(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The request can finish after the fragment is removed. getString and
                        // getActivity need an attached fragment, so the result is dropped in that
                        // case.
                        if (!isAdded()) return;
                        JSONObject privacyToShow = response.optJSONObject("data");
                        // When the response has no "data" object, the built-in privacy text
                        // resource is shown instead.
                        String html = privacyToShow != null ? formatPrivacyHtml(privacyToShow) : getString(R.string.privacity_terms_register_text_layer);
                        // Display the html with the dialog
                        WebViewFragment.newInstanceHTML(html).show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or server failure shows the same built-in privacy text.
                        if (!isAdded()) return;
                        WebViewFragment.newInstanceHTML(getString(R.string.privacity_terms_register_text_layer)).show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                    }
                });
                NetworkManagerNewApi.addToRequestQueue(jsonRequest);
            }
        });
        customTextView.setMovementMethod(handler);
        return rootView;
    }


    /**
     * Builds an HTML page from a privacyTitle and a blocks array. Each block becomes a section
     * with a bold title, a description paragraph and, when hasLink is true, a "+ INFO" anchor to
     * its link.
     */
    public String formatPrivacyHtml(JSONObject retrivedJson) {
        String htmlToDisplay = "<html><meta charset=\"UTF-8\"><body>";

        // A missing title only drops the heading; the blocks are still read.
        try {
            htmlToDisplay = htmlToDisplay + "<div><center><p><b>" + retrivedJson.getString("privacyTitle") + "</b></p></center></div>" ;
        } catch (JSONException e) {
        }
        // A missing key in any block ends the loop there. Earlier sections are kept and the body
        // is still closed below. For blocks [complete, missing description], the output ends
        // "</section><section></body></html>".
        try {
            JSONArray arrayBlocks = retrivedJson.getJSONArray("blocks");

            for (int i = 0; i < arrayBlocks.length(); i++) {
                JSONObject blockTmp = arrayBlocks.getJSONObject(i);
                htmlToDisplay = htmlToDisplay + "<section>";
                String title = blockTmp.getString("title");
                String description = blockTmp.getString("description");
                htmlToDisplay = htmlToDisplay + "<p><b>" + title + "</b></p>";
                htmlToDisplay = htmlToDisplay  + "<p>" + description + "</p>";
                // A block without hasLink, or with hasLink true but no link, also stops the loop
                // at this point.
                if (Boolean.valueOf(blockTmp.getBoolean("hasLink"))) {
                    String link = blockTmp.getString("link");
                    htmlToDisplay = htmlToDisplay + "<a href=\"" + link + "\"> + INFO</a>";
                }
                htmlToDisplay = htmlToDisplay  + "</section>";
            }
        } catch (JSONException e) {
        }
        htmlToDisplay = htmlToDisplay + "</body></html>";
        return htmlToDisplay;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every host must implement CallbacksListener; attaching to any other context throws.
        if (context instanceof CallbacksListener) {
            listener = (CallbacksListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CallbacksListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        listener = null;
    }

    /**
     * Must be called by the host before registration, or the error alerts in callApi have no
     * activity to show on.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }


    // REGISTRATION
    public ArrayList<String> validate() {
        // Every check runs instead of stopping at the first failure, so the user sees all problems
        // at once.
        ArrayList<String> errors = new ArrayList<>();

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
        // The comparison is exact, so a difference in case or a trailing space counts as a
        // mismatch.
        if (!mail.equals(mailRepeatView.getText().toString())) {
            errors.add(getResources().getString(R.string.email_not_equal));
        }
        // PASSWORD
        if (password.length() < 6) {
            errors.add(getResources().getString(R.string.password_length));
        }
        // The lookaheads require at least one lowercase and one uppercase ASCII letter in six or
        // more characters. "abcdef" passes the length check but fails here, which adds one error.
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
        // Checked after the yes button, so if both were checked the no button's 3 wins.
        RadioButton marketingNo = (RadioButton) getView().findViewById(R.id.registration_advise_no);
        if (marketingNo != null) {
            if (marketingNo.isChecked()) {
                marketingOption = 3;
            }
        }


        // Adds this error when neither button is checked or neither is found in the layout,
        // because the value then stays 0.
        if (marketingOption == 0) {
            errors.add(getResources().getString(R.string.choose_spam_option));
        }

        return errors;
    }

    public void callApi() {
        // Stays visible until one of the response listeners dismisses it.
        final MyProgressDialog progress = new MyProgressDialog(getActivity());
        progress.show();
        // Call Api
        HashMap<String, Object> endPointParams = new HashMap<>();
        endPointParams.put("name", name);
        endPointParams.put("user", mail);
        endPointParams.put("pass", password);
        // Sends the same value as pass, because validate has already required the repeated
        // password to match.
        endPointParams.put("confirmpass", password);
        // The raw 0, 1 or 3 is converted by Utils.getMarketingValue before it is sent.
        endPointParams.put("marketingoption", Utils.getMarketingValue(marketingOption));
        // Captured now because onDetach can clear the field before the response arrives.
        final CallbacksListener callbacksListener = listener;
        CustomJsonObjectRequest jsonRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/Register"), new JSONObject(endPointParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing token key throws and lands in the catch, and an empty token goes
                    // to the else branch. Both cases show the generic error.
                    if (!response.get("token").toString().equals("")) {
                        SalesforceTagsManager.addTagStatic("Registrado");

                        Session.setToken(response.get("token").toString());
                        User currentUser = new User();
                        currentUser.setMail(mail);
                        Session.setCurrentUser(currentUser);

                        progress.dismiss();
                        // The host is told first, and only then does the dialog close.
                        callbacksListener.onRegistrationSuccess();
                        dismiss();
                    } else {
                        progress.dismiss();
                        AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                    }
                } catch (JSONException e) {
                    if (Settings.isDebugMode()) {
                        e.printStackTrace();
                    }
                    progress.dismiss();
                    AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                if (activity != null) {
                    // The exact error text "400UserNameAlreadyExist" selects the email-in-use
                    // message; any other failure gets the generic one.
                    if (CustomJsonObjectRequest.getStringErrorMessage(error).equals("400UserNameAlreadyExist")) {
                        AlertError.showErrorMessage(activity, R.string.registration_error_email_in_use, true);
                    } else {
                        AlertError.showErrorMessage(activity, R.string.error_generic_operation, true);
                    }
                }
            }
        });
        NetworkManagerNewApi.addToRequestQueue(jsonRequest);
    }
}
