/*
 * Shows one month's journeys in an expandable list grouped by the adapter, with headers for the
 * current month and the months before and after it. Tapping the previous or next header shows the
 * progress bar, hides the list and error text, and asks the CallbacksListener for that month.
 * setDate relabels the three headers. setJourneys hides the progress bar and shows either the list
 * or the error text. A tapped journey goes to the listener.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.gui.adapters.ScheduleSelectionAdapter;
import com.daltetra.trmedit.gui.components.TwoLineView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleSelectionFragment extends Fragment {

	public final static String TAG = "ScheduleSelectionFragment";
	
	private TwoLineView currentDateView;
	private TwoLineView previousDateView;
	private TwoLineView nextDateView;
	private TextView errorView;
	private ProgressBar progressBar;
	private ExpandableListView list;
	
	private ScheduleSelectionAdapter scheduleAdapter;
	private CallbacksListener listener;
	/**
	 * Formatters use the default locale. The current month shows its short name and the
	 * neighbouring months their full name.
	 */
	private SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
	private SimpleDateFormat otherMonthFormatter = new SimpleDateFormat("MMMM");
	private SimpleDateFormat currentMonthFormatter = new SimpleDateFormat("MMM");
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_schedule_selection, container, false);
		
		currentDateView = (TwoLineView) rootView.findViewById(R.id.schedule_selection_currentDateView);
		previousDateView = (TwoLineView) rootView.findViewById(R.id.schedule_selection_previousDateView);
		nextDateView = (TwoLineView) rootView.findViewById(R.id.schedule_selection_nextDateView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.schedule_selection_progressBar);
		errorView = (TextView) rootView.findViewById(R.id.schedule_selection_errorTextView);
		list = (ExpandableListView) rootView.findViewById(R.id.schedule_selection_list);
		
		// The centre header is centred, previous is right-aligned and next is left-aligned.
		currentDateView.setTopGravity(Gravity.CENTER);
		currentDateView.setBottomGravity(Gravity.CENTER);
		previousDateView.setTopGravity(Gravity.RIGHT);
		previousDateView.setBottomGravity(Gravity.RIGHT);
		nextDateView.setTopGravity(Gravity.LEFT);
		nextDateView.setBottomGravity(Gravity.LEFT);
		
		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int pos) {
				// Collapsing is undone at once, so every group stays open.
				list.expandGroup(pos);
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView exLv, View view, int groupPos, int childPos, long id) {
				if (listener != null)
					listener.onJourneySelected((Journey) scheduleAdapter.getChild(groupPos, childPos));
				
				// Always consumes the click, with or without a listener.
				return true;
			}
		});

		previousDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener nothing changes, so the progress bar isn't left showing with no
				// request made.
				if (listener != null) {
					progressBar.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);

					listener.onPreviousDateSelected();
				}
			}
		});

		nextDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					progressBar.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					
					listener.onNextDateSelected();
				}
			}
		});
		
		return rootView;
    }
	
	public CallbacksListener getCallbacksListener() {
		return listener;
	}

	public void setCallbacksListener(CallbacksListener listener) {
		this.listener = listener;
	}

	public void setDate(Date currentDate) {
		// A null date leaves all three headers as they were.
		if (currentDate == null)
			return;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		currentDateView.setTopText(yearFormatter.format(calendar.getTime()));
		currentDateView.setBottomText(currentMonthFormatter.format(calendar.getTime()));
		
		// Steps back one month and reads the year again, so for a January date the previous header
		// shows the year before.
		calendar.add(Calendar.MONTH, -1);
		previousDateView.setTopText(yearFormatter.format(calendar.getTime()));
		previousDateView.setBottomText(otherMonthFormatter.format(calendar.getTime()));
		
		// Adding 2 to the previous month lands one month after the current date; from a March date
		// it goes February, then April.
		calendar.add(Calendar.MONTH, 2);
		nextDateView.setTopText(yearFormatter.format(calendar.getTime()));
		nextDateView.setBottomText(otherMonthFormatter.format(calendar.getTime()));		
	}
	
	public void setJourneys(Map<Date, List<Journey>> journeyMap) {
		// A null or empty map shows the error text, and the list is not made visible on this path.
		if (journeyMap == null || journeyMap.keySet().size() == 0) {
			progressBar.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);

			scheduleAdapter = new ScheduleSelectionAdapter(getActivity(), journeyMap);
			list.setAdapter(scheduleAdapter);

			// Expands every group the new adapter reports, matching the collapse listener that
			// keeps them open.
			for (int i = 0; i < scheduleAdapter.getGroupCount(); i++)
				list.expandGroup(i);			
		}
	}
	
	public interface CallbacksListener {
		public void onJourneySelected(Journey journey);
		public void onPreviousDateSelected();
		public void onNextDateSelected();
	}
}
