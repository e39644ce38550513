/*
 * Shows and edits a User's personal data on top of the FormObjectFragment base: name and surnames,
 * identity document, birth date, gender, nationality, residence country, postal code, phone prefix
 * and language. setupForm binds the views, registers text fields with the base under User keys,
 * and wires each list prompt and date field to a click handler. Each list starts as a prompt.
 * Clicking it, or displayFormObject finding a stored value, fetches the items through
 * CommonDataSupplier, swaps the prompt for a spinner and calls displayFormObject again, which then
 * selects the stored code. Date pickers write epoch milliseconds back through updateDate, and the
 * host context must implement CallbacksListener or attaching fails.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.IDCard;
import com.daltetra.trmedit.data.model.Prefix;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.components.CustomCheckBox;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.StringUtils;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every display and update path reads and writes the User through getFormObject(), so the views
 * and the model are kept in step by displayFormObject.
 */
public class UserProfilePersonalDataFragment extends FormObjectFragment<User> {
    @SuppressWarnings("unused")
    public static final String TAG = "UserProfilePersonalDataFragment";
    private CustomCheckBox hasOnlyFirstSurname;
    private CustomEditText email;
    private CustomEditText name;
    /**
     * Marker image beside the postal code. makeMandatoryPostalCodeVisible shows it, or sets it
     * INVISIBLE so it keeps its layout space.
     */
    private ImageView mandatoryPostalCode;
    private CustomEditText firstSurname;
    private CustomEditText secondSurname;
    private CustomEditText documentNumber;
    private CustomEditText postalCode;
    private CustomEditText phoneNumber;
    /**
     * Each list field comes as a prompt text view, a spinner and its adapter. The prompt shows
     * until the list is fetched, and then the spinner replaces it.
     */
    private CustomTextView nationPrompt;
    private Spinner nationSpinner;
    private CodedItemArrayAdapter<CodedItem> nationAdapter;
    private CustomTextView documentTypePrompt;
    private Spinner documentTypeSpinner;
    private CodedItemArrayAdapter<CodedItem> documentTypeAdapter;
    private CustomTextView documentExpiryDate;
    private CustomTextView birthDate;
    private CustomTextView genderPrompt;
    private Spinner genderSpinner;
    private CodedItemArrayAdapter<CodedItem> genderAdapter;
    private CustomTextView residenceCountryPrompt;
    private Spinner residenceCountrySpinner;
    private CodedItemArrayAdapter<CodedItem> residenceCountryAdapter;
    private CustomTextView prefixPrompt;
    private Spinner prefixSpinner;
    private CodedItemArrayAdapter<Prefix> prefixAdapter;
    private Spinner languageSpinner;
    private TextView languagePrompt;
    private CodedItemArrayAdapter<CodedItem> languageAdapter;

    /**
     * Host context cast in onAttach and set back to null in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private CallbacksListener listener;
    /**
     * Starts empty and is replaced by the fetched list when the prefix spinner is first filled.
     */
    private ArrayList<Prefix> prefixList = new ArrayList<Prefix>();

