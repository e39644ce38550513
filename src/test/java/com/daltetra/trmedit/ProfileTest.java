/*
 * Robolectric tests for the profile screens, plus plain unit tests of the User model and of the
 * attributes it sends to the Marketing Cloud registration. The screen tests start logged in
 * through AppHost and store the home activity in a field that openProfile and leave both need, so
 * each test sets that field first. They press action-bar buttons with tapBar, read rejections with
 * acceptError, and check saved values by leaving and reopening the profile. The unit tests build
 * one fixed profile with profileJson and check User validation, the JSON round trip and SDK
 * attributes.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.MyProfileActivity;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.registration.Registration;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** See and edit my profile (personal data, discount data, card screen), and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    // an account of its own, so that its saved changes reach no other test; its names are plain
    // ASCII because the JVM's regex \w, unlike Android's, rejects accented letters
    private static final String MAIL = "luis.navarro@example.com";
    private static final String PASSWORD = "Secreta2";
    /**
     * Request code passed to host.returnResult, so home receives the profile's result as the
     * answer to this request.
     */
    private static final int REQUEST_MY_PROFILE = 130;

    private final AppHost host = new AppHost();
    /**
     * Set by the screen tests; openProfile and leave read it, so they fail if called before
     * startLoggedIn.
     */
    private HomeBreakdownActivity home;

    @Test
    public void profileShowsEditsAndSavesPersonalData() throws Exception {
        home = host.startLoggedIn(MAIL, PASSWORD);
        MyProfileActivity profile = openProfile();
        assertEquals("Luis Navarro Ruiz", text(profile, R.id.user_profile_name));

        AppHost.tap(profile, R.id.user_profile_personal_data);
        AppHost.type(profile, R.id.document_number, "45678912A");
        AppHost.type(profile, R.id.postal_code, "07002");
        // The form rejects "45678912A", although profileJson shows "45678912S" is accepted, so the
        // final letter is checked against the digits.
        tapBar(profile, R.id.action_bar_rightContainer);
        assertEquals(profile.getString(R.string.user_profile_error_personal_data), acceptError());

        AppHost.type(profile, R.id.document_number, "71234567w");
        tapBar(profile, R.id.action_bar_rightContainer);
        // Returning to the UserProfileFragment tag is the only sign the test uses that the save
        // has finished.
        AppHost.idleUntil("the save", () -> "UserProfileFragment".equals(profile.getCurrentFragmentTag()));
        // Leaving and reopening makes the next checks read the reloaded profile, not what is left
        // in the form.
        leave(profile);

        MyProfileActivity again = openProfile();
        AppHost.tap(again, R.id.user_profile_personal_data);
        AppHost.show(again);
        // The lower-case "w" typed earlier is stored upper-case.
        assertEquals("71234567W", text(again, R.id.document_number));
        assertEquals("07002", text(again, R.id.postal_code));
        assertTrue(registration().tags().containsAll(Arrays.asList("Perfil", "Perfil_personales")));
        assertEquals("71234567W", registration().attributes().get("NumDocumentoId"));

        // The left bar button backs out of personal data to the profile menu, where the card entry
        // is.
        tapBar(again, R.id.action_bar_leftContainer);
        AppHost.tap(again, R.id.user_profile_financial_data);
        assertEquals("xxxx xxxx xxxx 7337", text(again, R.id.financial_data_card_number));
    }

    @Test
    public void residentDiscountNeedsZoneAndMunicipality() {
        home = host.startLoggedIn(MAIL, PASSWORD);
        MyProfileActivity profile = openProfile();
        AppHost.tap(profile, R.id.user_profile_bonus_data);
        AppHost.tap(profile, R.id.has_residence_bonus);
        tapBar(profile, R.id.action_bar_rightContainer);
        // A ticked residence box with no zone is rejected with the same personal-data message.
        assertEquals(profile.getString(R.string.user_profile_error_personal_data), acceptError());

        AppHost.tap(profile, R.id.resident_zone_prompt);
        AppHost.idleUntil("the zones", () -> profile.findViewById(R.id.resident_zone).isShown());
        AppHost.pick(profile, "Residente en Baleares");
        tapBar(profile, R.id.action_bar_rightContainer);
        assertEquals(profile.getString(R.string.user_profile_error_personal_data), acceptError());

        AppHost.tap(profile, R.id.municipalty_prompt);
        AppHost.idleUntil("the municipalities", () -> profile.findViewById(R.id.municipalty).isShown());
        AppHost.pick(profile, "Palma");
        AppHost.show(profile);
        tapBar(profile, R.id.action_bar_rightContainer);
        AppHost.idleUntil("the save", () -> "UserProfileFragment".equals(profile.getCurrentFragmentTag()));
        // The Marketing Cloud attributes get the municipality's name "Palma", while the session
        // user below keeps its code "07040".
        assertTrue(registration().tags().contains("Perfil_bonificado"));
        assertEquals("1", registration().attributes().get("TipoResidencia"));
        assertEquals("Palma", registration().attributes().get("MunicipioResidencia"));

        leave(profile);
        MyProfileActivity again = openProfile();
        assertEquals("1", Session.getCurrentUser().getResidentZone());
        assertEquals("07040", Session.getCurrentUser().getMunicipality());

        // the discount screen shows the saved residence, and saving it again keeps it
        AppHost.tap(again, R.id.user_profile_bonus_data);
        // The saved zone re-ticks the box, and the unchanged form is saved again.
        assertTrue(((CompoundButton) again.findViewById(R.id.has_residence_bonus)).isChecked());
        tapBar(again, R.id.action_bar_rightContainer);
        AppHost.idleUntil("the save", () -> "UserProfileFragment".equals(again.getCurrentFragmentTag()));
        leave(again);
        openProfile();
        assertEquals("1", Session.getCurrentUser().getResidentZone());
    }

    @Test
    public void personalDataValidation() throws Exception {
        User user = new User(profileJson("0034611222333"));
        // The data type chooses which fields hasValidData checks.
        user.setDataType(User.PERSONAL);
        assertTrue(user.hasValidData());

        user.setValue("documentNumber", "45678912s");
        // With a field name, only that field is checked; a lower-case letter passes.
        assertTrue(user.hasValidData("documentNumber"));
        user.setValue("documentNumber", "45678912A");
        assertFalse(user.hasValidData());
        // Document type "T" accepts the number that type "D" from profileJson rejects.
        user.setValue("documentType", "T");
        assertTrue(user.hasValidData("documentNumber"));

        user.setValue("postalCode", "");
        assertFalse(user.hasValidData());
        // An empty postal code fails with residence country "ESP" but passes with "FRA".
        user.setValue("residenceCountry", "FRA");
        assertTrue(user.hasValidData());

        user.setValue("prefix", "");
        assertFalse(user.hasValidData());
        // An empty prefix fails only while a phone number is set; clearing both passes.
        user.setValue("phoneNumber", "");
        assertTrue(user.hasValidData());

        user.setValue("secondSurname", "");
        assertFalse(user.hasValidData());
        // hasOnlyFirstName allows the empty second surname, but the two-letter name "Lu" then
        // fails.
        user.setValue("hasOnlyFirstName", true);
        assertTrue(user.hasValidData());
        user.setValue("name", "Lu");
        assertFalse(user.hasValidData());
    }

    @Test
    public void profileJsonRoundTrip() throws Exception {
        for (String tlf : new String[]{"0034611222333", "611222333"}) {
            JSONObject json = profileJson(tlf);
            User user = new User(json);
            // The 13-character "0034611222333" is stored without its "0034", giving "611222333";
            // the 9-digit form is kept as given.
            assertEquals(tlf.length() == 13 ? "611222333" : tlf, user.getPhoneNumber());
            // The JSON's "E" for typeFamilyNum is read as type "2".
            assertEquals("2", user.getLargeFamilyType());
            assertTrue(user.hasResidentAdvantage() && user.hasExtendedFamilyAdvantage());
            JSONObject back = user.toJSONObject();
            // Every input key must come back with its input value, so toJSONObject turns "2" back
            // into "E" and re-adds "0034"; for "611222333" both tests expect the 9-digit form.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                assertEquals(key, json.get(key), back.get(key));
            }
        }
    }

    @Test
    public void profileAttributesForMarketingCloud() throws Exception {
        AppHost.idle();
        User user = new User(profileJson("0034611222333"));
        SalesforceTagsManager.addAttributesProfile(user);
        SalesforceTagsManager.addAttribute("Origen", "");
        SalesforceTagsManager.changeContactKey("SF-1002");
        Map<String, String> attributes = registration().attributes();
        // Unlike getPhoneNumber, the attribute keeps the "0034" form.
        assertEquals("0034611222333", attributes.get("Telefono"));
        // Dates in the JSON are day first; the attributes put the month first, so "02/09/1979"
        // becomes "09/02/1979".
        assertEquals("09/02/1979", attributes.get("FechaNacimiento"));
        assertEquals("06/30/2031", attributes.get("FechaCaducidadDocumento"));
        assertEquals("2", attributes.get("TipoFamNumerosa"));
        // An attribute added with an empty value leaves no key at all.
        assertFalse(attributes.containsKey("Origen"));
        assertEquals("SF-1002", registration().contactKey());
    }

    /** A profile as GetProfile answers it, with every key User.toJSONObject writes. */
    private static JSONObject profileJson(String tlf) throws Exception {
        // "45678912S" is a number that passes validation, so the test edits start from valid data.
        return new JSONObject()
                .put("email", MAIL).put("name", "Luis").put("surname1", "Navarro").put("surname2", "Ruiz")
                .put("noSurname", false).put("documentType", "D").put("documentNumber", "45678912S")
                .put("dateOfExpiration", "30/06/2031").put("dateOfBirth", "02/09/1979").put("sex", "M")
                .put("country", "ESP").put("residenceCountry", "ESP").put("postalCode", "07002").put("tlf", tlf)
                .put("meliorateZone", "1").put("nResident", "R-77").put("residenceMunicipality", "07040")
                .put("typeFamilyNum", "E").put("numDocFamily", "FN-123").put("petsNumber", 1).put("motherTongue", "ES")
                .put("interestInFamilyTravel", true).put("interestInBusinessTravel", false)
                .put("interestInBalearesLines", true).put("interestInSurEstrechoLines", false)
                .put("interestInCanariasLines", true).put("id", "1002");
    }

    /** Drawer → My profile, once the profile has loaded. */
    private MyProfileActivity openProfile() {
        // On home, the left bar button opens the drawer.
        tapBar(home, R.id.action_bar_leftContainer);
        AppHost.tap(home, R.id.home_drawer_my_profile);
        MyProfileActivity profile = host.next(MyProfileActivity.class);
        // The name field reads "usuario" until the profile has loaded.
        AppHost.idleUntil("the profile", () -> !"usuario".equals(text(profile, R.id.user_profile_name)));
        return profile;
    }

    /** Back from the profile screen to home. */
    private void leave(MyProfileActivity profile) {
        tapBar(profile, R.id.action_bar_leftContainer);
        // The test hands the profile's result back to home itself.
        host.returnResult(profile, home, REQUEST_MY_PROFILE);
        AppHost.frames(home);
    }

    /** Taps the button the screen has put in that side of its action bar. */
    private static void tapBar(Activity activity, int side) {
        ((ViewGroup) activity.findViewById(side)).getChildAt(0).performClick();
        // Frames are run so the click's effects show before the caller checks.
        AppHost.frames(activity);
    }

    /** The message of the error dialog on screen, which is then closed with its button. */
    private static String acceptError() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can still return a dialog already closed, so it must be showing here.
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.dialog_message_textView)).getText().toString();
        dialog.findViewById(R.id.dialog_accept_button).performClick();
        // Idling lets the close finish before the test goes on.
        AppHost.idle();
        return message;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Registration registration() {
        // Reads the SDK singleton, so it shows every tag and attribute set so far in the test.
        return MarketingCloudSdk.getInstance().getRegistrationManager().getRegistration();
    }
}
