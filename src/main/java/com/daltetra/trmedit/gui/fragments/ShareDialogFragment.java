/*
 * Shows a dialog with three share options. Each option calls its matching method on the
 * OnDismissListener, if one is set, and then dismisses the dialog. onCreateDialog sets the style,
 * title and divider colour, and onCreateView supplies the options' content.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;

public class ShareDialogFragment extends DialogFragment {

	private OnDismissListener listener;
	
	public final static String TAG = "ShareDialogFragment";
	
	public static ShareDialogFragment newInstance() {
		return new ShareDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle runs before super.onCreateDialog so the dialog it builds uses R.style.Dialog.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Set the title and the title divider color
		dialog.setTitle(R.string.booking_share_title);
		dialog.setCancelable(false);
		// getIdentifier returns 0 when no such platform id exists, and the lookup may find no
		// view, hence the null check below.
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = dialog.findViewById(titleDividerId);
		if (titleDivider != null)
			titleDivider.setBackgroundColor(getResources().getColor(R.color.color_f91816));
		
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dialog_share, container, false);
		
		rootView.findViewById(R.id.dialog_share_facebook_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onFacebookClicked();
				
				// The dialog is dismissed whether or not a listener was notified.
				dismiss();
			}
		});

		rootView.findViewById(R.id.dialog_share_twitter_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onTwitterClicked();
				
				dismiss();
			}
		});

		rootView.findViewById(R.id.dialog_share_email_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onEmailClicked();
				
				dismiss();
			}
		});
		
		return rootView;
	}

	public OnDismissListener getOnDismissListener() {
		return listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		this.listener = listener;
	}
	
	public interface OnDismissListener {
		public void onFacebookClicked();		
		public void onTwitterClicked();
		public void onEmailClicked();
	}
}
