/*
 * Shows a confirmation dialog with no title that cannot be cancelled. It has a message, an accept
 * button and an optional cancel button, and their labels come from the arguments Bundle built by
 * newInstance. Either button first dismisses the dialog and then notifies the OnDismissListener,
 * if one is set.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;

public class ConfirmOperationDialogFragment extends DialogFragment {

    public static final String TAG = "ConfirmOperationDialogFragment";

    public static final String ARGS_DIALOG_TEXT_MESSAGE = "__dialog_text_message";
    public static final String ARGS_DIALOG_ACCEPT_BUTTON = "__dialog_accept_button";
    public static final String ARGS_DIALOG_CANCEL_BUTTON = "__dialog_cancel_button";

    private OnDismissListener listener;

    /**
     * onCreateView calls isEmpty() on the cancel label, so it must not be null; pass an empty
     * string to hide the cancel button.
     */
    public static ConfirmOperationDialogFragment newInstance(String textMessage, String acceptButton, String cancelButton) {
        ConfirmOperationDialogFragment dialogFragment = new ConfirmOperationDialogFragment();

        Bundle b = new Bundle();
        b.putString(ARGS_DIALOG_TEXT_MESSAGE, textMessage);
        b.putString(ARGS_DIALOG_ACCEPT_BUTTON, acceptButton);
        b.putString(ARGS_DIALOG_CANCEL_BUTTON, cancelButton);
        dialogFragment.setArguments(b);

        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested here, before the dialog's content is set, because
        // Window.requestFeature must be called at that stage.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With this, back presses and outside taps cannot close the dialog, so it ends only
        // through one of its buttons.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments no view is created, and the dialog has no content.
        if (getArguments() == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_dialog_confirm, container, false);

        TextView messageTextView = rootView.findViewById(R.id.dialog_message_textView);
        TextView acceptButtonTextView = rootView.findViewById(R.id.dialog_accept_button);
        TextView cancelButtonTextView = rootView.findViewById(R.id.dialog_cancel_button);
        View buttonsSeparator = rootView.findViewById(R.id.dialog_button_divider);

        messageTextView.setText(getArguments().getString(ARGS_DIALOG_TEXT_MESSAGE));
        acceptButtonTextView.setText(getArguments().getString(ARGS_DIALOG_ACCEPT_BUTTON));

        // A non-empty cancel label shows the cancel button and the divider between the buttons. An
        // empty label hides both with GONE, so the accept button has the row to itself.
        if (!getArguments().getString(ARGS_DIALOG_CANCEL_BUTTON).isEmpty()) {
            buttonsSeparator.setVisibility(View.VISIBLE);
            cancelButtonTextView.setVisibility(View.VISIBLE);
            cancelButtonTextView.setText(getArguments().getString(ARGS_DIALOG_CANCEL_BUTTON));
            cancelButtonTextView.setOnClickListener(v -> {
                // Every tap closes the dialog; the listener is notified afterwards, and only when
                // one is set.
                dismiss();

                if (listener != null)
                    listener.onCancel();
            });
        } else {
            buttonsSeparator.setVisibility(View.GONE);
            cancelButtonTextView.setVisibility(View.GONE);
        }

        acceptButtonTextView.setOnClickListener(v -> {
            dismiss();

            if (listener != null)
                listener.onAccept();
        });

        return rootView;
    }

    //region GETTERS_SETTERS
    public OnDismissListener getOnDismissListener() {
        return listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }
    //endregion

    public interface OnDismissListener {
        /**
         * Called after the accept button has dismissed the dialog.
         */
        void onAccept();

        /**
         * Called after the cancel button has dismissed the dialog; never called while that button
         * is hidden.
         */
        void onCancel();
    }
}
