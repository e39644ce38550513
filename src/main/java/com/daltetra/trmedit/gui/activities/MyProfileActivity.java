package com.daltetra.trmedit.gui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.fragments.ChangePasswordFragment;
import com.daltetra.trmedit.gui.fragments.FormObjectFragment;
import com.daltetra.trmedit.gui.fragments.UserProfileBonusDataFragment;
import com.daltetra.trmedit.gui.fragments.UserProfileFinancialDataFragment;
import com.daltetra.trmedit.gui.fragments.UserProfileFragment;
import com.daltetra.trmedit.gui.fragments.UserProfilePersonalDataFragment;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.FormError;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the profile screen and its sub-forms in one frame. Each fragment is stored under the same
 * tag as its back stack entry name, so getCurrentFragmentTag can tell which one is on top.
 */
public class MyProfileActivity extends TrasmediterraneaActivity implements UserProfileFragment.CallbacksListener, ChangePasswordFragment.CallbacksListener, UserProfilePersonalDataFragment.CallbacksListener, UserProfileBonusDataFragment.CallbacksListener, UserProfileFinancialDataFragment.CallbacksListener {

    User user;
    //Fragments de la Actividad
    ChangePasswordFragment changePasswordFragment;
    UserProfileFragment userProfileFragment;
    UserProfilePersonalDataFragment userProfilePersonalDataFragment;
    UserProfileBonusDataFragment userProfileBonusDataFragment;
    UserProfileFinancialDataFragment userProfileFinancialDataFragment;

