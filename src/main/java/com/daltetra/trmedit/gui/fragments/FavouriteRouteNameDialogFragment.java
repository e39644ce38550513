package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.StringUtils;

/**
 * Dialog for asking the user a name for a favourite route to be stored.
 */
public class FavouriteRouteNameDialogFragment extends DialogFragment {

	public static final String TAG = "FavouriteRouteNameDialogFragment";

	/** Key for bundle option. See {@link #newInstance(String)}. */
	public static final String ARGS_DIALOG_DEFAULT_NAME = "__dialog_default_name";

	/** Listener for this dialog. */
	private OnDismissListener listener;

	/** The edit text where the user can write the route name. */
	private EditText routeNameEditText;

	/** The default name for this route. */
	private String defaultName = "";

	/**
	 * Interface for the callbacks.
	 */
	public interface OnDismissListener {
		/**
		 * Receives either the typed text or the default name.
		 */
		void onAccept(String routeName);

		void onCancel();
	}

	/**
	 * Creates a new instance of this dialog fragment.
	 *
	 * @param defaultName The default name for this route.
	 * @return The newly created instance.
	 */
	public static FavouriteRouteNameDialogFragment newInstance(String defaultName) {
		FavouriteRouteNameDialogFragment fragment = new FavouriteRouteNameDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_DIALOG_DEFAULT_NAME, defaultName);
		fragment.setArguments(args);
		// The fragment is not cancelable, so the accept and cancel buttons are the only way to
		// close it.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle must run before super.onCreateDialog, which builds the dialog from the chosen
		// style.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.favourite_routes_add_dialog_title);
		dialog.setCancelable(false);
		// The platform's title divider is looked up by name. Where no such view exists the lookup
		// gives null and the colour is skipped.
		View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(getResources().getColor(R.color.color_f91816));
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Get view.
		View view = layoutInflater.inflate(R.layout.fragment_dialog_favourite_route_name, viewGroup, false);

		// Text edit.
		routeNameEditText = (EditText) view.findViewById(R.id.dialog_route_name);
		if (getArguments() != null) {
			// getString returns null when the key is missing, so defaultName can become null.
			defaultName = getArguments().getString(ARGS_DIALOG_DEFAULT_NAME);
			// The default is shown as a hint rather than as text, so leaving the field empty means
			// the default.
			routeNameEditText.setHint(defaultName);
		}

		// Accept button.
		view.findViewById(R.id.dialog_accept_button).setOnClickListener(v -> {
			dismiss();

			if (listener != null) {
				String editTextName = routeNameEditText.getText().toString();
				// An empty field falls back to the default name.
				listener.onAccept(StringUtils.isEmpty(editTextName) ? defaultName : editTextName);
			}
		});

		// Cancel button.
		view.findViewById(R.id.dialog_cancel_button).setOnClickListener(v -> {
			dismiss();
			if (listener != null) {
				listener.onCancel();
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
	 *
	 * @param listener The new listener.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		this.listener = listener;
	}
}
