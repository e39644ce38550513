package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.gui.adapters.DatePickerGridAdapter;
import com.daltetra.trmedit.gui.adapters.DateSelectionWeekAdapter;
import com.daltetra.trmedit.gui.adapters.MonthAdapter;
import com.daltetra.trmedit.gui.adapters.YearAdapter;
import com.daltetra.trmedit.utils.FontManager;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog that extends {@link com.roomorama.caldroid.CaldroidFragment} which allows the user to select a date.
 */
public class DatePickerDialogFragment extends CaldroidFragment {
	
	public static final String TAG = "__DATE_PICKER_DIALOG_FRAGMENT";
	
	/** Key for bundle option. See {@link #newInstance(String, int, int)}. */
	public static final String ARGS_DIALOG_MINIMUM_YEAR = "__dialog_minimum_year";
	
	/** Key for bundle option. See {@link #newInstance(String, int, int)}. */
	public static final String ARGS_DIALOG_MAXIMUM_YEAR = "__dialog_maximum_year";
	
	/** Key for bundle option. See {@link #newInstance(String, int, int, Booking)}. */
	public static final String ARGS_PICKER_BOOKING = "__args_picker_booking";
	
	/** Listener to expose the methods in the wrapper class. */
	private CaldroidListener forwardedListener;
	
	/** Spinner for months. */
	private Spinner monthSpinner;
	
	/** Spinner for years. */
	private Spinner yearSpinner;
	
	/** Calendar object for date selection. */
	private Calendar calendar;
	
	private Booking booking;
	
	/** Adapter for the years spinner. */
	private YearAdapter yearAdapter;
	
	/**
	 * The calendar starts at the current date and time. The spinners and the displayed month
	 * follow it until the user picks a day.
	 */
	public DatePickerDialogFragment() {
		super();
		calendar = Calendar.getInstance();
	}
	
