/*
 * Collects up to three email addresses and posts them, with a booking locator from the fragment
 * arguments, to the check-in share boarding card endpoint. onCreateView reads the locator and
 * wires the share button. share() checks the inputs, builds the JSON body, shows a progress dialog
 * and queues the request. On success a ConfirmOperationDialogFragment with only an accept button
 * is shown, and accepting it finishes the host activity.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInShareCardsFragment extends Fragment {

    /**
     * Callers must put the locator in the arguments Bundle under this key; onCreateView reads it,
     * and share() does nothing while it is null.
     */
    public static final String ARG_LOCATOR = "__arg_locator";
    public static final String TAG = "CheckInShareCardsFragment";

    String locator;

    CustomEditText email1;
    CustomEditText email2;
    CustomEditText email3;

    CustomTextView shareButton;

    private CallbacksListener listener;

    public void setListener(CallbacksListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_in_share_cards, container, false);

        // getArguments() is used directly, so the fragment must be created with an arguments
        // Bundle; a Bundle without ARG_LOCATOR gives a null locator.
        locator = getArguments().getString(ARG_LOCATOR);

        email1 = rootView.findViewById(R.id.share_cards_email1);
        email2 = rootView.findViewById(R.id.share_cards_email2);
        email3 = rootView.findViewById(R.id.share_cards_email3);

        shareButton = rootView.findViewById(R.id.share_cards_share_button);
        // The click handler is attached only when the inflated layout contains the button view.
        if (shareButton != null) {
            shareButton.setOnClickListener(v -> share());
        }
        return rootView;
    }

    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    //region PRIVATE_METHODS
    private void share() {
        // Without a locator there is nothing to share, so the tap is ignored and no message is
        // shown.
        if (locator == null)
            return;

        // The error appears only when all three fields are empty; filled fields get no further
        // check here.
        if (email1.getText().toString().isEmpty()
                && email2.getText().toString().isEmpty()
                && email3.getText().toString().isEmpty()) {
            AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.share_cards_error_empty_emails, false);
            return;
        }

        JSONObject jsonObject = new JSONObject();

        String emails = "";

        if (!email1.getText().toString().isEmpty())
            emails = emails.concat(email1.getText().toString()).concat(";");

        if (!email2.getText().toString().isEmpty())
            emails = emails.concat(email2.getText().toString()).concat(";");

        if (!email3.getText().toString().isEmpty())
            emails = emails.concat(email3.getText().toString()).concat(";");

        try {
            JSONObject contacts = new JSONObject();
            contacts.put("Email", emails);
            jsonObject.put("contacts", contacts);
            jsonObject.put("Locator", locator);

            // The progress dialog is created only after the JSON is built, so a JSONException
            // leaves no dialog on screen; both request callbacks dismiss it.
            final MyProgressDialog progressDialog = new MyProgressDialog(getActivity());
            progressDialog.show();

            CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                    Request.Method.POST,
                    URLList.getUrlEndpointNewApi("/v1/Checkin/ShareBoardCard"),
                    jsonObject,
                    response -> {
                        // The dialog is dismissed before the isAdded() check so that it closes
                        // even when the response arrives after the fragment has left its activity,
                        // where getContext() and getActivity() can no longer be used.
                        progressDialog.dismiss();
                        if (!isAdded()) return;

                        // The empty cancel label makes the dialog show only the accept button.
                        ConfirmOperationDialogFragment confirmOperationDialogFragment = ConfirmOperationDialogFragment.newInstance(
                                getContext().getString(R.string.boarding_passes_shared_successfully),
                                getContext().getString(R.string.generic_accept), "");

                        confirmOperationDialogFragment.setOnDismissListener(new ConfirmOperationDialogFragment.OnDismissListener() {
                            @Override
                            public void onAccept() {
                               // Accepting the success message closes the whole screen that hosts
                               // this fragment.
                               getActivity().finish();
                            }

                            @Override
                            public void onCancel() {
                                // Do nothing
                            }
                        });
                        confirmOperationDialogFragment.show(getActivity().getSupportFragmentManager(), ConfirmOperationDialogFragment.TAG);
                    },
                    error -> {
                        progressDialog.dismiss();
                        // The error is logged before the isAdded() check, so it is recorded even
                        // when no alert can be shown.
                        Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                        if (!isAdded()) return;
                        AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
                    });

            // The request runs asynchronously: share() returns right after queueing, and the
            // callbacks run later.
            NetworkManagerNewApi.addToRequestQueue(request);

        } catch (JSONException e) {
            if (Settings.isDebugMode())
                e.printStackTrace();
        }
    }
    //endregion

    public interface CallbacksListener {}
}
