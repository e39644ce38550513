/*
 * Edits the resident and large-family discount sections of a User profile form. setupForm binds
 * the widgets and copies the user's two flags into check boxes. For each checked section it
 * enables the controls, fills the spinners from CommonDataLoader and selects the stored codes;
 * each unchecked section is greyed out and its User fields are blanked. Each spinner starts hidden
 * behind a prompt text, and tapping the prompt fetches the list through CommonDataSupplier, swaps
 * the prompt for the spinner and reselects the stored code. Because municipalities are filtered by
 * zone, picking a zone clears the municipality, and hasValidData requires every field of each
 * checked section.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.components.CustomCheckBox;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.List;

/**
 * Every widget and adapter field below is null until setupForm or a load method assigns it, so the
 * helpers only work after setupForm has run.
 */
public class UserProfileBonusDataFragment extends FormObjectFragment<User> {


    public static final String TAG = "UserProfileBonusDataFragment";
    private CallbacksListener listener;

    public interface CallbacksListener {
    }

    /**
     * Each adapter is replaced whenever its list is loaded or fetched, and lookups such as
     * getPosition read whichever adapter was set last.
     */
    private CodedItemArrayAdapter<CodedItem> residentZoneAdapter;
    private CodedItemArrayAdapter<CodedItem> municipalityAdapter;
    private CodedItemArrayAdapter<CodedItem> largeFamiliyAdapter;

    CustomCheckBox hasResidentAdvantaje;
    CustomCheckBox hasLargeFamlily;

    /**
     * Each spinner is paired with a prompt TextView: the prompt shows the chosen description or a
     * placeholder while the spinner is GONE, and the two swap visibility once the list has been
     * fetched.
     */
    private Spinner residentZoneSpinner;
    private Spinner municipalitySpinner;
    private Spinner largeFamilySpinner;

    private TextView residentZonePrompt;
    private TextView municipalityPrompt;
    private TextView largeFamilyPrompt;