	/**
	 * Creates a new instance of this dialog fragment.
	 * @param title Title for this dialog.
	 * @param minimumYear Minimum year to be valid in the date picker.
	 * @param maximumYear Maximum year to be valid in the date picker
	 * @return The newly created instance.
	 */
	public static DatePickerDialogFragment newInstance(String title, int minimumYear, int maximumYear) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARGS_DIALOG_MINIMUM_YEAR, minimumYear);
		args.putInt(ARGS_DIALOG_MAXIMUM_YEAR, maximumYear);
		// "startDayOfWeek" is the Caldroid argument key. Weeks start on Monday, and getDaysOfWeek
		// shifts the header labels to match.
		args.putInt("startDayOfWeek", DateSelectionFragment.MONDAY);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates a new instance of this dialog fragment.
	 * @param title Title for this dialog.
	 * @param minimumYear Minimum year to be valid in the date picker.
	 * @param maximumYear Maximum year to be valid in the date picker
	 * @return The newly created instance.
	 */
	public static DatePickerDialogFragment newInstance(String title, int minimumYear, int maximumYear, Booking booking) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARGS_DIALOG_MINIMUM_YEAR, minimumYear);
		args.putInt(ARGS_DIALOG_MAXIMUM_YEAR, maximumYear);
		args.putInt("startDayOfWeek", DateSelectionFragment.MONDAY);
		args.putSerializable(ARGS_PICKER_BOOKING, booking);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature only works before the window's content is set, so it runs straight after
		// the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
		
		// Custom layout.
		View customView = layoutInflater.inflate(R.layout.fragment_dialog_date, viewGroup, false);
		
		// Custom week header.
		getWeekdayGridView().setAdapter(new DateSelectionWeekAdapter(getActivity(), 0, getDaysOfWeek()));
		((LinearLayout.LayoutParams) getWeekdayGridView().getLayoutParams()).setMargins(0, 0, 0, 0);
		
		// Custom month title.
		getMonthTitleTextView().setTypeface(FontManager.manager().getFont("fonts/Bliss2B.otf"));
		((RelativeLayout.LayoutParams) getMonthTitleTextView().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		getMonthTitleTextView().setTextColor(Color.WHITE);
		
		// Get some data.
		int minimumYear = 1900, maximumYear = 2100;
		// Without arguments the range is 1900 to 2100. With arguments, both years come from them,
		// and a missing key reads as 0.
		if (getArguments() != null) {
			minimumYear = getArguments().getInt(ARGS_DIALOG_MINIMUM_YEAR);
			maximumYear = getArguments().getInt(ARGS_DIALOG_MAXIMUM_YEAR);

			booking = (Booking) getArguments().getSerializable(ARGS_PICKER_BOOKING);
		}
		
		// ====================================
		// Custom elements.
		// ====================================
		monthSpinner = (Spinner) customView.findViewById(R.id.dialog_month_spinner);
		monthSpinner.setAdapter(new MonthAdapter(getActivity()));
		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Calendar.MONTH is zero-based like the spinner, so position 0 is January and 11
				// is December. Calendar.add pins the day to the month's length, so 31 stays in a
				// 30-day month.
				calendar.add(Calendar.MONTH, position - calendar.get(Calendar.MONTH));
				// ===================================
				// February: set the day to its last day, 29 in leap years and 28 otherwise.
				if(position==1) {
					// Reading a field makes the lenient calendar resolve the pending month, so a
					// day such as 31 rolls February over into March. The month is set again after
					// the day so it lands back on February. A year of 366 days is a leap year:
					// 2024 gives 29 and 2023 gives 28.
					int maximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					if(maximum> 365){
						calendar.set(Calendar.DAY_OF_MONTH, 29);
						calendar.set(Calendar.MONTH, position);
					}else {
						calendar.set(Calendar.DAY_OF_MONTH, 28);
						calendar.set(Calendar.MONTH, position);
					}
				}
				// ===================================
				moveToDate(calendar.getTime());
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		yearSpinner = (Spinner) customView.findViewById(R.id.dialog_year_spinner);
		yearAdapter = new YearAdapter(getActivity(), minimumYear, maximumYear);
		yearSpinner.setAdapter(yearAdapter);
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the year itself, not an offset from minimumYear.
				// Calendar.add pins the day to the month's length, so 29 February stays in February.
				calendar.add(Calendar.YEAR, ((YearAdapter) parent.getAdapter()).getItem(position) - calendar.get(Calendar.YEAR));
				moveToDate(calendar.getTime());
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Update spinners, base it in the calendar.
		updateSpinners();

		// Add them to the view hierarchy.
		((LinearLayout) customView).addView(view);

		// Calculate minimum and maximum dates.
		Calendar minimumCalendar = Calendar.getInstance();
		// Month 0 with day 1 is 1 January. Only date fields are set, so the time of day keeps the
		// current clock time.
		minimumCalendar.set(minimumYear, 0, 1);

		Calendar maximumCalendar = Calendar.getInstance();
		// Month 11 with day 31 is 31 December of maximumYear.
		maximumCalendar.set(maximumYear, 11, 31);

		// Set maximum and minimum dates to the calendar.
		setMinDate(minimumCalendar.getTime());
		setMaxDate(maximumCalendar.getTime());
		return customView;
	}
	
	
	@Override
	public void setCaldroidListener(CaldroidListener listener) {
		// Only the first listener is kept and wrapped, and later calls are ignored.
		if (forwardedListener == null) {
			// Store the listener for forwarding events.
			forwardedListener = listener;
			
			// Create a wrapper.
			super.setCaldroidListener(new CaldroidListener() {
				@Override
				public void onSelectDate(Date date, View view) {
					if (forwardedListener != null) {
						// The picked day is stored before dismissing, so the spinners start from
						// it if this instance is shown again. The dialog closes before the caller
						// is told.
						calendar.setTime(date);
						dismiss();
						forwardedListener.onSelectDate(date, view);
					}
				}
				
				@Override
				public void onChangeMonth(int month, int year) {
					// Only update when the month or the year actually changed.
					int actualMonth = calendar.get(Calendar.MONTH);
					int actualYear = calendar.get(Calendar.YEAR);

					// Caldroid months are one-based and Calendar months zero-based, so Caldroid
					// month 3 matches Calendar.MONTH 2. Calendar.add pins the day to the new
					// month's length: 31 January moved one month gives the last day of February.
					if (month - 1 != actualMonth || year != actualYear) {
						calendar.add(Calendar.MONTH, (month - 1) - actualMonth);
						calendar.add(Calendar.YEAR, year - actualYear);
						updateSpinners();
					}
				}
			});
		}
	}
	
	@Override
	public void onDetach() {
		DateSelectionFragment.detachKeepingChildFragmentManager(this, super::onDetach);
	}

	/**
	 * Updates month and year spinners with new calendar set from previous selections.
	 */
	private void updateSpinners() {
		// Does nothing until onCreateView has created both spinners.
		if (calendar != null && monthSpinner != null && yearSpinner != null) {
			monthSpinner.setSelection(calendar.get(Calendar.MONTH));
			yearSpinner.setSelection(yearAdapter.getYearPosition(calendar.get(Calendar.YEAR)));
		}
	}
	
	/*
	 * @see com.roomorama.caldroid.CaldroidFragment#getNewDatesGridAdapter(int, int)
	 */
	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new DatePickerGridAdapter(getActivity(), month, year, getCaldroidData());
	}
	
	/**
	 * Gets all the days of the week, depending on the first day of the week.
	 * 
	 * @return A list containing all days of the week, first day of week depends on the tag corresponding to the start
	 *         day of week.
	 */
	protected ArrayList<String> getDaysOfWeek() {
		ArrayList<String> weekdaysList = new ArrayList<String>();
		SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
		
		// Month 2 is February in date4j, and 17 February 2013 is a Sunday, so the offset below
		// picks the first header day. A Monday start adds one day and begins at 18 February.
		DateTime dateTime = new DateTime(2013, 2, 17, 0, 0, 0, 0);
		
		// Add days so we are certain we start in proper day, depending on the selected first day of the week.
		dateTime = dateTime.plusDays(startDayOfWeek - DateSelectionFragment.SUNDAY);
		
		for (int i = 0; i < 7; i++) {
			// Labels are the short weekday names in the default locale, upper-cased.
			weekdaysList.add(formatter.format(CalendarHelper.convertDateTimeToDate(dateTime)).toUpperCase());
			dateTime = dateTime.plusDays(1);
		}
		return weekdaysList;
	}
	
}
