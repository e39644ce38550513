package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.RouteDate;
import com.daltetra.trmedit.gui.adapters.DateSelectionGridAdapter;
import com.daltetra.trmedit.gui.adapters.DateSelectionWeekAdapter;
import com.daltetra.trmedit.utils.FontManager;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Dialog fragment to display a customized date selection grid for booking dates.
 */
public class DateSelectionFragment extends CaldroidFragment {

	/** Key for bundle option. See {@link #newInstance(String, Route, Date, Date)}. */
	public static final String ARGS_START_DATE = "__args_start_date";
	
	/** Key for bundle option. See {@link #newInstance(String, Route, Date, Date)}. */
	public static final String ARGS_ROUTE = "__args_route";
	
	/** Listener to expose the methods in the wrapper class. */
	private CaldroidListener forwardedListener;
	
	/** The available dates for this specific route. */
	private List<RouteDate> availableDates;
	
	/**
	 * Creates a new instance of this dialog fragment.
	 * 
	 * @param title
	 *            Title for this dialog.
	 * @param selectedDate
	 *            The initially selected date, may be null.
	 * @return The newly created instance.
	 */
	public static DateSelectionFragment newInstance(String title, Route route, Date startDate, Date selectedDate) {
		// A null selected date falls back to today, which only decides the first month shown.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(selectedDate != null ? selectedDate : new Date());

		DateSelectionFragment fragment = new DateSelectionFragment();

		// Add options in a bundle.
		Bundle args = new Bundle();
		args.putString("dialogTitle", title);
		// Caldroid expects a one-based month but Calendar gives a zero-based one. March is MONTH 2
		// and is stored as 3.
		args.putInt("month", calendar.get(Calendar.MONTH) + 1);
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putInt("startDayOfWeek", DateSelectionFragment.MONDAY);
		// startDate must not be null. It is also passed to setMinDate below, so no earlier day can
		// be picked.
		args.putLong(DateSelectionFragment.ARGS_START_DATE, startDate.getTime());
		args.putSerializable(DateSelectionFragment.ARGS_ROUTE, route);
		if (selectedDate != null) {
			// The key is only present when a date was given, and getNewDatesGridAdapter checks for
			// it with containsKey.
			args.putLong("__selected_date", selectedDate.getTime());
		}
		fragment.setMinDate(startDate);
		fragment.setArguments(args);
		return fragment;
	}
	
	public DateSelectionFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Get views.
		View view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
		view.setBackgroundResource(R.color.color_ffffff);
		
		// Custom week header.
		getWeekdayGridView().setAdapter(new DateSelectionWeekAdapter(getActivity(), 0, getDaysOfWeek()));
		((LinearLayout.LayoutParams) getWeekdayGridView().getLayoutParams()).setMargins(0, 0, 0, 0);
		
		// Custom month title.
		getMonthTitleTextView().setTypeface(FontManager.manager().getFont("fonts/Bliss2B.otf"));
		((RelativeLayout.LayoutParams) getMonthTitleTextView().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// ============================
		// Fetch the available dates for this route and pass them to the grid adapters.
		// ============================
		Route route = (Route) getArguments().getSerializable(ARGS_ROUTE);
		// The fetch is asynchronous. Until it succeeds, availableDates stays null and onSelectDate
		// ignores every tap.
		BookingSupplier.fetchAvailableDays(route, new Date(getArguments().getLong(ARGS_START_DATE)), new BaseCommListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCommSuccess(final Object o) {
				// The success payload is cast unchecked. Anything other than a list of RouteDate
				// fails here or when the adapters read it.
				availableDates = (List<RouteDate>) o;
				
				// Only adapters that already exist receive the dates here. The list may be null
				// before the pager is set up.
				List<CaldroidGridAdapter> adapters = getDatePagerAdapters();
				if (adapters != null) {
			        for (CaldroidGridAdapter adapter : adapters) {
			        	((DateSelectionGridAdapter) adapter).setAvailableDates(availableDates);
			        }
				}
			}
		});
		
		return view;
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
					if (availableDates != null) {
						boolean exists = false;
						// The loop stops at the first entry that matches the date and has seats. A
						// day without such an entry is not forwarded, and the dialog stays open.
						for (int i = 0 ; (!exists) && i < availableDates.size(); i++) {
							exists = availableDates.get(i).equals(date) &&
									 availableDates.get(i).hasAvailableSeats();
						}
						if (exists) {
							forwardedListener.onSelectDate(date, view);
						}
					}
				}
			});
		}
	}
	
	
	@Override
	public void onDetach() {
		detachKeepingChildFragmentManager(this, super::onDetach);
	}

	/**
	 * Caldroid's onDetach sets Fragment.mChildFragmentManager to null, which androidx still reads
	 * after it; the field is put back once Caldroid's onDetach has run.
	 */
	static void detachKeepingChildFragmentManager(Fragment fragment, Runnable superOnDetach) {
		try {
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			Object childFragmentManager = field.get(fragment);
			superOnDetach.run();
			field.set(fragment, childFragmentManager);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * @see com.roomorama.caldroid.CaldroidFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be removed before the window's content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	/*
	 * @see com.roomorama.caldroid.CaldroidFragment#getNewDatesGridAdapter(int, int)
	 */
	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		
		HashMap<String, Object> args = new HashMap<String, Object>();
		if (getArguments().containsKey("__selected_date")) {
			long selectedDate = getArguments().getLong("__selected_date");
			Time time = new Time();
			time.set(selectedDate);
			
			// Time.month is zero-based and DateTime one-based, hence month + 1. Milliseconds are
			// dropped, and Time() uses the device's default time zone.
			args.put("__selected_date", new DateTime(time.year, time.month + 1, time.monthDay,
																  time.hour, time.minute, time.second, 0));
		}
		
		return new DateSelectionGridAdapter(getActivity(), month, year, getCaldroidData(), args);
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
		
		DateTime dateTime = new DateTime(2013, 2, 17, 0, 0, 0, 0);
		
		// Add days so we are certain we start in proper day, depending on the selected first day of the week.
		dateTime = dateTime.plusDays(startDayOfWeek - SUNDAY);
		
		for (int i = 0; i < 7; i++) {
			weekdaysList.add(formatter.format(CalendarHelper.convertDateTimeToDate(dateTime)).toUpperCase());
			dateTime = dateTime.plusDays(1);
		}
		
		return weekdaysList;
	}
}
