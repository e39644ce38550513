/*
 * Edits a Passenger from the intent in a FormPassengerFragment. It returns the passenger with
 * RESULT_OK after storing it as a contact, or RESULT_CANCELED on dismissal. After recreation it
 * reuses the fragment the fragment manager restored under its tag and only reattaches the
 * listeners, so arguments and the transaction apply only to a new fragment. Each listed FormError
 * gets its own message. The date picker bounds and the document info dialog are provided on the
 * fragment's request.
 */
package com.daltetra.trmedit.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.gui.fragments.DatePickerDialogFragment;
import com.daltetra.trmedit.gui.fragments.FormObjectFragment;
import com.daltetra.trmedit.gui.fragments.FormPassengerFragment;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.FormError;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;

public class FormPassengerActivity extends TrasmediterraneaActivity implements FormPassengerFragment.CallbacksListener {
    public static final String EXTRA_FORM_RESULT = "__EXTRA_FORM_RESULT";
    public static final String EXTRA_FORM_OBJECT = "__EXTRA_FORM_OBJECT";
    public static final String EXTRA_FORM_BOOKING = "__EXTRA_FORM_BOOKING";

    FormPassengerFragment formFragment;
    /**
     * Set in onCreate from the intent and read by the date picker callback to get the outward
     * departure date.
     */
    private Booking booking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);

        Passenger formObject = (Passenger) getIntent().getSerializableExtra(EXTRA_FORM_OBJECT);
        booking = (Booking) getIntent().getSerializableExtra(EXTRA_FORM_BOOKING);
        setActionBarTitle(formObject.getFormTitle());
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> formFragment.cancelForm());
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_accept, v -> formFragment.acceptForm());

        // After recreation the fragment manager has already re-added the fragment under this tag,
        // so a new one is made only when none is found. The listeners point at this activity
        // instance, so they are set again in both cases.
        formFragment = (FormPassengerFragment) getSupportFragmentManager().findFragmentByTag("__FORM_PASSENGER_FRAGMENT");
        boolean restoredFragment = formFragment != null;
        if (!restoredFragment) {
            formFragment = new FormPassengerFragment();
        }
        formFragment.setFormPassengerListener(this);
        formFragment.setListener(new FormObjectFragment.FormListener<Passenger>() {
            @Override
            public void onFormCompleted(Passenger object) {
                UtilsSupplier.storeContact(object,null);
                Intent data = new Intent();
                data.putExtra(EXTRA_FORM_RESULT, object);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onFormDismissed() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onFormValidationError(FormError error) {
                // Each listed case shows its own string, and a FormError constant with no case
                // here shows no message.
                switch (error) {
                    case NAME:
                        showErrorMessage(R.string.error_passenger_details_name_field);
                        break;

                    case SURNAME:
                        showErrorMessage(R.string.error_passenger_details_surname_field);
                        break;

                    case SECOND_SURNAME:
                        showErrorMessage(R.string.error_passenger_details_second_surname_blank);
                        break;

                    case DOCUMENT_TYPE:
                        showErrorMessage(R.string.error_passenger_details_document_type_blank);
                        break;

                    case DOCUMENT_NUMBER:
                        showErrorMessage(R.string.error_passenger_details_document_number);
                        break;

                    case EXPIRE_DATE:
                        showErrorMessage(R.string.error_passenger_details_expire_date_blank);
                        break;

                    case BIRTH_DATE:
                        showErrorMessage(R.string.error_passenger_details_birth_date_error);
                        break;

                    case EMPTY_FIELDS:
                        showErrorMessage(R.string.error_empty_blanks);
                        break;

                    case NATIONALITY:
                        showErrorMessage(R.string.error_passenger_details_nationality_blank);
                        break;

                    case EXTENDED_FAMILY:
                        showErrorMessage(R.string.error_passenger_details_extended_family_blank);
                        break;

                    case MUNICIPALITY:
                        showErrorMessage(R.string.error_passenger_details_municipality_blank);
                        break;

                    case SPANISH_DOCUMENT:
                        showErrorMessage(R.string.error_passenger_details_spanish_document_error);
                        break;

                    case FOREIGN_DOCUMENT:
                        showErrorMessage(R.string.error_passenger_details_foreign_document_error);
                        break;

                    case GENERIC:
                        showErrorMessage(R.string.error_passenger_form_validation);
                        break;
                }
            }
        });
        // Arguments can only be set before the fragment is attached, so they and the replace
        // transaction are applied only to a fragment created just now; a restored fragment keeps
        // its saved arguments.
        if (!restoredFragment) {
            Bundle args = new Bundle();
            args.putSerializable("__args_form_object", formObject);
            args.putSerializable("__args_form_booking", booking);
            formFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, formFragment, "__FORM_PASSENGER_FRAGMENT")
                    .commit();
        }
    }

    @Override
    public void onDatePickerRequested(FormPassengerFragment fragment, String field) {
        // Uses the same year bounds as FormContactInfoDataActivity: the current year by default,
        // up to 2059 for the document expiry date, and from 1900 for the birth date.
        final Calendar calendar = Calendar.getInstance();
        int minimumYear = calendar.get(Calendar.YEAR);
        int maximumYear = calendar.get(Calendar.YEAR);
        String title = "";
        String errorDialogMessage = getString(com.daltetra.trmedit.R.string.app_name);
        if (field.equals("documentExpirationDate")) {
            title = getString(com.daltetra.trmedit.R.string.passenger_details_identity_expire_date);
            errorDialogMessage = getString(com.daltetra.trmedit.R.string.error_passenger_details_expire_date_invalid);
            maximumYear = 2059;
        } else if (field.equals("birthDate")) {
            title = getString(com.daltetra.trmedit.R.string.passenger_details_birth_date);
            errorDialogMessage = getString(com.daltetra.trmedit.R.string.error_passenger_details_birth_date_invalid);
            minimumYear = 1900;
        }
        DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance(title, minimumYear, maximumYear);
        final String finalErrorDialogMessage = errorDialogMessage;
        datePickerFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // The booking comes from this activity's own field, set in onCreate, so the
                // departure date reflects the booking extra this activity received.
                Date departureDate = booking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture();
                if (!fragment.updateDate(field, departureDate, date)) {
                    showErrorMessage(finalErrorDialogMessage);
                }
            }
        });
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDocumentInfoRequested() {
        // The document info string is rendered as HTML in a dialog rather than in a separate
        // activity.
        WebViewFragment webViewFragment = WebViewFragment.newInstanceHTML(getString(R.string.info_document));
        webViewFragment.show(getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
    }
}
