/*
 * Lets the user pick supplements for a booking passed in as a serialized argument, shows the
 * booking's total price and reports each choice to a CallbacksListener. onCreateView reads the
 * booking and calls setupView, which builds one holder per journey direction and starts an
 * asynchronous ancillary fetch for each. Each JourneySupplementsCommListener fills its holder's
 * adapter when the fetch answers. Booking-wide supplements (insurance, tariff, pets) are rebuilt
 * after an insurance price fetch. The favourite star keeps its state in the static
 * FavoriteRouteDataSupplier.alias; its listener is attached in onResume and removed in onPause.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Supplement;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.gui.adapters.BookingSupplementSelectionAdapter;
import com.daltetra.trmedit.gui.adapters.SupplementSelectionAdapter;
import com.daltetra.trmedit.gui.components.SupplementSelectionView;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the dismiss listener so the route name dialog opened from the star reports back
 * through onAccept and onCancel.
 */
public class SupplementSelectionFragment extends Fragment implements FavouriteRouteNameDialogFragment.OnDismissListener {

    /**
     * onCreateView reads getArguments() without a null check, so arguments holding a Booking under
     * this key must be set before the fragment's view is created.
     */
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";
    public static final String TAG = "_supplement_selection_fragment";

    private View view;
    private Booking booking;
    /**
     * OUTWARD is always present; RETURN is present only when the booking has a return journey. A
     * holder's adapter stays null until its fetch callback runs.
     */
    private HashMap<Journey.Direction, SupplementViewholder> holders;
    private SupplementSelectionView commonView;
    private BookingSupplementSelectionAdapter commonAdapter;
    private TextView totalPriceView;
    private CheckBox favButton;

    /**
     * May be null; every callback path checks it before use.
     */
    private CallbacksListener listener;

