/*
 * Edits the contact person's data (names, email, phone prefix and number, postcode and identity
 * document) and keeps those values in the Settings register between uses. setupForm merges the
 * form object with the register, fills the views and registers each view against a ContactPerson
 * property. displayFormObject then adjusts the second surname and the document type and prefix
 * spinners. Those two lists are fetched on demand; each fetch swaps a prompt for its spinner and
 * calls displayFormObject again to select the stored value. checkForm validates the data, and
 * saveExit reports it to the CallbacksListener and writes it back to the register.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.ContactPerson;
import com.daltetra.trmedit.data.model.FormObject;
import com.daltetra.trmedit.data.model.IDCard;
import com.daltetra.trmedit.data.model.Prefix;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.components.CustomCheckBox;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form fragment whose form object is a ContactPerson. A host must set a CallbacksListener before
 * checkForm or saveExit run, because both call it without a null check.
 */
public class ContactInfoFormContactData extends FormObjectFragment<ContactPerson> {

    public static final String TAG = ContactInfoFormContactData.class.getSimpleName();

    public static final String ARGS_FORM_BOOKING = "__args_form_booking";

    private Booking booking;

    private ListView passageList;

    private CustomTextView prefixPrompt;
    private Spinner prefixSpinner;
    private CodedItemArrayAdapter<Prefix> prefixAdapter;
    private List<Prefix> prefixList = new ArrayList<>();

    private CheckBox extendedFamilyCheckbox;

    /**
     * Each list starts as a prompt until its items are fetched; then the prompt is hidden and the
     * spinner shown. updateDocumentType and updatePrefix branch on whether the prompt is still
     * visible, so that visibility is the only record of whether a list has been loaded.
     */
    private CustomTextView documentTypePrompt;
    private Spinner documentTypeSpinner;
    private CodedItemArrayAdapter<CodedItem> documentTypeAdapter;

    private CheckBox privacyCheckbox;

    private CallbacksListener formListener;

    /**
     * Advantage flags of the session user, set in setupForm and read by getDocumentTypesForContact
     * to drop document types. Both stay false when no user is logged in.
     */
    private boolean isResident = false;
    private boolean isBigFamily = false;

