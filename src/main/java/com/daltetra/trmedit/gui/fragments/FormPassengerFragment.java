/*
 * Shows and checks a passenger's details for one booking. setupForm reads the Booking from the
 * fragment arguments and binds each text, checkbox, date and choice field. displayFormObject
 * copies the passenger model into the views, and acceptForm checks the fields in a fixed order
 * before handing off to the base class. Each choice field starts as a prompt label: the first
 * update call fetches its option list asynchronously, swaps in a spinner and redraws the form, and
 * the next call selects the saved code. Dates come in from outside:
 * CallbacksListener.onDatePickerRequested is followed later by a call to updateDate.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.IDCard;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.utils.FormError;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.Validation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragmento que ofrecerá el formulario de datos de un pasajero
 */
public class FormPassengerFragment extends FormObjectFragment<Passenger> {

    public static final String TAG = "__FORM_PASSENGER_FRAGMENT";
    /**
     * Argument key under which the caller must store a serializable Booking. setupForm reads it,
     * and later methods dereference the result without a null check, so the fragment needs it from
     * the start.
     */
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";

    /**
     * Optional controller for date pickers and document info. Each click handler checks it for
     * null, so while it is unset those taps do nothing.
     */
    private CallbacksListener formListener;

    /**
     * Booking the passenger belongs to. Its advantages decide which fields exist and are
     * validated. Its outward journey gives the departure date used for birth-date checks and the
     * zone used to fetch municipalities.
     */
    private Booking booking;

    /**
     * Each choice field pairs a spinner id (the _EXAM constant) with a prompt TextView id. The
     * prompt stays visible until the option list has been fetched, and then the spinner replaces
     * it.
     */
    private final int DOCUMENT_TYPE_EXAM = R.id.passenger_form_identity_document_type;
    private final int DOCUMENT_TYPE_PROMPT = R.id.passenger_form_identity_document_type_prompt;
    private Spinner documentTypeSpinner;
    private TextView documentTypePrompt;
    private CodedItemArrayAdapter<CodedItem> documentTypeAdapter;

    private final int GENDER_EXAM = R.id.passenger_form_gender;
    private final int GENDER_PROMPT = R.id.passenger_form_gender_prompt;
    private Spinner genderSpinner;
    private TextView genderPrompt;
    private CodedItemArrayAdapter<CodedItem> genderAdapter;

    private final int NATION_EXAM = R.id.passenger_form_nationality;
    private final int NATION_PROMPT = R.id.passenger_form_nationality_prompt;
    private Spinner nationSpinner;
    private TextView nationPrompt;
    private CodedItemArrayAdapter<CodedItem> nationAdapter;

