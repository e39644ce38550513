/*
 * Shows a non-cancellable, untitled dialog that asks for a promotional code and reports the
 * outcome through OnDismissListener. newInstance stores an optional default code in the arguments,
 * and onCreateView reads it back, shows it as the field's hint, and uses it when the user accepts
 * with the field left empty. Accept closes the dialog only when the code has exactly 10
 * characters, then passes the code to onAccept. The cancel button closes the dialog and calls
 * onCancel. The listener must be set through setOnDismissListener before the user acts, since
 * nothing else assigns it.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.StringUtils;

public class PromotionalCodeDialogFragment extends DialogFragment {
    public static final String TAG = PromotionalCodeDialogFragment.class.getSimpleName();
    /**
     * Argument key that newInstance writes the default code under and onCreateView reads it from.
     */
    public static final String ARGS_DIALOG_DEFAULT_CODE = "__dialog_default_code";
    /**
     * Stays empty when the fragment has no arguments, so an empty field then raises the no-code
     * error.
     */
    private String defaultCode = "";
    private OnDismissListener listener;
    private EditText promoCodeEditText;


    public static PromotionalCodeDialogFragment newInstance(String defaultCode) {
        PromotionalCodeDialogFragment dialog = new PromotionalCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DIALOG_DEFAULT_CODE, defaultCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog gets its content, and the fragment sets that
        // content after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so it ends only through its
        // two buttons.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_promocode, container, false);
        promoCodeEditText = (EditText) rootView.findViewById(R.id.dialog_promocode_name);
        if (getArguments() != null) {
            defaultCode = getArguments().getString(ARGS_DIALOG_DEFAULT_CODE);
            // The default code only appears as a hint, never as text, so getText stays empty
            // unless the user types.
            if (StringUtils.isEmpty(defaultCode)) {
                promoCodeEditText.setHint(R.string.journey_selection_promo_placeholder);
            } else {
                promoCodeEditText.setHint(defaultCode);
            }
        }
        rootView.findViewById(R.id.dialog_accept_button).setOnClickListener(view -> {
            String promoCode = promoCodeEditText.getText().toString();
            // Example: with default "ABCDE12345" and an empty field, promoCode becomes
            // "ABCDE12345", which then passes the length check.
            if (StringUtils.isEmpty(promoCode)) {
                promoCode = defaultCode;
            }
            if (StringUtils.isEmpty(promoCode)) {
                promoCodeEditText.setError(getActivity().getString(R.string.error_journey_selection_no_promo_code));
            } else if (promoCode.length() != 10) {
                promoCodeEditText.setError(getActivity().getString(R.string.error_journey_selection_wrong_promo_code_length));
            } else {
                // The dialog closes first, so anything the listener opens appears after this
                // dialog is gone.
                dismiss();
                if (listener != null) {
                    listener.onAccept(promoCode);
                }
            }

        });

        rootView.findViewById(R.id.dialog_cancel_button).setOnClickListener(view -> {
            // dismiss does not trigger onCancel below, so the listener is called here directly.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        return rootView;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public OnDismissListener getOnDismissListener() {
        return listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }


    public interface OnDismissListener {
        void onAccept(String promoCode);

        void onCancel();
    }
}