    public SupplementSelectionFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_supplement_selection,
                container, false);
        booking = (Booking)getArguments().getSerializable(ARGS_FORM_BOOKING);

        totalPriceView = (TextView)view.findViewById(R.id.supplement_selection_total_price);

        // The continue button does nothing while no listener is set. When an alias is stored, the
        // favourite is saved again with the current booking before the listener is told to
        // continue.
        view.findViewById(R.id.supplement_selection_continue)
                .setOnClickListener(v -> {
                    if (listener != null) {
                        if (FavoriteRouteDataSupplier.alias!=null) FavoriteRouteDataSupplier.saveFavourite(getActivity(), booking, FavoriteRouteDataSupplier.alias, false);
                        listener.onContinueButtonPressed();
                    }
                });

        setupView();

        view.findViewById(R.id.advise_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the static flag keeps the advice hidden for later instances of this
                // fragment in the same process.
                view.findViewById(R.id.advise_container).setVisibility(View.GONE);
                Settings.showResidentAdvantageMessage = false;
            }
        });

        if(Settings.showResidentAdvantageMessage)
            view.findViewById(R.id.advise_container).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * The holder is put into holders before the fetch starts, because
     * JourneySupplementsCommListener looks it up by direction when the answer arrives.
     */
    private void setupJourneyAncillariesView(Journey.Direction direction, int viewId, int titleId) {
        SupplementViewholder holder = new SupplementViewholder();
        holders.put(direction, holder);
        holder.view = (SupplementSelectionView) view.findViewById(viewId);
        holder.view.setVisibility(View.VISIBLE);
        holder.view.getTopTextView().setText(titleId);
        holder.view.getBottomTextView().setText(booking.getJourney(direction).getRoute().toString());

        BookingSupplier.fetchJourneyAncillaries(booking.getJourney(direction),
                new JourneySupplementsCommListener(direction));
    }

    private void setupView() {
        holders = new HashMap<>();
        setupJourneyAncillariesView(Journey.Direction.OUTWARD, R.id.supplement_selection_outward,
                R.string.journey_selection_outward);

        // Without a return journey the return section is never set up and keeps the visibility it
        // has in the layout.
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            setupJourneyAncillariesView(Journey.Direction.RETURN, R.id.supplement_selection_return,
                    R.string.journey_selection_return);
        }

        commonView = (SupplementSelectionView) view.findViewById(R.id.supplement_selection_common);
        // The common header shows only when a return journey exists.
        commonView.getHeaderView().setVisibility(booking.hasJourney(Journey.Direction.RETURN) ?
                View.VISIBLE : View.GONE);
        commonView.getTopTextView().setText(R.string.ancillary_selection_common_ancillaries);
        commonView.getBottomTextView().setVisibility(View.GONE);

        // The insurance fetch is asynchronous, so the common supplements appear later. The total
        // price is written at once from the booking's current price.
        updateCommonAncillaries();
        updateTotalPrice();
    }

    /**
     * Runs after each setSupplements call on commonView, so the three group listeners are attached
     * to the groups of the newest common adapter.
     */
    private void setupCommonAncillariesListeners() {
        commonView.setSupplementViewListener("_INSURANCE",
                new SupplementSelectionView.SupplementGroupListener() {
                    @Override
                    public void onSupplementSelected(Supplement supplement) {
                        if (listener != null) {
                            // Casts the choice to Ancillary; insurance counts as accepted when the
                            // chosen item is not the null ancillary that Ancillary.isNull detects.
                            listener.onInsuranceAccepted(!Ancillary.isNull((Ancillary) supplement));
                        }
                    }

                    @Override
                    public void onSupplementAmountChanged(Supplement supplement, int amount) {

                    }
                });

        commonView.setSupplementViewListener("_TARIFFS",
                new SupplementSelectionView.SupplementGroupListener() {
                    @Override
                    public void onSupplementSelected(Supplement supplement) {
                        if (listener != null) {
                            listener.onTariffSelected((Tariff.Restriction) supplement);
                        }
                    }

                    @Override
                    public void onSupplementAmountChanged(Supplement supplement, int amount) {

                    }
                }
        );

        commonView.setSupplementViewListener("_PETS",
                new SupplementSelectionView.SupplementGroupListener() {
                    @Override
                    public void onSupplementSelected(Supplement supplement) {
                        if (listener == null) {
                            return;
                        }

                        // A newly chosen pet starts at amount 1. Any selection that is not a
                        // PetInfo is reported as unselecting pets.
                        if (supplement instanceof PetInfo) {
                            listener.onPetAmountSelected(((PetInfo)supplement).getType(), 1);
                        } else {
                            listener.onPetUnselected();
                        }
                    }

                    @Override
                    public void onSupplementAmountChanged(Supplement supplement, int amount) {
                        PetInfo petInfo = (PetInfo)supplement;
                        // Only real changes are reported. For example, with a stored amount of 2,
                        // a report of 2 is ignored and a report of 3 calls
                        // onPetAmountSelected(type, 3).
                        if (listener != null && amount != petInfo.getAmount()) {
                            listener.onPetAmountSelected(petInfo.getType(), amount);
                        }
                    }
                });
    }

    /**
     * Sums the fetched insurance prices and compares the sum with the booking's current insurance
     * price. For example, [3.5, 2.0] gives 5.5. If the booking already holds 5.5, nothing is
     * stored. Otherwise the list is stored through setInsurancePrice. Both paths rebuild the
     * common adapter and notify the listener. The unchanged path notifies first, and the update
     * path notifies after rebuilding.
     */
    public void updateCommonAncillaries() {
        BookingSupplier.fetchPriceInsurance(booking, new BaseCommListener() {
            @Override
            public void onCommError(int errorCode, String errorMessage) {
                // On a failed fetch a null price list is stored, then the adapter is rebuilt the
                // same way.
                updateInsurancePrice(null);
            }

            @Override
            public void onCommSuccess(Object object) {
                List<Float> list = (List<Float>) object;
                float totalPrice = 0;
                // A null or empty list leaves the sum at 0.
                if (!CollectionUtils.isEmpty(list)) {
                    for (float p : list) {
                        totalPrice+=p;
                    }
                }
                    //Save PriceInsurance only when price was changed
                    if (totalPrice!=booking.getInsurancePrice()) updateInsurancePrice(list);
                    else {
                        //Only execute this when booking insurance price hasn't change.
                        if (listener != null) {
                            listener.onInsurancePriceUpdated(booking.getInsuranceBreakdown());
                        }

                        commonAdapter = new BookingSupplementSelectionAdapter(getActivity(), booking);
                        commonView.setSupplements(commonAdapter);
                        setupCommonAncillariesListeners();
                    }
            }

            private void updateInsurancePrice(List<Float> list) {
                booking.setInsurancePrice(list);

                commonAdapter = new BookingSupplementSelectionAdapter(getActivity(), booking);
                commonView.setSupplements(commonAdapter);
                setupCommonAncillariesListeners();

                if (listener != null) {
                    listener.onInsurancePriceUpdated(booking.getInsuranceBreakdown());
                }
            }
        });
    }

    public CallbacksListener getListener() {
        return listener;
    }

    public void setListener(CallbacksListener listener) {
        this.listener = listener;
    }

    public void updateTotalPrice() {
        // Always formats in Spanish euro style, whatever the device locale. For example, 12.5 is
        // shown as "12,50 €".
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        totalPriceView.setText(format.format(booking.getPrice()));
    }

    /**
     * Valid only after the insurance fetch has answered, because commonAdapter is assigned in that
     * callback.
     */
    public void updateCommonSupplement(String groupId, Supplement supplement) {
        commonAdapter.setSupplementSelected(groupId, supplement);
    }

    public void updateJourneySupplement(Journey.Direction direction, String groupId, Supplement supplement) {
        // The direction must have been set up and its fetch must have answered. RETURN exists only
        // for bookings with a return journey.
        holders.get(direction).adapter.setSupplementSelected(groupId, supplement);
    }

    /**
     * Pairs a direction's view with the adapter created for it once its ancillaries are fetched.
     */
    private class SupplementViewholder {
        private SupplementSelectionView view;
        private SupplementSelectionAdapter adapter;
    }

    /**
     * Carries the journey direction for its subclasses. Amount changes are ignored for journey
     * groups.
     */
    private abstract class JourneySupplementsGroupListener
            implements SupplementSelectionView.SupplementGroupListener {

        protected Journey.Direction direction;

        public JourneySupplementsGroupListener(Journey.Direction direction) {
            this.direction = direction;
        }

        @Override
        public void onSupplementAmountChanged(Supplement supplement, int amount) {

        }
    }

    private class DistributionGroupListener extends JourneySupplementsGroupListener {

        public DistributionGroupListener(Journey.Direction direction) {
            super(direction);
        }

        @Override
        public void onSupplementSelected(Supplement supplement) {
            if (SupplementSelectionFragment.this.listener != null) {
                listener.onDistributionSelected(direction, (Distribution) supplement);
            }
        }
    }

    /**
     * One instance per ancillary group id, so the callback can name the group that changed.
     */
    private class AncillaryGroupListener extends JourneySupplementsGroupListener {

        private String ancillaryGroup;

        public AncillaryGroupListener(Journey.Direction direction, String ancillaryGroup) {
            super(direction);
            this.ancillaryGroup = ancillaryGroup;
        }

        @Override
        public void onSupplementSelected(Supplement supplement) {
            if (listener != null) {
                listener.onAncillarySelected(direction, ancillaryGroup, (Ancillary) supplement);
            }
        }
    }

    /**
     * Success and error both end in setupSupplementAdapter, so the journey's section is filled
     * even when ancillaries can't be fetched. Only success stores the fetched map on the journey
     * first.
     */
    private class JourneySupplementsCommListener extends BaseCommListener {

        private Journey.Direction direction;

        public JourneySupplementsCommListener(Journey.Direction direction) {
            this.direction = direction;
        }

        private void setupSupplementAdapter() {
            Journey journey = booking.getJourney(direction);
            SupplementViewholder holder = holders.get(direction);

            holder.adapter = new SupplementSelectionAdapter(holder.view.getContext(),
                    journey.getSupplements());
            holder.view.setSupplements(holder.adapter);

            // The "ACCOMMODATION" group reports distributions. Every group id returned by
            // getAncillaryGroups gets its own ancillary listener.
            holder.view.setSupplementViewListener("ACCOMMODATION",
                    new DistributionGroupListener(direction));

            for (String id : journey.getAncillaryGroups()) {
                holder.view.setSupplementViewListener(id, new AncillaryGroupListener(direction, id));
            }
        }

        @Override
        public void onCommSuccess(Object object) {
            // The raw Map from the fetch is stored on the journey before the adapter is built from
            // that journey.
            Map ancillaries = (Map)object;
            booking.getJourney(direction).setAncillaries(ancillaries);
            setupSupplementAdapter();
        }

        @Override
        public void onCommError(int errorCode, String errorMessage) {
            setupSupplementAdapter();
        }
    }

    /**
     * The host receives every choice and applies it. The fragment itself only stores insurance
     * prices and fetched journey ancillaries on the booking.
     */
    public interface CallbacksListener {

        void onDistributionSelected(Journey.Direction direction, Distribution selected);
        void onAncillarySelected(Journey.Direction direction, String group, Ancillary selected);
        void onTariffSelected(Tariff.Restriction tariff);
        void onPetAmountSelected(PetInfo.Type petType, int amount);
        void onPetUnselected();
        void onInsuranceAccepted(boolean acceptedAndValid);
        void onContinueButtonPressed();
        void onInsurancePriceUpdated(List<Float> insurancePrices);
    }

    @Override
    public void onAccept(String inputText) {
        // An empty name saves nothing and leaves the alias unchanged, although the star stays
        // checked.
        if(inputText.length()>0){
            // Kept statically so the continue button can re-save the favourite and onResume can
            // restore the checked star.
            FavoriteRouteDataSupplier.alias=inputText;
            FavoriteRouteDataSupplier.saveFavourite(getActivity(), booking, inputText, false);
        }
    }

    @Override
    public void onCancel() {
        // Unchecking the star fires its change listener with false while that listener is
        // attached, which clears the alias.
        favButton.setChecked(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on each resume. The layout may not contain the star, hence the null
        // check.
        favButton = getView().findViewById(R.id.favourite_star);
        if(favButton!=null) {
            if(Session.existToken()) {
                favButton.setEnabled(true);
                favButton.setButtonDrawable(R.drawable.selector_star);
                // The checked state is restored before the listener is attached, so restoring it
                // neither opens the dialog nor clears the alias.
                favButton.setChecked(false);
                if(FavoriteRouteDataSupplier.alias!=null) favButton.setChecked(true);
                favButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {

                        FavouriteRouteNameDialogFragment dialogFragment;
                        dialogFragment = FavouriteRouteNameDialogFragment.newInstance(getString(R.string.action_bar_title_favourite_routes));
                        dialogFragment.setOnDismissListener(this);
                        // The name dialog calls back onAccept or onCancel through the dismiss
                        // listener set just above.
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "FavouriteRouteNameDialogFragment");

                    } else {
                        FavoriteRouteDataSupplier.alias=null;
                    }
                });
            } else {
                // Without a session token the star is disabled and gets no listener.
                favButton.setEnabled(false);
                favButton.setButtonDrawable(R.drawable.img_favorito_disabled);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener stops state changes made while paused from opening the dialog or
        // clearing the alias. onResume attaches it again.
        favButton.setOnCheckedChangeListener(null);
    }
}
