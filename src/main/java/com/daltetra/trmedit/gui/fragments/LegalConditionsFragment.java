/*
 * Shows the legal conditions screen, whose three text links each call a different
 * CallbacksListener method. Clicks do nothing while no listener is set, so the host must call
 * setCallbacksListener to open the privacy policy, transport conditions or conditions content.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;

public class LegalConditionsFragment extends Fragment {

    public static final String TAG = "LegalConditionsFragment";

    private CallbacksListener listener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_legal_conditions, container, false);

        view.findViewById(R.id.privacy_policy_legal_textView).setOnClickListener(view1 -> {
            if(listener != null)
                listener.onPrivacyPolicyRequested();
        });
        view.findViewById(R.id.privacy_policy_transport_textView).setOnClickListener(view1 -> {
            if(listener != null)
                listener.onTransportConditionsRequested();
        });


        view.findViewById(R.id.privacy_policy_conditions_textView).setOnClickListener(view1 -> {
            if(listener != null)
                listener.onPrivacyPolicyConditionsRequested();
        });

        return view;
    }

    public CallbacksListener getCallbacksListener(){
        return listener;
    }

    /**
     * The listener is only read when a link is clicked, so it can be set or replaced after the
     * view has been created.
     */
    public void setCallbacksListener(CallbacksListener listener){
        this.listener = listener;
    }

    public interface CallbacksListener {

        void onPrivacyPolicyConditionsRequested();

        void onPrivacyPolicyRequested();
        void onTransportConditionsRequested();


    }

}
