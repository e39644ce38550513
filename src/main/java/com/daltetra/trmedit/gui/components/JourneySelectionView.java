/*
 * A panel for choosing one journey on one date: it shows the direction, the route, the current
 * date with links to the previous and next dates, and a list of journeys drawn by
 * JourneySelectionAdapter. It loads nothing itself; the owner calls setDirection, setRoute and
 * setDates, then setJourneys, and because setDates clears the list, journeys must be supplied
 * after their date. Row clicks, date-link clicks and adapter events all go to one
 * JourneySelectionListener with this view as the source. The chosen journey is kept in
 * selectedJourney so a reloaded list can mark it again.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.adapters.JourneySelectionAdapter;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JourneySelectionView extends LinearLayout {

    private TextView directionView;
    private TextView routeView;
    private TextView currentMonthDayView;
    private TextView currentMonthView;
    private TextView currentWeekDayView;
    private TwoLineView previousDateView;
    private TwoLineView nextDateView;
    private ListView listView;
    private TextView errorTextView;

    /**
     * Defaults to outward, but the direction label is only written by setDirection.
     */
    private Journey.Direction direction = Journey.Direction.OUTWARD;
    private Route route;
    private Date currentDate;
    private Date nextDate;
    private Date previousDate;
    /**
     * Set only by setSelectedJourney; setJourneys compares new items to it with equals to restore
     * the selection.
     */
    private Journey selectedJourney = null;

    private JourneySelectionListener listener;

    /**
     * Relays the adapter's row events to the view's listener, adding this view as the source;
     * events are dropped while no listener is set.
     */
    private JourneySelectionAdapter.JourneySelectionEventListener journeyEventListener
            = new JourneySelectionAdapter.JourneySelectionEventListener() {
        @Override
        public void onShipInfoRequested(Ship ship) {
            if (listener != null) {
                listener.onShipInfoRequested(JourneySelectionView.this, ship);
            }
        }

        @Override
        public void onJourneyInfoRequested(Journey journey) {
            if (listener != null) {
                listener.onJourneyInfoRequested(JourneySelectionView.this, journey);
            }
        }

        @Override
        public void onPriceChanged() {
            if (listener != null) {
                listener.onPriceChanged();
            }
        }
    };

    public JourneySelectionView(Context context) {
        super(context);
        setupComponent(null);
    }

    public JourneySelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupComponent(attrs);
    }

    public JourneySelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupComponent(attrs);
    }

    private void setupComponent(AttributeSet attrs) {
        setOrientation(VERTICAL);

        LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_journey_selection, this);

        listView = findViewById(R.id.journey_selection_listView);
        errorTextView = findViewById(R.id.journey_selection_errorTextView);
        // Starts hidden; setJourneys shows it when there are no journeys.
        errorTextView.setVisibility(GONE);

        directionView = findViewById(R.id.journey_selection_directionView);
        routeView = findViewById(R.id.journey_selection_routeView);
        previousDateView = findViewById(R.id.journey_selection_previousDateView);
        nextDateView = findViewById(R.id.journey_selection_nextDateView);
        previousDateView.setTopGravity(Gravity.RIGHT);
        previousDateView.setBottomGravity(Gravity.RIGHT);
        nextDateView.setTopGravity(Gravity.LEFT);
        nextDateView.setBottomGravity(Gravity.LEFT);
        currentMonthView = findViewById(R.id.journey_selection_currentMonthView);
        currentMonthDayView = findViewById(R.id.journey_selection_currentMonthDayView);
        currentWeekDayView = findViewById(R.id.journey_selection_currentWeekDayView);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A row click only reports the adapter's item; selectedJourney and the adapter's highlight
        // change only through setSelectedJourney.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JourneySelectionAdapter adapter = (JourneySelectionAdapter) listView.getAdapter();

            if (listener != null) {
                listener.onJourneySelected(JourneySelectionView.this,
                        adapter.getItem(position));
            }
        });

        previousDateView.setOnClickListener(v -> {
            if (listener != null) {
                // Hides a continue control looked up in the whole view tree, and the error text,
                // before handing the neighbouring date to the listener; without a listener the
                // click does nothing.
                getRootView().findViewById(R.id.journey_selection_continue).setVisibility(INVISIBLE);
                errorTextView.setVisibility(GONE);
                listener.onDateRequested(JourneySelectionView.this, previousDate);
            }
        });

        nextDateView.setOnClickListener(v -> {
            if (listener != null) {
                getRootView().findViewById(R.id.journey_selection_continue).setVisibility(INVISIBLE);
                errorTextView.setVisibility(GONE);
                listener.onDateRequested(JourneySelectionView.this, nextDate);
            }
        });
    }

    public Journey.Direction getDirection() {
        return direction;
    }

    /**
     * The label shows the outward string for OUTWARD and the return string for any other value.
     */
    public void setDirection(Journey.Direction direction) {
        this.direction = direction;
        if (directionView != null) {
            directionView.setText(getContext().getString(
                    direction == Journey.Direction.OUTWARD ? R.string.journey_selection_outward : R.string.journey_selection_return));
        }
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
        if (routeView != null) {
            routeView.setText(route.toString());
        }
    }

    /**
     * previousDate or nextDate may be null, which hides that link, but currentDate is required
     * because it is always formatted. The journey list is emptied, so setJourneys must follow.
     */
    public void setDates(Date currentDate, Date previousDate, Date nextDate) {
        this.currentDate = currentDate;
        this.previousDate = previousDate;
        this.nextDate = nextDate;

        clearJourneys();

        if (currentMonthView != null) {
            // Formats use the default locale: a two-digit day, the short month name and the short
            // weekday name.
            currentMonthDayView.setText(new SimpleDateFormat("dd").format(currentDate));
            currentMonthView.setText(new SimpleDateFormat("MMM").format(currentDate));
            currentWeekDayView.setText(new SimpleDateFormat("EEE").format(currentDate));
        }

        if (previousDateView != null) {
            previousDateView.setVisibility(previousDate != null ? VISIBLE : INVISIBLE);
            if (previousDate != null) {
                // The pattern gives the short month, a literal dot and space, the two-digit day, a
                // comma and space, then the full weekday name.
                previousDateView.setBottomText(new SimpleDateFormat("MMM'. 'dd', 'EEEE").format(previousDate));
            }
        }

        if (nextDateView != null) {
            nextDateView.setVisibility(nextDate != null ? VISIBLE : INVISIBLE);
            if (nextDate != null) {
                nextDateView.setBottomText(new SimpleDateFormat("MMM'. 'dd', 'EEEE").format(nextDate));
            }
        }
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public Date getPreviousDate() {
        return previousDate;
    }

    public Date getNextDate() {
        return nextDate;
    }

    public JourneySelectionListener getListener() {
        return listener;
    }

    public void setListener(JourneySelectionListener listener) {
        this.listener = listener;
    }

    /**
     * When CollectionUtils.isEmpty reports no journeys, the list is hidden and the error text
     * shown instead; the previous adapter, if any, stays attached.
     */
    public void setJourneys(List<Journey> journeys) {
        if (!CollectionUtils.isEmpty(journeys)) {
            int selectedItem = -1;
            // The loop keeps the last item equal to selectedJourney; with no match and exactly one
            // journey, that journey is chosen, so a single result is selected without a tap.
            for (int i = 0; i < journeys.size(); i++) {
                if (journeys.get(i).equals(selectedJourney)) {
                    selectedItem = i;
                }
            }

            if (selectedItem == -1 && journeys.size() == 1) {
                selectedItem = 0;
            }

            JourneySelectionAdapter adapter = new JourneySelectionAdapter(getContext(), journeys);
            adapter.setListener(journeyEventListener);
            adapter.setSelectedItem(selectedItem);

            // The listener hears of the restored or automatic selection before the adapter is
            // attached, with the same journey the adapter will highlight.
            if (selectedItem != -1 && listener != null) {
                listener.onJourneySelected(JourneySelectionView.this, journeys.get(selectedItem));
            }

            listView.setAdapter(adapter);
            listView.setVisibility(VISIBLE);
            // Asks for a new layout pass so the view resizes to the new rows.
            requestLayout();
            errorTextView.setVisibility(GONE);
        } else {
            listView.setVisibility(GONE);
            errorTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * With no adapter, updatePrices and clearPrices do nothing and setSelectedJourney only stores
     * the journey until setJourneys runs.
     */
    public void clearJourneys() {
        listView.setAdapter(null);
    }

    /**
     * The journey is remembered even with no adapter, so the next setJourneys can select it again.
     */
    public void setSelectedJourney(Journey journey) {
        JourneySelectionAdapter adapter = (JourneySelectionAdapter) listView.getAdapter();
        selectedJourney = journey;

        if (adapter != null) {
            adapter.setSelectedItem(adapter.getPosition(journey));
        }
    }

    public void updatePrices() {
        JourneySelectionAdapter adapter = (JourneySelectionAdapter) listView.getAdapter();
        if (adapter != null) {
            // Makes the list rebuild every row from the adapter.
            adapter.notifyDataSetInvalidated();
        }
    }

    public void clearPrices() {
        JourneySelectionAdapter adapter = (JourneySelectionAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.clearPrices();
        }
    }

    /**
     * onJourneySelected comes from row clicks and from setJourneys, onDateRequested from the date
     * links, and the other three from the adapter through journeyEventListener.
     */
    public interface JourneySelectionListener {
        void onJourneySelected(JourneySelectionView view, Journey journey);

        void onPriceChanged();

        void onShipInfoRequested(JourneySelectionView journeySelectionView, Ship ship);

        void onJourneyInfoRequested(JourneySelectionView journeySelectionView, Journey journey);

        void onDateRequested(JourneySelectionView journeySelectionView, Date date);
    }
}
