/*
 * Drives the journey-picking step of a booking search, with an outward picker and, unless the
 * search is one-way, a return picker. onCreateView must run first: it builds one JourneyViewholder
 * per direction in holders and wires each picker's date requests. Each onResume then calls
 * setupJourneySelectionView per direction, which fetches the route's available days into dates and
 * then fetches journeys for the search's date. Date changes recompute the previous and next days
 * from dates, clear the selection through the listener and refetch journeys into the same holder.
 * Picker events, the continue button and the promotion checkbox are forwarded to the host through
 * CallbacksListener, and the favourite star saves the route under a typed alias.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.RouteDate;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.activities.TrasmediterraneaActivity;
import com.daltetra.trmedit.gui.components.JourneySelectionView;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the dismiss listener so that the favourite-name dialog opened from the star can
 * report back through onAccept or onCancel.
 */
public class JourneySelectionFragment extends Fragment implements FavouriteRouteNameDialogFragment.OnDismissListener {

    public static final String TAG = "_journey_selection_fragment";
    /**
     * onCreateView reads a BookingSearch under this key from the arguments without checking for
     * it, so the key must be set before the fragment is shown.
     */
    public static final String ARGS_BOOKING_SEARCH = "__booking_search";

    private CallbacksListener listener;
    private BookingSearch search;

    /**
     * Both directions get a holder in onCreateView, even for a one-way search, where the RETURN
     * view is hidden and never set up.
     */
    private Map<Journey.Direction, JourneyViewholder> holders = new HashMap<>();
    /**
     * Filled only when fetchAvailableDays succeeds; until then getPreviousDate and getNextDate
     * return null for that direction.
     */
    private Map<Journey.Direction, List<RouteDate>> dates = new HashMap<>();

    private View loadingView;
    private TextView loadingMessageView;
    private Animation fadeIn, fadeOut;

    /**
     * One-shot flag: disablePromotionCode sets it false so that its own setChecked(false) does not
     * notify the host; the checkbox listener swallows that change and sets the flag back to true.
     */
    private boolean doUpdatePrices = true;
    private CheckBox promoCodeCheckBox;

