/*
 * Hosts the home screen: a drawer menu around one content container that starts with the booking
 * search form and swaps in other screens such as routes, fleet, saved bookings, coupons and
 * check-in. One mutable BookingSearch, search, gathers what the form's callbacks, the picker
 * activities' results and the orders passed in new intents set, and startSearch hands it to
 * journey selection. stackFragment pushes screens and clearFragmentStack pops back to the form,
 * keeping isInHome, the action bar and the favourite star in step. checkLogin runs on create and
 * on every resume, and binds drawer entries to real actions only when a session token exists.
 */
package com.daltetra.trmedit.gui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.data.database.SavedBookingsLoader;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.gui.CloudPageActivity;
import com.daltetra.trmedit.gui.CloudPageInboxActivity;
import com.daltetra.trmedit.gui.adapters.HomeFavouriteRoutesAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.gui.fragments.BookingSearchFragment;
import com.daltetra.trmedit.gui.fragments.BookingSummaryFavoriteRouteFragment;
import com.daltetra.trmedit.gui.fragments.CheckInFragment;
import com.daltetra.trmedit.gui.fragments.CheckInOtherBookingsFragment;
import com.daltetra.trmedit.gui.fragments.ConfirmOperationDialogFragment;
import com.daltetra.trmedit.gui.fragments.ContactFragment;
import com.daltetra.trmedit.gui.fragments.CouponsFragment;
import com.daltetra.trmedit.gui.fragments.DateSelectionFragment;
import com.daltetra.trmedit.gui.fragments.EditableListFragment;
import com.daltetra.trmedit.gui.fragments.FavouriteRouteNameDialogFragment;
import com.daltetra.trmedit.gui.fragments.FavouriteRoutesFragment;
import com.daltetra.trmedit.gui.fragments.FleetSelectionFragment;
import com.daltetra.trmedit.gui.fragments.LegalConditionsFragment;
import com.daltetra.trmedit.gui.fragments.RouteSelectionFragment;
import com.daltetra.trmedit.gui.fragments.SavedBookingsFragment;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.AnalyticsManager;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.CustomJsonArrayRequest;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;
import com.roomorama.caldroid.CaldroidListener;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the fragments it hosts, so those screens report user
 * actions here and this activity decides the navigation. The Marketing Cloud ready callback near
 * the end does nothing.
 */