    /**
     * Arranque de la actividad, no necesitamos datos adicionales del Intent,
     * cargamos el layout que usamos para cargar Fragments y lanzamos
     * el fragment de mostrar los datos de usuario
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_frame);

        // The root fragment goes on the back stack too, so while the profile is shown the stack
        // holds one entry and getCurrentFragmentTag returns "UserProfileFragment" rather than "".
        if (savedInstanceState == null) {
            userProfileFragment = new UserProfileFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.single_frame_content, userProfileFragment, "UserProfileFragment")
                    .addToBackStack("UserProfileFragment")
                    .commit();
        } else {
            // Restored sub-forms have no listeners or field references, so return to the restored profile.
            getSupportFragmentManager().popBackStackImmediate("UserProfileFragment", 0);
            userProfileFragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        }
        configUserProfileFragmentActionBar();
    }

    /**
     * Gestionaremos la destrucción de la actividad a medida que pulsan "atrás"
     * comprobando el Fragment que se está mostrando.
     */
    @Override
    public void onBackPressed() {
        // Drops the reference to the sub-form about to be popped. Each open creates a fresh
        // instance, so a stale one is never reused.
        switch (getCurrentFragmentTag()) {
            case "ChangePasswordFragment":
                changePasswordFragment = null;
                break;
            case "UserProfilePersonalDataFragment":
                userProfilePersonalDataFragment = null;
                break;
            case "UserProfileBonusDataFragment":
                userProfileBonusDataFragment = null;
                break;
            case "UserProfileFinancialDataFragment":
                userProfileFinancialDataFragment = null;
                break;
            // Also reached when the tag is "" because the back stack is empty.
            default://Nos encontramos en el fragment que muestra los datos del usuario, cerramos la actividad
                setResult(RESULT_OK);
                finish();
        }
        // The check below reads the tag after this pop, so it relies on the pop having happened by
        // the time super returns.
        super.onBackPressed();
        //Al volver al fragment de mostrar datos de usuario configuramos de nuevo la action bar de ese fragment
        if ("UserProfileFragment".equals(getCurrentFragmentTag())) {
            configUserProfileFragmentActionBar();

        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Suponiendo el hecho de que en cada momento se está mostrando el último Fragment del
     * backstack devolvemos su tag
     *
     * @return tag del fragmento que se está mostrando
     */
    @Override
    public String getCurrentFragmentTag() {
        // With an empty back stack, getBackStackEntryAt(-1) throws. That is caught and returns "",
        // which the switch in onBackPressed treats as the profile screen.
        try {
            FragmentManager manager = getSupportFragmentManager();
            return manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Método de conveniencia que hace las operaciones típicas para añadir un Fragment al backstack
     *
     * @param fragment Instancia del Fragment que queremos añadir
     * @param title    Título que mostrará la ActionBar
     * @param tag      Etiqueta con la que se registrará la instancia
     */
    private void stackFragment(Fragment fragment, String title, String tag) {
        // Uses add rather than replace, so the profile fragment stays underneath and is shown
        // again intact when the form is popped. The tag must match a case in onBackPressed, or
        // going back finishes the whole activity.
        setActionBarTitle(title);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.single_frame_content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * La actionBar nos permite personalizar lo que muestra en los margenes pudiendo mostrar
     * cualquier plantilla de layout.
     * Configuración de la Action Bar para UserProfileFragment.
     */
    private void configUserProfileFragmentActionBar() {
        setActionBarTitle(R.string.my_profile);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v ->
                onBackPressed());
        // Clears the save button that a sub-form may have placed on the right.
        setActionBarView(ActionBarPosition.RIGHT, null, null);
    }

    //-------------------------------------------
    //Implementación interfaces de CallbacksListener
    //-------------------------------------------

    /**
     * Callbacks originados desde UserProfileFragment con los que reaccionamos a las
     * intenciones del usuario sobre el uso de las opciones que ofrece este Fragment.
     */
    @Override
    public void onUserProfileChangePassword() {
        // The save lambda reads this field when clicked, not when it is created, so the field must
        // hold the live fragment while it is on top.
        changePasswordFragment = new ChangePasswordFragment();
        stackFragment(changePasswordFragment, getString(R.string.user_profile_change_password), "ChangePasswordFragment");
        //Seleccionamos la acción deseada sobre la actionBar
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, (view) ->
                onBackPressed());
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, (view) ->
                changePasswordFragment.saveData());
    }

    @Override
    public void onUserProfilePersonalData() {
        userProfilePersonalDataFragment = new UserProfilePersonalDataFragment();
        userProfilePersonalDataFragment.setListener(new FormObjectFragment.FormListener<User>() {
            @Override
            public void onFormCompleted(User object) {
                // Copies the form values into the session user before serializing it, because
                // sendUserToServer posts the session user, not the form object.
                Session.getCurrentUser().getContents(object);
                SalesforceTagsManager.addAttributesProfile(object);
                sendUserToServer();

                // Only the personal data form refreshes the profile view after saving.
                userProfileFragment.updateData(object);
            }

            @Override
            public void onFormValidationError(FormError error) {
                AlertError.showErrorMessage(MyProfileActivity.this, R.string.user_profile_error_personal_data, false);
            }

            @Override
            public void onFormDismissed() {
                //No hacemos nada al salir del Fragment sin pulsar el botón de aceptar
            }
        });

        Bundle myArguments = new Bundle();
        // Set on the session user before it is serialized into the arguments. The bonus and
        // financial forms set their own value at the start of their callbacks.
        Session.getCurrentUser().setDataType("P");
        // All three forms receive the session user under this same argument key.
        myArguments.putSerializable("__args_form_object", Session.getCurrentUser());
        userProfilePersonalDataFragment.setArguments(myArguments);

        stackFragment(userProfilePersonalDataFragment, getString(R.string.user_profile_personal_data), "UserProfilePersonalDataFragment");
        //Seleccionamos la acción deseada sobre la actionBar
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, (view) -> {
            // Must run before onBackPressed, which nulls this field. In the other order this line
            // would dereference null.
            userProfilePersonalDataFragment.cancelForm();
            onBackPressed();
        });
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, (view) -> {
            userProfilePersonalDataFragment.acceptForm();
            SalesforceTagsManager.addTagStatic("Perfil_personales");
        });
    }