    private CheckBox favButton;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_journey_selection, container, false);
        search = (BookingSearch) getArguments().getSerializable(ARGS_BOOKING_SEARCH);

        JourneyViewholder holder = new JourneyViewholder();
        holders.put(Journey.Direction.OUTWARD, holder);

        //Departure journey selection view
        view.findViewById(R.id.journey_selection_continue).setVisibility(View.INVISIBLE);
        // The continue button hidden just above stays hidden until a picker calls onPriceChanged.
        holder.progressBar = (ProgressBar) view.findViewById(R.id.journey_selection_departureProgressBar);
        holder.selectionView = (JourneySelectionView) view.findViewById(R.id.journey_selection_departureView);
        holder.selectionView.setListener(new JourneySelectionViewListener(holder) {
            @Override public void onDateRequested(JourneySelectionView journeySelectionView, Date date){
                if(date == null)
                    return;
                Journey.Direction direction = journeySelectionView.getDirection();
                // On a round trip, an outward date later than the return picker's current date is
                // refused with an error, and the picker keeps its old date; the same day passes
                // because after is strict.
                if(!search.isOneWay() && date.after(holders.get(Journey.Direction.RETURN).selectionView.getCurrentDate())){
                    ((TrasmediterraneaActivity) getActivity()).showErrorMessage(R.string.error_journey_selection_departure_before_return);
                    return;
                }
                // Neighbouring available days come from the list fetched in
                // setupJourneySelectionView; both are null if that fetch has not finished.
                Date previous = getPreviousDate(direction, date);
                Date next = getNextDate(direction, date);
                // Passing a null journey tells the host that the selection made for the old date
                // no longer holds.
                if(listener != null)
                    listener.onJourneySelected(journeySelectionView.getDirection(), null);
                // The picker shows the new date before the fetch, so it shows while the journey
                // list loads into the same holder.
                holders.get(Journey.Direction.OUTWARD).selectionView.setDates(date, previous, next);
                fetchJourneyList(Journey.Direction.OUTWARD, date);
            }
        });

        holder = new JourneyViewholder();
        holders.put(Journey.Direction.RETURN, holder);
        //Returning journey selection view
        holder.progressBar = (ProgressBar) view.findViewById(R.id.journey_selection_returnProgressBar);
        holder.selectionView = (JourneySelectionView) view.findViewById(R.id.journey_selection_returnView);
        // A one-way search hides the return picker and attaches no listener to it, so it never
        // requests dates.
        if(search.isOneWay()){
            holder.selectionView.setVisibility(View.GONE);
        }else {
            holder.selectionView.setListener(new JourneySelectionViewListener(holder) {
                @Override public void onDateRequested(JourneySelectionView journeySelectionView, Date date){
                    if(date == null)
                        return;
                    Journey.Direction direction = journeySelectionView.getDirection();
                    // Mirrors the outward check: a return date earlier than the outward picker's
                    // current date is refused, while the same day is allowed.
                    if(date.before(holders.get(Journey.Direction.OUTWARD).selectionView.getCurrentDate())){
                        ((TrasmediterraneaActivity) getActivity()).showErrorMessage(R.string.error_journey_selection_departure_before_return);
                        return;
                    }
                    Date previous = getPreviousDate(direction, date);
                    Date next = getNextDate(direction, date);
                    if(listener != null)
                        listener.onJourneySelected(journeySelectionView.getDirection(), null);
                    holders.get(Journey.Direction.RETURN).selectionView.setDates(date, previous, next);
                    fetchJourneyList(Journey.Direction.RETURN, date);
                }
            });
        }

        //Continue button action
        view.findViewById(R.id.journey_selection_continue).setOnClickListener(view1 -> {
            if(listener != null) {
                // If an alias has been set through the star, the route is saved again under it
                // before the host continues; nothing happens at all when no listener is set.
                if(FavoriteRouteDataSupplier.alias!=null)
                    FavoriteRouteDataSupplier.saveFavourite(getActivity(),Booking.fromBookingSearch(search),FavoriteRouteDataSupplier.alias,false);
                listener.onContinueButtonPressed();
            }
        });

        promoCodeCheckBox = (CheckBox) view.findViewById(R.id.journey_selection_promoCheckBox);
        promoCodeCheckBox.setChecked(Settings.isActivePromotionEnabled());
        // A change made by the user goes to the host, which can then reprice. A change made by
        // disablePromotionCode only resets doUpdatePrices.
        promoCodeCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(listener != null && doUpdatePrices)
                listener.onPromotionCodeActivationChanged(checked);
            else
                doUpdatePrices = true;
        });


        loadingView = view.findViewById(R.id.journey_selection_loadingView);
        loadingMessageView = (TextView) view.findViewById(R.id.journey_selection_loadingMessageView);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        // showResidentAdvantageMessage is a static Settings flag, so once a search with a Resident
        // advantage sets it, the advice stays visible on later visits until the close button
        // clears it.
        if (search.getAdvantages().containsKey("Resident")){
            Settings.showResidentAdvantageMessage = true;
        }
        view.findViewById(R.id.advise_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.advise_container).setVisibility(View.GONE);
                Settings.showResidentAdvantageMessage = false;
            }
        });
        if (Settings.showResidentAdvantageMessage){
            view.findViewById(R.id.advise_container).setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Sets the picker's direction and route, then asks for available days starting today. On
     * success it stores them, shows the search date with its neighbours and fetches that date's
     * journeys, so the journey fetch always waits for the days.
     */
    private void setupJourneySelectionView(final Journey.Direction direction){
        JourneyViewholder holder = holders.get(direction);
        holder.selectionView.setDirection(direction);
        holder.selectionView.setRoute(search.getRoute(direction));
        BookingSupplier.fetchAvailableDays(search.getRoute(direction), new Date(), new BaseCommListener() {
            @Override public void onCommSuccess(Object response){
                // Unchecked cast: the supplier is expected to answer this request with a list of
                // RouteDate.
                dates.put(direction, (List<RouteDate>) response);
                Date date = search.getDate(direction);
                JourneyViewholder holder = holders.get((direction));
                holder.selectionView.setDates(date, getPreviousDate(direction, date), getNextDate(direction, date));
                fetchJourneyList(direction, date);
            }

            @Override public void onCommError(int returnCode, String errorMsg){
                // A null error message reports nothing, and return code -1 is shown as the generic
                // operation error instead of the server text.
                if(listener != null && errorMsg != null)
                    listener.onDateRetrieveFailed(direction, returnCode == -1?getActivity().getString(R.string.error_generic_operation):errorMsg);
            }
        });
    }

    @Override public void onResume(){
        super.onResume();
        // The loading overlay is reset on every resume, and both pickers are set up again, so days
        // and journeys are refetched each time the fragment returns to the foreground.
        loadingView.setVisibility(View.GONE);

        setupJourneySelectionView(Journey.Direction.OUTWARD);
        if(!search.isOneWay())
            setupJourneySelectionView(Journey.Direction.RETURN);

        favButton = (CheckBox) getView().findViewById(R.id.favourite_star);
        if(favButton!=null){
            // The star only works with a session token; without one it is disabled and shows the
            // disabled image.
            if(Session.existToken()){
                favButton.setEnabled(true);
                favButton.setButtonDrawable(R.drawable.selector_star);
                // The checked state is restored before the listener is attached, and onPause
                // removed the old listener, so restoring it opens no dialog.
                favButton.setChecked(false);
                if(FavoriteRouteDataSupplier.alias!=null)
                    favButton.setChecked(true);
                // Checking the star asks for a name through the dialog; unchecking only clears the
                // stored alias and does not call saveFavourite.
                favButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked){
                        FavouriteRouteNameDialogFragment dialogFragment = FavouriteRouteNameDialogFragment.newInstance(getString(R.string.action_bar_title_favourite_routes));
                        dialogFragment.setOnDismissListener(this);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "FavouriteRouteNameDialogFragment");
                    }else{
                        FavoriteRouteDataSupplier.alias=null;
                    }
                });
            }else{
                favButton.setEnabled(false);
                favButton.setButtonDrawable(R.drawable.img_favorito_disabled);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Detaches the star listener so that state changes while paused, or the restore in
        // onResume, do not open the name dialog.
        favButton.setOnCheckedChangeListener(null);
    }

    public CallbacksListener getListener(){
        return listener;
    }

    public void setListener(CallbacksListener listener){
        this.listener = listener;
    }

    private void fetchJourneyList(Journey.Direction direction, Date date){
        BookingSupplier.fetchJourneyList(search, direction, date, new JourneyListUpdateListener(holders.get(direction)));
    }

    /**
     * Returns the available day just before date. The loop stops at the first entry not before
     * date; with days [1,3,5], date 4 stops at index 2 and gives 3, date 1 stops at 0 and gives
     * null, and date 6 runs to index 3, the list size, and also gives null.
     */
    private Date getPreviousDate(Journey.Direction direction, Date date){
        List<RouteDate> list = dates.get(direction);
        if(list == null || date == null)
            return null;
        int index;
        for(index = 0; index < list.size() && list.get(index).before(date) && !list.get(index).equals(date); index ++);
        if(index > 0 && index < list.size())
            return list.get(index - 1);
        else
            return null;
    }

    /**
     * Mirror of getPreviousDate: returns the earliest available day strictly after date. With days
     * [1,3,5]: date 2 gives 3, date 0 gives 1 (index -1), and date 5 gives null (last index).
     */
    private Date getNextDate(Journey.Direction direction, Date date){
        List<RouteDate> list = dates.get(direction);
        if(list == null || date == null)
            return null;
        int index;
        for(index = list.size() - 1; index >= 0 && list.get(index).after(date) && !list.get(index).equals(date); index --);
        if(index < list.size() - 1)
            return list.get(index + 1);
        else
            return null;
    }

    /**
     * Pushes a journey chosen elsewhere into the picker for that direction.
     */
    public void setJourney(Journey.Direction direction, Journey journey){
        holders.get(direction).selectionView.setSelectedJourney(journey);
    }

    /**
     * The return picker is only repriced on a round trip, the same rule clearPrices follows below.
     */
    public void updatePrices(){
        holders.get(Journey.Direction.OUTWARD).selectionView.updatePrices();
        if(!search.isOneWay())
            holders.get(Journey.Direction.RETURN).selectionView.updatePrices();
    }

    public void clearJourneyPrices(){
        holders.get(Journey.Direction.OUTWARD).selectionView.clearPrices();
        if(!search.isOneWay())
            holders.get(Journey.Direction.RETURN).selectionView.clearPrices();
    }

    public void showLoadingMessage(int stringRes, boolean animate){
        showLoadingMessage(getActivity().getString(stringRes), animate);
    }

    /**
     * Does nothing before onCreateView has set loadingView; otherwise the message shows at once
     * and the fade only animates it in.
     */
    public void showLoadingMessage(String message, boolean animate){
        if(loadingView == null)
            return;
        loadingView.setVisibility(View.VISIBLE);
        loadingMessageView.setText(message);
        if(animate)
            loadingView.startAnimation(fadeIn);
    }

    public void hideLoadingMessage(boolean animate){
        if(loadingView == null)
            return;
        if(animate) {
            // The listener is replaced on each call, and the overlay is hidden only when the
            // fade-out ends, so it stays visible during the animation.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation){ }
                @Override public void onAnimationEnd(Animation animation){ loadingView.setVisibility(View.GONE); }
                @Override public void onAnimationRepeat(Animation animation){ }
            });
            loadingView.startAnimation(fadeOut);
        }else
            loadingView.setVisibility(View.GONE);
    }

    /**
     * The flag must be cleared before setChecked, because the checkbox listener reads it while
     * setChecked runs.
     */
    public void disablePromotionCode(){
        doUpdatePrices = false;
        promoCodeCheckBox.setChecked(false);
    }

    @Override
    public void onAccept(String alias){
        // An empty alias stores and saves nothing; a non-empty one becomes the shared alias that
        // the continue button saves again.
        if(alias.length()>0) {
            FavoriteRouteDataSupplier.alias = alias;
            FavoriteRouteDataSupplier.saveFavourite(getActivity(), Booking.fromBookingSearch(search), alias, false);
        }
    }

    @Override
    public void onCancel(){
        // Unchecking fires the star listener with false, which clears the stored alias.
        favButton.setChecked(false);
    }

    //Class implementation
    private class JourneyViewholder {

        public ProgressBar progressBar;
        public JourneySelectionView selectionView;

    }

    /**
     * Each anonymous subclass supplies onDateRequested for its direction. Selection, ship and
     * journey info events are forwarded to the host, tagged with the view's direction where one is
     * needed.
     */
    private abstract class JourneySelectionViewListener implements JourneySelectionView.JourneySelectionListener {

        private JourneyViewholder holder;

        public JourneySelectionViewListener(JourneyViewholder holder){
            this.holder = holder;
        }

        @Override public void onJourneySelected(JourneySelectionView journeySelectionView, Journey journey){
            if(listener != null)
                listener.onJourneySelected(journeySelectionView.getDirection(), journey);
        }

        @Override public void onShipInfoRequested(JourneySelectionView journeySelectionView, Ship ship){
            if(listener != null)
                listener.onShipInfoRequested(ship);
        }

        @Override public void onJourneyInfoRequested(JourneySelectionView journeySelectionView, Journey journey){
            if(listener != null)
                listener.onJourneyInfoRequested(journey);
        }

        /**
         * Hides this direction's progress bar and reveals the continue button, but only while a
         * listener is set and the view exists.
         */
        @Override public void onPriceChanged(){
            if(listener == null || getView() == null || holder == null)
                return;
            holder.progressBar.setVisibility(View.GONE);
            getView().findViewById(R.id.journey_selection_continue).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Bound to one direction's holder. The progress bar shows when the request starts; on success
     * it stays visible until onPriceChanged hides it, and on error it is hidden and the journey
     * list is cleared with null.
     */
    private class JourneyListUpdateListener extends BaseCommListener {

        private JourneyViewholder holder;

        public JourneyListUpdateListener(JourneyViewholder holder){
            this.holder = holder;
        }

        @Override public void onCommStart(){
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("unchecked")
        @Override public void onCommSuccess(Object response){
            holder.selectionView.setJourneys((List<Journey>) response);
        }

        @Override public void onCommError(int returnCode, String errorMsg){
            holder.progressBar.setVisibility(View.GONE);
            holder.selectionView.setJourneys(null);
        }

    }

    //Callbacks interface
    public interface CallbacksListener {

        /**
         * A null journey means that a new date was requested and the earlier selection is void.
         */
        void onJourneySelected(Journey.Direction direction, Journey journey);

        void onShipInfoRequested(Ship ship);

        void onJourneyInfoRequested(Journey journey);

        void onContinueButtonPressed();

        /**
         * The message is never null: failures without one are not reported, and return code -1
         * arrives as the generic error text.
         */
        void onDateRetrieveFailed(Journey.Direction direction, String errorMessage);

        void onPromotionCodeActivationChanged(boolean checked);

    }

}