    private final int MUNICIPALITY_EXAM = R.id.passenger_form_municipality;
    private final int MUNICIPALITY_PROMPT = R.id.passenger_form_municipality_prompt;
    private Spinner municipalitySpinner;
    private TextView municipalityPrompt;
    private CodedItemArrayAdapter<CodedItem> municipalityAdapter;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passenger_form, container, false);
    }

    /**
     * Lleva a cabo todos los cambio necesarios para mostrar los tipos de documento y mostrar
     * un Spinner con las distintas opciones y que seleccione la opcion guardada en la entidad del
     * pasajero.
     * <br><b>WARNING: </b>metodo asincrono
     */
    private void updateDocumentType() {
        // A visible prompt means no list is loaded yet, or the saved code was rejected, so the
        // options are fetched first. Otherwise only the spinner selection is brought in line with
        // the model.
        if (documentTypePrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchDocumentTypes(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    documentTypePrompt.setVisibility(View.GONE);
                    documentTypeSpinner.setVisibility(View.VISIBLE);
                    // The spinner is bound to the model's documentType field only once the list
                    // has arrived.
                    setFormSpinnerComponent(DOCUMENT_TYPE_EXAM, "documentType");
                    // from the types fetched, we add only the appropriate ones to the final list
                    List<CodedItem> documentTypes = (List<CodedItem>) result;
                    // Each probe carries only a code. List.indexOf finds the fetched entry that
                    // CodedItem.equals treats as equal to the probe, so the final list keeps the
                    // fetched entries rather than these bare probes.
                    CodedItem item1 = new CodedItem();
                    item1.setCode("D");
                    CodedItem item2 = new CodedItem();
                    item2.setCode("C1");
                    CodedItem item3 = new CodedItem();
                    item3.setCode("I");
                    CodedItem item4 = new CodedItem();
                    item4.setCode("T");
                    CodedItem item5 = new CodedItem();
                    item5.setCode("S");
                    CodedItem item6 = new CodedItem();
                    item6.setCode("P");
                    CodedItem item7 = new CodedItem();
                    item7.setCode("C");
                    CodedItem item8 = new CodedItem();
                    item8.setCode("F");

                    List<CodedItem> docTypes = new ArrayList<>();

                    // Family advantage is checked first, so it wins when both advantages are set.
                    // Example: a resident booking for an adult yields D, I, C, F; for a CHILD or
                    // BABY, C1 is inserted after D. A booking with neither advantage gets D, I, T,
                    // S, P.
                    if (booking.hasFamilyAdvantage()) {
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item1))); // D
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item3))); // I
                    } else if (booking.hasResidentAdvantage()) {
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item1))); // D
                        if (getFormObject().getType() == Passenger.Type.CHILD || getFormObject().getType() == Passenger.Type.BABY) {
                            docTypes.add(documentTypes.get(documentTypes.indexOf(item2))); // C1
                        }
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item3))); // I
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item7))); // C
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item8))); // F
                    } else {
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item1))); // D
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item3))); // I
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item4))); // T
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item5))); // S
                        docTypes.add(documentTypes.get(documentTypes.indexOf(item6))); // P
                    }

                    documentTypeAdapter = new CodedItemArrayAdapter<>(getActivity(), docTypes);
                    documentTypeSpinner.setAdapter(documentTypeAdapter);
                    // The redraw re-enters this method with the prompt now gone, so the saved code
                    // gets selected. It also re-enters the other update methods for every field
                    // whose model value is non-empty.
                    displayFormObject();
                }
            });
        } else {
            // Selection needs both a saved code and an adapter. Before the fetch completes the
            // spinner has no adapter, so nothing happens here.
            if (!StringUtils.isEmpty(getFormObject().getIdentificationCard().getDocumentType()) &&
                    documentTypeSpinner.getAdapter() != null) {
                int position = documentTypeAdapter.getPosition(getFormObject().getIdentificationCard().getDocumentType());
                // Integer.MIN_VALUE is treated as the code not being in the list. The saved code
                // is cleared and the prompt returns, so a later tap fetches again and the user
                // must choose anew.
                if (position == Integer.MIN_VALUE) {
                    getFormObject().getIdentificationCard().setDocumentType("");
                    documentTypePrompt.setVisibility(View.VISIBLE);
                    documentTypeSpinner.setVisibility(View.GONE);
                } else {
                    documentTypeSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Lleva a cabo todos los cambio necesarios para mostrar los generos y mostrar un Spinner con
     * las distintas opciones y que seleccione la opcion guardada en la entidad del
     * pasajero.
     * <br><b>WARNING: </b>metodo asincrono
     */
    private void updateGender() {
        // Same prompt-then-spinner cycle as updateDocumentType, except that the fetched gender
        // list is used unfiltered.
        if (genderPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchGenders(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    genderPrompt.setVisibility(View.GONE);
                    genderSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(GENDER_EXAM, "gender");
                    List<CodedItem> genders = (List<CodedItem>) result;
                    genderAdapter = new CodedItemArrayAdapter<>(getActivity(), genders);
                    genderSpinner.setAdapter(genderAdapter);
                    displayFormObject();
                }
            });
        } else {
            if (!StringUtils.isEmpty(getFormObject().getGender()) && genderSpinner.getAdapter() != null) {
                int position = genderAdapter.getPosition(getFormObject().getGender());
                // An unknown saved gender is cleared and the prompt is shown again.
                if (position == Integer.MIN_VALUE) {
                    getFormObject().setGender("");
                    genderPrompt.setVisibility(View.VISIBLE);
                    genderSpinner.setVisibility(View.GONE);
                } else {
                    genderSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Lleva a cabo todos los cambio necesarios para mostrar las nacionalidades y mostrar
     * un Spinner con las distintas opciones y que seleccione la opcion guardada en la entidad del
     * pasajero.
     * <br><b>WARNING: </b>metodo asincrono
     */
    private void updateNationality() {
        // Same cycle for nationality, using the whole fetched country list.
        if (nationPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchCountries(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    nationPrompt.setVisibility(View.GONE);
                    nationSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(NATION_EXAM, "nationality");
                    List<CodedItem> countries = (List<CodedItem>) result;
                    nationAdapter = new CodedItemArrayAdapter<>(getActivity(), countries);
                    nationSpinner.setAdapter(nationAdapter);
                    displayFormObject();
                }
            });
        } else {
            if (!StringUtils.isEmpty(getFormObject().getNationality()) && nationSpinner.getAdapter() != null) {
                int position = nationAdapter.getPosition(getFormObject().getNationality());
                // An unknown saved nationality is cleared and its prompt restored.
                if (position == Integer.MIN_VALUE) {
                    getFormObject().setNationality("");
                    nationPrompt.setVisibility(View.VISIBLE);
                    nationSpinner.setVisibility(View.GONE);
                } else {
                    nationSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Lleva a cabo todos los cambio necesarios para mostrar los municpios y mostrar
     * un Spinner con las distintas opciones y que seleccione la opcion guardada en la entidad del
     * pasajero. Si la reserva no tiene ventaja de viajar como residente, el metodo no
     * tendra efecto y nunca se mostrara ninguno de los campos anteriorimente mencionado
     * <br><b>WARNING: </b>metodo asincrono
     */
    private void updateMunicipality() {
        // The municipality views are looked up in setupForm only for resident bookings. For any
        // other booking those fields stay null, and this early return keeps them untouched.
        if (!booking.hasResidentAdvantage())
            return;
        // The null checks cover the unassigned fields. The options depend on the zone of the
        // outward journey's route.
        if (municipalityPrompt != null && municipalityPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchMunicipalities(booking.getJourney(Journey.Direction.OUTWARD).getRoute().getZone(),
                    new BaseCommListener() {
                        @Override
                        public void onCommSuccess(Object result) {
                            municipalityPrompt.setVisibility(View.GONE);
                            municipalitySpinner.setVisibility(View.VISIBLE);
                            setFormSpinnerComponent(MUNICIPALITY_EXAM, "municipality");
                            List<CodedItem> municipalities = (List<CodedItem>) result;
                            municipalityAdapter = new CodedItemArrayAdapter<>(getActivity(), municipalities);
                            municipalitySpinner.setAdapter(municipalityAdapter);
                            displayFormObject();
                        }
                    });
        } else if (!StringUtils.isEmpty(getFormObject().getMunicipality()) && municipalitySpinner != null
                && municipalitySpinner.getAdapter() != null) {
            // Same not-found handling as the other choice fields: clear the municipality and
            // restore the prompt.
            int position = municipalityAdapter.getPosition(getFormObject().getMunicipality());
            if (position == Integer.MIN_VALUE) {
                getFormObject().setMunicipality("");
                municipalityPrompt.setVisibility(View.VISIBLE);
                municipalitySpinner.setVisibility(View.GONE);
            } else {
                municipalitySpinner.setSelection(position);
            }
        }
    }

    @Override
    protected void setupForm() {
        // The booking must be read before anything else here, because the branches below and every
        // later display depend on it.
        this.booking = (Booking) getArguments().getSerializable(ARGS_FORM_BOOKING);

        setFormTextComponent(R.id.passenger_form_name, "name", getString(R.string.error_passenger_details_name_blank));

        setFormTextComponent(R.id.passenger_form_first_surname, "firstSurname",
                getString(R.string.error_passenger_details_first_surname_blank));
        setFormTextComponent(R.id.passenger_form_second_surname, "secondSurname",
                getString(R.string.error_passenger_details_second_surname_blank));
        // The checkbox is bound with no error message. displayFormObject uses its value to disable
        // and empty the second surname.
        setFormCheckBoxComponent(R.id.passenger_form_has_second_surname, "hasOnlyFirstName", null);

        documentTypeSpinner = (Spinner) getFormView().findViewById(DOCUMENT_TYPE_EXAM);
        documentTypePrompt = (TextView) getFormView().findViewById(DOCUMENT_TYPE_PROMPT);
        // Tapping the prompt starts the fetch. Focus and the click go to the spinner at once,
        // while the list arrives later through the callback.
        documentTypePrompt.setOnClickListener((v) -> {
            updateDocumentType();
            documentTypeSpinner.requestFocus();
            documentTypeSpinner.performClick();
        });

        setFormTextComponent(R.id.passenger_form_identity_number, "documentNumber",
                getString(R.string.error_passenger_details_identity_number_blank));

        TextView dateText = (TextView) getFormView().findViewById(R.id.passenger_form_identity_expire_date);
        dateText.setOnClickListener((v) -> {
            // The picker's result is expected back through updateDate with this same field name.
            if (formListener != null) formListener.onDatePickerRequested(this, "documentExpirationDate");
        });

        getFormView().findViewById(R.id.passenger_form_identity_info).setOnClickListener((v) -> {
            if (formListener != null) formListener.onDocumentInfoRequested();
        });

        genderSpinner = (Spinner) getFormView().findViewById(GENDER_EXAM);
        genderPrompt = (TextView) getFormView().findViewById(GENDER_PROMPT);
        genderPrompt.setOnClickListener((v) -> {
            updateGender();
            genderSpinner.requestFocus();
            genderSpinner.performClick();
        });

        TextView dateTxt2 = (TextView) getFormView().findViewById(R.id.passenger_form_birthdate);
        dateTxt2.setOnClickListener((v) -> {
            if (formListener != null) formListener.onDatePickerRequested(this, "birthDate");
        });

        nationSpinner = (Spinner) getFormView().findViewById(NATION_EXAM);
        nationPrompt = (TextView) getFormView().findViewById(NATION_PROMPT);
        nationPrompt.setOnClickListener((v) -> {
            updateNationality();
            nationSpinner.requestFocus();
            nationSpinner.performClick();
        });

        // For resident bookings only, the municipality prompt is forced visible.
        // updateMunicipality starts its fetch only when that prompt is visible.
        if (booking.hasResidentAdvantage()) {
            municipalitySpinner = (Spinner) getFormView().findViewById(MUNICIPALITY_EXAM);
            municipalityPrompt = (TextView) getFormView().findViewById(MUNICIPALITY_PROMPT);
            municipalityPrompt.setVisibility(View.VISIBLE);
            municipalityPrompt.setOnClickListener((v) -> {
                updateMunicipality();
                municipalitySpinner.requestFocus();
                municipalitySpinner.performClick();
            });
        }

        // The extended family reference is shown and bound only for family bookings, which matches
        // the family check in acceptForm. The identity number's IME action is set to Next so the
        // keyboard does not finish on that field.
        if (booking.hasFamilyAdvantage()) {
            getFormView().findViewById(R.id.passenger_form_extended_family_reference).setVisibility(View.VISIBLE);
            setFormTextComponent(R.id.passenger_form_extended_family_reference, "extendedFamilyDocument",
                    getString(R.string.error_passenger_details_extended_family_blank));

            ((EditText) getFormView().findViewById(R.id.passenger_form_identity_number)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    @Override
    public void acceptForm() {
        // Without a listener there is nowhere to report errors, so the form is neither validated
        // nor accepted.
        if (listener == null)
            return;

        // The birth date is judged against the outward departure date, so the age limits apply on
        // the travel date.
        Date jDate = booking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture();

        // mostramos el error correspondiente de cada campo en caso de haberlo
        if (!getFormObject().hasValidData("name")) {
            // Only the first failing check is reported, following the order of the fields on the
            // form. The municipality and extended family checks run only when the booking carries
            // the matching advantage.
            listener.onFormValidationError(FormError.NAME);
        } else if (!getFormObject().hasValidData("firstSurname")) {
            listener.onFormValidationError(FormError.SURNAME);
        } else if (!getFormObject().hasValidData("secondSurname")) {
            listener.onFormValidationError(FormError.SECOND_SURNAME);
        } else if (!getFormObject().hasValidData("documentType")) {
            listener.onFormValidationError(FormError.DOCUMENT_TYPE);
        } else if (!getFormObject().hasValidData("documentNumber")) {
            listener.onFormValidationError(FormError.DOCUMENT_NUMBER);
        } else if (!getFormObject().hasValidData("documentExpirationDate")) {
            listener.onFormValidationError(FormError.EXPIRE_DATE);
        } else if (!getFormObject().hasValidData("gender")) {
            // Gender has no error code of its own and reports the generic EMPTY_FIELDS error.
            listener.onFormValidationError(FormError.EMPTY_FIELDS);
        } else if (!getFormObject().hasValidBirthDate(jDate)) {
            listener.onFormValidationError(FormError.BIRTH_DATE);
        } else if (!getFormObject().hasValidData("nationality")) {
            listener.onFormValidationError(FormError.NATIONALITY);
        } else if (booking.hasResidentAdvantage() && !getFormObject().hasValidData("municipality")) {
            listener.onFormValidationError(FormError.MUNICIPALITY);
        } else if (booking.hasFamilyAdvantage() && !getFormObject().hasValidData("extendedFamilyDocument")) {
            listener.onFormValidationError(FormError.EXTENDED_FAMILY);
        } else if (!getFormObject().hasValidData("checkSpanishDocument")) {
            listener.onFormValidationError(FormError.SPANISH_DOCUMENT);
        } else if (!getFormObject().hasValidData("checkForeignDocument")) {
            listener.onFormValidationError(FormError.FOREIGN_DOCUMENT);
        } else {
            // The base class accepts the form only when no error was reported above.
            super.acceptForm();
        }
    }

    @Override
    protected void displayFormObject() {
        // Dates are shown in the default locale's short format.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

        boolean hasOnlyFirstName = getFormObject().hasOnlyFirstName();

        // because of the personalized behaviour for this field, we must handle it differently
        TextView secondSurnameEditText = (TextView) getFormView().findViewById(R.id.passenger_form_second_surname);
        // When hasOnlyFirstName is set, the second surname is disabled, shown empty and stripped
        // of any error, so no error message stays on a field the user cannot edit.
        secondSurnameEditText.setEnabled(!hasOnlyFirstName);
        secondSurnameEditText.setText(hasOnlyFirstName ? "" : getFormObject().getSecondSurname());
        if (hasOnlyFirstName)
            secondSurnameEditText.setError(null);

        // the only way we have to display the internal state of the checkbox is by fixing its
        // checked state
        CheckBox checkBox = (CheckBox) getFormView().findViewById(R.id.passenger_form_has_second_surname);
        if (checkBox != null) checkBox.setChecked(hasOnlyFirstName);

        ((TextView) getFormView().findViewById(R.id.passenger_form_name)).setText(getFormObject().getName());
        ((TextView) getFormView().findViewById(R.id.passenger_form_first_surname)).setText(getFormObject().getFirstSurname());

        //Identification card
        IDCard idCard = getFormObject().getIdentificationCard();
        // All document fields are skipped when the passenger has no ID card.
        if(idCard != null) {
            // A fetch or selection is triggered only when a document type code is saved; an empty
            // type leaves the prompt as it is.
            if (!StringUtils.isEmpty(getFormObject().getIdentificationCard().getDocumentType())) {
                updateDocumentType();
            }
            ((TextView) getFormView().findViewById(R.id.passenger_form_identity_number)).setText(
                    idCard.getReferenceNumber());

            ((TextView) getFormView().findViewById(R.id.passenger_form_identity_expire_date)).setText(getFormObject()
                    .hasValidData("documentExpirationDate") ?
                    format.format(idCard.getExpirationDate()) : getString(R.string.passenger_details_identity_expire_date));
        }

        // Gender, nationality and municipality follow the same rule: only a saved code reaches its
        // update method, which either fetches the list or selects the code.
        if (!StringUtils.isEmpty(getFormObject().getGender())) {
            updateGender();
        }
        //Birth date
        Date jDate = booking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture();
        ((TextView) getFormView().findViewById(R.id.passenger_form_birthdate)).setText(getFormObject()
                .hasValidBirthDate(jDate) ?
                format.format(getFormObject().getBirthDate()) : getString(R.string.passenger_details_birth_date));
        if (!StringUtils.isEmpty(getFormObject().getNationality())) {
            updateNationality();
        }
        if (!StringUtils.isEmpty(getFormObject().getMunicipality())) {
            updateMunicipality();
        }
        ((TextView) getFormView().findViewById(R.id.passenger_form_extended_family_reference)).setText(getFormObject()
                .getExtendedFamilyDocument());
    }

    public CallbacksListener getFormPassengerListener() {
        return formListener;
    }

    public void setFormPassengerListener(CallbacksListener formListener) {
        this.formListener = formListener;
    }

    /**
     * Applies a date picked in a dialog to the named field, using jDate as the reference point for
     * birth dates. It returns true straight away when the field already holds exactly that instant
     * in milliseconds, without redrawing.
     */
    public boolean updateDate(String field, Date jDate, Date date) {
        if (new Date(getFormObject().getValueLong(field)).equals(date))
            return true;

        // A birth date also sets the passenger type from the age at jDate: not older than 2 gives
        // BABY, not older than 13 gives CHILD, otherwise ADULT. Example: someone born five years
        // before departure is older than 2 but not older than 13, so CHILD. This branch always
        // redraws and returns true.
        if (field.equals("birthDate")) {
            getFormObject().setBirthDate(date);
            if (!Validation.isOlderThanXYears(jDate, date, 2)) {
                getFormObject().setType(Passenger.Type.BABY);
                displayFormObject();
                return true;
            } else if (!Validation.isOlderThanXYears(jDate, date, 13)) {
                getFormObject().setType(Passenger.Type.CHILD);
                displayFormObject();
                return true;
            } else {
                getFormObject().setType(Passenger.Type.ADULT);
                displayFormObject();
                return true;
            }
        } else {
            // Other fields go through the model's generic setter, whose result is returned. The
            // form is redrawn either way.
            boolean updated = getFormObject().setValue(field, date.getTime());
            displayFormObject();
            return updated;
        }
    }

    @Override
    protected void loadHistory(CommListener commListener) {
        // History is the contact list for the passenger's current type, so it follows any type
        // change made by updateDate.
        UtilsSupplier.fetchContactList(getFormObject().getType(), commListener);
    }

    /**
     * Interfaz de comunicacion con el controlador de {@link FormPassengerFragment}
     */
    public interface CallbacksListener {

        /**
         * Se activara cuando seea necesario mostrar información acerca de un documento. El controlador
         * tiene que encargarse de mostrar dicha información.
         */
        void onDocumentInfoRequested();

        /**
         * Se activará cuando sea necesario mostrar un DatePicker con el objetivo de obtener una fecha.
         * El resultado de dicho DatePicker tendrá que devolverse a traves del metodo {@link FormPassengerFragment#updateDate(String, java.util.Date, java.util.Date)}.
         * @param field el campo que se tendrá que actualizar una vez seleccionada una fecha
         */
        void onDatePickerRequested(FormPassengerFragment fragment, String field);

    }

}