    /**
     * Callback interface to be notified by the fragment events
     */
    public interface CallbacksListener {
        void onFormError(int errorMessage);
        void onContinuePressed();
        void onExtendedFamilyDisclaimerRequested(boolean isChecked);
        void onDisclaimerInfoRequested();
        void onPrivacyAuthorizationChanged(boolean isAuthorized);
        void onFormObjectSelected(FormObject formObject);
        void onContactIsPassenger();
        void onContactInfoUpdated(ContactPerson formObject);
        void onMobilePhoneInfoRequested();
        void onExitContactData(ContactPerson formObject);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_info_form_contact_data, container, false);
    }

    @Override
    protected void setupForm() {

        // Non-empty values already on the form object overwrite the register, so they win; the
        // reads below then refill every field from the register. A field left empty on the object
        // therefore takes the last saved value, or the empty string if nothing was saved. Example:
        // an empty object email with a saved email in the register ends up as the saved email,
        // while a set object email replaces the register entry and is read back unchanged.
        if (!StringUtils.isEmpty(getFormObject().getName())) {
            Settings.setRegisterString("_contact_name", getFormObject().getName());
        }
        if (!StringUtils.isEmpty(getFormObject().getFirstSurname())) {
            Settings.setRegisterString("_contact_first_surname", getFormObject().getFirstSurname());
        }
        if (!StringUtils.isEmpty(getFormObject().getSecondSurname())) {
            Settings.setRegisterString("_contact_second_surname", getFormObject().getSecondSurname());
        }

        // Unlike the other fields, this flag is written unconditionally, so the value read back
        // below is always the object's own.
        Settings.setRegisterBoolean("_contact_has_only_first_name", getFormObject().hasOnlyFirstName());

        if (!StringUtils.isEmpty(getFormObject().getEmail())) {
            Settings.setRegisterString("_contact_email", getFormObject().getEmail());
        }

        if (!StringUtils.isEmpty(getFormObject().getMobilePhone())) {
            Settings.setRegisterString("_contact_phone", getFormObject().getMobilePhone());
        }

        if (!StringUtils.isEmpty(getFormObject().getPostCode())) {
            Settings.setRegisterString("_contact_postcode", getFormObject().getPostCode());
        }

        if (!StringUtils.isEmpty(getFormObject().getPrefix())) {
            Settings.setRegisterString("_contact_prefix", getFormObject().getPrefix());
        }

        getFormObject().setName(Settings.getRegisterString("_contact_name", ""));
        getFormObject().setFirstSurname(Settings.getRegisterString("_contact_first_surname", ""));
        getFormObject().setSecondSurname(Settings.getRegisterString("_contact_second_surname", ""));

        if (!StringUtils.isEmpty(getFormObject().getFirstSurname()) && StringUtils.isEmpty(getFormObject().getSecondSurname())) {
            getFormObject().setHasOnlyFirstName(Settings.getRegisterBoolean("_contact_has_only_first_name", false));
        } else {
            getFormObject().setHasOnlyFirstName(Settings.getRegisterBoolean("_contact_has_only_first_name", false));
        }

        getFormObject().setEmail(Settings.getRegisterString("_contact_email", ""));
        getFormObject().setPrefix(Settings.getRegisterString("_contact_prefix", ""));
        getFormObject().setMobilePhone(Settings.getRegisterString("_contact_phone", ""));
        getFormObject().setPostCode(Settings.getRegisterString("_contact_postcode", ""));

        ((TextView) getFormView().findViewById(R.id.name)).setText(getFormObject().getName());
        ((TextView) getFormView().findViewById(R.id.first_surname)).setText(getFormObject().getFirstSurname());
        ((TextView) getFormView().findViewById(R.id.second_surname)).setText(getFormObject().getSecondSurname());
        ((CustomCheckBox) getFormView().findViewById(R.id.has_only_first_surname)).setChecked(getFormObject().hasOnlyFirstName());
        ((TextView) getFormView().findViewById(R.id.mail)).setText(getFormObject().getEmail());
        ((TextView) getFormView().findViewById(R.id.phone)).setText(getFormObject().getMobilePhone());
        ((TextView) getFormView().findViewById(R.id.postal_code)).setText(getFormObject().getPostCode());

        documentTypePrompt = getFormView().findViewById(R.id.document_type_prompt);
        documentTypeSpinner = getFormView().findViewById(R.id.document_type);
        // Tapping the prompt starts loading the list, which is asynchronous the first time, and
        // opens the spinner dropdown.
        documentTypePrompt.setOnClickListener(v -> {
            updateDocumentType();

            documentTypeSpinner.requestFocus();
            documentTypeSpinner.performClick();
        });

        prefixPrompt = getFormView().findViewById(R.id.prefix_prompt);
        prefixSpinner = getFormView().findViewById(R.id.prefix);
        prefixPrompt.setOnClickListener(v -> {
            updatePrefix();

            prefixSpinner.requestFocus();
            prefixSpinner.performClick();
        });

        // These flags must be set before any document type fetch completes, since the filtering in
        // getDocumentTypesForContact reads them.
        User user = Session.getCurrentUser();
        if (user != null) {
            isBigFamily = user.hasExtendedFamilyAdvantage();
            isResident = user.hasResidentAdvantage();
        }

        // Each view is paired with the name of the ContactPerson property it edits and, for text
        // fields, an error text for a blank value. The document type spinner is registered again
        // under document_type once its list is loaded.
        setFormTextComponent(R.id.name, "name", getString(R.string.error_passenger_details_name_blank));
        setFormTextComponent(R.id.first_surname, "firstSurname", getString(R.string.error_passenger_details_first_surname_blank));
        setFormTextComponent(R.id.second_surname, "secondSurname", getString(R.string.error_passenger_details_second_surname_blank));
        setFormCheckBoxComponent(R.id.has_only_first_surname, "hasOnlyFirstName", null);
        setFormTextComponent(R.id.mail, "email", getString(R.string.error_passenger_details_email_blank));
        setFormTextComponent(R.id.phone, "mobilePhone", getString(R.string.error_passenger_details_mobile_phone_blank));
        setFormTextComponent(R.id.postal_code, "postCode", getString(R.string.error_passenger_details_post_code_blank));
        setFormSpinnerComponent(R.id.passenger_form_identity_document_type, "documentType");
        setFormTextComponent(R.id.passenger_form_identity_number, "documentNumber", getString(R.string.error_passenger_details_identity_number_blank));

    }

    @Override
    protected void displayFormObject() {
        // De ContactPerson
        boolean MostrarSegundoApellido = !getFormObject().hasOnlyFirstName();
        TextView ApellidoSegundoView = getFormView().findViewById(R.id.second_surname);

        // Ocultamos el segundo apellido
        ApellidoSegundoView.setEnabled(!getFormObject().hasOnlyFirstName());
        ApellidoSegundoView.setText(!MostrarSegundoApellido ? "" : getFormObject().getSecondSurname());
        if (!MostrarSegundoApellido)
            ApellidoSegundoView.setError(null);

        //De IDCard
        IDCard currentCard = getFormObject().getIdentificationCard();
        if (currentCard != null) {
            // Only a stored document type needs the list. On the first call this starts the fetch;
            // on the call made after the fetch it selects the stored entry.
            if (!StringUtils.isEmpty(getFormObject().getIdentificationCard().getDocumentType())) {
                updateDocumentType();
            }
            ((TextView) getFormView().findViewById(R.id.passenger_form_identity_number)).setText(currentCard.getReferenceNumber());
        }

        // De ContactPerson
        if (!StringUtils.isEmpty(getFormObject().getPrefix())) {
            updatePrefix();
        }
    }

    @Override
    protected void loadHistory(CommListener commListener) {

    }

    public CallbacksListener getFormContactInfoListener() {
        return formListener;
    }

    public void setFormContactInfoListener(CallbacksListener formContactInfoListener) {
        this.formListener = formContactInfoListener;
    }

    public void checkForm() {
        // hasValidContactData decides the outcome. On failure the host receives a string resource
        // id for the message; on success the data is saved and the form exits.
        if (!getFormObject().hasValidContactData()) {
            formListener.onFormError(R.string.error_form_incomplete_or_bad);
        } else {
            saveExit();
        }
    }

    private void updateProfile() {
        //region Profile update
        final MyProgressDialog loadingProgress = new MyProgressDialog(getActivity());
        loadingProgress.show();
        CustomJsonObjectRequest myJsonObjectRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile"), null,
                (Response.Listener<JSONObject>) response -> {
                    CustomJsonObjectRequest updateProfileRequest = null;
                    try {

                        User updatedUser = new User(response);
                        updatedUser.setName(getFormObject().getName());
                        updatedUser.setFirstSurname(getFormObject().getFirstSurname());
                        updatedUser.setSecondSurname(getFormObject().getSecondSurname());
                        updatedUser.setHasOnlyFirstName(getFormObject().hasOnlyFirstName());
                        updatedUser.setPhoneNumber(getFormObject().getMobilePhone());
                        updatedUser.setPostalCode(getFormObject().getPostCode());
                        Session.setCurrentUser(updatedUser);

                        //region Salesforce contact key
                        String Key = Session.getCurrentUser().getIdSalesForce();
                        if (Key != null && !Key.equals(""))
                            SalesforceTagsManager.changeContactKey(Key);
                        //endregion

                        updateProfileRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/CreateProfile"), updatedUser.toJSONObject(),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        loadingProgress.dismiss();
                                        Settings.logDebug("Profile updated with contact data");

                                        saveExit();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Settings.logDebug("Error updating profile with contact data");
                                        loadingProgress.dismiss();
                                    }
                                });

                    } catch (JSONException e) {
                        if (Settings.isDebugMode()) {
                            e.printStackTrace();
                        }
                        loadingProgress.dismiss();
                    }
                    NetworkManagerNewApi.addToRequestQueue(updateProfileRequest);
                }, error -> {
            Settings.logDebug("Error updating profile with contact data");
            loadingProgress.dismiss();
        }
        );
        NetworkManagerNewApi.addToRequestQueue(myJsonObjectRequest);
        //endregion
    }

    public void saveExit(){
        // The host is told of the new data first, then every field is written to the register so
        // setupForm restores it next time, and finally the host is told to leave the form. Unlike
        // setupForm, empty values here do overwrite saved ones.
        formListener.onContactInfoUpdated(getFormObject());
        Settings.setRegisterString("_contact_name", getFormObject().getName());
        Settings.setRegisterString("_contact_first_surname", getFormObject().getFirstSurname());
        Settings.setRegisterString("_contact_second_surname", getFormObject().getSecondSurname());
        Settings.setRegisterString("_contact_email", getFormObject().getEmail());
        Settings.setRegisterString("_contact_prefix", getFormObject().getPrefix());
        Settings.setRegisterString("_contact_phone", getFormObject().getMobilePhone());
        Settings.setRegisterString("_contact_postcode", getFormObject().getPostCode());
        formListener.onExitContactData(getFormObject());
    }

    public void showLoadingMessage(@StringRes int loadingMessageRes, boolean clickThrough) {
        // Resolves the resource through the activity and delegates to the String overload.
        showLoadingMessage(getActivity().getString(loadingMessageRes), clickThrough);
    }

    public void showLoadingMessage(String loadingMessage, boolean clickThrough) {
        // Returns quietly when the view is gone or the layout lacks the loading overlay.
        if (getFormView() == null)
            return;

        View loadingView = getFormView().findViewById(R.id.contact_info_form_loadingView);
        TextView loadingMessageView = getFormView().findViewById(R.id.contact_info_form_loadingMessageView);
        if (loadingView == null)
            return;

        loadingView.setVisibility(View.VISIBLE);
        // The empty click listener makes the overlay consume taps, so the form under it cannot be
        // used while the overlay shows.
        loadingView.setOnClickListener(v -> {
            // Does Nothing
        });
        loadingMessageView.setText(loadingMessage);
        // clickThrough only decides whether the overlay fades in; the overlay is made visible
        // either way.
        if (clickThrough) {
            loadingView.startAnimation(fadeIn);
        }
    }

    private void updateDocumentType() {
        // A visible prompt means the list has not been loaded yet, so it is fetched. Otherwise the
        // stored type is matched against the loaded adapter.
        if (documentTypePrompt.getVisibility() == View.VISIBLE) {
            //region Load DocumentType
            CommonDataSupplier.fetchDocumentTypes(new BaseCommListener() {
                @Override
                public void onCommSuccess(Object object) {

                    // The prompt is hidden before displayFormObject is called again, so that
                    // second pass takes the selection branch instead of fetching once more.
                    documentTypePrompt.setVisibility(View.GONE);
                    documentTypeSpinner.setVisibility(View.VISIBLE);
                    ContactInfoFormContactData.this.setFormSpinnerComponent(R.id.document_type, "documentType");

                    List<CodedItem> allItems = (List<CodedItem>) object;
                    // The fetched list is filtered by the user's advantages before it feeds the
                    // adapter.
                    List<CodedItem> items = getDocumentTypesForContact(allItems);

                    // A new adapter is built on every fetch, and documentTypeAdapter must be
                    // assigned here before the selection branch can use it.
                    ContactInfoFormContactData.this.documentTypeAdapter = new CodedItemArrayAdapter(getActivity(), items);
                    documentTypeSpinner.setAdapter(ContactInfoFormContactData.this.documentTypeAdapter);

                    displayFormObject();
                }
            });
            //endregion
        } else if (!StringUtils.isEmpty(getFormObject().getIdentificationCard().getDocumentType()) && documentTypeSpinner.getAdapter() != null) {
            // Reset a stored document type that is not among the loaded options
            int position = documentTypeAdapter.getPosition(getFormObject().getIdentificationCard().getDocumentType());
            // Integer.MIN_VALUE is the not-found result checked here. The stored type is cleared
            // and the prompt shown again, so the next tap reloads the list.
            if (position == Integer.MIN_VALUE) {
                getFormObject().getIdentificationCard().setDocumentType("");
                documentTypePrompt.setVisibility(View.VISIBLE);
                documentTypeSpinner.setVisibility(View.GONE);
            } else {
                // A stored type found in the list is shown as the spinner's current selection.
                documentTypeSpinner.setSelection(position);
            }
        }
    }

    private void updatePrefix() {
        if (prefixPrompt.getVisibility() == View.VISIBLE) {
            //region Load Prefixes
            CommonDataSupplier.fetchPrefixs(new BaseCommListener() {

                @Override
                public void onCommSuccess(Object object) {
                    // As with document types, the prompt is hidden before displayFormObject runs
                    // again, so the second pass selects rather than refetches.
                    prefixPrompt.setVisibility(View.GONE);
                    prefixSpinner.setVisibility(View.VISIBLE);

                    ContactInfoFormContactData.this.setFormSpinnerComponent(R.id.prefix, "prefix");
                    // The fetched list replaces prefixList and backs the new adapter.
                    ContactInfoFormContactData.this.prefixList = (ArrayList<Prefix>) object;
                    ContactInfoFormContactData.this.prefixAdapter = new CodedItemArrayAdapter(getActivity(), prefixList);
                    prefixSpinner.setAdapter(ContactInfoFormContactData.this.prefixAdapter);

                    displayFormObject();
                }
            });
            //endregion
        } else if (!StringUtils.isEmpty(getFormObject().getPrefix()) && prefixSpinner.getAdapter() != null) {
            // The stored prefix string is turned into the matching Prefix from the loaded items
            // before its position is looked up.
            Prefix currentPrefix = Prefix.getPrefixFromList(prefixAdapter.getItems(), getFormObject().getPrefix());

            // Reset a stored prefix that is not among the loaded options
            int position = prefixAdapter.getPosition(currentPrefix);
            // Both Integer.MIN_VALUE and -1 count as not found here. The stored prefix is cleared
            // and the prompt restored, so a later tap fetches the list again.
            if (position == Integer.MIN_VALUE || position == -1) {
                getFormObject().setPrefix("");
                prefixPrompt.setVisibility(View.VISIBLE);
                prefixSpinner.setVisibility(View.GONE);
            } else {
                prefixSpinner.setSelection(position);
            }
        }
    }

    private List<CodedItem> getDocumentTypesForContact(List<CodedItem> allItems) {
        // One CodedItem is reused, with its code changed before each remove, so each call drops
        // the first entry equal to an item with that code. The list passed in is changed and
        // returned. A resident user, with or without extended family, loses F, P, S and T. A user
        // with neither advantage loses only C. Extended family alone loses C, F, P, S and T.
        CodedItem item = new CodedItem();
        if (!isResident && !isBigFamily) {
            // C
            item.setCode("C");
            allItems.remove(item);
        } else if (isResident) {
            // F P S T
            item.setCode("F");
            allItems.remove(item);
            item.setCode("P");
            allItems.remove(item);
            item.setCode("S");
            allItems.remove(item);
            item.setCode("T");
            allItems.remove(item);
        } else {
            // C F P S T
            item.setCode("C");
            allItems.remove(item);
            item.setCode("F");
            allItems.remove(item);
            item.setCode("P");
            allItems.remove(item);
            item.setCode("S");
            allItems.remove(item);
            item.setCode("T");
            allItems.remove(item);
        }
        return allItems;
    }
}
