/*
 * Base class for editable forms over a FormObject: onCreateView reads a serialized object from the
 * arguments and edits a duplicate, leaving the original untouched until acceptForm copies the
 * duplicate back and reports the original to the FormListener. Subclasses inflate the layout, wire
 * their widgets through the setForm...Component helpers in setupForm, and redraw in
 * displayFormObject. The inner listener classes write each widget change into the duplicate by
 * field name and then call displayFormObject. An optional history area, filled through the
 * subclass's loadHistory, shows a title that fades out when tapped; a spinner then fades in, opens
 * itself, and copies the chosen past entry into the form.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.FormObject;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.adapters.FormObjectHistoryAdapter;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.FormError;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FormObjectFragment<T extends FormObject> extends Fragment {
	
	/**
	 * Key under which callers must put the Serializable form object in the fragment arguments;
	 * without it, onCreateView fails when it calls duplicate.
	 */
	public static final String ARGS_FORM_OBJECT = "__args_form_object";

	private View formView;
	/**
	 * The object passed in the arguments; only acceptForm changes it, by copying the working copy
	 * into it.
	 */
	private T originalObject;
	/**
	 * Working copy that the widget listeners change; cancelForm simply leaves it without copying
	 * it back.
	 */
	private T formObject;
	protected FormListener<T> listener;
	protected Animation fadeIn;
	protected Animation fadeOut;
	private View historyContainer;
	private TextView historyTextView;
	private Spinner historySpinner;
	/**
	 * Filled by the history fetch and used to build the spinner adapter once the title is tapped.
	 */
	private List<FormObject> historyItems;
	
	public static interface FormListener<T extends FormObject> {
		public void onFormCompleted(T formObject);
		public void onFormValidationError(FormError errorType);
		public void onFormDismissed();
	}
	
	/**
	 * Holds the field name passed to setValue, getValueString and hasValidData, and the message
	 * shown through setError when a field is rejected.
	 */
	protected class FormFieldListener {
		protected String field;
		protected String errorMessage;
		
		public FormFieldListener(String field, String errorMessage) {
			this.field = field;
			this.errorMessage = errorMessage;
		}
	}
	
	protected class FormCheckBoxListener extends FormFieldListener implements CompoundButton.OnCheckedChangeListener {

		public FormCheckBoxListener(String field, String errorMessage) {
			super(field, errorMessage);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignores check changes while no working copy is set.
			if (formObject == null) {
				return;
			}
			
			// A false return from setValue marks the checkbox with errorMessage, and a true return
			// clears it.
			buttonView.setError((formObject.setValue(field, isChecked)) ? null : errorMessage);
			formObject.setValue(field, isChecked);
			displayFormObject();
		}
	}
	
	protected class FormEditTextListener extends FormFieldListener implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {

		public FormEditTextListener(String field, String errorMessage) {
			super(field, errorMessage);
		}
		
		/**
		 * When focus leaves the view, the text is stored if changed, checked with hasValidData and
		 * redrawn. Views that are not TextViews are ignored through the ClassCastException catch.
		 */
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			try {
				((TextView)view).setCursorVisible(hasFocus);
				
				if (!hasFocus) {
					String value = ((TextView)view).getText().toString();
					
					// Compared with getValueString so that unchanged text does not call setValue
					// again.
					if (!value.equals(formObject.getValueString(field))) {
						formObject.setValue(field, value);
					}
					((TextView)view).setError((formObject.hasValidData(field)) ? null : errorMessage);
					displayFormObject();
				}
			} catch (ClassCastException e) {
				return;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke stores the text, so formObject stays current even if focus never
			// leaves the field; no redraw or validation happens here.
			String value = s.toString();
			
			if (!value.equals(formObject.getValueString(field))) {
				formObject.setValue(field, value);
			}
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			
			// Next and Done both store and redraw, but only Done also moves focus to the form root
			// and hides the keyboard; returning false leaves the default editor action, such as
			// moving to the next field, in place.
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				view.setCursorVisible(false);
				
				try {
					String value = view.getText().toString();

					if (!value.equals(formObject.getValueString(field))) {
						formObject.setValue(field, value);
					}
					displayFormObject();

					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Requesting focus on the form root makes the edited field give it up.
						getFormView().requestFocus();
						
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				} catch (ClassCastException e) {}
			}
		
			return false;
		}

		@Override
		public void afterTextChanged(Editable editable) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	}
	
	protected class FormSpinnerListener extends FormFieldListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Spinners show no error, so no message is kept.
		 */
		public FormSpinnerListener(String field) {
			super(field, null);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner's adapter must be a CodedItemArrayAdapter, or the cast throws.
			CodedItemArrayAdapter adapter = (CodedItemArrayAdapter)parent.getAdapter();
			
			// An entry whose code or description contains two or more hyphens in a row, such as
			// "--", counts as a placeholder; choosing it keeps the stored value but still redraws,
			// while "A-B" does not match and is stored.
			Pattern noValuePattern = Pattern.compile("(-){2,}");
			Matcher noValueMatcher = noValuePattern.matcher(((CodedItem)adapter.getItem(position)).getCode());
			
			Matcher noDescMatcher = noValuePattern.matcher(((CodedItem)adapter.getItem(position)).getDescription());
			
			if (!noValueMatcher.find() && !noDescMatcher.find()) {	
				formObject.setValue(field, ((CodedItem)adapter.getItem(position)).getCode());
			}
			
			displayFormObject();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	private Animation.AnimationListener animInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// This listener is attached to the shared fadeIn, so any end of fadeIn, including uses
			// by subclasses, opens the spinner's dropdown whenever a history spinner exists.
			if (historySpinner != null) {
				historySpinner.performClick();
			}
		}
	};
	
	private Animation.AnimationListener animOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// The title is hidden only after its fade-out ends, and the spinner takes its place
			// and fades in, which then opens it.
			if (historyTextView != null) {
				historyTextView.setVisibility(View.GONE);
			}
			
			if (historySpinner != null) {
				historySpinner.setVisibility(View.VISIBLE);
				historySpinner.startAnimation(fadeIn);
				
				// The adapter and selection listener are attached only on this swap, so the
				// spinner has no data until the title has been tapped.
				historySpinner.setAdapter(new FormObjectHistoryAdapter(getActivity(), historyItems));
				historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Picking a history entry fills the working copy from that entry and
						// redraws.
						updateHistorySelection((FormObject)((FormObjectHistoryAdapter)historySpinner.getAdapter()).getItem(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
		}
	};
	
	/**
	 * Subclass hooks: onCreateView calls inflateView, then loadHistory(CommListener) only when the
	 * layout has form_history_container, then setupForm and displayFormObject; the field listeners
	 * call displayFormObject again after each change.
	 */
	protected abstract View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	protected abstract void displayFormObject();
	protected abstract void setupForm();
	protected abstract void loadHistory(CommListener listener);
	
/************************************** Life cycle **************************************/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load animations //
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// Each animation gets its listener once here and is reused for every run.
		fadeIn.setAnimationListener(animInListener);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOut.setAnimationListener(animOutListener);
		
		// Retrieve data object //
		originalObject = (T)getArguments().getSerializable(ARGS_FORM_OBJECT);
		// Edits go to this duplicate, so the original stays unchanged unless acceptForm succeeds.
		formObject = (T)originalObject.duplicate();
		
		// Load layout and controller //
		formView = inflateView(inflater, container, savedInstanceState);
		
		// Must follow inflateView because it searches formView for the history views.
		loadHistory();
		setupForm();
		displayFormObject();
		
		return formView;
	}
	