    private CustomEditText largeFamilyNumber;


    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to the
     * container itself.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_bonus_data, container, false);
    }

    @Override
    protected void displayFormObject() {

    }

    @Override
    protected void loadHistory(CommListener commListener) {

    }

    @Override
    protected void setupForm() {

        // All lookups come first, because every later step in this method touches these fields.
        hasResidentAdvantaje = (CustomCheckBox) getFormView().findViewById(R.id.has_residence_bonus);
        residentZoneSpinner = (Spinner) getFormView().findViewById(R.id.resident_zone);
        residentZonePrompt = (TextView) getFormView().findViewById(R.id.resident_zone_prompt);

        municipalitySpinner = (Spinner) getFormView().findViewById(R.id.municipalty);
        municipalityPrompt = (TextView) getFormView().findViewById(R.id.municipalty_prompt);

        hasLargeFamlily = (CustomCheckBox) getFormView().findViewById(R.id.has_large_family_bonus);
        largeFamilySpinner = (Spinner) getFormView().findViewById(R.id.large_family_bonus);
        largeFamilyPrompt = (TextView) getFormView().findViewById(R.id.large_family_bonus_prompt);
        largeFamilyNumber=(CustomEditText) getFormView().findViewById(R.id.large_family_document_number);


        TextView hasResidentBonificationAdvise = (TextView) getFormView().findViewById(R.id.resident_bonus_advise);
        // The advice resource is parsed as HTML with flag 0, which is legacy mode, so markup in
        // the string renders as styled text.
        hasResidentBonificationAdvise.setText(HtmlCompat.fromHtml(getContext().getString(R.string.advantage_advise_message),0));

        // The stored flag is copied into the check box before its change listener is attached
        // below, so this initial setChecked does not run that listener and blank the fields.
        hasResidentAdvantaje.setChecked(getFormObject().hasResidentAdvantage());
        getFormObject().setValue("hasResidentAdvantage", getFormObject().hasResidentAdvantage());
        // The zone spinner must be loaded before the municipality spinner, and both before
        // loadResidentBonificationDataFromUser. That method searches both adapters, so calling it
        // earlier would dereference null adapters.
        if (getFormObject().hasResidentAdvantage()) {


            enableResidentBonification();
            loadResidentZoneSpinner();
            loadResidentMunicipalitySpinner();
            loadResidentBonificationDataFromUser();
            setListenerZoneResidentSpinner();

        } else {
            // An unchecked section is greyed out, and its stored zone and municipality codes are
            // cleared so the User holds no codes for a disabled section.
            disableResidentBonification();
            resetFieldsResident();
        }
        // A tap loads the zone list or reselects from it, then opens the dropdown programmatically
        // through performClick.
        residentZonePrompt.setOnClickListener(v -> {
            updateResidentZone();
            residentZoneSpinner.requestFocus();
            residentZoneSpinner.performClick();
        });
        municipalityPrompt.setOnClickListener(v -> {
            // The municipality list depends on the zone, so this prompt does nothing until a zone
            // code is stored.
            if (!StringUtils.isEmpty(getFormObject().getResidentZone())) {
                updateMunicipality();
                municipalitySpinner.requestFocus();
                municipalitySpinner.performClick();
            }
        });


        hasResidentAdvantaje.setOnCheckedChangeListener(
                (hasResidentAdvantaje, isChecked) -> {
                    // The check box can still fire when getFormObject returns null, so the handler
                    // returns early in that case.
                    if (getFormObject() == null) return;
                    // setValue returns whether the write succeeded. A false result puts the
                    // generic error on the check box and a true result clears it.
                    hasResidentAdvantaje.setError(getFormObject().setValue("hasResidentAdvantage", isChecked) ? null
                            : getString(R.string.error_generic_operation));
                    getFormObject().setValue("hasResidentAdvantage", isChecked);
                    // Checking only enables the controls, and the lists load when the prompts are
                    // tapped. Unchecking also resets the zone, the municipality and their
                    // placeholders.
                    if (isChecked) {
                        enableResidentBonification();
                    } else {
                        disableResidentBonification();
                        resetFieldsResident();
                    }
                });


        // Same pattern as the resident section: restore the state before attaching the listener,
        // and load the adapter before the lookup that searches it.
        hasLargeFamlily.setChecked(getFormObject().hasExtendedFamilyAdvantage());
        if (getFormObject().hasExtendedFamilyAdvantage()) {

            enableFamilyBonification();
            loadFamilySpinner();
            loadFamilytBonificationDataFromUser();
            setListenerFamilySpinner();

        } else {
            disableFamilyBonification();
            resetFieldsFamily();
        }

        largeFamilyPrompt.setOnClickListener(v -> {
            updateLargeFamily();
            largeFamilySpinner.requestFocus();
            largeFamilySpinner.performClick();

        });


        // Binds the document number field to the documentNumberLargeFamily property through the
        // base-class helper and passes the generic error text.
        setFormTextComponent(R.id.large_family_document_number,
                "documentNumberLargeFamily", getString(R.string.error_generic_operation));

        hasLargeFamlily.setOnCheckedChangeListener(
                (hasLargeFamlily, isChecked) -> {
                    if (getFormObject() == null) return;
                    getFormObject().setValue("hasExtendedFamilyAdvantage", isChecked);
                    if (isChecked) {
                        enableFamilyBonification();
                    } else {
                        disableFamilyBonification();
                        resetFieldsFamily();

                    }
                });


    }

    /**
     * Restores the color_000000 text color and enables the controls. Visibility is left unchanged,
     * so the spinners stay hidden until their prompts are tapped.
     */
    private void enableResidentBonification() {

        residentZonePrompt.setTextColor(getActivity().getResources().getColor(R.color.color_000000));
        residentZonePrompt.setEnabled(true);
        residentZoneSpinner.setEnabled(true);

        municipalityPrompt.setTextColor(getActivity().getResources().getColor(R.color.color_000000));
        municipalityPrompt.setEnabled(true);
        municipalitySpinner.setEnabled(true);
    }

    /**
     * Besides disabling, it forces both prompts visible and both spinners GONE, so a disabled
     * resident section shows only prompt text.
     */
    private void disableResidentBonification() {

        residentZonePrompt.setTextColor(getActivity().getResources().getColor(R.color.color_d9d9d9));
        municipalityPrompt.setTextColor(getActivity().getResources().getColor(R.color.color_d9d9d9));

        residentZonePrompt.setEnabled(false);
        residentZoneSpinner.setEnabled(false);
        residentZonePrompt.setVisibility(View.VISIBLE);
        residentZoneSpinner.setVisibility(View.GONE);

        municipalityPrompt.setEnabled(false);
        municipalitySpinner.setEnabled(false);
        municipalityPrompt.setVisibility(View.VISIBLE);
        municipalitySpinner.setVisibility(View.GONE);
    }

    /**
     * Fills the zone spinner directly from the list CommonDataLoader returns. Tapping the prompt
     * uses the callback-based CommonDataSupplier fetch instead.
     */
    private void loadResidentZoneSpinner() {
        List<CodedItem> residentZoneList = CommonDataLoader.getResidentZones();
        residentZoneAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), residentZoneList);
        residentZoneSpinner.setAdapter(residentZoneAdapter);
    }

    private void loadResidentMunicipalitySpinner() {
        String typeArea;
        // Maps the stored zone code to the area type used to query municipalities. For example,
        // zone "2" or "3" gives "ZOESTREC", and any other code, including empty, gives an empty
        // area type. A null zone would throw NullPointerException, since switching on a null
        // String does, and this mapping must stay in step with the copy in updateMunicipality.
        switch (getFormObject().getResidentZone()) {
            case "1":
                typeArea = "ZOMEDITE";
                break;
            case "2":
            case "3":
                typeArea = "ZOESTREC";
                break;
            case "4":
            case "5":
                typeArea = "ZOCANARI";
                break;
            default:
                typeArea = "";
        }
        List<CodedItem> municipalityQueried = CommonDataLoader.getMunicipalities(typeArea);
        municipalityAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), municipalityQueried);
        municipalitySpinner.setAdapter(municipalityAdapter);
    }

    private void loadResidentBonificationDataFromUser() {

        // Only a zone found in the adapter sets the prompt text and the selection. The
        // municipality is restored only inside that branch, so an unknown zone leaves both
        // placeholders in place.
        final CodedItem residentZone = CollectionUtils.search(residentZoneAdapter.getItems(), getFormObject().getResidentZone());
        if (residentZone != null) {

            residentZonePrompt.setText(residentZone.getDescription());
            int posResidentZoneInformation = residentZoneAdapter.getPosition(getFormObject().getResidentZone());
            residentZoneSpinner.setSelection(posResidentZoneInformation);

            final CodedItem municipality = CollectionUtils.search(municipalityAdapter.getItems(), getFormObject().getMunicipality());
            if (municipality != null) {

                municipalityPrompt.setText(municipality.getDescription());
                int posMunicipalityInformation = municipalityAdapter.getPosition(getFormObject().getMunicipality());
                municipalitySpinner.setSelection(posMunicipalityInformation);
            }

        }
    }

    private void setListenerZoneResidentSpinner() {

        // Each selection stores the new zone code, then clears the municipality because the
        // current one may not belong to the new zone.
        residentZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                CodedItem spinnerZoneSelected = residentZoneAdapter.getItem(position);

                getFormObject().setValue("residentZone", spinnerZoneSelected.getCode());
                resetMunicipalty();
                displayFormObject();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Clears only the municipality code and returns its field to the placeholder state. The
     * adapter is kept, and updateMunicipality refetches the list on the next tap because the
     * prompt is visible again.
     */
    private void resetMunicipalty() {
        getFormObject().setMunicipality("");
        municipalityPrompt.setText(getString(R.string.form_user_residencecity));
        municipalityPrompt.setVisibility(View.VISIBLE);
        municipalitySpinner.setVisibility(View.GONE);
    }

    /**
     * Blanks both User codes and restores both placeholders, with the prompts shown and the
     * spinners hidden; the adapters are left as they are.
     */
    private void resetFieldsResident() {
        getFormObject().setResidentZone("");
        getFormObject().setMunicipality("");
        residentZonePrompt.setText(getString(R.string.form_user_residence_zone));
        municipalityPrompt.setText(getString(R.string.form_user_residencecity));
        residentZonePrompt.setVisibility(View.VISIBLE);
        residentZoneSpinner.setVisibility(View.GONE);
        municipalityPrompt.setVisibility(View.VISIBLE);
        municipalitySpinner.setVisibility(View.GONE);
    }

    /**
     * Unlike the resident version, this also toggles the document number field, because it belongs
     * to the same section.
     */
    private void enableFamilyBonification() {

        largeFamilyPrompt.setTextColor(getActivity().getResources().getColor(R.color.color_000000));
        largeFamilyPrompt.setEnabled(true);
        largeFamilySpinner.setEnabled(true);
        largeFamilyNumber.setEnabled(true);

    }

    private void disableFamilyBonification() {

        largeFamilyPrompt.setTextColor(getActivity().getResources().getColor(R.color.color_d9d9d9));
        largeFamilyPrompt.setEnabled(false);
        largeFamilySpinner.setEnabled(false);
        largeFamilyNumber.setEnabled(false);

    }

    /**
     * Setup-time load of the family types, taken directly from CommonDataLoader like the zone
     * list.
     */
    private void loadFamilySpinner() {
        List<CodedItem> largeFamilyList = CommonDataLoader.fetchLargeFamily();
        largeFamiliyAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), largeFamilyList);
        largeFamilySpinner.setAdapter(largeFamiliyAdapter);
    }

    /**
     * Selects the stored family type only when the adapter holds it, but always copies the
     * document number into the text field, even when the type is not found.
     */
    private void loadFamilytBonificationDataFromUser() {
        final CodedItem largeFamilyType = CollectionUtils.search(largeFamiliyAdapter.getItems(), getFormObject().getLargeFamilyType());
        if (largeFamilyType != null) {

            largeFamilyPrompt.setText(largeFamilyType.getDescription());
            int posLargeFamily = largeFamiliyAdapter.getPosition(getFormObject().getLargeFamilyType());
            largeFamilySpinner.setSelection(posLargeFamily);
        }
        largeFamilyNumber.setText(getFormObject().getDocumentNumberLargeFamily());
    }

    private void setListenerFamilySpinner() {

        // Fetches the family types asynchronously. On success it binds the spinner to the
        // largeFamilyType property and replaces the adapter loaded at setup with the fetched list.
        CommonDataSupplier.fetchLargeFamily(new BaseCommListener() {
            public void onCommSuccess(Object data) {
                setFormSpinnerComponent(R.id.large_family_bonus, "largeFamilyType");
                List<CodedItem> largeFamilyList = (List) data;
                largeFamiliyAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), largeFamilyList);
                largeFamilySpinner.setAdapter(largeFamiliyAdapter);
                displayFormObject();
            }

        });
    }

    private void resetFieldsFamily() {
        // Blanks both family fields on the User and in the view. The text field is looked up again
        // by the same id that largeFamilyNumber was bound to.
        getFormObject().setDocumentNumberLargeFamily("");
        getFormObject().setLargeFamilyType("");
        largeFamilyPrompt.setText(getString(R.string.form_user_large_family));
        EditText documentLargeFamily=(EditText) getFormView().findViewById(R.id.large_family_document_number);
        documentLargeFamily.setText("");
        largeFamilyPrompt.setVisibility(View.VISIBLE);
        largeFamilySpinner.setVisibility(View.GONE);
    }


    private void updateLargeFamily() {
        // A visible prompt means the list has not been shown yet, so the code fetches it, swaps
        // the prompt for the spinner, binds it and reselects the stored type. Otherwise the
        // spinner is already showing and only its selection is refreshed.
        if (largeFamilyPrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchLargeFamily(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object data) {
                    largeFamilyPrompt.setVisibility(View.GONE);
                    largeFamilySpinner.setVisibility(View.VISIBLE);
                    setFormSpinnerComponent(R.id.large_family_bonus, "largeFamilyType");
                    List<CodedItem> largeFamilyList = (List) data;
                    largeFamiliyAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), largeFamilyList);
                    largeFamilySpinner.setAdapter(largeFamiliyAdapter);
                    CodedItem spinner = CollectionUtils.search(largeFamiliyAdapter.getItems(), getFormObject().getLargeFamilyType());
                    if (spinner != null) {
                        int pos = largeFamiliyAdapter.getPosition(getFormObject().getLargeFamilyType());
                        largeFamilySpinner.setSelection(pos);
                    }
                    displayFormObject();
                }

            });
        } else if (!StringUtils.isEmpty(getFormObject().getLargeFamilyType()) && largeFamilySpinner.getAdapter() != null) {

            int pos = largeFamiliyAdapter.getPosition(getFormObject().getLargeFamilyType());
            // The code treats Integer.MIN_VALUE from getPosition as not found. In that case the
            // stale type is cleared and the field falls back to the prompt.
            if (pos == Integer.MIN_VALUE) {
                getFormObject().setLargeFamilyType("");
                largeFamilyPrompt.setVisibility(View.VISIBLE);
                largeFamilySpinner.setVisibility(View.GONE);
            } else {
                largeFamilySpinner.setSelection(pos);
            }
        }
    }


    private void updateResidentZone() {

        // Same two paths as updateLargeFamily: a visible prompt triggers a fetch, and a showing
        // spinner is only reselected.
        if (residentZonePrompt.getVisibility() == View.VISIBLE) {
            CommonDataSupplier.fetchResidentZone(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object data) {
                    residentZonePrompt.setVisibility(View.GONE);
                    residentZoneSpinner.setVisibility(View.VISIBLE);
                    // Attaches the same zone handler as setListenerZoneResidentSpinner. That
                    // method runs only when the flag was set at setup, so this path needs the
                    // handler when the box was checked later.
                    residentZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            CodedItem spinnerZoneSelected = residentZoneAdapter.getItem(position);

                            getFormObject().setValue("residentZone", spinnerZoneSelected.getCode());
                            resetMunicipalty();
                            displayFormObject();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    List<CodedItem> residentZoneList = (List) data;
                    residentZoneAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), residentZoneList);
                    residentZoneSpinner.setAdapter(residentZoneAdapter);
                    // Searches the fetched list directly. The prompt text is updated only when the
                    // stored code appears in it.
                    CodedItem spinner = CollectionUtils.search(residentZoneList, getFormObject().getResidentZone());
                    if (spinner != null) {
                        residentZonePrompt.setText(spinner.getDescription());
                        int pos = residentZoneAdapter.getPosition(getFormObject().getResidentZone());
                        residentZoneSpinner.setSelection(pos);
                    }

                    displayFormObject();
                }

            });
        } else if (!StringUtils.isEmpty(getFormObject().getResidentZone()) && residentZoneSpinner.getAdapter() != null) {

            // If the stored zone is missing from the current adapter, MIN_VALUE clears the zone
            // and hides the spinner again.
            int pos = residentZoneAdapter.getPosition(getFormObject().getResidentZone());
            if (pos == Integer.MIN_VALUE) {
                getFormObject().setResidentZone("");
                residentZonePrompt.setVisibility(View.VISIBLE);
                residentZoneSpinner.setVisibility(View.GONE);
            } else {
                residentZoneSpinner.setSelection(pos);
            }
        }
    }

    private void updateMunicipality() {

        // The null checks let this run with unbound widgets. A null prompt falls to the else
        // branch, which also checks the spinner and its adapter.
        if (this.municipalityPrompt != null && this.municipalityPrompt.getVisibility() == View.VISIBLE) {

            String typeArea;
            // Same zone-to-area mapping as loadResidentMunicipalitySpinner; an empty or unknown
            // zone queries with an empty area type.
            switch (getFormObject().getResidentZone()) {
                case "1":
                    typeArea = "ZOMEDITE";
                    break;
                case "2":
                case "3":
                    typeArea = "ZOESTREC";
                    break;
                case "4":
                case "5":
                    typeArea = "ZOCANARI";
                    break;
                default:
                    typeArea = "";
            }

            CommonDataSupplier.fetchMunicipalities(typeArea, new BaseCommListener() {
                @Override
                public void onCommSuccess(Object data) {
                    municipalityPrompt.setVisibility(View.GONE);
                    municipalitySpinner.setVisibility(View.VISIBLE);
                    // Binds the spinner to the municipality property before setting the adapter,
                    // so the base class can write later selections back to the User.
                    setFormSpinnerComponent(R.id.municipalty, "municipality");
                    List<CodedItem> municipalities = (List) data;
                    municipalityAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), municipalities);
                    municipalitySpinner.setAdapter(municipalityAdapter);
                    CodedItem spinner = CollectionUtils.search(municipalities, getFormObject().getMunicipality());
                    if (spinner != null) {
                        municipalityPrompt.setText(spinner.getDescription());
                        int pos = municipalityAdapter.getPosition(getFormObject().getMunicipality());
                        municipalitySpinner.setSelection(pos);
                    }

                    displayFormObject();
                }

            });
        } else if (!StringUtils.isEmpty(getFormObject().getMunicipality())
                && this.municipalitySpinner != null
                && this.municipalitySpinner.getAdapter() != null) {

            // If the stored municipality is not in the fetched list, MIN_VALUE clears it and the
            // field returns to its prompt.
            int pos = municipalityAdapter.getPosition(getFormObject().getMunicipality());
            if (pos == Integer.MIN_VALUE) {
                getFormObject().setMunicipality("");
                municipalityPrompt.setVisibility(View.VISIBLE);
                municipalitySpinner.setVisibility(View.GONE);
            } else {
                municipalitySpinner.setSelection(pos);
            }
        }
    }


    /**
     * Each checked section needs all of its fields non-empty, and unchecked sections are ignored.
     * For example, with resident checked, zone "2" and municipality "", it returns false. It reads
     * the check boxes rather than the User flags, so it needs setupForm to have run.
     */
    public boolean hasValidData() {
        if (hasResidentAdvantaje.isChecked()) {
            if (StringUtils.isEmpty(getFormObject().getResidentZone())) {
                return false;
            }
            if (StringUtils.isEmpty(getFormObject().getMunicipality())) {
                return false;
            }
        }
        if (hasLargeFamlily.isChecked()) {
            if (StringUtils.isEmpty(getFormObject().getLargeFamilyType())) {
                return false;
            }
            if (StringUtils.isEmpty(getFormObject().getDocumentNumberLargeFamily())) {
                return false;
            }
        }

        return true;
    }

}
