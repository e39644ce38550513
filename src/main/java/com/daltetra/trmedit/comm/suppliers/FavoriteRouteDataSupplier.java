/*
 * Saves a booking's route as a user favourite by posting its alias, its route JSON and a tag to
 * the SetFavoriteRoute endpoint through the Volley request queue. The BookingSearch overload
 * converts to a Booking and delegates to the Booking overload. Problems found before sending show
 * an alert, while request failures are only logged. On success the tag is recorded and, when
 * requested, the static alias is cleared.
 */
package com.daltetra.trmedit.comm.suppliers;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRouteDataSupplier {
	/**
	 * Shared alias value: this class only resets it to null after a successful save with
	 * clearAliasOnFinish set, and the request sends the newAlias argument rather than this field.
	 */
	public static String alias = null;

	public static void saveFavourite(Activity activity, BookingSearch bookingSearch, String alias, boolean clearAliasOnFinish) {
		Booking booking = Booking.fromBookingSearch(bookingSearch);
		saveFavourite(activity, booking, alias, clearAliasOnFinish);
	}

	/**
	 * The activity is cast to AppCompatActivity for alerts, so callers must pass one.
	 */
	public static void saveFavourite(final Activity activity, Booking booking, String newAlias, final boolean clearAliasOnFinish) {
		// Without an outward journey nothing is sent: an error alert is shown and the method
		// returns.
		if (!booking.hasJourney(Journey.Direction.OUTWARD)) {
			Settings.logDebug("FavoriteRouteDataSupplier, booking has no journey");
			AlertError.showErrorMessage((AppCompatActivity)activity, R.string.save_favorite_route_error, true);
			return;
		}

		try {
			final String safeBookingTag = SalesforceTagsManager.getTagVariable(booking, "express");

			JSONObject routeObject = new JSONObject();
			routeObject.put("alias", newAlias);
			routeObject.put("favoriteRoute", JSONUtils.getSimulateStyleJSON(booking));
			routeObject.put("tag", safeBookingTag);


			NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(Request.Method.POST, URLList.getUrlEndpointNewApi("/v1/User/SetFavoriteRoute"), routeObject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The booking is tagged only after the server accepts the request, while the
					// tag value was already computed and sent in the body.
					SalesforceTagsManager.addTagVariable(booking, "express");

					Settings.logDebug("FavoriteRouteDataSupplier route saved");
					if (clearAliasOnFinish) alias = null;
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					// Failures are only logged, so the user sees no message.
					Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
				}
			}
			));
		} catch (JSONException e) {
			// Only building the JSON body can land here; the user then sees the generic error
			// message.
			if (Settings.isDebugMode()) {
				e.printStackTrace();
			}
			AlertError.showErrorMessage((AppCompatActivity)activity, R.string.error_generic_operation, false);
		}

	}
}
