/*
 * Drives the contact-details step of a booking. It inflates the form, reads the Booking from the
 * fragment arguments, lists that booking's passengers and vehicles, keeps only the resident
 * advantage, shows the insurance options and fills a buyer spinner. The host gets every event
 * through CallbacksListener, set with setFormContactInfoListener; without it the continue button
 * does nothing but set the tariff flag. The logged-in user's profile is fetched once, fills the
 * contact person and sets the marketing-consent mode that the continue button enforces. A
 * favourite-route alias is shared through the static FavoriteRouteDataSupplier.alias: the name
 * dialog sets it, the star checkbox clears it, and checkForm saves it once validation passes.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.ContactPerson;
import com.daltetra.trmedit.data.model.FormObject;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Supplement;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.activities.PassageDetailActivity;
import com.daltetra.trmedit.gui.activities.WebViewActivity;
import com.daltetra.trmedit.gui.adapters.AdvantageSelectionAdapter;
import com.daltetra.trmedit.gui.adapters.BookingInsuranceSelectionAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.gui.components.SupplementSelectionView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.LinkTextHandler;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.Utils;
import com.daltetra.trmedit.utils.Validation;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormContactInfoFragment
 * <p/>
 * Form to set the contact info of the booking.
 *
 */
public class FormContactInfoFragment extends FormObjectFragment<ContactPerson> implements FavouriteRouteNameDialogFragment.OnDismissListener {

    /* Constants */
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";
    public static final String TAG = "FormContactInfoFragment";

    /* Attributes */
    private BookingPassengersAdapter passengersAdapter;
    /**
     * Rebuilt by updateVehicleList; checkForm walks its items, so validation always sees the
     * latest vehicles.
     */
    private BookingVehiclesAdapter vehiclesAdapter;
    /**
     * Read from the arguments in setupForm and shared by both list adapters, the buyer logic, the
     * advantage and insurance views and checkForm; every method that touches it needs setupForm to
     * have run first.
     */
    private Booking booking;
    private ListView passengersList;
    private ListView vehiclesList;
    /**
     * Holds the buyer choices shown in buyerSpinner; populateAdapter rebuilds it with a header
     * entry first, so spinner position 0 never names a person.
     */
    private ArrayAdapter<String> buyerArrayAdapter;
    private CustomTextView continueButton;
    private LinearLayout loginView;
    private AdvantageSelectionAdapter advantageAdapter;
    private ExpandableListView advantageList;
    private CheckBox privacyCheckbox;
    private SupplementSelectionView supplementSelectionView;
    private BookingInsuranceSelectionAdapter insuranceAdapter;
    /**
     * Looked up in onResume and may stay null if the layout has no star; disableFavStart checks
     * for null before using it.
     */
    private CheckBox favButton;
    /**
     * May be null. Most handlers here check it first, so events before it is set are dropped.
     */
    private CallbacksListener formListener;
    private CustomTextView disclamer;
    private CustomTextView registrationAdvice;
    private RadioGroup registrationRadioGroup;
    public CheckBox isPassengerCheckBox;
    private Spinner buyerSpinner;
    /**
     * Cached profile. While it is non-null, displayFormObject skips the profile request and only
     * refills the contact data.
     */
    private User user;
    /**
     * Stays 0 until the profile loads, then defaults to 1 unless the profile gives a value. The
     * continue button only acts for modes 1 and 2.
     */
    private int permissionMarketingMode;
    /**
     * Marketing option from the profile. In mode 2 it decides whether the yes/no question is asked
     * or the stored option is used directly.
     */
    private String marketingMode;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views found here are kept in fields that later methods use, so this must run before
        // setupForm and checkLogin.
        View roundTripView = inflater.inflate(R.layout.fragment_contact_info_form, container, false);
        registrationAdvice = roundTripView.findViewById(R.id.registration_advise_ctv);
        registrationRadioGroup = roundTripView.findViewById(R.id.registration_rg);

        // Any change to the marketing answer unchecks the favourite star and drops a pending
        // alias, through disableFavStart.
        registrationRadioGroup.setOnCheckedChangeListener((group, checkedId) -> disableFavStart());

        disclamer = roundTripView.findViewById(R.id.contact_info_form_disclaimer);
        // The disclaimer text is HTML from resources. Its links go to the handler set up below
        // instead of the default link behaviour.
        disclamer.setText(Html.fromHtml(getString(R.string.passenger_details_disclaimer)));