    @Override
    public void onUserProfileBonusData() {
        Session.getCurrentUser().setDataType("B");
        userProfileBonusDataFragment = new UserProfileBonusDataFragment();
        userProfileBonusDataFragment.setListener(new FormObjectFragment.FormListener<User>() {
            @Override
            public void onFormCompleted(User object) {
                // Checks the fragment's own validity again even after the form completed. Invalid
                // data shows the personal data error text, not the generic one.
                if (userProfileBonusDataFragment.hasValidData()) {
                    Session.getCurrentUser().getContents(object);
                    SalesforceTagsManager.addAttributesProfile(object);

                    sendUserToServer();
                } else {
                    AlertError.showErrorMessage(MyProfileActivity.this, R.string.user_profile_error_personal_data, false);
                }

            }

            @Override
            public void onFormValidationError(FormError error) {
                AlertError.showErrorMessage(MyProfileActivity.this, R.string.error_generic_operation, false);
            }

            @Override
            public void onFormDismissed() {
                //No hacemos nada al salir del Fragment sin pulsar el botón de aceptar
            }
        });

        Bundle myArguments = new Bundle();
        myArguments.putSerializable("__args_form_object", Session.getCurrentUser());
        userProfileBonusDataFragment.setArguments(myArguments);

        stackFragment(userProfileBonusDataFragment, getString(R.string.user_profile_bonus_data), "UserProfileBonusDataFragment");
        //Seleccionamos la acción deseada sobre la actionBar
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, (view) -> {
            userProfileBonusDataFragment.cancelForm();
            onBackPressed();
        });
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, (view) -> {
            userProfileBonusDataFragment.acceptForm();
            SalesforceTagsManager.addTagStatic("Perfil_bonificado");
        });
    }

    @Override
    public void onUserProfileFinancialData() {
        // This form gets no save button, only back, and leaving it does not call cancelForm.
        Session.getCurrentUser().setDataType("F");
        userProfileFinancialDataFragment = new UserProfileFinancialDataFragment();
        userProfileFinancialDataFragment.setListener(new FormObjectFragment.FormListener<User>() {
            @Override
            public void onFormCompleted(User object) {

                Session.getCurrentUser().getContents(object);
                SalesforceTagsManager.addAttributesProfile(object);

                sendUserToServer();
            }

            @Override
            public void onFormValidationError(FormError error) {
                AlertError.showErrorMessage(MyProfileActivity.this, R.string.error_generic_operation, false);
            }

            @Override
            public void onFormDismissed() {
                //No hacemos nada al salir del Fragment sin pulsar el botón de aceptar
            }
        });

        Bundle myArguments = new Bundle();
        myArguments.putSerializable("__args_form_object", Session.getCurrentUser());
        userProfileFinancialDataFragment.setArguments(myArguments);

        stackFragment(userProfileFinancialDataFragment, getString(R.string.user_profile_financial_data), "UserProfileFinancialDataFragment");
        //Seleccionamos la acción deseada sobre la actionBar
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, (view) ->
                onBackPressed());
    }

    /**
     * Posts the whole session user as JSON. On success the dialog closes and onBackPressed pops
     * the current sub-form back to the profile. On a network error the form stays open with an
     * alert.
     */
    private void sendUserToServer() {

        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.show();
        CustomJsonObjectRequest jsObjRequest = null;
        try {
            jsObjRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/CreateProfile"), Session.getCurrentUser().toJSONObject(),
                    (Response.Listener<JSONObject>) response -> {

                        progressDialog.dismiss();
                        onBackPressed();

                    }, error -> {
                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                progressDialog.dismiss();
                AlertError.showErrorMessage(MyProfileActivity.this, R.string.error_generic_operation, true);
            });
        } catch (JSONException error) {
            if (Settings.isDebugMode())
                error.printStackTrace();
            AlertError.showErrorMessage(MyProfileActivity.this, R.string.error_generic_operation, false);
        }
        NetworkManagerNewApi.addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onLogout() {

        // Both the success and the error listener clear the token and the user and finish with
        // RESULT_CANCELED, so the local logout happens even if the server call fails. The request
        // body is an empty JSON object.
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.show();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/Logout"), new JSONObject(new HashMap()),
                (Response.Listener<JSONObject>) response -> {

                    progressDialog.dismiss();
                    Session.removeToken();
                    Session.setCurrentUser(null);
                    setResult(RESULT_CANCELED);
                    finish();

                }, error -> {
            progressDialog.dismiss();
            Session.removeToken();
            Session.setCurrentUser(null);
            setResult(RESULT_CANCELED);
            finish();
        });

        NetworkManagerNewApi.addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onChangePasswordDataSaved() {
        onBackPressed();
        // onBackPressed already nulls this when the password form is on top. This also covers the
        // case where another tag was on top.
        changePasswordFragment = null;
    }
}