    /**
     * SHORT style in the default locale, used to render both the expiry date and the birth date.
     */
    DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to the
     * container itself.
     */
    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_personal_data, container, false);
    }

    /**
     * Every lookup goes through getFormView(), so this runs after the form view exists. The casts
     * assume the layout uses these component classes for these ids.
     */
    @Override
    protected void setupForm() {
        email = (CustomEditText) getFormView().findViewById(R.id.email);
        name = (CustomEditText) getFormView().findViewById(R.id.name);
        firstSurname = (CustomEditText) getFormView().findViewById(R.id.first_surname);
        secondSurname = (CustomEditText) getFormView().findViewById(R.id.second_surname);
        hasOnlyFirstSurname = (CustomCheckBox) getFormView().findViewById(R.id.has_only_first_surname);
        documentTypePrompt = (CustomTextView) getFormView().findViewById(R.id.document_type_prompt);
        documentTypeSpinner = (Spinner) getFormView().findViewById(R.id.document_type);
        documentNumber = (CustomEditText) getFormView().findViewById(R.id.document_number);
        documentExpiryDate = (CustomTextView) getFormView().findViewById(R.id.document_expiry_date);
        birthDate = (CustomTextView) getFormView().findViewById(R.id.birth_date);
        genderPrompt = (CustomTextView) getFormView().findViewById(R.id.gender_prompt);
        genderSpinner = (Spinner) getFormView().findViewById(R.id.gender);
        nationPrompt = (CustomTextView) getFormView().findViewById(R.id.nationality_prompt);
        nationSpinner = (Spinner) getFormView().findViewById(R.id.nationality);
        residenceCountryPrompt = (CustomTextView) getFormView().findViewById(R.id.residence_country_prompt);
        residenceCountrySpinner = (Spinner) getFormView().findViewById(R.id.residence_country);
        postalCode = (CustomEditText) getFormView().findViewById(R.id.postal_code);
        mandatoryPostalCode = (ImageView) getFormView().findViewById(R.id.postal_code_mark);
        phoneNumber = (CustomEditText) getFormView().findViewById(R.id.phone);

        // Ties each text field id to the User key it maps to and to an error message string. The
        // phone field and the check box pass null instead of a message.
        setFormTextComponent(R.id.email, "mail", getString(R.string.email_not_valid));
        setFormTextComponent(R.id.name, "name", getString(R.string.error_passenger_details_name_blank));
        setFormTextComponent(R.id.first_surname, "firstSurname",
                getString(R.string.error_passenger_details_first_surname_blank));
        setFormTextComponent(R.id.second_surname, "secondSurname",
                getString(R.string.error_passenger_details_second_surname_blank));
        setFormCheckBoxComponent(R.id.has_only_first_surname, "hasOnlyFirstName", null);
        // Each list prompt follows the same order: it loads or selects the list first, then
        // focuses and opens the spinner. An already filled spinner therefore opens on the stored
        // choice.
        documentTypePrompt.setOnClickListener(view -> {
            updateDocumentType();
            documentTypeSpinner.requestFocus();
            documentTypeSpinner.performClick();
        });
        setFormTextComponent(R.id.document_number, "documentNumber",
                getString(R.string.error_passenger_details_identity_number_blank));

        // The expiry picker spans from the current year to 100 years ahead. For example, if the
        // current year is Y, the range is Y to Y+100. The chosen date is stored under
        // documentExpirationDate.
        documentExpiryDate.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            int startYear = calendar.get(Calendar.YEAR);
            int endYear = calendar.get(Calendar.YEAR) + 100;

            String headerText = getString(R.string.passenger_details_identity_expire_date);
            String errorText = getString(R.string.error_passenger_details_expire_date_invalid);
            DatePickerDialogFragment dialogFragment = DatePickerDialogFragment
                    .newInstance(headerText, startYear, endYear);

            dialogFragment.setCaldroidListener(new CaldroidListener() {
                @Override
                public void onSelectDate(Date date, View view) {
                    updateDate("documentExpirationDate", date);
                }
            });

            // Both pickers are shown with the same "datePicker" tag through the activity's support
            // fragment manager.
            dialogFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        });

        // The birth date picker spans 1900 to the current year, so no future year is offered. The
        // chosen date is stored under birthDate.
        birthDate.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            int startYear = 1900;
            int endYear = calendar.get(Calendar.YEAR);

            String headerText = getString(R.string.form_user_birthdate);
            String errorText = getString(R.string.error_passenger_details_birth_date_invalid);
            DatePickerDialogFragment dialogFragment = DatePickerDialogFragment
                    .newInstance(headerText, startYear, endYear);

            dialogFragment.setCaldroidListener(new CaldroidListener() {
                @Override
                public void onSelectDate(Date date, View view) {
                    updateDate("birthDate", date);
                }
            });

            dialogFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        });

        genderPrompt.setOnClickListener(view -> {
            updateGender();
            genderSpinner.requestFocus();
            genderSpinner.performClick();
        });

        nationPrompt.setOnClickListener(view -> {
            updateNationality();
            nationSpinner.requestFocus();
            nationSpinner.performClick();
        });

        residenceCountryPrompt.setOnClickListener(view -> {
            updateResidenceCountry();
            residenceCountrySpinner.requestFocus();
            residenceCountrySpinner.performClick();
        });

        setFormTextComponent(R.id.postal_code, "postalCode",
                getString(R.string.error_passenger_details_post_code_blank));
        setFormTextComponent(R.id.phone, "phoneNumber", null);

        // The prefix and language views are looked up here, after the other fields, but they
        // follow the same prompt-then-spinner pattern.
        prefixPrompt = (CustomTextView) getFormView().findViewById(R.id.prefix_prompt);
        prefixSpinner = (Spinner) getFormView().findViewById(R.id.prefix);
        prefixPrompt.setOnClickListener(view -> {
            updatePrefix();
            prefixSpinner.requestFocus();
            prefixSpinner.performClick();
        });
        languageSpinner = (Spinner) getFormView().findViewById(R.id.language);
        languagePrompt = (TextView) getFormView().findViewById(R.id.language_prompt);

        // Unlike the other prompts, this one opens the spinner before languageTongue loads or
        // selects the list.
        languagePrompt.setOnClickListener(view -> {
            languageSpinner.requestFocus();
            languageSpinner.performClick();
            languageTongue();
        });


    }

    /**
     * Prompt visibility picks one of two modes. While the prompt shows, the method fetches
     * prefixes asynchronously and, on success, swaps in the spinner and redisplays. Once the
     * spinner is in place and the User has a prefix, it selects that prefix. displayFormObject
     * calls this method again whenever the prefix is non-empty, so the redisplay after the fetch
     * lands in the selection branch.
     */
    private void updatePrefix() {
        if (prefixPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchPrefixs(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    prefixPrompt.setVisibility(View.GONE);
                    prefixSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.prefix, "prefix");
                    // The cast assumes the supplier hands back an ArrayList of Prefix. The adapter
                    // is built over this same list.
                    prefixList = (ArrayList<Prefix>) result;
                    prefixAdapter = new CodedItemArrayAdapter<Prefix>(getActivity(), prefixList);
                    prefixSpinner.setAdapter(prefixAdapter);
                    displayFormObject();
                }
            });
        } else if (StringUtils.isEmpty(getFormObject().getPrefix()) == false && prefixSpinner.getAdapter() != null) {
            // Maps the stored prefix string to its Prefix object among the adapter's items,
            // because the adapter positions Prefix objects rather than strings.
            Prefix selectedPrefix = Prefix.getPrefixFromList(prefixAdapter.getItems(), getFormObject()
                    .getPrefix());
            int position = prefixAdapter.getPosition(selectedPrefix);
            // Both Integer.MIN_VALUE and -1 count as not found. In that case the stored prefix is
            // cleared and the prompt returns, so the next click fetches the list again.
            if (position == Integer.MIN_VALUE || position == -1) {
                getFormObject().setPrefix("");
                prefixPrompt.setVisibility(View.VISIBLE);
                prefixSpinner.setVisibility(View.GONE);
            } else {
                prefixSpinner.setSelection(position);
            }
        }
    }

    /**
     * Runs the same load-or-select cycle as updatePrefix for the language list, keyed on the
     * User's language string. Here only Integer.MIN_VALUE counts as not found.
     */
    private void languageTongue() {
        if (languagePrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchLanguage(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    languagePrompt.setVisibility(View.GONE);
                    languageSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.language, "language");
                    List<CodedItem> languageList = (List<CodedItem>) result;
                    languageAdapter = new CodedItemArrayAdapter<>(getActivity(), languageList);
                    languageSpinner.setAdapter(languageAdapter);
                    displayFormObject();
                }
            });
        } else if (StringUtils.isEmpty(getFormObject().getLanguage()) == false && languageSpinner.getAdapter() != null) {
            int position = languageAdapter.getPosition(getFormObject().getLanguage());
            if (position == Integer.MIN_VALUE) {
                getFormObject().setLanguage("");
                languagePrompt.setVisibility(View.VISIBLE);
                languageSpinner.setVisibility(View.GONE);
            } else {
                languageSpinner.setSelection(position);
            }
        }
    }

    /**
     * Reads the stored milliseconds for key, and writes and redisplays only when the picked Date
     * differs. For example, if the stored value already equals newDate.getTime(), it returns true
     * without touching the User. Otherwise the result is whatever setValue returns.
     */
    public boolean updateDate(String key, Date newDate) {
        boolean result = true;

        Date currentExpDate = new Date(getFormObject().getValueLong(key));

        if (currentExpDate.equals(newDate) == false) {
            result = getFormObject().setValue(key, newDate.getTime());
            displayFormObject();
        }

        return result;
    }

    /**
     * Runs the load-or-select cycle for gender codes, matching the stored gender string against
     * the adapter.
     */
    private void updateGender() {
        if (genderPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchGenders(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    genderPrompt.setVisibility(View.GONE);
                    genderSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.gender, "gender");
                    List<CodedItem> genderList = (List<CodedItem>) result;
                    genderAdapter = new CodedItemArrayAdapter<>(getActivity(), genderList);
                    genderSpinner.setAdapter(genderAdapter);
                    displayFormObject();
                }
            });
        } else if (StringUtils.isEmpty(getFormObject().getGender()) == false && genderSpinner.getAdapter() != null) {
            int position = genderAdapter.getPosition(getFormObject().getGender());
            // When the stored code is not found, the gender is cleared in the User and the prompt
            // is shown again, so the value is dropped rather than kept unselected.
            if (position == Integer.MIN_VALUE) {
                getFormObject().setGender("");
                genderPrompt.setVisibility(View.VISIBLE);
                genderSpinner.setVisibility(View.GONE);
            } else {
                genderSpinner.setSelection(position);
            }
        }
    }

    /**
     * Runs the same cycle for nationality, which is filled from the countries list that residence
     * country also uses.
     */
    private void updateNationality() {
        if (nationPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchCountries(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    nationPrompt.setVisibility(View.GONE);
                    nationSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.nationality, "nationality");
                    List<CodedItem> countryList = (List<CodedItem>) result;
                    nationAdapter = new CodedItemArrayAdapter<>(getActivity(), countryList);
                    nationSpinner.setAdapter(nationAdapter);
                    displayFormObject();
                }
            });
        } else if (StringUtils.isEmpty(getFormObject().getNationality()) == false && nationSpinner.getAdapter() != null) {
            int position = nationAdapter.getPosition(getFormObject().getNationality());
            if (position == Integer.MIN_VALUE) {
                getFormObject().setNationality("");
                nationPrompt.setVisibility(View.VISIBLE);
                nationSpinner.setVisibility(View.GONE);
            } else {
                nationSpinner.setSelection(position);
            }
        }
    }

    /**
     * Runs the same cycle, but on first fill it also installs its own selection listener. That
     * listener writes the chosen code into the User and redisplays, so the postal code marker
     * follows the choice.
     */
    private void updateResidenceCountry() {
        if (residenceCountryPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchCountries(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object result) {
                    residenceCountryPrompt.setVisibility(View.GONE);
                    residenceCountrySpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.residence_country, "residenceCountry");
                    residenceCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            CodedItemArrayAdapter<CodedItem> adapter = (CodedItemArrayAdapter<CodedItem>) parent
                                    .getAdapter();
                            // Entries made of dashes are separators, not real countries
                            Pattern patron = Pattern.compile("(-){2,}");
                            Matcher matcher1 = patron.matcher(adapter.getItem(position).getCode());
                            Matcher matcher2 = patron.matcher(adapter.getItem(position).getDescription());
                            // A row is stored only if neither its code nor its description
                            // contains two or more dashes in a row. For example, a description of
                            // "-----" is skipped while "A-B" is stored. displayFormObject runs
                            // either way.
                            if (matcher1.find() == false && matcher2.find() == false) {
                                getFormObject().setValue("residenceCountry",
                                        adapter.getItem(position).getCode());
                            }

                            displayFormObject();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                    List<CodedItem> countryList = (List<CodedItem>) result;
                    residenceCountryAdapter = new CodedItemArrayAdapter<>(
                            getActivity(), countryList);
                    residenceCountrySpinner.setAdapter(residenceCountryAdapter);
                    displayFormObject();
                }
            });

        } else if (StringUtils.isEmpty(getFormObject().getResidenceCountry()) == false && residenceCountrySpinner.getAdapter() != null) {
            int position = residenceCountryAdapter.getPosition(getFormObject()
                    .getResidenceCountry());
            if (position == Integer.MIN_VALUE) {
                getFormObject().setResidenceCountry("");
                residenceCountryPrompt.setVisibility(View.VISIBLE);
                residenceCountrySpinner.setVisibility(View.GONE);
            } else {
                residenceCountrySpinner.setSelection(position);
            }
        }
    }

    /**
     * Shows the marker when the flag is true. False uses INVISIBLE rather than GONE, so the layout
     * does not shift.
     */
    private void makeMandatoryPostalCodeVisible(boolean spain) {
        if (spain) mandatoryPostalCode.setVisibility(View.VISIBLE);
        else mandatoryPostalCode.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the User into the views. For each list with a stored value it calls that list's
     * update method, which fetches on first use and selects afterwards, and those fetch callbacks
     * call back into this method.
     */
    @Override
    protected void displayFormObject() {
        email.setText(getFormObject().getMail());
        // The email is always shown read-only.
        email.setEnabled(false);
        name.setText(getFormObject().getName());
        firstSurname.setText(getFormObject().getFirstSurname());
        secondSurname.setText(getFormObject().getSecondSurname());

        // When the only-first-surname flag is set, the second surname is blanked in both the view
        // and the User and any error on the field is cleared, so a value typed earlier is dropped.
        if (getFormObject().hasOnlyFirstName()) {
            secondSurname.setText("");
            secondSurname.setEnabled(false);
            secondSurname.setError(null);
            getFormObject().setSecondSurname("");
        } else {
            secondSurname.setEnabled(true);
        }

        hasOnlyFirstSurname.setChecked(getFormObject().hasOnlyFirstName());
        IDCard idCard = getFormObject().getIdentificationCard();
        // Document fields are filled only when the User has an IDCard. Without one, the document
        // type, number and expiry views keep their current text.
        if (idCard != null) {
            // A non-empty document type starts the load-or-select cycle for the document spinner.
            if (StringUtils.isEmpty(getFormObject().getIdentificationCard()
                    .getDocumentType()) == false)
                updateDocumentType();
            documentNumber.setText(idCard.getReferenceNumber());
            // Shows the formatted expiry only when the User reports valid data for
            // documentExpirationDate. Otherwise it shows the expiry label string.
            documentExpiryDate
                    .setText(getFormObject().hasValidData(
                            "documentExpirationDate") ? dateFormatter.format(idCard
                            .getExpirationDate()) : getString(R.string.passenger_details_identity_expire_date));
        }

        // Each list below is refreshed only when the User holds a value for it, so an empty field
        // triggers no fetch on display.
        if (StringUtils.isEmpty(getFormObject().getGender()) == false)
            updateGender();

        // As with the expiry, the birth date falls back to its label string unless the User
        // reports valid data for birthDate.
        birthDate.setText(getFormObject().hasValidData("birthDate") ? dateFormatter
                .format((getFormObject().getBirthDate())) : getString(R.string.passenger_details_birth_date));

        if (StringUtils.isEmpty(getFormObject().getNationality()) == false)
            updateNationality();

        if (StringUtils.isEmpty(getFormObject().getResidenceCountry()) == false)
            updateResidenceCountry();


        postalCode.setText(getFormObject().getPostalCode());
        // The postal code marker shows only when the residence country code equals "ESP".
        makeMandatoryPostalCodeVisible((getFormObject().getResidenceCountry().equals("ESP")));
        phoneNumber.setText(getFormObject().getPhoneNumber());

        if (StringUtils.isEmpty(getFormObject().getPrefix()) == false)
            updatePrefix();
        if (StringUtils.isEmpty(getFormObject().getLanguage()) == false)
            languageTongue();
    }

    @Override
    protected void loadHistory(CommListener commListener) {

	}

    /**
     * Runs the same cycle for document types, but the fetched list is first filtered by
     * getAppropiateDocumentTypes. The adapter and later position lookups therefore see only the
     * filtered types.
     */
    private void updateDocumentType() {
        if (documentTypePrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchDocumentTypes(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object data) {
                    documentTypePrompt.setVisibility(View.GONE);
                    documentTypeSpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.document_type, "documentType");
                    List<CodedItem> documentTypeList = (List<CodedItem>) data;
                    documentTypeList = getAppropiateDocumentTypes(documentTypeList);
                    documentTypeAdapter = new CodedItemArrayAdapter<>(getActivity(), documentTypeList);
                    documentTypeSpinner.setAdapter(documentTypeAdapter);
                    displayFormObject();
                }
            });
        } else if (StringUtils.isEmpty(getFormObject().getIdentificationCard().getDocumentType()) == false && documentTypeSpinner.getAdapter() != null) {
            int position = documentTypeAdapter
                    .getPosition(getFormObject()
                            .getIdentificationCard().getDocumentType());
            if (position == Integer.MIN_VALUE) {
                getFormObject().getIdentificationCard().setDocumentType("");
                documentTypePrompt.setVisibility(View.VISIBLE);
                documentTypeSpinner.setVisibility(View.GONE);
            } else {
                documentTypeSpinner.setSelection(position);
            }
        }
    }

    /**
     * Throws a RuntimeException at attach time when the host context does not implement
     * CallbacksListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CallbacksListener) {
            this.listener = (CallbacksListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CallbacksListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Declares no methods. The host implements it only to pass the check in onAttach.
     */
    public interface CallbacksListener {
    }

    /**
     * Delegates to the base form unchanged.
     */
    @Override
    public void acceptForm() {
        super.acceptForm();
    }

    /**
     * Removes from the list the document types that don't fit the user's
     * resident or extended family advantages.
     */
    private List<CodedItem> getAppropiateDocumentTypes(
            List<CodedItem> documentTypeList) {
        // Resident advantage wins when both flags are set, so with both only P, S and T are
        // removed and C stays. Each remove compares a probe holding just the code through
        // CodedItem equality, removes at most the first match and does nothing for an absent code.
        // The fetched list is changed in place and returned.
        if (getFormObject().hasResidentAdvantage()
                || getFormObject().hasExtendedFamilyAdvantage()) {
            if (getFormObject().hasResidentAdvantage()) {
                // One probe is reused by resetting its code before each removal.
                CodedItem item = new CodedItem();
                item.setCode("P");
                documentTypeList.remove(item);
                item.setCode("S");
                documentTypeList.remove(item);
                item.setCode("T");
                documentTypeList.remove(item);
            } else {
                // With only the extended family advantage, C, F, P, S and T are all removed.
                CodedItem item = new CodedItem();
                item.setCode("C");
                documentTypeList.remove(item);
                item.setCode("F");
                documentTypeList.remove(item);
                item.setCode("P");
                documentTypeList.remove(item);
                item.setCode("S");
                documentTypeList.remove(item);
                item.setCode("T");
                documentTypeList.remove(item);
            }
        } else {
            // With neither advantage, only C is removed.
            CodedItem item = new CodedItem();
            item.setCode("C");
            documentTypeList.remove(item);
        }
        return documentTypeList;
    }
}
