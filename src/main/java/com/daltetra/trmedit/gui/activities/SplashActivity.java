/*
 * Loads shared startup data behind a progress bar, then sends the user to login or to home. The
 * chain runs in order: the common data fetch, checkFetchSuccess, the ports request, the prefix
 * request, exitSplash, and then either the login screen or a token refresh that opens home. The
 * three boolean fields gate the first step. The "_reg_loaded_db" setting is written only after
 * ports and prefixes both succeed, and it decides whether a failed first fetch stops the app with
 * an error or is tolerated. Every error listener and catch block later in the chain falls back to
 * LoginActivity.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.Realm.RealmManager;
import com.daltetra.trmedit.data.model.Prefix;
import com.daltetra.trmedit.gui.fragments.ErrorDialogFragment;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity  {

	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * fetchFinished and videoFinished must both be true before ports are fetched. fetchFailed
	 * overrides both and shows the error instead.
	 */
	private boolean fetchFinished = false;
	private boolean fetchFailed = false;
	private boolean videoFinished = false;
	/**
	 * Collects the parsed prefixes so they are stored in one call.
	 */
	private List<Prefix> prefixList = new ArrayList<>();
        
        /**
         * Non-null once the error dialog has been shown, so repeated failures add it only once.
         */
        private ErrorDialogFragment dialogFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared again when the user backs out or when a started activity returns a result.
		Settings.appIsRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_splash);
            
                fetchFailed = false;
		fetchFinished = false;
		// The video stays hidden and is marked finished from the start, so only the data fetch
		// gates moving on.
		videoFinished = true;
		progressBar = (ProgressBar)findViewById(R.id.splash_progressBar);
		videoView = (VideoView)findViewById(R.id.splash_video);
		videoView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
                
		/*
		We fetch basic data shared across any user / session
		*/
		CommonDataSupplier.updateStartupData(new BaseCommListener() {

			@Override
			public void onCommSuccess(Object response) {
				fetchFinished = true;
				fetchFailed = false;
				checkFetchSuccess();
			}

			@Override
			public void onCommError(int errorCode, String message) {
				fetchFinished = true;
				// A failed fetch is fatal only if the database has never been loaded. After one
				// full successful startup, a failure still continues to the ports request.
				fetchFailed = !Settings.getRegisterBoolean("_reg_loaded_db", false);
				checkFetchSuccess();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a started activity ends the splash and marks the app as not running.
		Settings.appIsRunning = false;
		finish();
	}

	@Override
	public void onBackPressed() {
		Settings.appIsRunning = false;
		super.onBackPressed();
	}
	
	private void checkFetchSuccess() {
		if(fetchFailed) {
			// Keeps a second failure callback from stacking another dialog.
			if (dialogFragment == null) {
                            showError();
			}
		} else if(fetchFinished && videoFinished){
			fetchPorts();
		}
	}
        
        private void showError() {
            dialogFragment = ErrorDialogFragment.newInstance(getString(R.string.error_first_common_data_failed));
            // Dismissing the error closes the splash, which ends startup.
            dialogFragment.setOnDismissListener(() -> finish());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialogFragment, "ErrorDialogFragment");
            // The fetch callback can arrive after the activity state is saved, where a plain
            // commit would throw; allowing state loss avoids that.
            ft.commitAllowingStateLoss();
            progressBar.setVisibility(View.GONE);
        }

	private void exitSplash() {
            // Set only here, after ports and prefixes are stored, so later startups tolerate a
            // failed common data fetch.
            Settings.setRegisterBoolean("_reg_loaded_db", true);
            if (!Session.existToken()) {
                startLoginActivity();
            } else {
                doAutoLogin();
            }
	}

	/*
 	GET /v1/Ports
 	*/
	private void fetchPorts() {
		// Stores the "puertos" array and then fetches prefixes. optJSONArray yields null when the
		// key is absent, and that null goes to storePorts.
		CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
			Request.Method.GET, URLList.getUrlEndpointNewApi("/v1/Ports"), new JSONObject(),
			(Response.Listener<JSONObject>) response -> {
				JSONArray json = response.optJSONArray("puertos");
				RealmManager.storePorts(json);
				fetchPrefix();
			}, 
			new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					startLoginActivity();
				}
			});
		// Add the request to the RequestQueue.
		NetworkManagerNewApi.addToRequestQueue(jsObjRequest);
	}

        private void fetchPrefix() {
            CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
            	URLList.getUrlEndpointNewApi("/v1/Prefix"), null, (Response.Listener<JSONObject>) response -> {
                    try {
                        JSONArray json = response.getJSONArray("prefixs");
                        for(int i = 0; i < json.length(); i++) {
                            JSONObject prefixJson = json.getJSONObject(i);
                            String countryCode = prefixJson.getString("codigoPais");
                            String prefijo;
                            try {
                                // Numeric prefixes are zero-padded to four digits, so "34" becomes
                                // "0034". A value that Integer.valueOf rejects is kept as sent.
                                prefijo = String.format("%04d", Integer.valueOf(prefixJson.getString("prefijo")));
                            } catch (NumberFormatException nfe) {
                                prefijo = prefixJson.getString("prefijo");
                            }
                            String shortFormat = prefixJson.getString("formatoCorto");
                            String displayName = prefixJson.getString("displayName");
                            String language = prefixJson.getString("idioma");
                            String order = prefixJson.getString("orden");
                            Prefix prefix = new Prefix(countryCode, "", prefijo, shortFormat, displayName, language, order);
                            prefixList.add(prefix);
                        }

                        // Stores every parsed prefix before leaving. A missing key in any entry
                        // throws JSONException, which sends the user to login before this store
                        // runs.
                        CommonDataLoader.storePrefixs("GetPrefix", null, prefixList);
                        exitSplash();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        startLoginActivity();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        startLoginActivity();
                    }
            });
            // Add the request to the RequestQueue.
            NetworkManagerNewApi.addToRequestQueue(jsObjRequest);

    }

    private void doAutoLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("token", Session.getToken());
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                URLList.getUrlEndpointNewApi("/v1/User/RefreshToken"), new JSONObject(params),
                (Response.Listener<JSONObject>) response -> {
                    try {
                        // An empty token in the reply keeps the current one, and home opens either
                        // way. A missing token key throws and leads to login.
                        if (!response.get("token").toString().equals("")) {
                            Session.setToken(response.get("token").toString());
                        }
                        startHomeBreakdownActivity();
                    } catch (JSONException e) {
                        if (Settings.isDebugMode()) e.printStackTrace();
                        startLoginActivity();
                    }
                }, error -> {
                    startLoginActivity();
                });
        NetworkManagerNewApi.addToRequestQueue(jsObjRequest);
    }
        
	private void startLoginActivity() {
		startActivity(new Intent(this, LoginActivity.class));
                // Finishing takes the splash off the back stack, so going back from login does not
                // return here.
                finish();
	}
        
        private void startHomeBreakdownActivity() {
            startActivity(new Intent(this, HomeBreakdownActivity.class));
            finish();
        }

}
