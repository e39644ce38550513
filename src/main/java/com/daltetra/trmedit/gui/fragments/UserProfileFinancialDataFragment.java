/*
 * Shows a User's payment card in a profile form and requires its host to implement
 * CallbacksListener. setupForm binds the card-number and expiry labels and the remove button.
 * displayFormObject writes fixed text into both labels rather than reading the User, and the
 * button's click handler writes a debug log entry.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.components.CustomTextView;

public class UserProfileFinancialDataFragment extends FormObjectFragment<User> {

    public static final String TAG = "UserProfileFinancialDataFragment";
    private CallbacksListener listener;

    private CustomTextView cardNumber;
    private CustomTextView expiryDate;
    private Button removeCardButton;

    public interface CallbacksListener {
    }

    /**
     * attachToRoot is false because the fragment framework attaches the returned view.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_financial_data, container, false);
    }

    @Override
    protected void displayFormObject() {
        cardNumber.setText("xxxx xxxx xxxx 7337");
        expiryDate.setText("20/05/2018");
    }

    @Override
    protected void loadHistory(CommListener commListener) {

    }

    @Override
    protected void setupForm() {


        cardNumber = (CustomTextView) getFormView().findViewById(R.id.financial_data_card_number);
        expiryDate = (CustomTextView) getFormView().findViewById(R.id.financial_data_expiry_date);


        removeCardButton = (Button) getFormView().findViewById(R.id.financial_data_remove_card);
        removeCardButton.setOnClickListener(view -> {

            Log.d("BUTTON", "CLICKED");

        });


    }


    /**
     * Throws a RuntimeException as soon as the fragment attaches to a host that does not implement
     * CallbacksListener, so a wrong host fails immediately rather than later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CallbacksListener) {
            listener = (CallbacksListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CallbacksListener");
        }
    }

    /**
     * Drops the host reference so the detached fragment no longer points at its former host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
