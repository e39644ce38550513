/*
 * Renders the booking search form from the host activity's current BookingSearch and forwards
 * every user choice to a CallbacksListener instead of changing the booking itself. onCreateView
 * binds the views, wires click, radio, amount and touch handlers, and starts an image request that
 * fills a slideshow. refreshView pulls the booking back from the HomeBreakdownActivity host and
 * rewrites texts, enabled states, counts and summaries, so the host is expected to call it after
 * handling a callback. onResume refreshes and starts a Runnable that advances the slideshow every
 * 3000 ms, and onPause cancels it.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.adapters.GalleryAdapter;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.gui.components.TwoLineView;

import java.util.Iterator;
import java.util.List;

public class BookingSearchFragment extends Fragment {

    public static final String TAG = "BookingSearchFragment";

    private ViewPager slideshowPager;
    private View slideshowContainer;
    private RadioGroup typeRadioGroup;
    private AmountInputView adultInputView, childInputView, babyInputView;

    private TextView departureRoute, returnRoute, departureDate, returnDate;
    private TwoLineView vehicleView, advantageView;

    /**
     * Drives the slideshow timer: the runnable is posted here in onResume, re-posts itself on each
     * run and is removed in onPause.
     */
    private Handler handler = new Handler();

    /**
     * Receiver of all user actions; every handler except the one-way check in onCreateView tests
     * it for null first, so events before setCallbacksListener are dropped.
     */
    private CallbacksListener listener;

    /**
     * Callbacks.
     */
    public interface CallbacksListener {
        /**
         * Contract the host implements; each method reports an intent or a changed value and the
         * host is expected to update the booking and call refreshView.
         */
        void onTypeChanged(BookingSearch.Type type);
        void onDateRequested(Journey.Direction direction);
        void onVehiclesRequested();
        void onAdvantagesRequested();
        void onPetInfoRequested();
        void onRouteRequested(Journey.Direction direction);
        void onAmountChanged(Passenger.Type passengerType, int value);
        void onSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_booking_search, container, false);

        slideshowContainer = findViewById(view, R.id.booking_search_galleryContainer);
        slideshowPager = findViewById(view, R.id.booking_search_galleryPager);
        typeRadioGroup = findViewById(view, R.id.booking_search_typeRadioGroup);
        departureRoute = findViewById(view, R.id.booking_search_departure_routeTextView);
        returnRoute = findViewById(view, R.id.booking_search_return_routeTextView);
        departureDate = findViewById(view, R.id.booking_search_departure_dateTextView);
        returnDate = findViewById(view, R.id.booking_search_return_dateTextView);
        adultInputView = findViewById(view, R.id.booking_search_adultInputView);
        childInputView = findViewById(view, R.id.booking_search_childInputView);
        babyInputView = findViewById(view, R.id.booking_search_babyInputView);
        vehicleView = findViewById(view, R.id.booking_search_vehiclesTextView);
        advantageView = findViewById(view, R.id.booking_search_discountsTextView);

        departureRoute.setOnClickListener(v -> {
            if(listener != null) listener.onRouteRequested(Journey.Direction.OUTWARD);
        });
        returnRoute.setOnClickListener(v -> {
            if(listener != null) listener.onRouteRequested(Journey.Direction.RETURN);
        });
        departureDate.setOnClickListener(v -> {
            if(listener!=null) {
                // The host must be a HomeBreakdownActivity, because the migration check needs the
                // current outward route from its booking.
                BookingSearch booking = ((HomeBreakdownActivity)getActivity()).getBooking();
                Route outwardRoute = booking != null ? booking.getRoute(Journey.Direction.OUTWARD) : null;
                // A route whose checkMigration returns 1 gets the warning dialog first; the date
                // request then only happens from the dialog's accept button.
                if (outwardRoute != null && outwardRoute.checkMigration() == 1) {
                    //mostrar mensaje migrado
                    showDialogWarningMigrated(listener, outwardRoute);
                }else {
                    listener.onDateRequested(Journey.Direction.OUTWARD);
                }
            }
        });
        returnDate.setOnClickListener(v -> {
            if(listener != null) listener.onDateRequested(Journey.Direction.RETURN);
        });
        typeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The index of the checked button among the group's children is mapped to a type, so
            // button order in the layout must match BookingSearch.Type.getType, with 0 for one-way
            // as refreshView also assumes.
            RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
            int index = group.indexOfChild(checked);
            if(listener != null) listener.onTypeChanged(BookingSearch.Type.getType(index));
        });
        // When the activity's search is already one-way, the type with index 0 is reported
        // straight away, before the radio group has been synced by refreshView.
        if(((HomeBreakdownActivity) getActivity()).search.isOneWay()){
            listener.onTypeChanged(BookingSearch.Type.getType(0));
        }

        adultInputView.setOnAmountInputListener(new AmountInputView.OnAmountInputListener() {
            @Override
            public void onValueChanged(AmountInputView view, int oldValue, int newValue) {
                if(listener != null) listener.onAmountChanged(Passenger.Type.ADULT, newValue);
            }
            @Override public void onExpanded(AmountInputView view) {}
            @Override public void onCollapsed(AmountInputView view) {}
            @Override
            public void onCollapsing(AmountInputView view) {}

            // Expanding any of the three amount pickers collapses the other two, so only one stays
            // open at a time; the child and baby listeners below do the same.
            @Override
            public void onExpanding(AmountInputView view) {
                childInputView.collapse(true);
                babyInputView.collapse(true);
            }
        });
        childInputView.setOnAmountInputListener(new AmountInputView.OnAmountInputListener() {
            @Override
            public void onValueChanged(AmountInputView view, int oldValue, int newValue) {
                if(listener != null) listener.onAmountChanged(Passenger.Type.CHILD, newValue);
            }
            @Override public void onExpanded(AmountInputView view) {}
            @Override public void onCollapsed(AmountInputView view) {}
            @Override
            public void onCollapsing(AmountInputView view) {}

            @Override
            public void onExpanding(AmountInputView view) {
                adultInputView.collapse(true);
                babyInputView.collapse(true);
            }
        });
        babyInputView.setOnAmountInputListener(new AmountInputView.OnAmountInputListener() {
            @Override
            public void onValueChanged(AmountInputView view, int oldValue, int newValue) {
                if(listener != null) listener.onAmountChanged(Passenger.Type.BABY, newValue);
            }
            @Override public void onExpanded(AmountInputView view) {}
            @Override public void onCollapsed(AmountInputView view) {}
            @Override
            public void onCollapsing(AmountInputView view) {}

            @Override
            public void onExpanding(AmountInputView view) {
                adultInputView.collapse(true);
                childInputView.collapse(true);
            }
        });

        view.findViewById(R.id.booking_search_vehiclesTextView).setOnClickListener(v -> {
            if(listener != null) listener.onVehiclesRequested();
        });
        view.findViewById(R.id.booking_search_discountsTextView).setOnClickListener(v -> {
            if(listener != null) listener.onAdvantagesRequested();
        });
        view.findViewById(R.id.booking_search_pet_infoTextView).setOnClickListener(v -> {
            if(listener != null) listener.onPetInfoRequested();
        });

        final ImageView curveImageView = view.findViewById(R.id.booking_search_curve_imageView);
        final View searchButton = view.findViewById(R.id.booking_search_searchButton);
        // Pressed state is set by hand on both the curve image and the button so they highlight
        // together.
        searchButton.setOnTouchListener((v, event) -> {
            // Returning true on ACTION_DOWN is what lets this listener receive the later ACTION_UP
            // for the same gesture.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                curveImageView.setPressed(true);
                searchButton.setPressed(true);
                return true;
            }else if(event.getAction() == MotionEvent.ACTION_UP) {
                curveImageView.setPressed(false);
                searchButton.setPressed(false);

                // The search fires on release, after the pressed highlight has been cleared.
                if(listener != null) listener.onSearch();
            }
            return false;
        });

        // Swiping is disabled; pages change only through the timer runnable and the wrap-around
        // below.
        slideshowPager.setEnabled(false);
        UtilsSupplier.fetchHomeImages(new BaseCommListener() {
            @Override
            public void onCommSuccess(Object result) {
                // The result is used as a raw List of images handed to GalleryAdapter; pager and
                // container stay hidden until this success path makes them visible.
                List images = (List)result;
                GalleryAdapter adapter = new GalleryAdapter(getActivity(), images);
                slideshowPager.setVisibility(View.VISIBLE);
                slideshowContainer.setVisibility(View.VISIBLE);
                slideshowPager.setAdapter(adapter);
                slideshowPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // When scrolling settles on the last page, the pager jumps to page 0
                        // without animation, so the slideshow loops; with 4 images, settling on
                        // index 3 resets to 0.
                        if(slideshowPager.getCurrentItem() == slideshowPager.getAdapter().getCount() - 1 && state == ViewPager.SCROLL_STATE_IDLE) {
                            slideshowPager.setCurrentItem(0, false);
                        }
                    }
                });
            }

            @Override
            public void onCommError(int error, String msgError) {
                // On a failed image request the whole slideshow area is hidden rather than left
                // empty.
                slideshowPager.setVisibility(View.GONE);
                slideshowContainer.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
        // The first automatic page change happens 3000 ms after resuming.
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Retrieve callbacks listener.
     *
     * @return Callback listener.
     */
    public CallbacksListener getCallbacksListener() {
        return listener;
    }

    /**
     * Set listener for callbacks.
     *
     * @param listener Listener.
     */
    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    /**
     * Generic view lookup whose unchecked cast takes the type of the receiving field, so a layout
     * view of another type fails with ClassCastException at that assignment.
     */
    private <T> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Rewrites every control from the host's current booking and does nothing when the booking is
     * null.
     */
    public void refreshView() {

        BookingSearch booking = ((HomeBreakdownActivity)getActivity()).getBooking();
        if(booking == null) return;

        final boolean isOneWay = booking.isOneWay();

        //set the type selected
        RadioButton selectedRadioButton = ((RadioButton) typeRadioGroup.getChildAt(isOneWay?0:1));
        // Checking the button fires the radio group's listener when the selection changes, so
        // onTypeChanged can reach the listener from here as well.
        selectedRadioButton.setChecked(true);

        //set the routes
        departureRoute.setText(booking.hasRoute(Journey.Direction.OUTWARD) ? booking.getRoute(Journey.Direction.OUTWARD).toString() : getActivity().getString(R.string.booking_search_departure_route));
        // The return route shows its placeholder text for one-way trips even when a return route
        // is stored.
        returnRoute.setText(isOneWay || !booking.hasRoute(Journey.Direction.RETURN) ? getActivity().getString(R.string.booking_search_return_route) : booking.getRoute(Journey.Direction.RETURN).toString());
        // The return route can only be picked on a round trip after an outward route exists.
        returnRoute.setEnabled(!isOneWay && booking.hasRoute(Journey.Direction.OUTWARD));

        //set the dates
        departureDate.setText(booking.hasDate(Journey.Direction.OUTWARD) ? DateFormat.getDateFormat(getActivity()).format(booking.getDate(Journey.Direction.OUTWARD)) : getActivity().getString(R.string.booking_search_departure_date));
        returnDate.setText(isOneWay || !booking.hasDate(Journey.Direction.RETURN) ? getActivity().getString(R.string.booking_search_return_date) : DateFormat.getDateFormat(getActivity()).format(booking.getDate(Journey.Direction.RETURN)));
        // Dates unlock in order: the outward date needs an outward route, and the return date
        // needs a round trip, a return route and an outward date.
        departureDate.setEnabled(booking.hasRoute(Journey.Direction.OUTWARD));
        returnDate.setEnabled(!isOneWay && booking.hasRoute(Journey.Direction.RETURN) && booking.hasDate(Journey.Direction.OUTWARD));

        //set the amounts
        adultInputView.setAmount(booking.getPassengerCount(Passenger.Type.ADULT));
        childInputView.setAmount(booking.getPassengerCount(Passenger.Type.CHILD));
        babyInputView.setAmount(booking.getPassengerCount(Passenger.Type.BABY));
        adultInputView.setMaximum(booking.getPassengerLimit(Passenger.Type.ADULT));
        childInputView.setMaximum(booking.getPassengerLimit(Passenger.Type.CHILD));
        babyInputView.setMaximum(booking.getPassengerLimit(Passenger.Type.BABY));
        // The child title takes the baby age limit and the child age limit, in that order, as its
        // two format arguments, matching the range shown to the user.
        childInputView.setTitle(String.format(getString(R.string.booking_search_children_android), booking.getBabyAgeLimit(), booking.getChildAgeLimit()));
        babyInputView.setTitle(String.format(getString(R.string.booking_search_babies_android), booking.getBabyAgeLimit()));

        //set the vehicles
        String summaryFormatLarger = getActivity().getString(R.string.booking_search_vehicle_summary);
        String summaryFormatZero = getActivity().getString(R.string.booking_search_vehicle_summary_zero_length);
        String vehicles = "";
        String extra = "";
        for (Vehicle v :
                booking.getVehicles()) {
            // Vehicles that are null or have no category are skipped and add no separator.
            if (v == null || v.getCategory() == null) continue;

            // Each pass overwrites the category description with a fresh one from its code, so the
            // height suffix below is not appended again on repeated refreshes.
            v.getCategory().setDescription(Vehicle.getCategoryDescription(v.getCategory().getCode(), getContext()));

            if(v.getCategory().getCode().equals("CAR") || v.getCategory().getCode().equals("REM")){
                String aux = v.getCategory().getDescription();

                // Only heights strictly above 2 get the "more than" text; a height of exactly 2
                // gets the "less than" one.
                if(v.getHeight()>2){
                    aux = aux.concat(", ").concat(getString(R.string.vehicle_height_more_than_two_metters));
                }else{
                    aux = aux.concat(", ").concat(getString(R.string.vehicle_height_less_than_two_metters));
                }

                v.getCategory().setDescription(aux);
            }

            // Vehicles with a positive length use the format that includes the length; others use
            // the zero-length format. Entries are joined with " + ", so two vehicles give "first +
            // second" and no vehicles give an empty line.
            vehicles = vehicles.concat(extra).concat(String.format(v.getLength() > 0f ? summaryFormatLarger : summaryFormatZero, v.getCategory().getDescription(), v.getLength()));
            extra = " + ";
        }
        vehicleView.setBottomText(vehicles);

        //set the advantages
        String advantages = "";
        extra = "";
        // Selected advantages are joined by description with the same " + " separator; an empty
        // selection clears the bottom text.
        for(Iterator<Advantage> iterator = booking.getSelectedAdvantages().iterator(); iterator.hasNext();) {
            advantages += extra + iterator.next().getDescription();
            extra = " + ";
        }
        advantageView.setBottomText(advantages);
    }

    /**
     * Runnable for handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Nothing advances until the image request has set an adapter, but the runnable keeps
            // re-posting itself either way.
            if(slideshowPager.getAdapter() != null) {
                int currentItem = slideshowPager.getCurrentItem();
                int numItems = slideshowPager.getAdapter().getCount();
                // Wraps to the first page after the last; with 5 pages, current item 4 gives (4 +
                // 1) % 5 = 0.
                int nextItem = (currentItem + 1) % numItems;
                slideshowPager.setCurrentItem(nextItem, true);
            }

            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Builds the migration warning from texts stored on the route itself.
     */
    private void showDialogWarningMigrated(CallbacksListener listener, Route outwardRoute){


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(outwardRoute.getMigrationMessage())
                .setTitle(outwardRoute.getTitleMigrationMessage());

        // A cancel button is added only when the route provides cancel text; otherwise accept is
        // the only button.
        if(outwardRoute.getButtonCancel()!=null){
            builder.setNegativeButton(outwardRoute.getButtonCancel(), (dialog, id) -> dialog.dismiss());
        }

        builder.setPositiveButton(outwardRoute.getButtonAcept(), (dialog, id) -> {
            listener.onDateRequested(Journey.Direction.OUTWARD);
            dialog.dismiss();
        });
        // Not cancelable, so back or an outside tap cannot close it; the user must pick one of the
        // route's buttons.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