/************************************** Getters/setters **************************************/
	
	public T getFormObject() {
		return formObject;
	}
	
	public void setFormObject(T formObject) {
		this.formObject = formObject;
	}
	
	protected View getFormView() {
		return formView;
	}
	
	public FormListener<T> getListener() {
		return listener;
	}
	
	public void setListener(FormListener<T> listener) {
		this.listener = listener;
	}
	
/************************************** Utilities **************************************/

	protected void setFormSpinnerComponent(int viewId, String field) {
		// A view missing from the layout gives null and is skipped, so a layout may leave fields
		// out.
		Spinner spinner = (Spinner)formView.findViewById(viewId);
		
		if (spinner != null) {
			spinner.setOnItemSelectedListener(new FormSpinnerListener(field));
		}
	}
	
	protected void setFormCheckBoxComponent(int viewId, String field, String errorMessage) {
		CheckBox checkBox = (CheckBox)formView.findViewById(viewId);
		
		if (checkBox != null) {
			checkBox.setOnCheckedChangeListener(new FormCheckBoxListener(field, errorMessage));
		}
	}
	
	protected void setFormTextComponent(int viewId, String field, String errorMessage) {
		EditText editText = (EditText)formView.findViewById(viewId);
		
		if (editText != null) {
			// One listener instance handles focus, typing and editor actions for the same field.
			FormEditTextListener listener = new FormEditTextListener(field, errorMessage);
			editText.setOnFocusChangeListener(listener);
			editText.addTextChangedListener(listener);
			editText.setOnEditorActionListener(listener);
		}
	}
	
/************************************** Data loading/display **************************************/

	protected void updateHistorySelection(FormObject item) {
		// Overwrites the working copy with the history entry's contents, so fields the user typed
		// are replaced.
		formObject.getContents(item);
		displayFormObject();
	}
	
	private void loadHistory() {
		historyContainer = getFormView().findViewById(R.id.form_history_container);
		historySpinner = (Spinner)getFormView().findViewById(R.id.form_history_spinner);
		historyTextView = (TextView)getFormView().findViewById(R.id.form_history_title);
		
		// History is optional; when the layout has no container, the subclass fetch is never
		// requested.
		if (historyContainer != null) {
			loadHistory(new BaseCommListener() {
				@Override
				public void onCommSuccess(Object data) {
					historyItems = (List<FormObject>)data;
					
					// An empty result or a failed fetch hides the whole area; otherwise tapping
					// the title starts fadeOut, whose end runs animOutListener.
					if (CollectionUtils.isEmpty(historyItems)) {
						historyContainer.setVisibility(View.GONE);
					} else {
						historyTextView.setOnClickListener(view -> historyTextView.startAnimation(fadeOut));
					}
				}
				
				@Override
				public void onCommError(int error, String message) {
					historyContainer.setVisibility(View.GONE);
				}
			});
		}
	}

/************************************** User action **************************************/

	public void cancelForm() {
		// Only notifies; neither object is changed.
		if (listener != null) {
			listener.onFormDismissed();
		}
	}
	
	public void acceptForm() {
		if (listener != null) {
			// Validates the working copy as a whole; on success it is copied into the original,
			// which is then reported, and on failure the original stays untouched and
			// FormError.GENERIC is reported. With no listener set, nothing is copied even for
			// valid data.
			if (getFormObject().hasValidData()) {
				originalObject.getContents(formObject);
				listener.onFormCompleted(originalObject);
			} else  {
				listener.onFormValidationError(FormError.GENERIC);
			}
		}
	}

}
