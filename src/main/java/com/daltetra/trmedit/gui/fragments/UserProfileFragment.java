/*
 * Shows the signed-in user's profile and keeps it current. Each time the fragment resumes, it
 * requests the GetProfile endpoint behind a progress dialog, parses the reply into a User, stores
 * that user in Session and refreshes the name, email, bonus button and marketing-preferences link.
 * The buttons pass clicks to the host activity through CallbacksListener, which onAttach requires
 * and onDetach clears. When the request or the parse fails, a generic error is shown and
 * dismissing it triggers a back press.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    public static final String TAG = "UserProfileFragment";

    /**
     * Set in onAttach and cleared in onDetach; the button lambdas read this field when clicked,
     * not when created.
     */
    private CallbacksListener listener;

    private TextView userTextView;
    private TextView emailTextView;
    private TextView tvLinkPreferencesMarketingCloud;

    // Se define la interfaz de callbacks que debe implementar la activity
    public interface CallbacksListener {
        void onUserProfileChangePassword();

        void onUserProfilePersonalData();

        void onUserProfileBonusData();

        void onUserProfileFinancialData();

        void onLogout();
    }

    // *********************************************************************************************
    // * FRAGMENT LIFE-CYCLE
    // *********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_profile, parent, false);
        userTextView = (TextView) view.findViewById(R.id.user_profile_name);
        if (userTextView != null) {
            // This fixed initial text shows until updateData replaces it with the fetched form
            // title.
            userTextView.setText("usuario");
        }
        emailTextView = (TextView) view.findViewById(R.id.user_profile_email);
        if (emailTextView != null) {
            emailTextView.setText("usuario@correo.example");
        }

        View button = view.findViewById(R.id.user_profile_change_password);
        // Each lambda reads listener at click time, so it uses the activity from the latest
        // onAttach.
        button.setOnClickListener(v -> listener.onUserProfileChangePassword());

        button = view.findViewById(R.id.user_profile_personal_data);
        button.setOnClickListener(v -> listener.onUserProfilePersonalData());

        button = view.findViewById(R.id.user_profile_bonus_data);
        button.setOnClickListener(v -> listener.onUserProfileBonusData());

        button = view.findViewById(R.id.user_profile_financial_data);
        button.setOnClickListener(v -> listener.onUserProfileFinancialData());

        button = view.findViewById(R.id.user_profile_logout);
        button.setOnClickListener(v -> listener.onLogout());

        tvLinkPreferencesMarketingCloud = view.findViewById(R.id.link_preferences_marketing_cloud);

        // Builds the link from whatever user Session already holds; a null user falls back to the
        // without-link string until the fetch completes.
        setLinkPreferencesMarketingCloud(Session.getCurrentUser());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Nos aseguramos que la activity en la que se muestra el fragment implementa la interfaz CallbacksListener
        if (context instanceof CallbacksListener) {
            this.listener = (CallbacksListener) context;
        } else {
            // Failing here surfaces a host that lacks the interface at attach time rather than at
            // the first button click.
            throw new RuntimeException(context.toString()
                    + " must implement CallbacksListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new dialog is created on every resume; both response paths dismiss it.
        MyProgressDialog dialog = new MyProgressDialog(getActivity());
        dialog.show();

        // Creamos la petición
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                URLList.getUrlEndpointNewApi("/v1/User/GetProfile"),
                null,
                (Response.Listener<JSONObject>) (object) -> {
                    // Nos aseguramos que el dialog de loading se elimina correctamente
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Procesamos el JSON del perfil del usuario
                    processProfileJSON(object);
                },
                (error) -> {
                    // Nos aseguramos que el dialog de loading se elimina correctamente
                    dialog.dismiss();
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(),
                            R.string.error_generic_operation, true);
                    // The listener is set on the dialog fragment AlertError exposes after showing
                    // the message, so closing the error takes the user back.
                    AlertError.dialogFragment.setOnDismissListener(() -> {
                        getActivity().onBackPressed();
                    });
                }
        );

        // Boom! Listo para ser enviada ;)
        NetworkManagerNewApi.addToRequestQueue(request);
    }

    // *********************************************************************************************
    // * LOGIC
    // *********************************************************************************************

    private void processProfileJSON(JSONObject object) {
        try {
            // The User constructor parses the JSON and can throw JSONException, which sends
            // control to the catch block below.
            User currentUser = new User(object);
            Session.setCurrentUser(currentUser);
            // The id is read back through Session after storing; the contact key is changed only
            // for a non-null, non-empty id.
            String idSalesforce = Session.getCurrentUser().getIdSalesForce();
            if (idSalesforce != null && !idSalesforce.equals("")) {
                SalesforceTagsManager.changeContactKey(idSalesforce);
            }
            // Runs after Session is updated, so the screen and Session hold the same user.
            updateData(currentUser);
        } catch (JSONException e) {
            if (Settings.isDebugMode()) {
                // Stack traces are printed only in debug mode; the error dialog appears either
                // way.
                e.printStackTrace();
            }
            AlertError.showErrorMessage((AppCompatActivity) getActivity(),
                    R.string.error_generic_operation, true);
            AlertError.dialogFragment.setOnDismissListener(() -> {
                getActivity().onBackPressed();
            });
        }
    }

    public void updateData(User user) {
        // A null view means the response arrived with no view present, so there are no widgets to
        // update.
        if (getView() == null) {
            return;
        }
        if (userTextView != null) {
            String userText = user.getFormTitle();
            // Only null, an empty string or exactly two spaces fall back to the resource title;
            // for example, "  " becomes the default title, while a single space " " is shown as
            // is.
            if (userText == null
                    || "  ".equals(userText)
                    || "".equals(userText)) {
                userText = getString(R.string.user_profile_user_form_title);
            }
            userTextView.setText(userText);
        }

        if (emailTextView != null) {
            emailTextView.setText(user.getMail());
        }

        View bonusdata = getView().findViewById(R.id.user_profile_bonus_data);
        // The bonus-data button stays clickable only when the user has a name that
        // StringUtils.isEmpty does not reject.
        bonusdata.setEnabled(!StringUtils.isEmpty(user.getName()));

        setLinkPreferencesMarketingCloud(user);
    }

    private void setLinkPreferencesMarketingCloud(User user) {
        String text;
        // A null user or an empty Salesforce id shows plain text with no link.
        if (user == null || user.getIdSalesForce().isEmpty()) {
            text = getString(R.string.user_profile_without_link);
        } else {
            String url = user.getUrlMarketingCloud();
            // For example, with url u the markup is "<html>" + link text + "<a href=\"u\"> " +
            // click text + "</a></html>", so only the click text is the anchor.
            text = "<html>" + getString(R.string.user_profile_link) +
                    "<a href=\"" + url + "\">" +
                    " " + getString(R.string.user_profile_link_click) + "</a></html>";
        }

        // Html.fromHtml turns the markup into styled text with a URL span for the anchor.
        tvLinkPreferencesMarketingCloud.setText(Html.fromHtml(text));
        // Without LinkMovementMethod the URL span would render but tapping it would not open the
        // link.
        tvLinkPreferencesMarketingCloud.setMovementMethod(LinkMovementMethod.getInstance());

    }

}
