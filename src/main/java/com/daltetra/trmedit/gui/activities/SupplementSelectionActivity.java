/*
 * Hosts the supplement selection screen for a booking. It builds a SupplementSelectionFragment
 * around the inherited booking, listens to its callbacks and writes each choice into the booking
 * before refreshing the fragment. Accommodation and tariff choices are applied at once. Ancillary,
 * pet and insurance choices are first stored in the selected* fields, with requestCode naming
 * their kind, and then updateBreakdown is called; updateBooking, the overridden parent hook, later
 * applies the pending change that requestCode names. Accepting insurance first opens a conditions
 * screen, and its result comes back in onActivityResult.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.gui.fragments.SupplementSelectionFragment;
import com.daltetra.trmedit.utils.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;

public class SupplementSelectionActivity extends PaymentBreakdownActivity implements SupplementSelectionFragment.CallbacksListener {

    /**
     * These request codes also tag which pending change updateBooking must apply; only
     * REQUEST_INSURANCE is also passed to startActivityForResult.
     */
    private static final int REQUEST_ANCILLARY = 210;
    private static final int REQUEST_PETS = 220;
    private static final int REQUEST_INSURANCE = 230;

    private SupplementSelectionFragment fragment;
    /**
     * The pending selection is written by a callback and read back in updateBooking. Only the
     * fields for the kind that requestCode names matter at any time; the others keep their earlier
     * values.
     */
    private Ancillary selectedAncillary;
    private Journey.Direction selectedDirection;
    private String selectedAncillaryGroup;
    private PetInfo.Type selectedPetType;
    private int selectedIndex;
    private boolean selectedAcceptance;
    /**
     * This starts at 0, which matches no case in updateBooking, so until a selection arrives
     * updateBooking only refreshes the total price.
     */
    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.ancillary_selection_title);

        // An incoming order list is kept so that onContinueButtonPressed can forward it; otherwise
        // the field is set to null and nothing is forwarded.
        if (getIntent().hasExtra(EXTRA_ORDER_TO_BUY)) {
            orderListFavoriteRoute = (List<Order>) getIntent().getSerializableExtra(EXTRA_ORDER_TO_BUY);
            copyOrderToSearch();
        } else
            orderListFavoriteRoute = null;


        // The fragment receives the booking under its argument key and this activity as its
        // listener. It then replaces whatever is in the price drawer container, under a fixed tag.
        fragment = new SupplementSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("__args_form_booking", booking);
        fragment.setArguments(args);
        fragment.setListener(this);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.price_drawer_content_container, fragment, "_supplement_selection_fragment")
                .commit();
    }

    private void copyOrderToSearch() {
        booking.getJourney(Journey.Direction.OUTWARD);
    }

    @Override
    protected void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);

        // Only the insurance request is handled here. RESULT_OK counts as accepted, and any other
        // result, including backing out, counts as declined, so the booking is updated either way.
        if (req == REQUEST_INSURANCE) {
            selectedAcceptance = (resultCode == RESULT_OK);
            requestCode = REQUEST_INSURANCE;
            updateBreakdown();
        }
    }

    @Override
    protected void updateBooking() {
        switch (requestCode) {
            case REQUEST_ANCILLARY:
                booking.getJourney(selectedDirection).setSelectedAncillary(selectedAncillaryGroup, selectedAncillary);
                fragment.updateJourneySupplement(selectedDirection, selectedAncillaryGroup, selectedAncillary);
                break;

            case REQUEST_PETS:
                // An amount of 0 comes from onPetUnselected or from picking zero; it clears the
                // pets and shows the empty ancillary in the pets slot. For example, amount 2 sets
                // two pets of selectedPetType and shows that type's pet info instead.
                if (selectedIndex == 0) {
                    booking.clearPetAmount();
                    fragment.updateCommonSupplement("_PETS", Ancillary.nullAncillary());
                } else {
                    booking.setPetAmount(selectedPetType, selectedIndex);
                    fragment.updateCommonSupplement("_PETS", booking.getPetInfo(selectedPetType));
                }
                break;

            case REQUEST_INSURANCE:
                booking.setHasInsurance(selectedAcceptance);
                // Declined insurance shows Ancillary.nullAncillary() in the insurance slot;
                // accepted insurance shows the booking's insurance ancillary.
                fragment.updateCommonSupplement("_INSURANCE", selectedAcceptance ? booking.getInsuranceAncillary() : Ancillary.nullAncillary());
                break;
        }

        // This runs after every case, and also when requestCode matches none of them.
        fragment.updateTotalPrice();
    }

    @Override
    public void onContinueButtonPressed() {
        Intent intent = new Intent(this, PassageDetailActivity.class);
        intent.putExtra(EXTRA_BOOKING, booking);
        AnalyticsManager.sendEventBooking(this, booking, "3");
        // The order list is forwarded only if one came in. It is cast to ArrayList because
        // putExtra needs a Serializable type.
        if (orderListFavoriteRoute != null)
            intent.putExtra(EXTRA_ORDER_TO_BUY, (ArrayList<Order>) orderListFavoriteRoute);
        startActivity(intent);
    }

    @Override
    public void onDistributionSelected(Journey.Direction direction, Distribution distribution) {
        // setSelectedDistribution reports whether the choice was accepted. On refusal an error is
        // shown and the fragment is reset to whatever distribution the journey reports, so the
        // rejected choice is not left on screen.
        if (booking.setSelectedDistribution(direction, distribution)) {
            fragment.updateJourneySupplement(direction, "ACCOMMODATION", distribution);
            fragment.updateCommonAncillaries();
        } else {
            showErrorMessage(R.string.error_supplement_incompatible_accommodations);
            Distribution dist = booking.getJourney(direction).getSelectedDistribution();
            fragment.updateJourneySupplement(direction, "ACCOMMODATION", dist);
        }
    }

    @Override
    public void onAncillarySelected(Journey.Direction direction, String ancillaryGroup, Ancillary ancillary) {
        selectedDirection = direction;
        selectedAncillary = ancillary;
        selectedAncillaryGroup = ancillaryGroup;
        requestCode = REQUEST_ANCILLARY;
        updateBreakdown();
    }

    @Override
    public void onPetAmountSelected(PetInfo.Type petType, int amount) {
        selectedIndex = amount;
        selectedPetType = petType;
        requestCode = REQUEST_PETS;
        updateBreakdown();
    }

    @Override
    public void onPetUnselected() {
        // Unselecting reuses the pets path with amount 0. selectedPetType keeps its last value,
        // which the zero branch of updateBooking does not read.
        selectedIndex = 0;
        requestCode = REQUEST_PETS;
        updateBreakdown();
    }

    @Override
    public void onInsuranceAccepted(boolean acceptedInsurance) {
        // Declining is applied at once. Accepting opens the insurance conditions page with the
        // details URL, and the choice is only applied when that screen returns to
        // onActivityResult.
        if (!acceptedInsurance) {
            selectedAcceptance = acceptedInsurance;
            requestCode = REQUEST_INSURANCE;
            updateBreakdown();
        } else {
            Intent intent = new Intent(this, InsuranceConditionsActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, UtilsSupplier.getInsuranceDetailsURL());
            startActivityForResult(intent, REQUEST_INSURANCE);
        }
    }

    @Override
    public void onInsurancePriceUpdated(List<Float> pricePerPassenger) {
        // requestCode is left unchanged here, so any later updateBooking applies the same kind of
        // change it applied last.
        booking.setInsurancePrice(pricePerPassenger);
        updateBreakdown();
    }

    @Override
    public void onTariffSelected(Tariff.Restriction restriction) {
        // A tariff change goes straight into the booking and refreshes the common ancillaries,
        // with no breakdown update.
        booking.setSelectedTariff(restriction);
        fragment.updateCommonAncillaries();
    }
}
