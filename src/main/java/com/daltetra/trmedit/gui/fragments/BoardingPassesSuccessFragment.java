/*
 * Shows the boarding-pass success screen, with a finish button and a share button. Each button
 * calls the CallbacksListener, and share also passes the locator from the ARG_LOCATOR argument.
 * setCallbacksListener must be called before the user taps either button, because the listener is
 * used without a null check.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.components.CustomTextView;

public class BoardingPassesSuccessFragment extends Fragment {

    public static final String TAG = "BoardingPassesSuccessFragment";

    public static final String ARG_LOCATOR = "__args_locator";

    String locator;

    CallbacksListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_passes_success, container, false);

        // The locator is read again from the arguments each time the view is created, so a
        // recreated view still has the value to share.
        locator = getArguments().getString(ARG_LOCATOR);

        CustomTextView finish = view.findViewById(R.id.boarding_passes_success_finish);
        if (finish != null) {
            finish.setOnClickListener(v -> listener.onFinish());
        }
        CustomTextView share = view.findViewById(R.id.boarding_passes_success_share);
        if (share != null) {
            share.setOnClickListener(v -> listener.onShare(locator));
        }

        return view;
    }

    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    /**
     * onShare receives the locator string exactly as read from the arguments.
     */
    public interface CallbacksListener {
        void onFinish();
        void onShare(String locator);
    }
}
