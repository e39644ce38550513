package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.fragments.ErrorDialogFragment;
import com.daltetra.trmedit.gui.fragments.JourneySelectionFragment;
import com.daltetra.trmedit.gui.fragments.PromotionalCodeDialogFragment;
import com.daltetra.trmedit.gui.fragments.ShipDetailsDialogFragment;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.AnalyticsManager;
import com.daltetra.trmedit.utils.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the activity which allows selecting a departure/return date.
 */
public class JourneySelectionActivity extends PaymentBreakdownActivity implements JourneySelectionFragment
        .CallbacksListener, PromotionalCodeDialogFragment.OnDismissListener {
    private JourneySelectionFragment selectionFragment;
    /**
     * Fixed once in onCreate from the search. When true, a return journey is never required or
     * cleared.
     */
    private boolean isOneWayBooking;

    //user selection
    private Journey.Direction selectedDirection;
    /**
     * Last direction and journey passed to setJourney. updateBooking re-applies this pair without
     * starting a new price request.
     */
    private Journey selectedJourney;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the action bar title
        setActionBarTitle(R.string.action_bar_title_journey_selection);

        // Forwarded as-is to the supplement screen in continueToSupplements. It stays null when
        // the intent has no such extra.
        if (getIntent().hasExtra("__extra_favorite_route")) {
            orderListFavoriteRoute = (List) getIntent().getSerializableExtra("__extra_favorite_route");
        } else
            orderListFavoriteRoute = null;
        // Create the booking search from the intent
        booking = new Booking();
        // The search extra is required, because isOneWay and the booking fields are read from it
        // at once.
        BookingSearch bookingSearch = (BookingSearch) getIntent().getExtras().getSerializable("__extra_booking_search");
        isOneWayBooking = bookingSearch.isOneWay();

        // The booking starts with the stored active code only if promotions are enabled. Otherwise
        // it starts with an empty code.
        booking.clearPromotionCode();
        booking.setPromotionCode(
                Settings.isActivePromotionEnabled() ? Settings.getActivePromotionCode() : "");

        // Fill booking data from the search
        booking.setName(bookingSearch.getName());
        booking.getOccupation().addOccupation(bookingSearch.getOccupation());
        booking.setAdvantages(bookingSearch.getAdvantages());

        // Create the selection fragment
        selectionFragment = new JourneySelectionFragment();
        // The listener is set before the commit, so selection and info callbacks land here from
        // the first event.
        selectionFragment.setListener(this);
        Bundle bookingSearchArgument = new Bundle();
        bookingSearchArgument.putSerializable("__booking_search", bookingSearch);
        selectionFragment.setArguments(bookingSearchArgument);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.price_drawer_content_container, selectionFragment,
                        "_journey_selection_fragment")
                .commit();
    }
    ////////////////////////////////////////////////////////////////////////////
    // Utils
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Clear the current selection.
     */
    private void clearSelection() {
        // The return side is only reset for round trips, which matches the rule in
        // hasCompleteSelection.
        setJourney(Journey.Direction.OUTWARD, null);
        if (!isOneWayBooking) {
            setJourney(Journey.Direction.RETURN, null);
        }
    }

    /**
     * Check if the current journey selection has a departure and return
     * (those are considered mandatory for the booking).
     */
    private boolean hasCompleteSelection() {
        // One-way: outward alone is complete. Round trip: both outward and return must be set.
        return (booking.hasJourney(Journey.Direction.OUTWARD) && (isOneWayBooking || (booking.hasJourney(Journey.Direction.RETURN))));
    }

    /**
     * Updates the booking state with the latest user selection.
     */
    @Override
    protected void updateBooking() {
        // Unlike setJourney, this does not fetch a price. It only re-syncs the booking and the
        // fragment with the last selection.
        booking.setJourney(selectedDirection, selectedJourney);
        selectionFragment.setJourney(selectedDirection, selectedJourney);
    }

    @Override
    public void onJourneySelected(Journey.Direction d, Journey selection) {
        // Ignore null selections
        if (selection == null) {
            // Null selections are dropped, so the fragment cannot clear a journey. Clearing only
            // happens through clearSelection.
            return;
        }

        // Perform validations for date ranges
        if (isOneWayBooking) {
            // Single travel is not restricted by date range
            setJourney(d, selection);
        } else if (d == Journey.Direction.OUTWARD) {
            // The outward selection must be before the return selection
            if (selection.after(booking.getJourney(Journey.Direction.RETURN))) {
                // The same message is used whether the outward or the return choice breaks the
                // order.
                showErrorMessage(R.string.error_journey_selection_departure_before_return);
            } else {
                setJourney(d, selection);
            }
        } else {
            // The return selection must be after the outward selection
            if (selection.before(booking.getJourney(Journey.Direction.OUTWARD))) {
                showErrorMessage(R.string.error_journey_selection_departure_before_return);
            } else {
                setJourney(d, selection);
            }
        }
    }

    @Override
    public void onShipInfoRequested(Ship ship) {
        // Open all the ship information in a dialog
        ShipDetailsDialogFragment dialog = ShipDetailsDialogFragment.newInstance(ship);
        dialog.show(getSupportFragmentManager(), "ShipDetailsDialogFragment");
    }

    @Override
    public void onJourneyInfoRequested(Journey journey) {
        // Open the journey details in a dialog
        WebViewFragment
                .newInstanceHTML(journey.getDetails()).show(getSupportFragmentManager(),
                "__WEB_VIEW_ACTIVITY");
    }

    @Override
    public void onPromotionCodeActivationChanged(boolean enabled) {
        // Enabling opens the dialog prefilled with the stored code. The outcome arrives in
        // onAccept or onCancel. Disabling empties the code and turns the flag off right away.
        if (enabled) {
            PromotionalCodeDialogFragment promotionCodeDialog =
                    PromotionalCodeDialogFragment.newInstance(Settings.getStoredActivePromotionCode());
            promotionCodeDialog.setOnDismissListener(this);
            promotionCodeDialog.show(getSupportFragmentManager(), "PromotionalCodeDialogFragment");
        } else {
            // If promo codes were disabled, remove the active promo code
            updatePromotionCode("");
            // Store that the promo code is no longer active
            Settings.setActivePromotionEnabled(false);
        }
    }

    @Override
    public void onDateRetrieveFailed(Journey.Direction journeyDirection, String errorMessage) {
        // Open the error dialog
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errorMessage);
        // A failed date load is not recoverable here. Dismissing the error closes this screen.
        dialog.setOnDismissListener(() -> {
            // Return to the previous screen
            finish();
        });
        dialog.show(getSupportFragmentManager(), "ErrorDialogFragment");
    }

    /**
     * Helper function: sets journey selection to dataflow members
     * and updates the fragment UI.
     *
     * @param d  Direction
     * @param jl Journey select
     */
    private void setJourney(Journey.Direction d, Journey jl) {
        // Order matters: the member fields, booking and fragment are updated before the
        // completeness check. Every change that leaves a complete selection starts a fresh base
        // price request.
        selectedDirection = d;
        selectedJourney = jl;
        booking.setJourney(d, jl);
        selectionFragment.setJourney(d, jl);

        // When both journeys are selected, update the prices
        if (hasCompleteSelection()) {
            fetchBasePrice();
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    // Price information
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onContinueButtonPressed() {
        // Perform validations on the booking
        if (!booking.hasJourney(Journey.Direction.OUTWARD) || !booking.getJourney(Journey.Direction.OUTWARD)
                .hasPrice()) {
            // Continue needs a priced outward journey, plus a priced return unless one-way. Only
            // then does the chain upselling, pet cage, pet carrier, supplements run.
            showErrorMessage(R.string.error_journey_selection_missing_departure);
        } else if (isOneWayBooking || (booking.hasJourney(Journey.Direction.RETURN) &&
                booking.getJourney(Journey.Direction.RETURN).hasPrice())) {
            fetchUpsellingPrices();
        } else {
            showErrorMessage(R.string.error_journey_selection_missing_return);
        }
    }

    private void continueToSupplements() {
        //Saving booking data in the favorite route
        if (FavoriteRouteDataSupplier.alias != null) {
            // Saved only when a static alias is set, and before the booking is passed on.
            FavoriteRouteDataSupplier.saveFavourite(JourneySelectionActivity.this, booking, FavoriteRouteDataSupplier
                    .alias, false);
        }
        //Enviar evento datos reserva
        AnalyticsManager.sendEventBooking(this, booking, "2");

        // The full booking travels to the next screen, including any booking object replaced by
        // the pet price responses.
        Intent intent = new Intent(this, SupplementSelectionActivity.class);

        // Pass the booking rather than the booking query
        intent.putExtra("__extra_booking", booking);

        if (orderListFavoriteRoute != null)
            intent.putExtra("__extra_favorite_route", (ArrayList) orderListFavoriteRoute);
        // Open the supplement selection activity
        startActivity(intent);
    }

    /**
     * Helper function for getting from the server a base price for the travel just selected.
     */
    private void fetchBasePrice() {

        // Get device id
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // A journey without distributions, or with a distribution lacking accommodations, cannot be priced
        Journey.Direction[] directions = new Journey.Direction[]{Journey.Direction.OUTWARD, Journey.Direction.RETURN};
        // A null journey, such as the return of a one-way booking, is skipped. Any present journey
        // with no distributions, or with one distribution having zero accommodations, blocks the
        // request. Example: outward with two distributions, the second with 0 accommodations,
        // gives the error and no request.
        boolean emptyRequestDistribution = false;
        for (Journey.Direction direction : directions) {
            Journey journey = booking.getJourney(direction);
            boolean isEmptyJourney;
            if (journey != null) {
                List<Distribution> listDistributions = journey.getDistributions();
                if (listDistributions == null || listDistributions.size() == 0) {
                    isEmptyJourney = true;
                } else {
                    isEmptyJourney = false;
                    for (Distribution distribution : listDistributions) {
                        if (distribution.getAccommodations().size() == 0) {
                            isEmptyJourney = true;
                            break;
                        }
                    }
                }
                if (isEmptyJourney) {
                    emptyRequestDistribution = true;
                    break;
                }
            }
        }
        if (emptyRequestDistribution) {
            // The selection is kept. Only the breakdown is refreshed from the booking's current
            // prices.
            showErrorMessage(getString(R.string.error_journey_selection_no_accommodations));
            //When error in prices, show main prices from booking
            updateBreakdown();
        } else {
            // updatePrices runs both on start and on success, so the fragment redraws once when
            // the request begins and once with the result.
            BookingSupplier.fetchPriceBase(booking, deviceId, false, new BaseCommListener() {
                @Override
                public void onCommStart() {
                    // Update prices
                    selectionFragment.updatePrices();
                }

                @Override
                public void onCommSuccess(Object response) {
                    // Update prices
                    selectionFragment.updatePrices();

                    //update price breakdown
                    updateBreakdown();

                    // Check that the booking has a price
                    if (!booking.hasPrice()) {
                        // A successful response can still leave the booking unpriced. In that case
                        // the selection is cleared.
                        showErrorMessage(R.string.error_journey_selection_advantage_restriction);
                        clearSelection();
                    }
                }

                // Each error clears the selection. Codes in the first set give the
                // blocking-promotion message, 2707 and 101 the non-blocking one, -1 the generic
                // text, and -1000 a local no-accommodation text. Any other code shows the server's
                // text.
                @Override
                public void onCommError(int code, String error) {
                    // Check if its error is a blocking promotion error
                    if (code == 2701 || code == 2703 || code == 2704 || code == 2705 || code == 2706
                            || code == 2708 || code == 2712) {
                        showErrorMessage(R.string.error_promotion_blocking);
                    } else if (code == 2707 || code == 101) {
                        showErrorMessage(R.string.error_promotion_non_blocking);
                    } else if (code == -1) {
                        showErrorMessage(R.string.error_generic_operation);
                    } else {
                        // Check if its error is because journeys do not allow accommodation
                        if (code == Accommodation.ERROR_NO_AVAILABLE_ACCOMMODATION) {
                            error = getString(R.string.error_journey_selection_no_accommodations);
                        }
                        // Show the generic message from the server
                        showErrorMessage(error);
                    }

                    // Clear the current selection
                    clearSelection();
                }
            });
        }
    }

    /**
     * Helper function for calculating the final price of the journeys.
     */
    private void fetchUpsellingPrices() {

        // Show checkout progress message
        selectionFragment.showLoadingMessage(R.string.loading_round_trip_prices, true);

        // Get device id
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // Fetch the upselling prices
        BookingSupplier.fetchPriceUpselling(booking, deviceId, false,
                new BaseCommListener() {
                    @Override
                    public void onCommSuccess(Object response) {
                        // Success moves on to pet pricing. The cage is priced first, then the
                        // carrier.
                        fetchPetCagePrice();
                    }

                    @Override
                    public void onCommError(int code, String error) {

                        // Both promotion code sets from fetchBasePrice let the flow continue
                        // silently to pet pricing. Only -1 and other codes stop it and hide the
                        // loading message.
                        if (code == 2701 || code == 2703 || code == 2704 || code == 2705 || code == 2706
                                || code == 2708 || code == 2712 || code == 2707 || code == 101) {
                            //error not shown
                            fetchPetCagePrice();
                        } else if (code == -1) {
                            // Hide loading message
                            selectionFragment.hideLoadingMessage(true);
                            //Advertise user
                            showErrorMessage(R.string.error_generic_operation);
                        } else {
                            // Hide loading message
                            selectionFragment.hideLoadingMessage(true);
                            //Advertise user
                            showErrorMessage(error);
                        }
                    }
                });
    }

    /**
     * Every path ends in exactly one continueToSupplements call. An error only disables the
     * carrier option.
     */
    private void fetchPetCarrierPrice() {
        if (booking.isPetTransportTypeAvailable(PetInfo.Type.PET_CARRIER)) {
            BookingSupplier.fetchPricePets(booking, PetInfo.Type.PET_CARRIER, new BaseCommListener() {
                @Override
                public void onCommSuccess(Object response) {
                    // The response replaces the whole booking, so later steps and the next screen
                    // use the server's copy.
                    booking = (Booking) response;
                    continueToSupplements();
                }

                @Override
                public void onCommError(int code, String error) {
                    // Delete price for pet carrier
                    // FIXME: ignore errors when calculating
                    booking.disablePetInfo(PetInfo.Type.PET_CARRIER);
                    continueToSupplements();
                }
            });
        } else
            continueToSupplements();
    }


    /**
     * Pet info is refreshed before availability is checked. Unavailable types are skipped, so the
     * chain can go straight to the carrier or to supplements.
     */
    private void fetchPetCagePrice() {
        booking.updatePetInfo();
        if (booking.isPetTransportTypeAvailable(PetInfo.Type.CAGE)) {
            BookingSupplier.fetchPricePets(booking, PetInfo.Type.CAGE, new BaseCommListener() {
                @Override
                public void onCommSuccess(Object response) {
                    booking = (Booking) response;
                    // A cage priced at 0 is treated as unavailable and disabled.
                    if (booking.getPetUnitaryPriceAmount(PetInfo.Type.CAGE) == 0)
                        booking.disablePetInfo(PetInfo.Type.CAGE);
                    fetchPetCarrierPrice();
                }

                @Override
                public void onCommError(int code, String error) {
                    // Delete price for pet cage
                    // FIXME: ignore errors when calculating
                    booking.disablePetInfo(PetInfo.Type.CAGE);
                    fetchPetCarrierPrice();
                }
            });
        } else if (booking.isPetTransportTypeAvailable(PetInfo.Type.PET_CARRIER))
            fetchPetCarrierPrice();
        else
            continueToSupplements();
    }

    /**
     * Change the current promotion code and recalculate the journeys prices
     *
     * @param code new promotion code
     */
    private void updatePromotionCode(String code) {
        // Clear journey prices
        selectionFragment.clearJourneyPrices();

        // Set additional information
        booking.setPromotionCode(code);

        // Check if both departure and return were filled
        if (hasCompleteSelection()) {
            // If they were, recalculate the prices
            fetchBasePrice();
        } else {
            // Clear selection
            clearSelection();
            // Update breakdown without advertise user
            updateBreakdown();
        }
    }

    /**
     * The code is stored and enabled before the recalculation, so Settings already matches the
     * booking when the price request runs.
     */
    @Override
    public void onAccept(String promoCode) {
        // Save the new active promo code and enable it
        Settings.setActivePromotionCode(promoCode);
        Settings.setActivePromotionEnabled(true);
        // Forget stored promo code
        Settings.clearStoredActivePromotionCode();

        // Update the promo code
        updatePromotionCode(promoCode);

        // The confirmation reuses the error-message helper.
        showErrorMessage(R.string.journey_selection_promo_message);
    }

    /**
     * This ends in the same state as switching promotions off: the fragment toggle is off, the
     * code is empty and the flag is false.
     */
    @Override
    public void onCancel() {


        // Disable promo codes
        selectionFragment.disablePromotionCode();

        // Update the promo code
        updatePromotionCode("");

        // Update the status
        Settings.setActivePromotionEnabled(false);

    }
}
