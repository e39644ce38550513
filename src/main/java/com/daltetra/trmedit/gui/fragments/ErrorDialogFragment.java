package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;

/**
 * Generic dialog for showing errors to user.
 */
public class ErrorDialogFragment extends DialogFragment {
	
	public static final String TAG = "ErrorDialogFragment";
	
	/** Key for bundle option. See {@link #newInstance(String)}. */
	public static final String ARGS_DIALOG_MESSAGE = "__dialog_message";
	
	/** Listener for this dialog. */
	private OnDismissListener listener;
	
	/**
	 * Interface for the callbacks.
	 */
	public interface OnDismissListener {
		/**
		 * Called only from the accept button. Other ways of dismissing do not call it.
		 */
		public void onDismiss();
	}
	
	/**
	 * Creates a new instance of this dialog fragment.
	 * @param message The message to show in the dialog.
	 * @return The newly created instance.
	 */
	public static ErrorDialogFragment newInstance(String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(ARGS_DIALOG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Get view.
		View view = layoutInflater.inflate(R.layout.fragment_dialog_error, viewGroup, false);

		// Message text.
		((TextView) view.findViewById(R.id.dialog_message_textView)).setText(getArguments().getString(
				ARGS_DIALOG_MESSAGE));

		// Accept button.
		view.findViewById(R.id.dialog_accept_button).setOnClickListener(v -> {
			// The dialog is dismissed before the listener runs. The listener is a plain field, so
			// a recreated instance has none until it is set again.
			dismiss();
			if (listener != null) {
				listener.onDismiss();
			}
		});
		return view;
	}
	
	/**
	 * @return The current listener attached to this dialog.
	 */
	public OnDismissListener getOnDismissListener() {
		return listener;
	}
	
	/**
	 * Sets the listener for this dialog
	 * @param listener The new listener.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		this.listener = listener;
	}
}