        final LinkTextHandler linkTextHandler = new LinkTextHandler();
        // Plain URLs open in WebViewActivity with an empty title. Any other link loads the privacy
        // text for this step from the server.
        linkTextHandler.setOnLinkListener(new LinkTextHandler.OnLinkListener() {

            @Override
            public void onURLClicked(String url) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("__EXTRA_URL", url);
                intent.putExtra("__EXTRA_TITLE", "");
                startActivity(intent);
            }

            @Override
            public void onOtherLinkClicked() {

                // On success, a "data" object is turned into HTML by formatPrivacyHtml. If it is
                // missing, or the request fails, the local string resource is shown instead, so
                // the user always sees some privacy text.
                NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(Request.Method.GET, URLList.getUrlPrivacyStep4(), new JSONObject(),
                        object -> {
                            // The reply can arrive after the fragment is detached. getActivity
                            // would then be null, so the dialog is not shown.
                            if (!isAdded()) return;
                            JSONObject data = object.optJSONObject("data");
                            WebViewFragment fragment = WebViewFragment.newInstanceHTML(data != null ? formatPrivacyHtml(data) : getString(R.string.privacity_terms_step4_text_layer));
                            fragment.show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                        }
                        , error -> {
                    if (!isAdded()) return;
                    WebViewFragment fragment = WebViewFragment.newInstanceHTML(getString(R.string.privacity_terms_step4_text_layer));
                    fragment.show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
                }));
            }
        });

        // Without this movement method the link handler would never receive taps on the
        // disclaimer.
        disclamer.setMovementMethod(linkTextHandler);

        continueButton = roundTripView.findViewById(R.id.contact_info_form_continue);
        loginView = roundTripView.findViewById(R.id.contact_info_form_login_view);

        // Needs continueButton, loginView and disclamer, which are all assigned above.
        checkLogin();

        // Set register/login buttons.
        roundTripView.findViewById(R.id.contact_info_form_register).setOnClickListener(v -> {
            // Both the register and login dialogs are given the host activity before they are
            // shown.
            RegistrationDialogFragment registrationDialogFragment = new RegistrationDialogFragment();
            registrationDialogFragment.setActivity((AppCompatActivity) getActivity());
            registrationDialogFragment.show(getFragmentManager(), "RegistrationDialogFragment");
        });

        roundTripView.findViewById(R.id.contact_info_form_login).setOnClickListener(v -> {
            LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
            loginDialogFragment.setActivity((AppCompatActivity) getActivity());
            loginDialogFragment.show(getFragmentManager(), "LoginDialogFragment");
        });

        continueButton.setOnClickListener(v -> {

            // Set on every press, even when no listener is attached or the form later fails
            // validation.
            Settings.fillTariffCode = true;
            if (formListener != null) {

                // Maps the radio choice to a marketing code: yes gives 1, no gives 3. With nothing
                // checked the id is -1, no case matches, and the value stays 0, which the branches
                // below reject.
                int radioButtonId = registrationRadioGroup.getCheckedRadioButtonId();
                int radioButton = 0;
                switch (radioButtonId) {
                    case R.id.registration_advise_yes:
                        radioButton = 1;
                        break;
                    case R.id.registration_advise_no:
                        radioButton = 3;
                        break;
                }
                // Mode 1 always requires an explicit answer; a missing answer shows an error and
                // nothing is saved.
                if (permissionMarketingMode == 1) {
                    if (radioButton == 0) {
                        AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.choose_spam_option, true);
                    } else {
                        // The answer is stored and the privacy authorization is reported before
                        // acceptForm, so checkForm and the host both see the final consent.
                        getFormObject().setMarketing(radioButton);
                        if (radioButton == 1 || radioButton == 2) {
                            formListener.onPrivacyAuthorizationChanged(true);
                        } else {
                            formListener.onPrivacyAuthorizationChanged(false);
                        }
                        acceptForm();
                        checkForm();
                    }
                } else if (permissionMarketingMode == 2) {
                    // Mode 2 with the N option behaves exactly like mode 1 and asks the user.
                    if (marketingMode.equals(Utils.MARKETING_MODE_N)) {
                        if (radioButton == 0) {
                            AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.choose_spam_option, true);
                        } else {
                            getFormObject().setMarketing(radioButton);
                            if (radioButton == 1 || radioButton == 2) {
                                formListener.onPrivacyAuthorizationChanged(true);
                            } else {
                                formListener.onPrivacyAuthorizationChanged(false);
                            }
                            acceptForm();
                            checkForm();
                        }
                    } else {
                        // Any other mode-2 option skips the question: S stores 1 and every other
                        // value stores 2, then the form is accepted and checked.
                        if (marketingMode.equals(Utils.MARKETING_MODE_S)) {
                            getFormObject().setMarketing(1);
                        } else {
                            getFormObject().setMarketing(2);
                        }
                        acceptForm();
                        checkForm();
                    }
                }
            }
        });

        privacyCheckbox = roundTripView.findViewById(R.id.contact_info_form_privacy_checkbox);

        CustomTextView userProfilePersonalData = roundTripView.findViewById(R.id.user_profile_personal_data);
        // isPassengerCheckBox is assigned a few lines below but only read when the click happens,
        // so the order is harmless. The click hands the form object and the passenger flag to the
        // host for editing.
        if (userProfilePersonalData != null)
            userProfilePersonalData.setOnClickListener(v -> formListener.onEditPersonalData(getFormObject(), isPassengerCheckBox.isChecked()));

        isPassengerCheckBox = roundTripView.findViewById(R.id.contact_info_form_is_a_passenger);

        return roundTripView;
    }

    /**
     * Builds a standalone HTML page with a centred bold title and one section per block holding a
     * bold title, a description and, when hasLink is true, a "+ INFO" anchor. A missing title only
     * drops the heading. A JSON error inside the blocks stops the loop but keeps the parts already
     * added, and the closing tags are still appended.
     */
    public String formatPrivacyHtml(JSONObject data) {
        String final_html = "<html><meta charset=\"UTF-8\"><body>";
        try {
            final_html += "<div><center><p><b>" + data.getString("privacyTitle") + "</b></p></center></div>";
        } catch (JSONException ignored) {
        }

        try {
            JSONArray blocks = data.getJSONArray("blocks");
            String title, description, link;
            JSONObject block;
            boolean hasLink;
            // For example, one block {title:"A", description:"B", hasLink:false} adds
            // "<section><p><b>A</b></p><p>B</p></section>".
            for (int i = 0; i < blocks.length(); i++) {
                block = blocks.getJSONObject(i);
                final_html +="<section>";
                title = block.getString("title");
                description = block.getString("description");
                final_html += "<p><b>" + title + "</b></p>";
                final_html += "<p>" + description + "</p>";
                hasLink = block.getBoolean("hasLink");
                if (hasLink) {
                    link = block.getString("link");
                    final_html += "<a href=\"" + link + "\"> + INFO</a>";
                }
                final_html +="</section>";
            }
        } catch (JSONException ignored) {
        }

        final_html += "</body></html>";

        return final_html;
    }

    /**
     * With a session token the continue button and disclaimer show and the login/register panel
     * hides; without one it is the reverse, so continuing always needs a login.
     */
    public void checkLogin() {
        if (Session.existToken()) {
            loginView.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            disclamer.setVisibility(View.VISIBLE);
        } else {
            loginView.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            disclamer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupForm() {

        // Checking the box drops any pending favourite alias and unchecks the star. It then asks
        // the host to copy the logged-in profile onto a passenger when the contact came from the
        // profile, or otherwise just to mark the contact as a passenger.
        isPassengerCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && formListener != null) {
                FavoriteRouteDataSupplier.alias = null;
                disableFavStart();
                if (Session.getCurrentUser() != null && getFormObject().isProfile()) {
                    formListener.onCopyProfileonPassenger();
                } else {
                    formListener.onContactIsPassenger();
                }
            }

            // Runs on every change, checked or not and with or without a listener, so the
            // booking's contact always matches the box.
            booking.setContactPerson(getFormObject(), isChecked);
        });

        // Read after the checkbox listener is set; that lambda reads the field only when the box
        // changes.
        booking = (Booking) getArguments().getSerializable(ARGS_FORM_BOOKING);
        advantageList = getFormView().findViewById(R.id.contact_info_form_resident_advantages_list);
        supplementSelectionView = getFormView().findViewById(R.id.contact_info_form_insurance_selection);

        // Set passengers list.
        passengersList = getFormView().findViewById(R.id.contact_info_form_passengers_list);
        passengersAdapter = new BookingPassengersAdapter(getActivity(), booking);
        passengersList.setAdapter(passengersAdapter);
        // The contact data is sent to the host before the tapped passenger is opened, so edits on
        // this form survive the switch.
        passengersList.setOnItemClickListener((parent, view, position, id) -> {
            if (formListener != null) {
                formListener.onContactInfoUpdated(getFormObject());
                formListener.onFormObjectSelected(passengersAdapter.getItem(position));
            }
        });

        // Hide the accident insurance supplement selection view header.
        supplementSelectionView.getHeaderView().setVisibility(View.GONE);

        // Retrieve Advantages Data, keeping only the resident one
        Map advantages = booking.getAdvantages();
        // Removing through the key-set iterator removes the entries from the map itself. Only the
        // "Resident" entry is left in the map the booking returned.
        Set<String> keySet = advantages.keySet();
        Iterator<String> keys = keySet.iterator();
        while (keys.hasNext()) {
            if (!keys.next().equals("Resident")) {
                keys.remove();
            }
        }
        // The adapter's info action opens the resident information URL in a web dialog.
        advantageAdapter = new AdvantageSelectionAdapter(getActivity(), false, advantages
                , view -> WebViewFragment.newInstanceURL(UtilsSupplier.getResidentInfoURL()).show(getChildFragmentManager(), "__WEB_VIEW_ACTIVITY"));

        advantageList.setAdapter(advantageAdapter);
        // After a child is picked, the updated Resident group is copied back into the booking's
        // original advantages, when that map exists, and the host is told. Returning true consumes
        // the click.
        advantageList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            advantageAdapter.setSelectedPosition(groupPosition, childPosition);
            if (booking.getAdvantagesOriginal() != null) {
                booking.getAdvantagesOriginal().put("Resident", (Group) advantageAdapter.getItems().get("Resident"));
            }

            if (formListener != null) {
                formListener.onResidentAdvantageUpdated();
            }
            return true;
        });

        // Re-expanding on collapse keeps every advantage group open for good.
        advantageList.setOnGroupCollapseListener(groupPosition -> advantageList.expandGroup(groupPosition));

        // Expand groups.
        for (int i = 0; i < advantageAdapter.getGroupCount(); i++) {
            advantageList.expandGroup(i);
        }

        // Set up supplement selection view.
        insuranceAdapter = new BookingInsuranceSelectionAdapter(getActivity(), booking);
        supplementSelectionView.setSupplements(insuranceAdapter);
        setInsuranceListener();

        buyerSpinner = (Spinner) getFormView().findViewById(R.id.buyerSpinner);

        // Each selection first clears every buyer flag and then marks the matching person. Picking
        // the header entry matches nobody, so no one is left as buyer.
        buyerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                resetBuyers();
                Log.d("Buyer", "" + setBuyer(item));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }

        });

        // Starts with a single placeholder entry until populateAdapter replaces the contents with
        // the real choices.
        buyerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        buyerArrayAdapter.add("Selecciona el comprador");

        buyerSpinner.setAdapter(buyerArrayAdapter);


         /**
         * Set vehicles list
         */
        if (booking.getVehicles().size() <= 0) {
            CustomTextView vehiclesHeader = (CustomTextView) getFormView().findViewById(R.id.contact_info_form_vehicles_header);
            vehiclesHeader.setVisibility(View.GONE);
        }
        vehiclesList = (ListView) getFormView().findViewById(R.id.contact_info_form_vehicles_list);
        vehiclesAdapter = new BookingVehiclesAdapter(getActivity(), booking);
        vehiclesList.setAdapter(vehiclesAdapter);
        // Like the passenger list, this sends the contact data to the host before opening the
        // chosen vehicle.
        vehiclesList.setOnItemClickListener((parent, view, position, id) -> {
            if (formListener != null) {
                formListener.onContactInfoUpdated(getFormObject());
                formListener.onFormObjectSelected(vehiclesAdapter.getItem(position));
            }
        });


        // Set up privacy checkbox.
        privacyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (formListener != null) {
                formListener.onPrivacyAuthorizationChanged(isChecked);
            }
        });
    }

    /**
     * Marks the first person whose "name firstSurname secondSurname", as populateAdapter lists
     * them, equals the spinner text and returns whether anyone matched. The contact person is
     * checked before the adult passengers.
     */
    private boolean setBuyer(String item) {
        // The contact is tried first, so if an adult has the same full name only the contact is
        // marked.
        if (booking.getContactPerson() != null) {
            if ((booking.getContactPerson().getName() + " " + booking.getContactPerson().getFirstSurname() + " " + booking.getContactPerson().getSecondSurname()).equals(item)) {
                booking.getContactPerson().setIsBuyer("1");
                return true;
            }
        }

        if (!booking.getPassengerList(Passenger.Type.ADULT).isEmpty()) {
            for (Passenger passenger : booking.getPassengerList(Passenger.Type.ADULT)) {
                if ((passenger.getName() + " " + passenger.getFirstSurname() + " " + passenger.getSecondSurname()).equals(item)) {
                    passenger.setIsBuyer("1");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets "0" on the contact and on every adult passenger. Other passenger types are left as they
     * are, and setBuyer never marks them.
     */
    private void resetBuyers() {
        if (booking.getContactPerson() != null) {
            booking.getContactPerson().setIsBuyer("0");
        }

        if (!booking.getPassengerList(Passenger.Type.ADULT).isEmpty()) {
            for (Passenger passenger : booking.getPassengerList(Passenger.Type.ADULT)) {
                passenger.setIsBuyer("0");
            }
        }
    }

    /**
     * Acts only when the star exists and is enabled, which onResume allows only for logged-in
     * users. It unchecks the star and clears the shared alias.
     */
    public void disableFavStart() {
        if (favButton != null && favButton.isEnabled()) {
            favButton.setChecked(false);
            FavoriteRouteDataSupplier.alias = null;
        }
    }

    /**
     * Public entry point for the protected displayFormObject, so the host can refresh the form,
     * for example after a login.
     */
    public void displayFormObjectPublic(){
        displayFormObject();
    }

    /**
     * With a token and no cached user, it loads the profile behind a progress dialog and fills the
     * form when the reply arrives. Otherwise it fills the contact data straight away from the
     * current form object.
     */
    @Override
    protected void displayFormObject() {
        if (Session.existToken() && user == null) {
            MyProgressDialog progressDialog = new MyProgressDialog(getActivity());
            progressDialog.show();
            CustomJsonObjectRequest profileRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile"), null,
                    object -> {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            user = new User(object);
                            // Defaults to mode 1 when the profile leaves the value empty.
                            permissionMarketingMode = 1;
                            if (!user.getPermissionMarketingMode().equals("")) {
                                permissionMarketingMode = Integer.parseInt(user.getPermissionMarketingMode());
                            }

                            marketingMode = user.getMarketingOption();

                            // The consent question is made visible before the continue button
                            // reads permissionMarketingMode and marketingMode.
                            permisionMarketingVisibility(permissionMarketingMode);

                            Session.setCurrentUser(user);

                            String idSalesForce = Session.getCurrentUser().getIdSalesForce();
                            // The Salesforce contact key is changed only when the profile carries
                            // a non-empty id.
                            if (!idSalesForce.equals("")) {
                                SalesforceTagsManager.changeContactKey(idSalesForce);
                            }

                            // The profile is copied into the contact only when it has a name.
                            // setProfile(true) later sends the passenger checkbox to the
                            // copy-profile callback instead of onContactIsPassenger.
                            if (!StringUtils.isEmpty(user.getName())) {
                                getFormObject().setName(user.getName());
                                getFormObject().setFirstSurname(user.getFirstSurname());
                                getFormObject().setSecondSurname(user.getSecondSurname());
                                getFormObject().setHasOnlyFirstName(user.hasOnlyFirstName());
                                getFormObject().setEmail(user.getMail());
                                getFormObject().setMobilePhone(user.getPhoneNumber());
                                getFormObject().setPostCode(user.getPostalCode());
                                getFormObject().setPrefix(user.getPrefix());
                                getFormObject().setIdentificationCard(user.getIdentificationCard());
                                getFormObject().setProfile(true);

                                fillContactData();

                                // If the box was ticked before the profile arrived, the copy onto
                                // the passenger is repeated with the fresh data.
                                if (isPassengerCheckBox.isChecked()) {
                                    formListener.onCopyProfileonPassenger();
                                }
                            }
                        } catch (JSONException e) {
                            if (Settings.isDebugMode()) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> progressDialog.dismiss());
            // Volley caching is off, so each request goes to the network and never gets an old
            // profile.
            profileRequest.setShouldCache(false);
            NetworkManagerNewApi.addToRequestQueue(profileRequest);
        } else {
            fillContactData();
        }
    }

    /**
     * When the form has a name, it updates the title on the personal-data link and records the
     * contact in the booking as not a passenger. The buyer spinner is rebuilt either way.
     */
    private void fillContactData() {

        CustomTextView userProfilePersonalData = (CustomTextView) getFormView().findViewById(R.id.user_profile_personal_data);
        if (userProfilePersonalData != null && !getFormObject().getName().isEmpty()) {
            userProfilePersonalData.setText(getFormObject().getFormTitle());
            booking.setContactPerson(getFormObject(), false);
        }

        populateAdapter();

    }

    /**
     * Builds the spinner as header, the contact's "name firstSurname secondSurname", then each
     * qualifying adult in the same format, which setBuyer compares against.
     */
    private void populateAdapter() {

        buyerArrayAdapter.clear();

        buyerArrayAdapter.add(getString(R.string.name_surname));

        buyerArrayAdapter.add(booking.getContactPerson().getName() + " " + booking.getContactPerson().getFirstSurname() + " " + booking.getContactPerson().getSecondSurname());

        for (Passenger passenger : booking.getPassengerList(Passenger.Type.ADULT)) {
            // Adults with no reference number, or with the same one as the contact, are left out,
            // so a contact who also travels appears only once. For example, contact ref "X1" and
            // adults "X1" and "Y2" give only the "Y2" adult.
            if ((passenger.getIdentificationCard() != null && passenger.getIdentificationCard().getReferenceNumber() != null && !passenger.getIdentificationCard().getReferenceNumber().isEmpty()) &&
                    !passenger.getIdentificationCard().getReferenceNumber().equals(booking.getContactPerson().getIdentificationCard().getReferenceNumber())) {
                buyerArrayAdapter.add(passenger.getName() + " " + passenger.getFirstSurname() + " " + passenger.getSecondSurname());
            }
        }

        // Setting the adapter again makes the spinner show the rebuilt entries.
        buyerSpinner.setAdapter(buyerArrayAdapter);
    }

    public CallbacksListener getFormContactInfoListener() {
        return formListener;
    }

    public void setFormContactInfoListener(CallbacksListener formContactInfoListener) {
        this.formListener = formContactInfoListener;
    }

    /**
     * Updates the list of passengers contained by the adapter.
     * @param booking Booking to retrieve the passengers from.
     */
    public void updatePassageList(Booking booking) {
        passengersAdapter = new BookingPassengersAdapter(getActivity(), booking);
        passengersList.setAdapter(passengersAdapter);
        // The buyer choices depend on the adult passengers, so they are rebuilt as well.
        populateAdapter();
    }

    /**
     * Updates the list of vehicles contained by the adapter.
     * @param booking Booking to retrieve the vehicles from.
     */
    public void updateVehicleList(Booking booking) {
        vehiclesAdapter = new BookingVehiclesAdapter(getActivity(), booking);
        vehiclesList.setAdapter(vehiclesAdapter);
    }

    /**
     * Checks in a fixed order: price, login, contact data, phone prefix and number, child
     * documents, each passenger, then each vehicle. The first failure reports one error and stops;
     * only a full pass saves a pending favourite and tells the host to continue.
     */
    private void checkForm() {
        // A missing or non-positive price is reported only when the host is PassageDetailActivity;
        // otherwise nothing is reported.
        if (!booking.hasPrice() || booking.getPrice() <= 0) {
            if (getActivity() instanceof PassageDetailActivity) {
                ((PassageDetailActivity) getActivity()).showErrorMessage(R.string.error_journey_selection_advantage_restriction);
            }
        } else if (!Session.existToken()) {
            formListener.onFormError(R.string.contact_need_to_login_message);
        } else if (!getFormObject().hasValidData()) {
            formListener.onFormError(R.string.error_contact_info_missing);
        } else if (!(booking.getContactPerson().hasValidData("prefix") && booking.getContactPerson().hasValidData("mobilePhone"))) {
            formListener.onFormError(R.string.error_passenger_details_mobile_phone_blank);
        } else if(!checkChildNifNieWithAdults()) {
            formListener.onFormError(R.string.error_contact_info_incomplete_passage);
        } else {
            // Check passengers and vehicles.
            for (int i = 0; i < passengersAdapter.getCount(); i++) {
                if (!passengersAdapter.getItem(i).hasValidData()) {
                    formListener.onFormError(R.string.error_contact_info_incomplete_passage);
                    return;
                }
            }
            for (int i = 0; i < vehiclesAdapter.getCount(); i++) {
                if (!vehiclesAdapter.getItem(i).hasValidData()) {
                    formListener.onFormError(R.string.error_contact_info_incomplete_passage);
                    return;
                }
            }

            // Save Favourite route if user creates it
            if (FavoriteRouteDataSupplier.alias != null) {
                // The alias is saved again here with the true flag; onAccept saved it earlier with
                // false.
                FavoriteRouteDataSupplier.saveFavourite(getActivity(),booking, FavoriteRouteDataSupplier.alias, true);

                // Disable it
                favButton.setChecked(false);
            }

            formListener.onContinuePressed();
        }
    }

    /**
     * @return True if the ruless are meet, false otherwise.
     */
    public boolean checkChildNifNieWithAdults() {
        // Ages are measured at the outward journey's departure, not today, so the outward journey
        // and its schedule must be present.
        Date departure = booking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture();

        for (Passenger passenger : booking.getPassengerList()) {
            if (passenger.getIdentificationCard().getDocumentType() != null) {
                if (passenger.getIdentificationCard().getDocumentType().equals("C1")
                        && (!Validation.isOlderThanXYears(departure, passenger.getBirthDate(), 13)
                        || !Validation.isOlderThanXYears(departure, passenger.getBirthDate(), 2))) {
                    // Set when a matching adult is found. The break stops the inner search at the
                    // first match.
                    boolean either = false;
                    for (Passenger p : booking.getPassengerList()) {
                        if (p.getType() == Passenger.Type.ADULT) {
                            if (p.getIdentificationCard().getDocumentType() != null) {
                                if (p.getIdentificationCard().getDocumentType().equals("D") || p.getIdentificationCard().getDocumentType().equals("I")) {
                                    if (p.getIdentificationCard().getReferenceNumber().equals(passenger
                                            .getIdentificationCard().getReferenceNumber())) {
                                        either = true;
                                        break;
                                    }
                                }
                            }

                        }
                    }

                    if (!either) {
                        return false;

                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows a loading message to the user.
     *
     * @param messageResId Message to be displayed.
     * @param animate      True if the message should be animated, false otherwise.
     */
    public void showLoadingMessage(int messageResId, boolean animate) {
        // Resolves the resource through the activity, so the fragment must be attached.
        showLoadingMessage(getActivity().getString(messageResId), animate);
    }

    /**
     * Shows a loading message to the user.
     *
     * @param message Message to be displayed.
     * @param animate True if the message should be animated, false otherwise.
     */
    public void showLoadingMessage(String message, boolean animate) {
        // Returns quietly when the form view or the loading view is missing, so it can be called
        // before setup.
        if (getFormView() == null) {
            return;
        }
        // Get the loading views.
        View loadingView = getFormView().findViewById(R.id.contact_info_form_loadingView);
        TextView loadingMessage = (TextView) (getFormView().findViewById(R.id.contact_info_form_loadingMessageView));
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);

        // Disable the view itself (the one that contains the views) because if not it will receive touch events.
        loadingView.setOnClickListener(v -> { /* Do nothing */ });


        // Set the message to be displayed.
        loadingMessage.setText(message);

        // Start the animation.
        if (animate) {
            // fadeIn is an animation inherited from the parent form fragment.
            loadingView.startAnimation(fadeIn);
        }
    }

    /**
     * Hides the loading message.
     *
     * @param animate True if the message should be animated, false otherwise.
     */
    public void hideLoadingMessage(boolean animate) {
        if (getFormView() == null) {
            return;
        }
        final View loadingView = getFormView().findViewById(R.id.contact_info_form_loadingView);
        // A new listener replaces the old one on each call and hides the view once the fade-out
        // ends; it is attached before the null check below.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (loadingView == null) {
            return;
        }
        if (animate) {
            loadingView.startAnimation(fadeOut);
        } else {
            // Without animation the view hides at once and the listener is not involved.
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadHistory(CommListener commListener) {

    }

    /**
     * An empty name does nothing. Otherwise the name becomes the shared alias and the route is
     * saved with the false flag; checkForm later saves it again with true.
     */
    @Override
    public void onAccept(String name) {
        if(name.length()>0) {
            FavoriteRouteDataSupplier.alias = name;
            FavoriteRouteDataSupplier.saveFavourite(getActivity(),booking, name, false);
        }
    }

    /**
     * Unchecking the star fires its listener, which clears the alias, so cancelling leaves no
     * pending favourite.
     */
    @Override
    public void onCancel() {
        favButton.setChecked(false);
    }

    /**
     * The star is set up on every resume because its state depends on the current login and on the
     * shared alias.
     */
    @Override
    public void onResume() {
        super.onResume();

        favButton = (CheckBox) getView().findViewById(R.id.favourite_star);

        if (favButton != null) {

            if (Session.existToken()) {
                favButton.setEnabled(true);
                favButton.setButtonDrawable(R.drawable.selector_star);
                // The checked state is restored before the listener is attached, so bringing back
                // a pending alias does not reopen the name dialog.
                favButton.setChecked(false);

                if (FavoriteRouteDataSupplier.alias != null) {
                    favButton.setChecked(true);
                }

                // Checking opens the favourite-name dialog, whose accept or cancel comes back to
                // onAccept or onCancel; unchecking drops the alias.
                favButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        FavouriteRouteNameDialogFragment frg = FavouriteRouteNameDialogFragment.newInstance(getString(R.string.action_bar_title_favourite_routes));
                        frg.setOnDismissListener(FormContactInfoFragment.this);
                        frg.show(getActivity().getSupportFragmentManager(), "FavouriteRouteNameDialogFragment");
                    } else {
                        FavoriteRouteDataSupplier.alias = null;
                    }
                });
            } else {
                // Without a login the star is disabled and gets no listener, so disableFavStart
                // leaves it alone.
                favButton.setEnabled(false);
                favButton.setButtonDrawable(R.drawable.img_favorito_disabled);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener stops state changes while paused from opening dialogs or clearing
        // the alias.
        favButton.setOnCheckedChangeListener(null);
    }

    /**
     * Picks the last "_INSURANCE" option when accepted and the first one otherwise. For example,
     * with three options, true selects position 2 and false position 0. It does nothing when there
     * is no view, adapter or insurance group.
     */
    public void setInsuranceAccepted(boolean accepted) {
        if (supplementSelectionView != null) {
            if (supplementSelectionView.getAdapter() != null) {
                Map<String, Group<Supplement>> items = supplementSelectionView.getAdapter().getSupplements();
                if(items.containsKey("_INSURANCE")) {
                    int groupPosition = items.get("_INSURANCE").size() - 1;
                    // Select the last insurance option if accepted, the first one otherwise.
                    if (!accepted) {
                        groupPosition = 0;
                    }
                    (supplementSelectionView.getAdapter().getSupplements().get("_INSURANCE")).setSelectedPosition(groupPosition);
                    supplementSelectionView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the consent question for mode 1, or for mode 2 with the N option. It only ever makes
     * the views visible and never hides them.
     */
    private void permisionMarketingVisibility(int permisionID) {
        if (permisionID == 1 || (permisionID == 2 && marketingMode.equals(Utils.MARKETING_MODE_N))) {
            registrationAdvice.setVisibility(View.VISIBLE);
            registrationRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notifies the listener when the user selects an insurance.
     */
    private void setInsuranceListener() {
        // Only the "_INSURANCE" group is watched; quantity changes are ignored.
        supplementSelectionView.setSupplementViewListener("_INSURANCE", new SupplementSelectionView.SupplementGroupListener() {
            @Override
            public void onSupplementSelected(Supplement insurance) {
                if (formListener != null) {
                    // The insurance counts as accepted when the chosen option is not the null
                    // ancillary.
                    formListener.onInsuranceAccepted(!Ancillary.isNull((Ancillary) insurance));
                }
            }

            @Override
            public void onSupplementAmountChanged(Supplement supplement, int qty) {
                // Do nothing.
            }
        });
    }

    /**
     * Update the common prices of the ancillaries, such as insurance.
     */
    public void updateCommonAncillaries() {
        // Fetches the insurance prices for the booking, stores them and refreshes the insurance
        // list, then tells the host the load is complete.
        BookingSupplier.fetchPriceInsurance(booking, new BaseCommListener() {

            private void updateInsurancePrice(List<Float> price) {
                booking.setInsurancePrice(price);
                if (!price.isEmpty()) {
                    // The last price in the list becomes the insurance ancillary's price, and an
                    // empty list gives 0. For example, [10.0, 25.5] gives 25.5.
                    booking.getInsuranceAncillary().setPrice(price.get(price.size() - 1));
                } else {
                    booking.getInsuranceAncillary().setPrice(0);
                }
                insuranceAdapter.updateList(booking);
                if (formListener != null) {
                    formListener.onLoadComplete();
                }
            }

            @Override
            public void onCommSuccess(Object data) {
                updateInsurancePrice((List<Float>) data);
            }

            // On error nothing is updated and onLoadComplete is never called, so the host gets no
            // completion signal.
            @Override
            public void onCommError(int errorCode, String message) {
                // Do nothing.
            }
        });
    }

    /**
     * Callbacks the host implements to receive every navigation, validation and selection event
     * from this form.
     */
    public interface CallbacksListener {

        /**
         * Interface that defines the method to be called when the form has been fulfilled
         * on order to continue to the next step.
         */
        void onContinuePressed();

        /**
         * Interface that receives a call when an error occurs when validating the form fields.
         * Resources ids should be used to display the error message to the user.
         *
         * @param errorId Id of the error to be displayed.
         */
        void onFormError(int errorId);

        /**
         * Interface that receives a call when the contact info object is updated.
         * This will occur when changing the route or the origin place.
         *
         * @param contactPerson The current contact person.
         */
        void onContactInfoUpdated(ContactPerson contactPerson);

        /**
         * This means that the contact person is a passenger.
         */
        void onContactIsPassenger();

        /**
         * Interface that defines the method to be called when a vehicle has been selected.
         *
         * @param formObject Vehicle to edit.
         */
        void onFormObjectSelected(FormObject formObject);

        /**
         * Interface that defines the method to be called when the user tries to show the extended family discount disclaimer.
         */
        void onExtendedFamilyDisclaimerRequested(boolean isExtendedFamily);

        /**
         * Interface that defines the method to be called when the user tries to show the disclaimer info.
         */
        void onDisclaimerInfoRequested();

        /**
         * Interface that defines the method to be called when the user tries to show the disclaimer info.
         */
        void onMobilePhoneInfoRequested();

        /**
         * Interface that defines the method to be called when the user accepts/rejects the privacy checkbox.
         * This will be called for each change of state.
         *
         * @param accepted True if the privacy checkbox is checked, false otherwise.
         */
        void onPrivacyAuthorizationChanged(boolean accepted);

        /**
         * Interface that defines the method to be called when the user wants to edit the personal data.
         *
         * @param person        Contact person.
         * @param isChecked     Contact is passenger or not.
         */
        void onEditPersonalData(ContactPerson person, boolean isChecked);

        /**
         * Interface that defines the method to be called when the user selects a resident advantage.
         */
        void onResidentAdvantageUpdated();

        /**
         * Called when a user changes the insurance.
         *
         * @param insuranceAccepted True if the user accepted the insurance, false otherwise.
         */
        void onInsuranceAccepted(boolean insuranceAccepted);

        /**
         * Called when a load requested by this fragment is completed.
         */
        void onLoadComplete();

        /**
         * Called to copy the profile on contact person
         */
        void onCopyProfileonPassenger();
    }

    /**
     * Lists every passenger of the given booking, in booking order, as a FormObject, so a tap
     * hands the host the passenger to edit.
     */
    public class BookingPassengersAdapter extends ArrayAdapter<FormObject> {

        public BookingPassengersAdapter(Context context, Booking b) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0);
            for (Passenger passenger : b.getPassengerList()) {
                add(passenger);
            }
        }

        //ViewHolder class cache the views of the listItem
        private class Viewholder {
            public TextView title;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Viewholder holder;
            // Rows are inflated only when there is nothing to recycle, and the holder stored in
            // the tag saves looking up the title again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_booking_list, parent, false);
                holder = new Viewholder();
                holder.title = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }
            holder.title.setText(getItem(position).getFormTitle());
            return convertView;
        }
    }


    //**************
    // Inner classes
    //**************

    public class BookingVehiclesAdapter extends ArrayAdapter<FormObject> {

        /**
         * Same row handling as the passenger adapter, filled with the booking's vehicles.
         */
        public BookingVehiclesAdapter(Context context, Booking b) {
            super(context, 0);
            for (Vehicle vehicle : b.getVehicles()) {
                add(vehicle);
            }
        }

        //ViewHolder class cache the views of the listItem
        private class Viewholder {
            public TextView title;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Viewholder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_booking_list, parent, false);
                holder = new Viewholder();
                holder.title = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }
            holder.title.setText(getItem(position).getFormTitle());
            return convertView;
        }
    }
}