public class HomeBreakdownActivity extends TrasmediterraneaActivity implements BookingSearchFragment.CallbacksListener
		, FavouriteRoutesFragment.CallbacksListener, SavedBookingsFragment.CallbacksListener, CouponsFragment.CallbacksListener
		, RouteSelectionFragment.CallbacksListener, FleetSelectionFragment.CallbacksListener, LegalConditionsFragment
			.CallbacksListener, ContactFragment.CallbacksListener, CheckInFragment.CallbacksListener, CheckInOtherBookingsFragment.CallbacksListener
		, FavouriteRouteNameDialogFragment.OnDismissListener, CloudPageInboxActivity.CallbacksListener,BookingSummaryFavoriteRouteFragment.CallbacksListener, MarketingCloudSdk.WhenReadyListener {


    //Constantes
    public final static int STACK_FRAGMENT_ACTION_ADD = 1;

    /**
     * Action codes for stackFragment. That method runs the same transaction for ADD and REPLACE:
     * it replaces the content and adds a back-stack entry. Any other value commits no transaction
     * but still updates the title, drawer and buttons.
     */
    public final static int STACK_FRAGMENT_ACTION_REPLACE = 2;

    /**
     * Boolean extra that onNewIntent checks. When it is true, onNewIntent pops the current screen
     * and reloads the orders carried in "__extra_favorite_route" as a saved-booking purchase.
     */
    public final static String EXTRA_FROM_BUY_AGAIN ="EXTRA_FROM_BUY_AGAIN";


    //Variables de la clase:

    //Variables generales
    private DrawerLayout drawer;
    /**
     * Drawer list of recent favourite routes, filled by updateRecentFavouriteRoutes. Tapping an
     * item opens a new instance of this activity with that route's search.
     */
    private ListView homeFavouriteRoutesList;

    /**
     * Variable para mantener una referencia al Fragmento de Edicion
     */
    private EditableListFragment editableListFragment;

    /**
     * Animaciones para los cambios entre botones de edicion
     */
    private Animation editFadeIn, editFadeOutEdit, editFadeOutDone;

    //Fragment "Inicio"
    private final static int REQUEST_ROUTE = 100;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_MY_PROFILE is acted on only for RESULT_CANCELED; the other three only for RESULT_OK.
     */
    private final static int REQUEST_ADVANTAGES = 110;
    private final static int REQUEST_VEHICLES = 120;
    private final static int REQUEST_MY_PROFILE = 130;
    /**
     * Returns the live search object itself, so a caller's changes show up in the next search
     * started here. It returns whatever object the field points to at that moment, and several
     * paths replace it with a new BookingSearch.
     */
    public BookingSearch getBooking() {
        return search;
    }

    /**
     * True while the search form is the content. stackFragment sets it false, and
     * clearFragmentStack and goHome set it true. onBackPressed finishes the activity with
     * RESULT_OK when it is true, and the profile entry resets the stack only when it is false.
     */
    private boolean isInHome = true;

    /**
     * The single search being edited. The drawer's home entry, onMakeBookingRequested and every
     * onNewIntent replace it with a new BookingSearch; picker results and favourite orders fill
     * it.
     */
    public BookingSearch search = new BookingSearch();

    /**
     * Favourite star. It is looked up and configured in onResume, so it is null until the first
     * resume. Its checked state follows whether FavoriteRouteDataSupplier.alias is set.
     */
    private CheckBox favButton;

    /**
     * Adapter for the drawer's recent-route list. It is null until the first successful fetch, and
     * the item click handler checks for that before reading from it.
     */
    private HomeFavouriteRoutesAdapter adapter;

    /**
     * Asks showSavedBookings to open the saved bookings screen once. onNewIntent sets it from
     * EXTRA_OPEN_SAVED_BOOKINGS right before calling that method, which clears it again.
     */
    private boolean showSavedBookings = false;

    /**
     * Boolean intent extra read in onNewIntent; when it is true, the saved bookings screen is
     * pushed over a fresh search form.
     */
    public final static String EXTRA_OPEN_SAVED_BOOKINGS = "__EXTRA_OPEN_SAVED_BOOKINGS";

    /**
     * Request code for the check-in details screen opened by onCheckingSucces. A RESULT_FIRST_USER
     * answer reloads the check-in list.
     */
    private final static int REQUEST_CHECKING_DETAILS = 140;

    /**
     * Gets the first chance at permission results in onRequestPermissionsResult, when it is not
     * null.
     */
    private ActivityPermissionDelegate permissionDelegate;



    /**
     * Listener para el boton editar
     */
    private ActionBarHandler editHandler = new ActionBarHandler() {
        // Starts only the fade-out. The end listener set on editFadeOutEdit in onCreate swaps in
        // the done button, fades it in and turns the list's edit mode on.
        @Override
        public void handleClick(View v) {
            // Activar modo edición
            getActionBarView(ActionBarPosition.RIGHT).startAnimation(editFadeOutEdit);
        }
    };


    //endregion


    //region ================================//Overrides//====================================

    /**
     * Listener para el boton de finalizar la edición
     */
    private ActionBarHandler doneHandler = new ActionBarHandler() {
        // Mirrors the edit handler: the end listener on editFadeOutDone restores the edit button
        // and turns edit mode off. Two separate fade-out Animation objects are loaded so that each
        // can carry its own end listener.
        @Override
        public void handleClick(View v) {
            // Desactivar modo edición
            getActionBarView(ActionBarPosition.RIGHT).startAnimation(editFadeOutDone);
        }
    };

    /**
     * Sets up the drawer and its menu listeners, prepares the edit-button animations, shows the
     * search form, then registers with the Marketing Cloud SDK and binds the login-dependent
     * entries. goHome runs before checkLogin, so the form is in place in both login states.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_drawer);

        showMenuButton();

        drawer = (DrawerLayout) findViewById(R.id.home_drawer);
        // An alpha of 128 out of 255 dims the content to about half opacity while the drawer is
        // open.
        drawer.setScrimColor(Color.argb(128,0,0,0));
        setEnableDrawer(true);

        //SOCIAL NETWORKS
        findViewById(R.id.home_drawer_social_facebookView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_facebook)));
        // Each social icon gets its own listener that holds a URL from a string resource. A tap
        // opens that URL in whatever app handles ACTION_VIEW for it.
        findViewById(R.id.home_drawer_social_twitterView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_twitter)));
        findViewById(R.id.home_drawer_social_instagramView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_instagram)));
        findViewById(R.id.home_drawer_social_youtubeView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_youtube)));

        //Inicio
        CustomTextView home = (CustomTextView)findViewById(R.id.home_drawer_home);
        // The null check covers layouts without a home entry. A tap closes the drawer, throws away
        // the current search and returns to a fresh form through clearFragmentStack.
        if(home != null){
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawer.closeDrawer(Gravity.LEFT);
                    search = new BookingSearch();
                    clearFragmentStack();
                }
            });
        }

        //Rutas y horarios
        findViewById(R.id.home_drawer_routesTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This entry and the ones that follow use the same order: fetch or create the
                // fragment by tag, register this activity as its listener, then call stackFragment
                // with the same tag so a later lookup reuses the instance. Most of them add an
                // analytics tag first.
                SalesforceTagsManager.addTagStatic("Rutashorarios");
                RouteSelectionFragment fragment= findFragmentByTag(RouteSelectionFragment.class
                        , "__ROUTE_SELECTION_ACTIVITY");
                fragment.setCallbacksListener(HomeBreakdownActivity.this);
                stackFragment(fragment, getString(R.string.action_bar_title_routes_schedules)
                        , "__ROUTE_SELECTION_ACTIVITY",STACK_FRAGMENT_ACTION_REPLACE);
            }
        });

        //Flota
        findViewById(R.id.home_drawer_fleetTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalesforceTagsManager.addTagStatic("Flota");
                FleetSelectionFragment fragment= findFragmentByTag(FleetSelectionFragment.class
                        , "FleetSelectionFragment");
                fragment.setCallbacksListener(HomeBreakdownActivity.this);
                stackFragment(fragment, getString(R.string.action_bar_title_fleet)
                        , "FleetSelectionFragment",STACK_FRAGMENT_ACTION_REPLACE);
            }
        });

        //Configuración de referencias legales
        findViewById(R.id.home_drawer_privacyTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The legal entry adds no tag before it opens its screen.
                LegalConditionsFragment fragment = findFragmentByTag(LegalConditionsFragment.class
                        , "LegalConditionsFragment");
                fragment.setCallbacksListener(HomeBreakdownActivity.this);
                stackFragment(fragment, getString(R.string.action_bar_title_privacy_policy)
                        , "LegalConditionsFragment", STACK_FRAGMENT_ACTION_REPLACE);
            }
        });

        //Contacto
        findViewById(R.id.home_drawer_contactTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalesforceTagsManager.addTagStatic("Contacto");
                ContactFragment fragment = findFragmentByTag(ContactFragment.class, "ContactFragment");
                fragment.setCallbacksListener(HomeBreakdownActivity.this);
                stackFragment(fragment, getString(R.string.action_bar_title_contact), "ContactFragment", STACK_FRAGMENT_ACTION_REPLACE);
            }
        });

        // Found once here. updateRecentFavouriteRoutes later shows or hides it and sets its
        // adapter.
        homeFavouriteRoutesList =(ListView) findViewById(R.id.home_drawer_favRoutesListView);

        homeFavouriteRoutesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks made before the first fetch do nothing. The chosen BookingSearch is
                // passed serialized under "__extra_booking_search", which onNewIntent reads into
                // search.
                if(adapter != null) {
                    drawer.closeDrawer(Gravity.LEFT);
                    hideEditButton();
                    Intent intent = new Intent(HomeBreakdownActivity.this, HomeBreakdownActivity.class);
                    intent.putExtra("__extra_booking_search", (Serializable) adapter.getItem(position));
                    startActivity(intent);
                }
            }
        });

        // Inicializar objetos para la animación
        editFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // editFadeIn is shared by both directions and is always started on the view that was just
        // set on the right-hand side.
        editFadeOutEdit = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        editFadeOutDone = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // Efecto para el segundo botón
        editFadeOutEdit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Cambiar botón
                setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_done,
                        HomeBreakdownActivity.this.doneHandler);
                getActionBarView(ActionBarPosition.RIGHT).startAnimation(editFadeIn);
                // editableListFragment is set only when favourite routes, saved bookings or
                // check-in is opened, so this guard covers the case where none of them has been
                // opened.
                if (HomeBreakdownActivity.this.editableListFragment != null){
                    HomeBreakdownActivity.this.editableListFragment.setEditMode(true);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Efecto para el último botón
        editFadeOutDone.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Cambiar botón
                setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_edit, HomeBreakdownActivity.this.editHandler);
                getActionBarView(ActionBarPosition.RIGHT).startAnimation(editFadeIn);
                if (HomeBreakdownActivity.this.editableListFragment != null){
                    HomeBreakdownActivity.this.editableListFragment.setEditMode(false);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        showActionBarLogo();
        goHome();

        // Once the SDK is ready, the app's version name is added as a registration tag. If the
        // package lookup fails, the exception is only printed and no tag is added.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                try {
                    marketingCloudSdk.getRegistrationManager().edit().addTags(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).commit();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // checkLogin has to come after setContentView and the drawer lookup, because it binds
        // views from this layout and its listeners close the drawer. The second requestSdk
        // registers this activity, whose ready method is empty.
        checkLogin();
        MarketingCloudSdk.requestSdk(this);
    }



    /**
     * Binds the login-dependent drawer entries. With a session token, profile, check-in, favourite
     * routes, saved bookings, coupons and notifications open their screens and the log-in entry is
     * hidden. Without one, the log-in entry shows and each of those entries only shows the
     * need-to-login message. It replaces the listeners every time it runs, so the call from
     * onResume picks up a login or logout that happened elsewhere.
     */
    private void checkLogin(){
        if(Session.existToken()) {
            findViewById(R.id.hide_logged_drawer_routes).setVisibility(View.GONE);
            findViewById(R.id.home_drawer_login).setVisibility(View.GONE);
            findViewById(R.id.home_drawer_my_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(Gravity.LEFT);
                   SalesforceTagsManager.addTagStatic("Perfil");
                    Intent intent = new Intent(HomeBreakdownActivity.this, MyProfileActivity.class);
                    // Opened for result so that a RESULT_CANCELED answer, handled in
                    // onActivityResult, can send the user to login and finish this activity. When
                    // another screen is showing, the stack is reset to the search form behind the
                    // profile screen.
                    startActivityForResult(intent, REQUEST_MY_PROFILE);
                   if(!isInHome){
                        clearFragmentStack();
                    }

                }
            });

            findViewById(R.id.home_drawer_check_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goChecking();

                }
            });

            //Rutas Favoritas
            findViewById(R.id.home_drawer_favRoutesTextView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SalesforceTagsManager.addTagStatic("Express");
                    final FavouriteRoutesFragment fragment = findFragmentByTag(FavouriteRoutesFragment.class, "FavouriteRoutesFragment");
                    // Kept as the editable fragment so that the edit and done buttons toggle this
                    // list's edit mode.
                    editableListFragment = fragment;
                    fragment.setCallbacksListener(HomeBreakdownActivity.this);
                    stackFragment(fragment, getString(R.string.action_bar_title_favourite_routes), "FavouriteRoutesFragment", STACK_FRAGMENT_ACTION_REPLACE);
                    // The screen is shown first and filled when the request answers. Each element
                    // carries the booking as a JSON string under "bookingJson", plus "alias", "id"
                    // and "tag". That string is parsed again before the Booking is built, and then
                    // the Order.
                    NetworkManagerNewApi.addToRequestQueue(new CustomJsonArrayRequest(URLList.getUrlEndpointNewApi("/v1/User/GetAllFavoriteRoute")
                            , new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                List<Order> bookingList = new ArrayList<>();
                                Order modifySearch;
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject data = response.getJSONObject(i);
                                    JSONObject bookingJson = new JSONObject(data.getString("bookingJson"));
                                    Booking booking = Booking.fromSimulateJSON(bookingJson,data.getString("alias"),data.getString("id"));
                                    booking.setTagFavRoute(data.getString("tag"));
                                    modifySearch = Order.fromFavRoutesJSON(bookingJson,booking);
                                    bookingList.add(modifySearch);
                                }
                                fragment.setRoutesList(bookingList);

                            } catch (JSONException e) {
                                if (Settings.isDebugMode())  {
                                e.printStackTrace();
                                }
                                // One malformed element drops the whole list: the fragment gets
                                // null, the same as on a network error.
                                fragment.setRoutesList(null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            fragment.setRoutesList(null);
                        }
                    }));
            }

                });

            //Viajes Guardados
            findViewById(R.id.home_drawer_savedBookingsTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SalesforceTagsManager.addTagStatic("Misviajes");
                    SavedBookingsFragment fragment = findFragmentByTag(SavedBookingsFragment.class, "SavedBookingsFragment");
                    editableListFragment = fragment;
                    fragment.setCallbacksListener(HomeBreakdownActivity.this);
                    stackFragment(fragment, getString(R.string.action_bar_title_my_travels), "SavedBookingsFragment", STACK_FRAGMENT_ACTION_REPLACE);
                    // Unlike the favourite routes entry, loading is handed to fetchSavedBooks,
                    // which merges locally saved bookings with the server's.
                    fetchSavedBooks(fragment);
                }
            });

            findViewById(R.id.home_drawer_couponsTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SalesforceTagsManager.addTagStatic("Miscupones");
                    CouponsFragment fragment = findFragmentByTag(CouponsFragment.class, "CouponsFragment");
                    // Coupons registers through setListener. No data is fetched from this activity
                    // for that screen.
                    fragment.setListener(HomeBreakdownActivity.this);
                    stackFragment(fragment, getString(R.string.action_bar_title_discount_coupons), "CouponsFragment", STACK_FRAGMENT_ACTION_REPLACE);
                }
            });

           findViewById(R.id.home_drawer_notifications).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // CloudPageInboxActivity is a Fragment subclass here, found or created by tag
                   // like the other screens.
                   CloudPageInboxActivity fragment = findFragmentByTag(CloudPageInboxActivity.class, "__CLOUD_PAGE_ACTIVITY");
                   fragment.setCallbacksListener(HomeBreakdownActivity.this);
                   stackFragment(fragment, getString(R.string.home_notifications_center), "__CLOUD_PAGE_ACTIVITY", STACK_FRAGMENT_ACTION_REPLACE);
               }
           });
        }
        else{
                // Logged-out state: the log-in entry and the hide_logged_drawer_routes block
                // become visible, and the listeners below replace any that were bound while logged
                // in.
                findViewById(R.id.hide_logged_drawer_routes).setVisibility(View.VISIBLE);
                CustomTextView loginTextView = (CustomTextView)findViewById(R.id.home_drawer_login);
                loginTextView.setVisibility(View.VISIBLE);
                loginTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After starting the login screen, this activity finishes.
                        drawer.closeDrawer(Gravity.LEFT);
                        SalesforceTagsManager.addTagStatic("Inicio_sesion");
                        Intent intent = new Intent(HomeBreakdownActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                findViewById(R.id.home_drawer_my_profile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                    }
                });
            findViewById(R.id.home_drawer_notifications).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                }
            });
                findViewById(R.id.home_drawer_check_in).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                    }
                });
                findViewById(R.id.home_drawer_favRoutesTextView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                    }
                });
                findViewById(R.id.home_drawer_savedBookingsTextView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                    }
                });
                findViewById(R.id.home_drawer_couponsTextView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertError.showErrorMessage(HomeBreakdownActivity.this, getResources().getString(R.string.menu_need_to_login_message),false);
                    }
                });
        }
    }

    /**
     * Override
     * Resultados de Activity para gestionar los datos devueltos
     * @param requestCode El codigo de request asignado ( por ejemplo REQUEST_ROUTE )
     * @param resultCode El codigo de resultado ( RESULT_OK, RESULT_CANCEL, etc )
     * @param data Datos devueltos por la Activity solicitada
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the result code first, then on the request code. Every RESULT_OK answer,
        // whatever the request, ends in disableFavStart, since the search has just changed.
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode){

            case RESULT_OK:
                switch (requestCode){
                    case REQUEST_ROUTE:
                        // The route picker returns the direction and the route. The route is
                        // stored for that direction in either case, but passenger limits and
                        // advantages are refreshed only for an outward route, which the advantage
                        // picker also works from.
                        Journey.Direction direction = (Journey.Direction) data.getSerializableExtra("__EXTRA_DIRECTION");
                        Route route = (Route) data.getSerializableExtra("__EXTRA_SELECTED_ROUTE");
                        search.setRoute(direction, route);
                        if (direction == Journey.Direction.OUTWARD) {
                            // Si se ha seleccionado ruta de salida actualizar las edades límite, ...
                            Passenger.Type.updateLimits(route);
                            // ... y recuperar las ventajas
                            CommonDataSupplier.fetchAdvantages(route, new BaseCommListener() {
                                @Override
                                public void onCommSuccess(Object data) {
                                    // The fetched map replaces the previous selection entirely,
                                    // then the profile's advantages are selected within it. This
                                    // runs asynchronously, after disableFavStart has already run.
                                    Map<String, Group<Advantage>> advantageMap = (Map<String, Group<Advantage>>) data;
                                    search.setAdvantages(advantageMap);
                                    // ... y aplicar las ventajas del perfil
                                    setAdvantegesProfile();
                                }
                            });
                        }
                        break;

                    case REQUEST_ADVANTAGES:
                        // The picker returns the whole map with its selections, and that map
                        // replaces the search's map.
                        HashMap<String, Group<Advantage>> mapAdvantages = (HashMap<String, Group<Advantage>>) data.getSerializableExtra("__EXTRA_SELECTED_ADVANTAGES");
                        search.setAdvantages(mapAdvantages);
                        break;

                    case REQUEST_VEHICLES:
                        // Vehicles come back as a raw List and replace the previous selection.
                        List vehicleList = (List) data.getSerializableExtra("__EXTRA_SELECTED_VEHICLES");
                        search.setVehicles(vehicleList);
                        break;
                }
                disableFavStart();
                break;

            case RESULT_CANCELED:
                // Only a cancel from the profile screen is handled. It opens the login screen,
                // clears the favourite alias, unchecks and disables the star, and finishes this
                // activity with RESULT_CANCELED.
                if(requestCode==REQUEST_MY_PROFILE){
                    Intent intent = new Intent(HomeBreakdownActivity.this, LoginActivity.class);
                    startActivity(intent);
                    FavoriteRouteDataSupplier.alias = null;
                    favButton.setChecked(false);
                    favButton.setEnabled(false);
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case RESULT_FIRST_USER:
                // RESULT_FIRST_USER from the check-in details screen reloads the check-in list and
                // restores the menu button.
                if(requestCode==REQUEST_CHECKING_DETAILS){
                    goChecking();
                    showMenuButton();
                }
        }
    }

    /**
     * Configurar las ventajas que aplica el usuario actualmente logado
     */
    private void setAdvantegesProfile(){
        // Applies the profile advantages twice. The first pass runs at once from the cached
        // session user, if there is one. The second runs from a fresh GetProfile answer, which
        // also replaces the session user. The progress dialog covers only the network part, and on
        // error the cached selection stays.
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.show();

        if (Session.getCurrentUser() != null){
            copyAdvantageProfileToSearch(Session.getCurrentUser());
        }

        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile")
                , null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before the response is processed; the error path dismisses without the
                // isShowing check.
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                processProfileJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * Procesar JSON del perfil del usuario
     * @param response JSON de respuesta conteniendo el perfil de usuario
     */
    private void processProfileJSON(JSONObject response){
        try {
            // A JSONException from the User constructor leaves the session user unchanged and
            // applies nothing.
            User profile = new User(response);
            Session.setCurrentUser(profile);

            copyAdvantageProfileToSearch(profile);
        } catch (JSONException e) {
            if (Settings.isDebugMode())    {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copiar las ventajas que el usuario tiene por su perfil a la seleccion de ventajas donde correspondan
     * @param profile Perfil de usuario
     */
    private void copyAdvantageProfileToSearch(User profile){
        profile.getLargeFamilyType();

        List<String> advantagesCode = new ArrayList<>();

        // Añadir Familia numerosa (según los valores fijos del API devuelve General o Especial)
        // La indicación del tipo de FN se devuelve en un 1 o 2 (General o Especial)
        String largeFamilyType = profile.getLargeFamilyType();
        // An empty type and an empty zone add no codes. With neither set, the loop below changes
        // nothing and no refresh happens.
        if (!StringUtils.isEmpty(largeFamilyType)){
            if (largeFamilyType.equals(new String("1"))){
                advantagesCode.add(new String("G"));
            } else
            if (largeFamilyType.equals(new String("2"))){
                advantagesCode.add(new String("E"));
            }
        }

        // Añadir zona de residencia
        String residentZone = profile.getResidentZone();
        if (!StringUtils.isEmpty(residentZone)){
            advantagesCode.add(residentZone);
        }

        // Copiar las ventajas del perfil al search (cuando coincidan, el resto se dejaran como estan)
        boolean applied = false;

        // Each profile code is compared with every advantage in every group, and a match moves
        // that group's selection to its index. For example, code E against a group holding [N, G,
        // E] selects position 2. If two codes match in one group, the later code's match wins. The
        // map is non-null here because setAdvantages always runs before this on the only path that
        // reaches it.
        for (String advantageCode : advantagesCode){
            for (String keyId : search.getAdvantages().keySet()){
                Group<Advantage> groupAdvantages = search.getAdvantages().get(keyId);
                for (int i = 0; i < groupAdvantages.size(); i++){
                    if (groupAdvantages.get(i).getCode().equals(advantageCode)){
                        groupAdvantages.setSelectedPosition(i);
                        applied = true;
                    }
                }
            }
        }

        // The form is refreshed only if some selection moved. It is looked up by tag, so it has to
        // be the fragment goHome added.
        if (applied){
            this.findFragmentByTag(BookingSearchFragment.class, "BookingSearchFragment").refreshView();
        }
    }

    /**
     * Refreshes the drawer's recent routes, purges redeemed coupons, configures the favourite star
     * for the current login state and rebinds the drawer entries.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRecentFavouriteRoutes();


        //Eliminación de cupones viejos, orientado a la lista simple de cupones
        UtilsSupplier.fetchRedeemedCoupons(new BaseCommListener() {
            @Override
            public void onCommSuccess(Object data) {
                // Coupons the server reports as redeemed are removed from the local coupon list.
                // An empty or null answer does nothing.
                List<Coupon> couponsViejos = (List<Coupon>) data;
                if(!CollectionUtils.isEmpty(couponsViejos)){
                    UtilsSupplier.removeCouponList(couponsViejos, HomeBreakdownActivity.this, null);
                }
            }
        });



        //Configuración del botón de ruta favorita
        favButton = (CheckBox)findViewById(R.id.favourite_star);
        if(favButton!=null) {
            if(Session.existToken()){
                favButton.setEnabled(true);
                favButton.setButtonDrawable(R.drawable.selector_star);
                // The checked state is restored from FavoriteRouteDataSupplier.alias before the
                // listener is attached, so restoring it does not open the name dialog.
                favButton.setChecked(false);
                if(FavoriteRouteDataSupplier.alias != null){
                    favButton.setChecked(true);
                }
                favButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Checking the star opens the name dialog only when an outward route is
                        // chosen. Otherwise the star unchecks itself, which fires this listener
                        // again with false and clears the alias, and an error is shown. Unchecking
                        // it by hand also clears the alias.
                        if(b){
                            if(search.hasRoute(Journey.Direction.OUTWARD)){
                        FavouriteRouteNameDialogFragment fragment = FavouriteRouteNameDialogFragment.newInstance(getString(R.string.action_bar_title_favourite_routes));
                        fragment.setOnDismissListener(HomeBreakdownActivity.this);
                        fragment.show(getSupportFragmentManager(), "FavouriteRouteNameDialogFragment");}else{
                            compoundButton.setChecked(false);
                            AlertError.showErrorMessage(HomeBreakdownActivity.this,R.string.save_favorite_route_error,true);
                            }
                        }else{
                            FavoriteRouteDataSupplier.alias = null;
                        }
                    }
                });
            }else{
                // Logged out: the star is disabled with a different drawable, and no listener is
                // set here.
                favButton.setEnabled(false);
                favButton.setButtonDrawable(R.drawable.img_favorito_disabled);
            }
        }
        checkLogin();
    }


    /**
     * Opens the saved bookings screen only when the flag is set, and clears the flag first so this
     * runs once. The server list is fetched, passed through updateSavedBookings and shown. If the
     * update fails, the fetched list is shown instead; if the fetch fails, the fragment gets null.
     * The edit button appears only for a non-empty list.
     */
    private void showSavedBookings (){
        if(showSavedBookings){
            showSavedBookings = false;
            final SavedBookingsFragment fragment  = findFragmentByTag(SavedBookingsFragment.class, "SavedBookingsFragment");
            editableListFragment = fragment;
            fragment.setCallbacksListener(HomeBreakdownActivity.this);
            stackFragment(fragment, getString(R.string.action_bar_title_saved_bookings), "SavedBookingsFragment", STACK_FRAGMENT_ACTION_REPLACE);

            UserInfoSupplier.fetchSavedBookings(new BaseCommListener() {

                @Override
                public void onCommSuccess(Object data) {
                    final List<RecordedBooking> savedBooksList = (List<RecordedBooking>) data;
                    UserInfoSupplier.updateSavedBookings(savedBooksList, new BaseCommListener() {
                        private void setSavedBookingsList (List<RecordedBooking> savedBookingsList){
                            fragment.setBookingList(savedBookingsList);
                            if(savedBookingsList.size() > 0){
                                showEditButton();
                            }
                        }
                        @Override
                        public void onCommSuccess(Object data) {
                            setSavedBookingsList((List<RecordedBooking>) data);
                        }
                        @Override
                        public void onCommError(int errorCode, String errorDescription) {
                            setSavedBookingsList(savedBooksList);
                        }
                    });
                }

                @Override
                public void onCommError(int errorCode, String errorDescription) {
                    fragment.setBookingList(null);
                }
            });

        }
    }

    /**
     * Detached so that setChecked calls made while the activity is paused, such as those in
     * onNewIntent, do not open the dialog. onResume attaches a new listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        favButton.setOnCheckedChangeListener(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rebuilds the screen state from the new intent. The search comes from
        // "__extra_booking_search" or is new, favourite orders are copied into it, the buy type is
        // read, and the stack is reset to the form before saved bookings may be opened. The order
        // matters: copyOrderToSearch writes into the search assigned just before it.
        super.onNewIntent(intent);


        // Buy-again path: back out of the current screen, then relaunch with the carried orders.
        // loadFavoriteOrder starts a new intent instead of changing state here, and the rest of
        // this method still runs for the current intent.
        if(intent.hasExtra(HomeBreakdownActivity.EXTRA_FROM_BUY_AGAIN) && intent.getBooleanExtra(HomeBreakdownActivity.EXTRA_FROM_BUY_AGAIN, false)) {
            onBackPressed();
            loadFavoriteOrder((ArrayList) intent.getSerializableExtra("__extra_favorite_route"), BookingSummaryFavoriteRouteFragment.BuyType.SAVED_BOOKNIG);
        }

        // The search reset here is assigned again below in any case. What this branch adds is
        // clearing the favourite alias and unchecking the star.
        if(intent.hasExtra("__extra_clean_home") && intent.getBooleanExtra("__extra_clean_home", false)) {
            search = new BookingSearch();
            FavoriteRouteDataSupplier.alias = null;
            favButton.setChecked(false);

        }

         search =(BookingSearch) (intent.hasExtra("__extra_booking_search") ?
                intent.getSerializableExtra("__extra_booking_search") : new BookingSearch());
        // Orders from a favourite or saved booking are kept so startSearch can pass them on.
        // Without the extra the field is cleared, so an earlier order is not reused.
        if (intent.hasExtra("__extra_favorite_route")){
            this.orderListFavoriteRoute = (List<Order>) intent.getSerializableExtra("__extra_favorite_route");
            copyOrderToSearch();
        } else {
            orderListFavoriteRoute = null;
        }
        if (intent.hasExtra("__extra_buy_type")){

            // The buy type travels as its enum ordinal, written by loadFavoriteOrder. Only
            // SAVED_BOOKNIG's ordinal maps back to SAVED_BOOKNIG; every other value becomes
            // FAVORITE. Without the extra, buyType keeps its previous value.
            int buyType = intent.getIntExtra("__extra_buy_type", 0);

            if(buyType == BookingSummaryFavoriteRouteFragment.BuyType.SAVED_BOOKNIG.ordinal())
                this.buyType = BookingSummaryFavoriteRouteFragment.BuyType.SAVED_BOOKNIG;
            else
                this.buyType = BookingSummaryFavoriteRouteFragment.BuyType.FAVORITE;
        }

        // showSavedBookings runs after clearFragmentStack, so the saved bookings screen is pushed
        // on top of a fresh search form.
        this.showSavedBookings = intent != null && intent.getBooleanExtra(HomeBreakdownActivity.EXTRA_OPEN_SAVED_BOOKINGS, false);
        clearFragmentStack();
        showSavedBookings();

    }

    /**
     * Procede a copiar los datos de un Booking actual hacia el objeto de seleccion de busqueda
     * ( Aplicable cuando se cargan reservas desde un favorito o reserva guardada )
     */
    private void copyOrderToSearch () {
        // Rebuilds search from each order's booking. Routes are looked up locally by origin and
        // destination, and advantages are reloaded for that route in the current language and
        // selected where they match the order's ticket codes. Dates are taken only if still in the
        // future, and passenger and vehicle counts come from the outward locators. Every order
        // writes into the same search, so a later order's values replace an earlier one's.
        for (Order order : orderListFavoriteRoute) {

            Booking bookingFavRoute = order.getBooking();

            if (bookingFavRoute.hasJourney(Journey.Direction.OUTWARD)) {
                Journey journeyOutward = bookingFavRoute.getJourney(Journey.Direction.OUTWARD);
                // Añadir la información del origen y destino en la búsqueda (buscar la ruta correspondiente)
                if (journeyOutward.getRoute() != null) {
                    // The saved route object is not used directly; the matching route is fetched
                    // from the local journey data by its origin and destination.
                    Route routeOutward = JourneyLoader.getRoute(journeyOutward.getRoute().getOrigin(), journeyOutward.getRoute().getDestination());
                    search.setRoute(Journey.Direction.OUTWARD, routeOutward);

                    //Ventajas
                    Map<String, Group<Advantage>> advantageMap = CommonDataLoader.getAdvantages(Settings.getLanguageCode(), routeOutward);
                    search.setAdvantages(advantageMap);

                    // Every advantage code on every accommodation of every outward ticket is
                    // matched against all groups. A match sets that group's selection, so with
                    // several matches in one group the last one seen wins.
                    for (Locator locator : order.getLocators(Journey.Direction.OUTWARD)) {
                        for (Ticket t : locator.getTickets())
                            for (Accommodation a : t.getDistribution().getAccommodations()) {
                                if (a.getAdvantages()!=null) {
                                    for (Advantage adv : a.getAdvantages()) {
                                        for (String keyId : search.getAdvantages().keySet()) {
                                            Group<Advantage> groupAdvantages = search.getAdvantages().get(keyId);
                                            for (int i = 0; i < groupAdvantages.size(); i++) {
                                                if (groupAdvantages.get(i).getCode().equals(adv.getCode())) {
                                                    groupAdvantages.setSelectedPosition(i);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }
                // Establecer la fecha (verificar la fecha no sea inferior a hoy) en esta misma búsqueda
                if (journeyOutward.getSchedule() != null
                        && journeyOutward.getSchedule().getDeparture().getTime() > new Date().getTime()) {
                    // Past dates are skipped. For example, an order whose outward departure was
                    // yesterday leaves the search without an outward date, so onSearch rejects it
                    // until the user picks one.
                    search.setDate(Journey.Direction.OUTWARD, journeyOutward.getSchedule().getDeparture());
                }
                // Fijar límites de edades (establecer números de pasajeros más adelante a traves de su locator respectivo)
                Passenger.Type.updateLimits(journeyOutward.getRoute());
            }

            // The return journey repeats the outward steps, and its advantage map replaces the
            // outward one set above. Without a return journey the search becomes one-way.
            if (bookingFavRoute.hasJourney(Journey.Direction.RETURN)) {
                Journey journeyReturn = bookingFavRoute.getJourney(Journey.Direction.RETURN);
                // Añadir la información del origen y destino en la búsqueda (buscar la ruta correspondiente)
                if (journeyReturn.getRoute() != null) {
                    Route routeReturn = JourneyLoader.getRoute(journeyReturn.getRoute().getOrigin(), journeyReturn.getRoute().getDestination());
                    search.setRoute(Journey.Direction.RETURN, routeReturn);

                    //Ventajas
                    Map<String, Group<Advantage>> advantageMap = CommonDataLoader.getAdvantages(Settings.getLanguageCode(), routeReturn);
                    search.setAdvantages(advantageMap);

                    for (Locator locator : order.getLocators(Journey.Direction.OUTWARD)) {
                        for (Ticket t : locator.getTickets())
                            for (Accommodation a : t.getDistribution().getAccommodations()) {
                                if (a != null && a.getAdvantages()!=null) {
                                    for (Advantage adv : a.getAdvantages()) {
                                        for (String keyId : search.getAdvantages().keySet()) {
                                            Group<Advantage> groupAdvantages = search.getAdvantages().get(keyId);
                                            for (int i = 0; i < groupAdvantages.size(); i++) {
                                                if (groupAdvantages.get(i).getCode().equals(adv.getCode())) {
                                                    groupAdvantages.setSelectedPosition(i);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }
                // Establecer la fecha (verificar la fecha no sea inferior a hoy) en esta misma búsqueda
                if (journeyReturn.getSchedule() != null
                        && journeyReturn.getSchedule().getDeparture().getTime() > new Date().getTime()) {
                    search.setDate(Journey.Direction.RETURN, journeyReturn.getSchedule().getDeparture());
                }

            } else {
                search.setType(BookingSearch.Type.ONE_WAY);
            }
            // The adult count is reset first, then each outward locator's adult, child and baby
            // counts are added. For example, two locators with 2 and 1 adults give 3 adults.
            search.setPassengerCount(Passenger.Type.ADULT, 0);

            for (Locator locator : order.getLocators(Journey.Direction.OUTWARD)) {
                search.setPassengerCount(Passenger.Type.ADULT, search.getPassengerCount(Passenger.Type.ADULT) + locator.getPassengerCount(Passenger.Type.ADULT));
                search.setPassengerCount(Passenger.Type.CHILD, search.getPassengerCount(Passenger.Type.CHILD) + locator.getPassengerCount(Passenger.Type.CHILD));
                search.setPassengerCount(Passenger.Type.BABY, search.getPassengerCount(Passenger.Type.BABY) + locator.getPassengerCount(Passenger.Type.BABY));

                // Vehicles are replaced, not merged: the last outward locator that has any
                // vehicles sets the list.
                if (locator.getVehicleCount() > 0){
                    search.setVehicles(locator.getVehicles());
                }


            }


        }
    }



    /**
     * On the search form, back finishes the activity with RESULT_OK. Elsewhere the result depends
     * on the current fragment's tag. The other-bookings form and the booking summary pop one level
     * and restore the menu button and drawer; any other screen resets the stack to the search
     * form.
     */
    @Override
    public void onBackPressed() {

        if(isInHome){
            setResult(RESULT_OK);
            finish();
        }else {
            switch (getCurrentFragmentTag()) {

                case "CheckInOtherBookingsFragment":
                    super.onBackPressed();
                    showMenuButton();
                    setEnableDrawer(true);
                    setActionBarTitle(getString(R.string.check_in));
                    break;
                // After the summary is popped, the screen beneath decides the title. If that
                // screen is saved bookings, its list is also fetched again.
                case "BookingSummaryFavoriteRouteFragment":
                    super.onBackPressed();
                    showMenuButton();
                    setEnableDrawer(true);
                    // Devolver al titulo de menu
                    if(getCurrentFragmentTag().equals("SavedBookingsFragment")) {
                        setActionBarTitle(getString(R.string.action_bar_title_my_travels));
                        fetchSavedBooks((SavedBookingsFragment)getCurrentFragment());

                    }
                    else
                        setActionBarTitle(getString(R.string.action_bar_title_favourite_routes));
                    break;

                default:
                    clearFragmentStack();
                    break;
            }
        }
    }

    //endregion


    //region ================================//Lógica interna//====================================

    private void openSocialNetworkBrowser(String url) {
        // Opens the URL with whatever app handles ACTION_VIEW for it; SocialNetworkClickListener
        // calls this.
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        startActivity(browser);
    }


    /**
     * A new adapter is built on each success, replacing the old one. On any error the drawer list
     * is hidden.
     */
    protected void updateRecentFavouriteRoutes() {
        UserInfoSupplier.fetchRecentFavouriteRoutes(new BaseCommListener() {
            @Override
            public void onCommSuccess(Object data) {
                homeFavouriteRoutesList.setVisibility(View.VISIBLE);
                List<BookingSearch> recentFavouriteRoutesList = (List<BookingSearch>) data;
                adapter = new HomeFavouriteRoutesAdapter(HomeBreakdownActivity.this,recentFavouriteRoutesList);
                homeFavouriteRoutesList.setAdapter(adapter);
            }

            @Override
            public void onCommError(int errorCode, String errorDescription) {
                homeFavouriteRoutesList.setVisibility(View.GONE);

            }
        });
    }

    //Busca el fragmento por tag en el FragmentManager o crea uno nuevo de la clase dada
    private <T extends Fragment> T findFragmentByTag(Class<T> baseClass, String tag){
        // Reuses the fragment the FragmentManager holds under the tag, or creates one through the
        // public no-argument constructor. The cast is unchecked, so a tag held by a fragment of
        // another class fails with ClassCastException at the caller. If reflection fails, the
        // stack trace is printed and null is returned.
        FragmentManager fragmentManager = getSupportFragmentManager();

        T fragment = (T)fragmentManager.findFragmentByTag(tag);
        if(fragment == null){
            Settings.logDebug("Fragmet " + tag + " not found. Creating new one");
            try {
                fragment = baseClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            Settings.logDebug("Fragment " + tag + " founded.");
        }
        return fragment;
    }

    //Mostrar componente HOME "Reservas"
    private void goHome(){
        // Builds a new form each time instead of reusing one, and adds no back-stack entry. The
        // form is therefore the bottom layer that clearFragmentStack pops back to.
        isInHome = true;
        BookingSearchFragment fragment = new BookingSearchFragment();
        fragment.setCallbacksListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_frame_content, fragment, "BookingSearchFragment")
                .commit();
    }

    /**
     * Loads in two steps. First the locators returned by GetUserBooking arrive; then the check-in
     * screen is shown and filled with the locally saved bookings that have at least one of those
     * locators. The screen opens only once the first request answers. On its error a generic
     * message is shown and the screen does not change.
     */
    private void goChecking(){
        NetworkManagerNewApi.addToRequestQueue(new CustomJsonArrayRequest(URLList.getUrlEndpointNewApi("/v1/User/GetUserBooking")
                , new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                final List<String> checkinBookingList = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject resultCheckin = response.getJSONObject(i);
                        // A malformed element is skipped, and the rest are still read.
                        checkinBookingList.add(resultCheckin.optString("locator"));
                    } catch (JSONException e) {
                        if (Settings.isDebugMode())
                            e.printStackTrace();
                    }
                }
                // The check-in screen becomes the editable fragment, so the edit and done buttons
                // act on it.
                SalesforceTagsManager.addTagStatic("Checkin");
                final CheckInFragment fragment = findFragmentByTag(CheckInFragment.class, "CheckInFragment");
                editableListFragment = fragment;
                fragment.setCallbacksListener(HomeBreakdownActivity.this);
                stackFragment(fragment, getString(R.string.action_bar_title_checkin), "CheckInFragment", STACK_FRAGMENT_ACTION_REPLACE);

                UserInfoSupplier.fetchSavedBookings(new BaseCommListener() {
                    @Override
                    public void onCommSuccess(Object data) {
                        final List<RecordedBooking> savedBooksList = (List<RecordedBooking>) data;
                        List<RecordedBooking> tempBookingListSaved = new ArrayList<>();

                        for (RecordedBooking booking : savedBooksList) {
                            // Outward and return locators go into one set, and the break stops at
                            // the first match, so a booking is added at most once. For example, a
                            // booking with locators X and Y is kept if the server list holds
                            // either of them.
                            Set<Locator> locatorSet = new HashSet<>();
                            locatorSet.addAll(booking.getLocators(Journey.Direction.OUTWARD));
                            locatorSet.addAll(booking.getLocators(Journey.Direction.RETURN));
                            for (Locator locator : locatorSet) {
                                if (checkinBookingList.contains(locator.getCode())) {
                                    tempBookingListSaved.add(booking);
                                    break;
                                }
                            }
                        }
                        final List<RecordedBooking> filteredList = tempBookingListSaved;
                        UserInfoSupplier.updateSavedBookings(filteredList, new BaseCommListener() {
                            private void setSavedBookingsList(List<RecordedBooking> savedBookingsList) {
                                fragment.setBookingList(savedBookingsList);
                            }
                            @Override
                            public void onCommSuccess(Object data) {
                                setSavedBookingsList((List<RecordedBooking>) data);
                            }
                            @Override
                            public void onCommError(int errorCode, String errorDescription) {
                                // If the update fails, the filtered list is shown.
                                setSavedBookingsList(filteredList);
                            }
                        });
                    }
                    @Override
                    public void onCommError(int errorCode, String errorDescription) {
                        fragment.setBookingList(null);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error text is only logged; the user sees a generic message.
                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                AlertError.showErrorMessage(HomeBreakdownActivity.this
                        , R.string.error_generic_operation, true);
            }
        }));
    }

    //Agrega un fragmento al contenedor dado una acción a realizar
    private void stackFragment(Fragment fragment, String title, String tag, int action){

        // The state changes happen before the transaction. The activity leaves home, closes the
        // drawer, drops the edit button (list screens show it again once loaded) and hides the
        // star, which belongs only to the search form.
        isInHome = false;

        drawer.closeDrawer(Gravity.LEFT);
        hideEditButton();
        this.setActionBarTitle(title);

        favButton.setVisibility(View.GONE);

        // Both actions run the same transaction: replace the container's fragment and push an
        // entry named by the tag, so back returns to the previous screen. An action outside these
        // two commits nothing.
        if (STACK_FRAGMENT_ACTION_ADD == action){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        } else if (STACK_FRAGMENT_ACTION_REPLACE == action){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    //Limpiar fragmentos para regresar hacia Inicio "Reservas"
    private void clearFragmentStack(){
        // Restores the home state before popping: the logo, no edit button, and the star visible
        // if onResume has already found it. popBackStackImmediate with a null name and
        // POP_BACK_STACK_INCLUSIVE pops every entry at once, then goHome replaces what is left
        // with a new form.
        isInHome = true;
        showActionBarLogo();
        hideEditButton();
        if(favButton != null)
        favButton.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        goHome();
    }

    /**
     * Mostrar el botón de menú
     */
    protected void showMenuButton() {
        // Toggles the drawer from the left action bar button. Unlike setEnableDrawer(true), it
        // does not change the drawer's lock mode.
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_menu, new ActionBarHandler() {
            @Override
            public void handleClick(View v) {
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

    }

    /**
     * Shows the edit button; its handler starts the swap to the done button.
     */
    protected void showEditButton() {
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_edit, editHandler);
    }

    /**
     * Clears the right action bar slot. It leaves editableListFragment's edit mode as it was.
     */
    protected void hideEditButton() {
        setActionBarView(ActionBarPosition.RIGHT, null, null);
    }

    //Habilitar botón del menú
    private void setEnableDrawer(boolean state){
        // true restores the menu button and unlocks the drawer. false shows a back button that
        // calls onBackPressed and locks the drawer closed; that is used while the other-bookings
        // form is open.
        if(state){
            setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_menu, new ActionBarHandler() {
                @Override
                public void handleClick(View v) {
                    if (drawer.isDrawerOpen(Gravity.LEFT)) {
                        drawer.closeDrawer(Gravity.LEFT);
                    } else {
                        drawer.openDrawer(Gravity.LEFT);
                    }
                }
            });
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else{
            setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, new ActionBarHandler() {
                @Override
                public void handleClick(View v) {
                    onBackPressed();
                }
            });
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Hands the orders back to this activity through a new intent instead of changing state
     * directly. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of this
     * activity in the task. The list is sent as a serializable ArrayList and the buy type as its
     * ordinal, which onNewIntent decodes.
     */
    public void loadFavoriteOrder (List<Order> _orderListFavoriteRoute, BookingSummaryFavoriteRouteFragment.BuyType _buyType ){
        Intent intent = new Intent(this,HomeBreakdownActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("__extra_favorite_route",(ArrayList) _orderListFavoriteRoute);
        intent.putExtra("__extra_buy_type",_buyType.ordinal());
        startActivity(intent);

    }

    //Deshabilita la FavRoute cuando hay una modificación de datos de la busqueda de inicio
    private void disableFavStart(){
        // Acts only when the star exists and is enabled, which happens only when logged in. It
        // then unchecks the star and clears the alias, so the edited search is no longer tied to a
        // saved favourite.
        if (favButton!=null){
            if(favButton.isEnabled()) {
                favButton.setChecked(false);
                FavoriteRouteDataSupplier.alias = null;
            }
        }
    }
    //endregion


    //region ================================//INICIO_Callbacks de BookingSearchFragment//====================================

    @Override
    public void onTypeChanged(BookingSearch.Type newType) {
        // The form's change is written into search, then the form redraws from it. The date and
        // amount callbacks below follow the same pattern.
        search.setType(newType);
        BookingSearchFragment fragment = findFragmentByTag(BookingSearchFragment.class, "BookingSearchFragment");
        fragment.refreshView();
    }

    @Override
    public void onRouteRequested(final Journey.Direction direction) {
        // For the return leg the outward route is passed; for the outward leg, null. The result
        // arrives in onActivityResult under REQUEST_ROUTE.
        Intent intent = new Intent(this, RouteSelectionActivity.class);
        intent.putExtra("__EXTRA_DIRECTION", direction);
        intent.putExtra("__EXTRA_ROUTE", (direction == Journey.Direction.OUTWARD) ? null : search.getRoute(Journey.Direction.OUTWARD));
        startActivityForResult(intent, REQUEST_ROUTE);
    }

    @Override
    public void onDateRequested(final Journey.Direction direction) {

        // The dialog gets two dates. The first is today for the outward leg, or for the return leg
        // the outward date if set, else today. The second is the leg's current date, or for a
        // return leg without one, the outward date. For example, an outward date of the 10th and
        // no return date give the return dialog the 10th for both.
        String title = getString(direction == Journey.Direction.OUTWARD ? R.string.booking_search_departure_date : R.string.booking_search_return_date);
        Route route = search.getRoute(direction);
        Date currentDate = search.getDate(direction);

        final DateSelectionFragment dialogCaldroidFragment = DateSelectionFragment.newInstance(
                title, route,
                ((direction == Journey.Direction.OUTWARD) ? new Date() : (search.hasDate(Journey.Direction.OUTWARD) ? search.getDate(Journey.Direction.OUTWARD) : new Date())),
                (currentDate == null && direction == Journey.Direction.RETURN) ? search.getDate(Journey.Direction.OUTWARD) : currentDate );

        dialogCaldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // A picked date goes straight into search, the dialog closes and the form redraws.
                // The change also unbinds the favourite.
                HomeBreakdownActivity.this.search.setDate(direction, date);
                dialogCaldroidFragment.dismiss();
                HomeBreakdownActivity.this.findFragmentByTag(BookingSearchFragment.class, "BookingSearchFragment").refreshView();
                disableFavStart();
            }
        });

        dialogCaldroidFragment.show(getSupportFragmentManager(), "TAG");
    }

    @Override
    public void onAmountChanged(Passenger.Type type, int amount) {
        // Same order as a date pick: store, redraw the form, unbind the favourite.
        search.setPassengerCount(type, amount);
        this.findFragmentByTag(BookingSearchFragment.class, "BookingSearchFragment").refreshView();
        disableFavStart();
    }

    @Override
    public void onVehiclesRequested() {
        // The adult count is sent along with the current vehicles, and the answer comes back under
        // REQUEST_VEHICLES.
        Intent intent = new Intent(this, VehicleSelectionActivity.class);
        intent.putExtra("__EXTRA_VEHICLES", search.getVehicles());
        intent.putExtra("__EXTRA_ADULT_COUNT", search.getPassengerCount(Passenger.Type.ADULT));
        startActivityForResult(intent, REQUEST_VEHICLES);
    }

    @Override
    public void onAdvantagesRequested() {
        // Without an outward route, or while the advantage map is still null or empty because
        // fetchAdvantages has not answered, an error is shown instead of opening the picker.
        if (!search.hasRoute(Journey.Direction.OUTWARD)) {
            this.showErrorMessage(R.string.error_booking_search_missing_departure_route);
        } else if (search.getAdvantages() == null || search.getAdvantages().isEmpty()) {
            this.showErrorMessage(R.string.error_booking_search_advantages);
        } else {
            Intent intent = new Intent(this, AdvantageSelectionActivity.class);
            intent.putExtra("__EXTRA_ROUTE", search.getRoute(Journey.Direction.OUTWARD));
            // The map is cast to HashMap so it can be put as a serializable extra; the picker
            // returns the whole map under REQUEST_ADVANTAGES.
            intent.putExtra("__EXTRA_ADVANTAGES", (HashMap)search.getAdvantages());
            startActivityForResult(intent, REQUEST_ADVANTAGES);
        }
    }

    @Override
    public void onPetInfoRequested() {
        // Shows the pet information page in a dialog fragment instead of a separate activity.
        WebViewFragment.newInstanceURL(UtilsSupplier.getPetInfoURL()).show(getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
    }

    @Override
    public void onSearch() {
        // Checks in this order: outward route, outward date, then, for a round trip, return route
        // and return date. The first missing one shows its own message and stops. For example, a
        // round trip with both outward fields set but no return date reports the missing return
        // date.
        if (!search.hasRoute(Journey.Direction.OUTWARD)) {
            this.showErrorMessage(R.string.error_booking_search_missing_departure_route);
        } else if (!search.hasDate(Journey.Direction.OUTWARD)) {
            this.showErrorMessage(R.string.error_booking_search_missing_departure_date);
        } else if (!search.isOneWay()) {
            if (!search.hasRoute(Journey.Direction.RETURN)) {
                this.showErrorMessage(R.string.error_booking_search_missing_return_route);
            } else if (!search.hasDate(Journey.Direction.RETURN)) {
                this.showErrorMessage(R.string.error_booking_search_missing_return_date);
            } else {
                startSearch();
            }
        } else {
            startSearch();
        }
    }

    /**
     * Clears the favourite star before leaving, sends the analytics and tag events, and passes the
     * search to journey selection together with any favourite orders loaded by onNewIntent.
     */
    private void startSearch () {

        disableFavStart();

        /***TAG ANALYTICS*/
        AnalyticsManager.sendEvent(this,search, "1");
        SalesforceTagsManager.addTagStaticSearchBooking(search);

        Booking modifySearch;
        // The search is converted to a Booking only to tag it; the next activity receives the
        // BookingSearch itself.
        modifySearch = Booking.fromBookingSearch(search);

        SalesforceTagsManager.addTagVariable(modifySearch,"buscada");

        Intent intent = new Intent(this, JourneySelectionActivity.class);
        intent.putExtra("__extra_booking_search", search);
        if (orderListFavoriteRoute!=null)
        {
            intent.putExtra("__extra_favorite_route", (ArrayList) orderListFavoriteRoute);
          }
        startActivity(intent);
    }

    //endregion //INICIO//


    //region ================================//INICIO_Callbacks de FavouriteRoutesFragment//====================================

    @Override
    public void onMakeBookingRequested() {
        // Starts over with a new search on the search form; clearFragmentStack repeats the logo
        // and edit-button steps.
        hideEditButton();
        showActionBarLogo();
        search = new BookingSearch();
        clearFragmentStack();
    }

    @Override
    public void onRoutesRequested() {
        hideEditButton();
        this.setActionBarTitle(R.string.action_bar_title_routes_schedules);
        // Unlike the drawer entry, this replaces the content directly. No back-stack entry is
        // added, and isInHome, the drawer and the star are left alone.
        RouteSelectionFragment fragment = findFragmentByTag(RouteSelectionFragment.class, "__ROUTE_SELECTION_ACTIVITY");
        fragment.setCallbacksListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_frame_content, fragment, "__ROUTE_SELECTION_ACTIVITY")
                .commit();
    }

    @Override
    public void onSearchSelected(Order order, int position) {
            //FAV ROUTES
            BookingSummaryFavoriteRouteFragment fragment = new BookingSummaryFavoriteRouteFragment();
            // The summary gets the order wrapped in a one-element list, plus its booking and
            // locators, in favourite-route mode. The custom back button restores the menu button,
            // the drawer and the favourite routes title before going back.
            fragment.setCallbacksListener(this);
            Bundle args = new Bundle();
            args.putSerializable("__args_mode", "__args_mode_favorite_route");

            List<Order> orderList = new ArrayList<Order>();
            orderList.add(order);
            args.putSerializable("__args_form_order", (ArrayList<Order>) orderList);
            args.putSerializable("__args_form_booking", order.getBooking());
            args.putSerializable("__args_form_departure_locators", (ArrayList<Locator>) order.getLocators(Journey.Direction.OUTWARD));
            args.putSerializable("__args_form_return_locators", (ArrayList<Locator>) order.getLocators(Journey.Direction.RETURN));

            fragment.setArguments(args);
            setActionBarTitle(R.string.booking_summary_title);
            setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, new ActionBarHandler() {
                @Override
                public void handleClick(View v) {
                    showMenuButton();
                    setEnableDrawer(true);
                    setActionBarTitle(R.string.action_bar_title_favourite_routes);
                    onBackPressed();

                }
            });
            stackFragment(fragment, getString(R.string.booking_summary_title),
                    "BookingSummaryFavoriteRouteFragment", STACK_FRAGMENT_ACTION_REPLACE);
         }
    //endregion //INICIO_Callbacks de FavouriteRoutesFragment//

    //region ================================//INICIO_Callbacks de SavedBookingsFragment//====================================

    @Override
    public void onBookingRequested() {
        hideEditButton();
        showActionBarLogo();
        startActivity(new Intent(this,HomeBreakdownActivity.class));
    }

    @Override
    public void onBookingSelected(RecordedBooking booking) {

        // Asks for saved bookings to reopen. onNewIntent replaces the flag from
        // EXTRA_OPEN_SAVED_BOOKINGS before showSavedBookings reads it.
        showSavedBookings = true;
        //FAV ROUTES
        Calendar yesterday = Calendar.getInstance();
        // The cutoff is two days before now. Later departures open the check-in details activity
        // with delete and buy enabled; earlier ones open the summary fragment in saved-booking
        // mode. For example, at noon on the 10th the cutoff is noon on the 8th, so a departure on
        // the 9th opens details and one on the 7th opens the summary.
        yesterday.setTime(new Date());
        yesterday.add(Calendar.DATE, -2);
        Date oneDayBefore = yesterday.getTime();
        //validacion si la reserva ya ocurrio, mostrar viaje, cuando se da a boletos
        if(booking.getBooking().getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture().getTime() > oneDayBefore.getTime()) {
            Intent intent = new Intent(this, CheckingDetailsActivity.class);
            intent.putExtra("__extra_booking", booking.getBooking());
            intent.putExtra("__EXTRA_DEPARTURE_LOCATORS", (ArrayList<Locator>)booking.getLocators(Journey.Direction.OUTWARD));
            intent.putExtra("__EXTRA_RETURN_LOCATORS", (ArrayList<Locator>)booking.getLocators(Journey.Direction.RETURN));
            intent.putExtra("__EXTRA_SUMMARY_TYPE", "DeleteBuyEnable");
            intent.putExtra("__EXTRA_RECORDED_BOOKING", booking);

            startActivity(intent);
        }
        else{
            BookingSummaryFavoriteRouteFragment fragment = new BookingSummaryFavoriteRouteFragment();
            fragment.setCallbacksListener(this);
            Bundle args = new Bundle();
            args.putSerializable("__args_mode", "__args_mode_saved_booking");
            args.putSerializable("__args_form_recorded_booking", booking);
            args.putSerializable("__args_form_booking", booking.getBooking());
            args.putSerializable("__args_form_departure_locators", (ArrayList<Locator>) booking.getLocators(Journey.Direction.OUTWARD));
            args.putSerializable("__args_form_return_locators", (ArrayList<Locator>) booking.getLocators(Journey.Direction.RETURN));

            fragment.setArguments(args);
            setActionBarTitle(R.string.booking_summary_title);
            setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, new ActionBarHandler() {
                @Override
                public void handleClick(View v) {
                    showMenuButton();
                    setEnableDrawer(true);
                    setActionBarTitle(R.string.action_bar_title_favourite_routes);
                    onBackPressed();

                }
            });
            // Added with STACK_FRAGMENT_ACTION_ADD, which stackFragment handles the same way as
            // REPLACE.
            stackFragment(fragment, getString(R.string.booking_summary_title),
                    "BookingSummaryFavoriteRouteFragment", STACK_FRAGMENT_ACTION_ADD);
        }
    }

    @Override
    public void onBookingSelected4Cheking(RecordedBooking booking) {
        // A selection in the check-in list always opens the details activity with delete and buy
        // disabled, and not for result.
        showSavedBookings = true;
        Intent intent = new Intent(this, CheckingDetailsActivity.class);
        intent.putExtra("__extra_booking", booking.getBooking());
        intent.putExtra("__EXTRA_DEPARTURE_LOCATORS", (ArrayList<Locator>)booking.getLocators(Journey.Direction.OUTWARD));
        intent.putExtra("__EXTRA_RETURN_LOCATORS", (ArrayList<Locator>)booking.getLocators(Journey.Direction.RETURN));
        intent.putExtra("__EXTRA_SUMMARY_TYPE", "DeleteBuyDisable");
        startActivity(intent);
    }

    @Override
    public void onBookingRemoved(final RecordedBooking booking) {
        // Pedir confirmación por dialogo (al recibir el click se llama a removeBooking() + actualizar favoritos)
        ConfirmOperationDialogFragment fragment = ConfirmOperationDialogFragment.newInstance(getString(R.string.saved_bookings_delete_message)
                , getString(R.string.generic_delete)
                , getString(R.string.generic_cancel));
        fragment.setOnDismissListener(new ConfirmOperationDialogFragment.OnDismissListener() {
            @Override
            public void onAccept() {
                // The account drops the booking's locators too, else the next refresh brings it
                // back. Both requests go with no listener; the local list is updated at once,
                // whatever the outcome.
                JSONArray locators = new JSONArray();
                for (Locator locator : booking.getLocators(Journey.Direction.OUTWARD)) locators.put(locator.getCode());
                for (Locator locator : booking.getLocators(Journey.Direction.RETURN)) locators.put(locator.getCode());
                try {
                    NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(com.android.volley.Request.Method.POST
                            , URLList.getUrlEndpointNewApi("/v1/User/DeleteBooking"), new JSONObject().put("Bookings", locators), null, null));
                } catch (JSONException e) {
                    Settings.logDebug(e.toString());
                }
                UserInfoSupplier.removeSavedBooking(booking, null);
                updateRecentFavouriteRoutes();
                // A return value of 0 hides the edit button.
                int elements = findFragmentByTag(SavedBookingsFragment.class, "SavedBookingsFragment").removeBooking(booking);
                if(elements == 0 ){
                    hideEditButton();
                }
            }
            @Override
            public void onCancel() {}
        });
        fragment.show(getSupportFragmentManager(), "ConfirmOperationDialogFragment");
    }

    //endregion //INICIO_Callbacks de SavedBookingsFragment//


    @Override
    public void onGoOtherBookingForm() {
        //Referencia al componente que llama al fragmento
        CheckInOtherBookingsFragment fragment = new CheckInOtherBookingsFragment();
        //Callback hacia esta Activity
        fragment.setCallbacksListener(this);
        // Pushed on top of the check-in screen; then the drawer is locked and the menu button
        // becomes a back button. The CheckInOtherBookingsFragment case in onBackPressed undoes
        // both.
        stackFragment(fragment, getString(R.string.check_in_other_bookings), "CheckInOtherBookingsFragment", STACK_FRAGMENT_ACTION_ADD);
        setEnableDrawer(false);
    }

    @Override
    public void onCouponRequested(final Coupon coupon) {
        // After confirmation the coupon is redeemed. Only a true result removes it from the
        // coupons screen, shows the confirmation and purges redeemed coupons again, the same
        // cleanup onResume runs.
        ConfirmOperationDialogFragment fragment = ConfirmOperationDialogFragment.newInstance(getString(R.string.discount_coupons_used_confirmation)
                , getString(R.string.discount_coupons_redeem)
                , getString(R.string.generic_return));
        fragment.setOnDismissListener(new ConfirmOperationDialogFragment.OnDismissListener() {
            @Override
            public void onAccept() {
                UtilsSupplier.redeemCoupon(coupon, HomeBreakdownActivity.this, new BaseCommListener() {
                    @Override
                    public void onCommSuccess(Object data) {
                        // The answer is unboxed to boolean, so it has to be a non-null Boolean.
                        boolean redeemed = (Boolean) data;
                        if(redeemed == true){
                            CouponsFragment fragment = findFragmentByTag(CouponsFragment.class, "CouponsFragment");
                            fragment.removeCoupon(coupon);
                            HomeBreakdownActivity.this.showErrorMessage(R.string.discount_coupons_redeemed_message);

                            //Eliminación de cupones viejos, orientado a la reserva de un cupón
                            UtilsSupplier.fetchRedeemedCoupons(new BaseCommListener() {
                                @Override
                                public void onCommSuccess(Object data) {
                                    List<Coupon> couponsViejos = (List<Coupon>) data;
                                    if(!CollectionUtils.isEmpty(couponsViejos)){
                                        UtilsSupplier.removeCouponList(couponsViejos, HomeBreakdownActivity.this,null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            @Override
            public void onCancel() {}
        });
        fragment.show(getSupportFragmentManager(), "ConfirmOperationDialogFragment");
    }



    //region ================================//Callbacks de RouteSelectionFragment//====================================

    @Override
    public void onRouteSelected(Route route) {
        // A selection on the routes screen opens the schedule screen for that route; the booking
        // search is not changed.
        Intent intent = new Intent(this, ScheduleSelectionActivity.class);
        intent.putExtra("__extra_selected_route", route);
        startActivity(intent);
    }

    //endregion //Callbacks de RouteSelectionFragment//

    //region ================================//Callbacks de FleetSelection//====================================

    @Override
    public void onShipSelected(Ship ship) {
        Intent intent = new Intent(HomeBreakdownActivity.this, ShipDetailsActivity.class);
        intent.putExtra("__EXTRA_SHIP", ship);
        startActivity(intent);
    }

    //endregion

    //region ================================//LegalConditions Callbacks//====================================

    @Override
    public void onPrivacyPolicyRequested() {
        // Each legal entry opens the same web view activity with a URL and a title from string
        // resources.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("__EXTRA_URL", this.getString(R.string.legal_warning_url));
        intent.putExtra("__EXTRA_TITLE", this.getString(R.string.privacy_policy_header_legal_warning));
        startActivity(intent);
    }

    @Override
    public void onTransportConditionsRequested() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // This URL is built by putting one string resource in front of the transport conditions
        // URL.
        intent.putExtra("__EXTRA_URL", this.getString(R.string.google_drive_pdf_visor_url) + this.getString(R.string.transport_conditions_url));
        intent.putExtra("__EXTRA_TITLE", this.getString(R.string.privacy_policy_header_transport_contract));
        startActivity(intent);
    }

    @Override
    public void onPrivacyPolicyConditionsRequested() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("__EXTRA_URL", this.getString(R.string.privacy_policy_conditions_url));
        intent.putExtra("__EXTRA_TITLE", this.getString(R.string.privacy_policy));
        startActivity(intent);
    }

    //endregion //LegalConditions Callbacks//

    //region ================================//Contact Callbacks//====================================


    @Override
    public void onTelephoneClicked(String telephone) {
        // Dialling needs CALL_PHONE. Without it the tap does nothing, and no permission request is
        // made here.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + telephone));

        // Sin permiso de llamada no se realiza la acción
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onEmailClicked(String email) {
        // message/rfc822 narrows the chooser to mail apps. The body starts empty and the subject
        // comes from resources.
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        Email.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.contact_mail_header));
        Email.putExtra(Intent.EXTRA_TEXT, "");
        Email.setType("message/rfc822");
        startActivity(Intent.createChooser(Email,this.getString(R.string.contact_mail_header)));
    }

    @Override
    public void onSocialNetworkClicked(String socialNetworkURL) {
        // Works like openSocialNetworkBrowser, for links the contact screen reports.
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(socialNetworkURL));
        startActivity(browser);
    }

    //endregion

    //region ================================//Callbacks para Favorite Routes//====================================


    @Override
    public void onAccept(String alias) {

        // An empty alias saves nothing and leaves the star checked with no alias set. A non-empty
        // one becomes the current alias, so the star stays checked on later resumes, and the
        // search is saved as a favourite.
        if(alias.length()>0) {
            FavoriteRouteDataSupplier.alias = alias;
            FavoriteRouteDataSupplier.saveFavourite(this, Booking.fromBookingSearch(search), alias,false);
        }

    }

    @Override
    public void onCancel() {
        // Unchecking fires the star's listener with false, which also clears the alias.
        favButton.setChecked(false);
    }

    @Override
    /**
     * CallBack desde la tabla de Ruta Favoritas
     * */
    public void onDeletedFavoriteRoute(Order order) {

        // Pops the summary first so that getCurrentFragment returns the favourite routes screen,
        // as the cast requires. Then the deleted route loses its tag and leaves the list.
        onBackPressed();
        SalesforceTagsManager.removeTagVariable(order.getBooking());
        FavouriteRoutesFragment favouriteRoutesFragment = (FavouriteRoutesFragment)getCurrentFragment();
        favouriteRoutesFragment.removeReload(order);

    }

    //endregion

    @Override
    public void buyAgainOrder(List<Order> order, BookingSummaryFavoriteRouteFragment.BuyType buyType) {
        // regresar a home y reservar
        onBackPressed();
        // The first back press pops the summary. This second one leaves the list beneath it, which
        // onBackPressed resets to the form. Then loadFavoriteOrder relaunches with the orders.
        onBackPressed();
        loadFavoriteOrder(order, buyType);
    }

    @Override
    public void onDeleteSavedBooking(RecordedBooking recordedBooking) {
        // Pops the summary so that the saved bookings screen is current, as the cast requires.
        onBackPressed();
        SavedBookingsFragment savedBookingsFragment = (SavedBookingsFragment)getCurrentFragment();
        savedBookingsFragment.removeReload(recordedBooking);
    }


    @Override
    public void onExteralBookingSucces() {
        // Two back presses leave the other-bookings form and the check-in screen, returning to the
        // search form, before goChecking requests the list again. The dialog is dismissed as soon
        // as that request is queued.
        MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.show();
        onBackPressed();
        onBackPressed();
        goChecking();
        progressDialog.dismiss();
    }

    /***
     * CheckIn SuccessFully
     */
    @Override
    public void onCheckingSucces(String request) {
        // Opened for result so that a RESULT_FIRST_USER answer reloads check-in; the failure
        // variant below is not opened for result.
        Intent intent = new Intent(this, CheckingDetailsActivity.class);
        intent.putExtra("__EXTRA_EXTERNAL_BOOKING_SUCCES", request);
        intent.putExtra("__EXTRA_SUMMARY_TYPE", "DeleteBuyDisable");
        startActivityForResult(intent, REQUEST_CHECKING_DETAILS);
    }

    /***
     * CheckIn Failed request
     */
    @Override
    public void onCheckingFail(String request) {
        Intent intent = new Intent(this, CheckingDetailsActivity.class);
        intent.putExtra("__EXTRA_EXTERNAL_BOOKING_FAIL", request);
        intent.putExtra("__EXTRA_SUMMARY_TYPE", "DeleteBuyDisable");
        startActivity(intent);
    }
    //endregion

    @Override
    public void onPageCloudSelected(String url) {
        // The URL is passed under the extra "_x", which CloudPageActivity must read under the same
        // key.
        Intent intent = new Intent(this,CloudPageActivity.class);
        intent.putExtra("_x",url);
        startActivity(intent);
    }

    /**
     * Binds one URL to a click, so the four social icons share one listener class.
     */
    private class SocialNetworkClickListener implements View.OnClickListener {
        private String socialNetworkURL = null;

        public SocialNetworkClickListener(String socialNetworkURL) {
            super();
            this.socialNetworkURL = socialNetworkURL;
        }

        @Override
        public void onClick(View view) {
            openSocialNetworkBrowser(socialNetworkURL);
        }
    }

    /**
     * Loads saved bookings in a chain. Local saved bookings give a map from each locator code to
     * its order number, and GetProfile refreshes the session user and lists the account's
     * locators. GetBooking loads those bookings, and each becomes a stored Order in its own
     * RecordedBooking. The list is sorted, neighbours with the same order number are merged, and
     * updateSavedBookings gives the final list. A failure anywhere in the chain shows null, except
     * a failed update, which falls back to the local list.
     */
    public void fetchSavedBooks (final SavedBookingsFragment fragment) {
        UserInfoSupplier.fetchSavedBookings(new BaseCommListener() {

            @Override
            public void onCommSuccess(Object data) {
                final List<RecordedBooking> savedBooksList = (List<RecordedBooking>) data;

                final Map<String, String> mapBookingOrder = new HashMap<>();
                for (RecordedBooking savedBook : savedBooksList) {

                    for (Order order : savedBook.getOrders()){
                        Set<Locator> locatorSet2Map = new HashSet<>();
                        locatorSet2Map.addAll(order.getLocators(Journey.Direction.OUTWARD));
                        locatorSet2Map.addAll(order.getLocators(Journey.Direction.RETURN));
                        for (Locator locator: locatorSet2Map){
                            // Both directions go through one set, so a locator found in both is
                            // mapped once. A code seen in several orders keeps the last order's
                            // number.
                            mapBookingOrder.put(locator.getCode(),order.getNumber());
                        }
                    }

                }


                NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/User/GetProfile")
                    , null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            User profile = new User(response);
                            Session.setCurrentUser(profile);

                            // A non-empty Salesforce id on the refreshed profile becomes the
                            // contact key for tagging.
                            String salesforceId = Session.getCurrentUser().getIdSalesForce();
                            if (salesforceId != null && !(salesforceId.equals(""))) {
                                SalesforceTagsManager.changeContactKey(salesforceId);
                            }
                            JSONArray bookingsLocatorsList = response.getJSONArray("bookings");
                            List<RecordedBooking> recordedBookings = new ArrayList<>();
                            JSONArray arrayLocators = new JSONArray();
                            Set<Locator> locatorSet = new HashSet<>();
                            // Only the "locator" strings are kept. A missing key throws, and the
                            // catch below sets the list to null.
                            for (int m = 0; m < bookingsLocatorsList.length(); m++) {
                                String numLocator = bookingsLocatorsList.getJSONObject(m).getString("locator");
                            arrayLocators.put(numLocator);
                            }
                            JSONObject jsonLocators = new JSONObject();
                            jsonLocators.put("bookingNumbers", arrayLocators);
                            // The locators collected above are posted as the "bookingNumbers"
                            // array.
                            NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(com.android.volley.Request.Method.POST
                                    , URLList.constructURL("%1$s/Booking.svc/%2$s/v%3$d/GetBooking"), jsonLocators
                                    , new Response.Listener<JSONObject>() {
                                           @Override
                                           public void onResponse(JSONObject response) {
                                               try {
                                                   // "bookingData" comes inside the old envelope's "response".
                                                   // If absent, the generic catch below handles it.
                                                   JSONArray bookingDataList= response.optJSONObject("response").optJSONArray("bookingData");
                                                   List<RecordedBooking> loadedBooksList = new ArrayList<>();
                                                   for (int i = 0; i < bookingDataList.length(); i++) {
                                           try {
                                               JSONObject bookingInfo = bookingDataList.optJSONObject(i);
                                               // A booking that fails to parse is skipped and
                                               // logged; the others are still loaded.
                                               Order order1 = Order.orderFromBookingInfo(bookingInfo);

                                                // If the loaded order's number is a key in the
                                                // locator map, it is replaced by the order number
                                                // stored locally for that locator.
                                                if(mapBookingOrder.get(order1.getNumber())!=null){
                                                    order1.setNumber(mapBookingOrder.get(order1.getNumber()));
                                               }


                                               // Each loaded order is stored locally before it is
                                               // listed.
                                               SavedBookingsLoader.storeOrder(order1);
                                               RecordedBooking recordedBooking = new RecordedBooking();
                                               recordedBooking.addOrder(order1);
                                               loadedBooksList.add(recordedBooking);
                                            } catch (JSONException e) {
                                                if (Settings.isDebugMode())
                                                    e.printStackTrace();
                                                Settings.logDebug("Bad booking");
                                            }
                                        }
                                    // The merge below joins only neighbours, so it depends on the
                                    // order this sort produces.
                                    Collections.sort(loadedBooksList);


                         // Agrupar reservas consecutivas con el mismo número de pedido
                         for (int i=0;i<loadedBooksList.size()-1;i++){
                             // Compares each booking with the next by the first order's number,
                             // ignoring case. On a match the next booking's orders move into the
                             // current one, the next is removed, and i steps back so the same
                             // booking is compared with its new neighbour. For example, numbers
                             // [A, A, B] become [A with two orders, B] in one pass.
                             RecordedBooking booking1=loadedBooksList.get(i);
                             RecordedBooking booking2=loadedBooksList.get(i+1);
                             if(   booking1.getOrders() != null
                                     && booking2.getOrders() != null
                                     && booking1.getOrders().get(0).getNumber().equalsIgnoreCase(booking2.getOrders().get(0).getNumber()) ){
                                 booking1.addOrders(booking2.getOrders());
                                 loadedBooksList.remove(booking2);
                                 i=i-1;
                             }

                         }


                                           // The final list goes through updateSavedBookings. Its
                                           // answer is shown, or on error the local list read at
                                           // the start.
                                           UserInfoSupplier.updateSavedBookings(loadedBooksList, new BaseCommListener() {
                                           private void setSavedBookingsList (List<RecordedBooking> savedBookingsList){
                                               fragment.setBookingList(savedBookingsList);
                                               // The edit button is shown only for a non-empty list on screen.
                                               if (savedBookingsList.size() > 0 && fragment.isVisible()) showEditButton();
                                           }
                                           @Override
                                              public void onCommSuccess(Object data) {
                                                  setSavedBookingsList((List<RecordedBooking>) data);
                                              }
                                              @Override
                                              public void onCommError(int errorCode, String errorDescription) {
                                                  setSavedBookingsList(savedBooksList);
                                              }
                                                  });

                                              } catch (Exception e) {
                                                   if (Settings.isDebugMode())
                                                       e.printStackTrace();
                                                  fragment.setBookingList(null);

                                              }


                                               }
                                           }, new Response.ErrorListener() {
                                               @Override
                                               public void onErrorResponse(VolleyError error) {
                                                   fragment.setBookingList(null);

                                               }
                                           }));

                        } catch (JSONException e) {
                            if (Settings.isDebugMode())    {
                                e.printStackTrace();
                            }
                            fragment.setBookingList(null);

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.setBookingList(null);
                    }
                }));}

                    @Override
                    public void onCommError(int errorCode, String errorDescription) {
                        fragment.setBookingList(null);
                    }
                });
    }

    /**
     * Required by WhenReadyListener; for this activity's own registration, nothing is done once
     * the SDK is ready.
     */
    @Override
    public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("BookingSummary", "onRequestPermissionResult()");
        // The delegate handles the result when it returns true; otherwise the base activity does.
        if (permissionDelegate == null || !permissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
