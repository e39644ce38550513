/*
 * Builds JSON bodies for the booking, pricing, payment and catalogue services and sends them
 * through one Volley queue held by a process-wide instance. initialize must run first: it creates
 * that instance with its queue, then installs a default TLS trust manager that checks server
 * certificates against two bundled CAs and the platform store; manager() returns null before that.
 * Most request methods assemble a body and hand it to addRequest, which adds device and version
 * fields, sets timeout and retry, enqueues, and calls onCommStart. Many wrap the caller's listener
 * in a BaseCommListener whose processResult turns the response into a list or value; some answer
 * the listener directly, without a request, when there is nothing to send.
 */
package com.daltetra.trmedit.comm.network;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Journey.Direction;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.PetInfo.Type;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.TPVParams;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.gui.TrasmediterraneaApplication;
import com.daltetra.trmedit.utils.BasicNameValuePair;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.Settings.NetworkEnv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

	/**
	 * Single instance set by initialize; it stays null until then and is replaced on each later
	 * call.
	 */
	private static NetworkManager manager;
	/**
	 * Volley queue built with HttpsStack; every request sent through addRequest goes through it.
	 */
	private RequestQueue queue;

	/**
	 * Returns the first X509TrustManager from a factory initialised with a null KeyStore, which
	 * makes it use the platform's default trust store. Setup errors are wrapped as
	 * CertificateException, so callers handle one exception type.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		// Reached only when the factory offers no X509 trust manager at all.
		throw new CertificateException("No X509TrustManager available");
	}

	/**
	 * Closes a raw-resource stream and drops any IOException, so a failure while closing in the
	 * finally blocks below never replaces the parsing result or its exception.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Accepts cert when it is the CA itself or its signature verifies with the CA's public key,
	 * and it is inside its validity period now. Any failure, such as a bad signature or expiry,
	 * gives false instead of throwing. Only this one certificate is checked, not the rest of its
	 * chain.
	 */
	private static boolean isIssuedBy(X509Certificate cert, X509Certificate ca) {
		try {
			if (!cert.equals(ca)) {
				cert.verify(ca.getPublicKey());
			}
			cert.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the two bundled CA certificates and installs, as the default HttpsURLConnection
	 * socket factory, a TLS context whose single trust manager is the one built here. Parsing uses
	 * the BC provider, so a missing provider reaches initialize as NoSuchProviderException.
	 */
	private static void trustAllHosts() throws CertificateException, FileNotFoundException, NoSuchProviderException {
		final X509TrustManager defaultTrustManager = platformTrustManager();

		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		// The first resource is Base64 text, so it is decoded on the fly before CertificateFactory
		// reads it; the second resource below is passed unwrapped and must already be in a form
		// the factory parses directly.
		InputStream caInput = new Base64InputStream(TrasmediterraneaApplication.context.getResources().openRawResource(R.raw.trasmeup20160712), Base64.DEFAULT);
		final X509Certificate ca;
		try {
			ca = (X509Certificate) cf.generateCertificate(caInput);
		} finally {
			closeQuietly(caInput);
		}

		caInput = TrasmediterraneaApplication.context.getResources().openRawResource(R.raw.w3trasmediterranea);
		final X509Certificate ca2;
		try {
			ca2 = (X509Certificate) cf.generateCertificate(caInput);
		} finally {
			closeQuietly(caInput);
		}

		// Create a TrustManager that checks the server certificate against the CAs in our RawResources
		final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Client certificates are left entirely to the platform trust manager.
				defaultTrustManager.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
				// An empty chain or auth type is rejected with IllegalArgumentException, not
				// CertificateException, before any environment check.
				if (chain == null || chain.length == 0) {
					throw new IllegalArgumentException("null or zero-length certificate chain");
				}

				if (authType == null || authType.length() == 0) {
					throw new IllegalArgumentException("null or zero-length authentication type");
				}

				// The bundled-CA check applies only outside the CERTIFICATION and DEVELOPMENT
				// environments; in those two the code goes straight to the platform check with its
				// CA fallback below.
				if (Settings.getNetworkEnvironment() != NetworkEnv.CERTIFICATION && Settings.getNetworkEnvironment() != NetworkEnv.DEVELOPMENT) {
					// Only the leaf certificate's subject is examined, and the server names are
					// searched in its canonical name form.
					final String subjectDN = chain[0].getSubjectX500Principal().getName("CANONICAL");

					// Certificates whose subject names both servers must match the CAs in our RawResources
					if (subjectDN.contains(URLList.getServer()) && subjectDN.contains(URLList.getServerNewApi())) {
						// The leaf passes if it is the first CA itself, is signed by it, is the
						// second CA itself, or is signed by it; it is rejected here only when all
						// four fail. For example, a leaf signed by the second CA fails
						// verification against the first, then verifies against the second and
						// moves on to the expiry check.
						if (!chain[0].equals(ca)) {
							try {
								chain[0].verify(ca.getPublicKey());
							} catch (Exception e) {
								if (!chain[0].equals(ca2)) {
									try {
										chain[0].verify(ca2.getPublicKey());
									} catch (Exception e2) {
										if (Settings.isDebugMode()) e2.printStackTrace();
										throw new CertificateException("Certificate not trusted", e2);
									}
								}
							}
						}

						// A leaf that passed the signature test must also be inside its validity
						// period now; returning here skips the platform check entirely.
						try {
							chain[0].checkValidity();
							return;
						} catch (Exception e) {
							if (Settings.isDebugMode()) e.printStackTrace();
							throw new CertificateException("Certificate not trusted. It has expired", e);
						}
					}
				}

				// Any other certificate is checked by the platform, or against the CAs in our RawResources
				try {
					// Certificates outside the branch above, and all certificates in CERTIFICATION
					// and DEVELOPMENT, are tried against the platform store first. If it rejects
					// them they are still accepted when isIssuedBy succeeds for either bundled CA,
					// and the platform's exception is rethrown only when both fail.
					defaultTrustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					if (!isIssuedBy(chain[0], ca) && !isIssuedBy(chain[0], ca2)) {
						throw e;
					}
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		} };

		// Install the trust manager as the default one
		try {
			// Any failure building or installing the context is only printed, leaving the previous
			// default socket factory in place.
			final SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before manager() and before any request method, since those run on the
	 * instance created here; calling it again replaces the instance and its queue. Errors while
	 * loading certificates or building the trust manager are swallowed, printed only in debug
	 * mode, so the app continues without the custom trust manager installed.
	 */
	public static void initialize(Context context) {
		manager = new NetworkManager(context);

		try {
			trustAllHosts();
		} catch (Exception e) {
			if (Settings.isDebugMode()) e.printStackTrace();
		}
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static NetworkManager manager() {
		return manager;
	}

	private NetworkManager(Context context) {
		queue = Volley.newRequestQueue(context, new HttpsStack());
	}

	/**
	 * Common send path. It writes targetDevice and appVersion into the caller's JSON object, so
	 * the object passed in is modified and those keys overwrite any same-named ones. The same
	 * parser is handed to Volley as both success and error listener. With caching off, the request
	 * waits up to 5 * 60 * 1000 = 300000 ms and is retried once with a backoff multiplier of 1, so
	 * the timeout does not grow on the retry. onCommStart runs only after queueing and only for a
	 * non-null parser.
	 */
	private void addRequest(String urlRequest, int method, JSONObject json, CommListener parser) {
		Settings.logDebug("URL: " + urlRequest);

		try {
			json.put("targetDevice", "android");
			json.put("appVersion", 72);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Settings.logDebug(" - request: " + json.toString());

		final JsonObjectRequest org = new JsonObjectRequest(method, urlRequest, json, parser, parser);
		org.setShouldCache(false);
		org.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 1, 1f));
		queue.add(org);

		if (parser != null) {
			parser.onCommStart();
		}
	}

	/**
	 * Sends an otherwise empty body to the data-fetch endpoint named by method; the raw response
	 * goes straight to parser.
	 */
	public void requestDataFetch(String method, CommListener parser) {
		addRequest(URLList.constructDataFetchURL(method), Method.POST, new JSONObject(), parser);
	}
	
	public void requestCheckMD5(CommListener parser) {
		// Collects each element of the response array into a list. Any exception, such as a
		// missing response array or a non-object result, is swallowed and the list built so far is
		// returned, so the caller gets an empty list rather than null.
		addRequest(URLList.constructDataFetchURL("GetMD5"), Method.POST, new JSONObject(), new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final List<JSONObject> itemList = new ArrayList<JSONObject>();
				try {
					final JSONObject json = (JSONObject) result;
					final JSONArray array = json.optJSONArray("response");
					
					for (int i = 0; i < array.length(); i++) {
						final JSONObject item = array.optJSONObject(i);
						itemList.add(item);
					}
				} catch (final Exception e) {}

				return itemList;
			}
		});
	}
	
	/**
	 * A JSON error while adding origin and destination is ignored and the request still goes out
	 * with whatever was added.
	 */
	public void requestReturnRoutes(Route route, CommListener parser) {
		JSONObject request = new JSONObject();
		try {
			request.put("origin", route.getOrigin());
			request.put("destination", route.getDestination());
		} catch (final JSONException e) {}
		
		addRequest(URLList.constructDataFetchURL("GetInverseJourneys"), Method.POST, request, parser);
	}

	public void requestAvailableDays(Route route, Date date, CommListener parser) {
		JSONObject request = new JSONObject();
		
		// The window runs from date to six calendar months later; Calendar clamps the day, so a
		// start on day 31 ends on the last day of a shorter target month.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 6);
		final Date endDate = calendar.getTime();
		
		try {
			request.put("from", route.getOrigin());
			request.put("to", route.getDestination());
			request.put("initialDate", JSONUtils.getDateJSON(date));
			request.put("endDate", JSONUtils.getDateJSON(endDate));
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDaysWithAvailability"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					// Reads the first element of daysWithAvailability and its avOutwardDatesField.
					// A missing outer array or first element throws and yields null, while a
					// missing inner array yields an empty list.
					final JSONArray days = json.optJSONArray("daysWithAvailability").optJSONObject(0).optJSONArray("avOutwardDatesField");
					if (days != null) {
						for (int i = 0; i < days.length(); i++) {
							final JSONObject day = days.optJSONObject(i);
							itemList.add(day);
						}
					}

					return itemList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	public void requestJourneyList(BookingSearch bookingSearch, Direction direction, Date date, CommListener parser) {
		requestJourneyList(Method.POST, bookingSearch, direction, date, parser);
	}

	/**
	 * A return leg is never searched for a one-way booking: the method returns without calling the
	 * parser at all, so callers must not wait for a callback in that case.
	 */
	public void requestJourneyList(int method, BookingSearch bookingSearch, Direction direction, Date date, CommListener parser) {
		if ((direction == Direction.RETURN) && bookingSearch.isOneWay()) {
			return;
		}

		// request describes one journey leg; request2 wraps it as the only element of journeys,
		// together with the route zone and goAndReturn.
		JSONObject request = new JSONObject();
		JSONObject request2 = new JSONObject();
		Route route = bookingSearch.getRoute(direction);
		try {
			request.put("from", route.getOrigin());
			request.put("to", route.getDestination());
			request.put("outwardDate", JSONUtils.getDateJSON(date));
			request.put("occupation", JSONUtils.getOccupationJSON(bookingSearch));
      // vehiclesData is sent only when vehicles are selected, whereas advantages is always sent,
      // as an empty array when none are selected.
      if (!CollectionUtils.isEmpty(bookingSearch.getVehicles())) {
        request.put("vehiclesData", JSONUtils.getVehicleDataArray(bookingSearch.getVehicles()));
      }
	    JSONArray advantagesArray = new JSONArray();
			for (Advantage advantage : bookingSearch.getSelectedAdvantages()){
				advantagesArray.put(advantage.getCode());
			}
			request.put("advantages", advantagesArray);
			JSONArray array = new JSONArray();
			array.put(request);
			request2.put("journeys", array);
			request2.put("zone", route.getZone());
			// goAndReturn is 1 for a one-way search and 2 otherwise, whichever direction is being
			// queried.
			if (bookingSearch.isOneWay()){
				request2.put("goAndReturn", 1);
			} else {
				request2.put("goAndReturn", 2);
			}			
			

			
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDayWithAvailabilityAndAccommodations", 2), Method.POST, request2, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				
				// Only a response with responseV2 is parsed; without it, or on any parsing error
				// such as a missing dayWithAvailability array, the result is null. Null entries in
				// the array are skipped rather than added.
				if(json.has("responseV2")) {
					try {
						final List<JSONObject> itemList = new ArrayList<JSONObject>();
						final JSONArray days = json.optJSONObject("responseV2").optJSONArray("dayWithAvailability");	
						for (int i = 0; i < days.length(); i++) {
							if (days.optJSONObject(i) != null){
								final JSONObject day = days.optJSONObject(i);
								itemList.add(day);	
							}						
						}

						return itemList;
					} catch (Exception e) {
						return null;
					}
				} else {
					return null;
				}				
			}
		});
	}

	/**
	 * Searches the calendar month of outDate. If outDate lies in the current month and year, the
	 * window starts today: with today being day 10, it runs from day 10 to the month's last day.
	 * For any other month it starts on day 1. The time of day comes from outDate.
	 */
	public void requestJourneyList(Route route, Date outDate, CommListener parser) {
		JSONObject request = new JSONObject();
		
		final Calendar calendar = Calendar.getInstance();
		final int currentDay = calendar.get(Calendar.DATE);
		final int currentMonth = calendar.get(Calendar.MONTH);
		final int currentYear = calendar.get(Calendar.YEAR);
		calendar.setTime(outDate);
		calendar.set(Calendar.DATE, (calendar.get(Calendar.MONTH) != currentMonth || calendar.get(Calendar.YEAR) != currentYear) ? 1 : currentDay);
		final Date initialDate = calendar.getTime();
		// The end is found by going to day 1, adding one month and stepping back one day, which
		// gives day 30 for a 30-day month and day 31 for a 31-day one.
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		final Date endDate = calendar.getTime();
		
		try {
			request.put("from", route.getOrigin());
			request.put("to", route.getDestination());
			request.put("initialDate", JSONUtils.getDateJSON(initialDate));
			request.put("endDate", JSONUtils.getDateJSON(endDate));
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDaysWithAvailabilityDetailed"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					// Same shape as the six-month lookup, but the inner key here is
					// AvOutwardDates; missing outer data gives null, a missing inner array an
					// empty list.
					final JSONArray days = json.optJSONArray("daysWithAvailability").optJSONObject(0).optJSONArray("AvOutwardDates");
					if (days != null) {
						for (int i = 0; i < days.length(); i++) {
							final JSONObject day = days.optJSONObject(i);
							itemList.add(day);
						}
					}

					return itemList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * Shared by the base and upselling price calls, which differ only in URL. A null restriction
	 * is sent as an empty string, and promotion is added only when the booking has a promotion
	 * code.
	 */
	private void requestPrice(Booking booking, String udid, CommListener parser, String URL) {
		JSONObject request = new JSONObject();
		try {
			request.put("udid", udid);
			request.put("restrictionFilters", JSONUtils.restrictionFilters());
			final String restriction = booking.getRestriction();
			request.put("RestrictionSelected", (restriction == null) ? "" : restriction);
			if (booking.hasPromotionCode()) {
				request.put("promotion", JSONUtils.getPromotionCodeJSON(booking.getPromotionCode()));
			}
			request.put("journeys", JSONUtils.getBookingPriceJSON(booking));
			
		} catch (final JSONException e) {}

		addRequest(URL, Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				Log.e("RES", "r");
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					// Returns each entry of journeys; a missing array throws inside the try and
					// yields null.
					final JSONArray days = json.optJSONArray("journeys");					
					for (int i = 0; i < days.length(); i++) {
						final JSONObject day = days.optJSONObject(i);
						itemList.add(day);
					}

					return itemList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * Avoids the network where it can. If the outward journey has no distributions, it reports
	 * ERROR_NO_AVAILABLE_ACCOMMODATION unless a return journey exists that does have them. Then,
	 * unless forceUpdate is set, it reports success with an empty list when every journey present
	 * already has a price. Both shortcuts need a non-null parser; with a null parser every case
	 * falls through to the price request.
	 */
	public void requestPriceBase(Booking booking, String udid, boolean forceUpdate, CommListener parser) {
		if (!booking.getJourney(Direction.OUTWARD).hasDistributions()) {
			if (booking.hasJourney(Direction.RETURN)) {
				if (!booking.getJourney(Direction.RETURN).hasDistributions() && parser != null) {
					parser.onCommError(Accommodation.ERROR_NO_AVAILABLE_ACCOMMODATION, "");
					return;
				}
			} else if (parser != null) {
				parser.onCommError(Accommodation.ERROR_NO_AVAILABLE_ACCOMMODATION, "");
				return;
			}
		}
		if (booking.getJourney(Direction.OUTWARD).hasPrice() && !forceUpdate) {
			if (booking.hasJourney(Direction.RETURN)) {
				if (booking.getJourney(Direction.RETURN).hasPrice() && parser != null) {
					parser.onCommSuccess(new ArrayList<JSONObject>());
					return;
				}
			} else if (parser != null) {
				parser.onCommSuccess(new ArrayList<JSONObject>());
				return;
			}
		}

		requestPrice(booking, udid, parser, URLList.constructURL("%1$s/Prices.svc/%2$s/v%3$d/GetBasePrices", 2));
	}

	/**
	 * Upselling prices use version 2 and skip the distribution and cached-price checks of
	 * requestPriceBase.
	 */
	public void requestPriceUpselling(Booking booking, String udid, CommListener parser) {
		requestPrice(booking, udid, parser, URLList.constructURL("%1$s/Prices.svc/%2$s/v%3$d/GetUpsellingPrices" ,2));
	}

	/**
	 * Sends the pet-specific journeys with the restriction filters; the result is the entries of
	 * filteredByRestrictions, or null if that array is missing.
	 */
	public void requestPricePets(Booking booking, Type petType, CommListener parser) {
		final JSONObject request = new JSONObject();
		try {
			request.put("restrictionFilters", JSONUtils.restrictionFilters());
			request.put("journeys", JSONUtils.getBookingPricePetsJSON(booking, petType));
			final String restriction = booking.getRestriction();
			request.put("RestrictionSelected", (restriction == null) ? "" : restriction);
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Prices.svc/%2$s/v%3$d/GetFilteredByRestrictions"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					final JSONArray days = json.optJSONArray("filteredByRestrictions");
					for (int i = 0; i < days.length(); i++) {
						final JSONObject day = days.optJSONObject(i);
						itemList.add(day);
					}

					return itemList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * A null ship ends the call silently: the parser receives neither a start nor a result.
	 */
	public void requestShipAncillaries(Ship ship, CommListener parser) {
		if (ship == null) {
			return;
		}

		final JSONObject request = new JSONObject();
		try {
			request.put("shipCode", ship.getCode());
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Ancillary.svc/%2$s/v%3$d/Get"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					// Returns the entries of ancillaries, or null when the array is missing.
					final JSONArray days = json.optJSONArray("ancillaries");
					for (int i = 0; i < days.length(); i++) {
						final JSONObject day = days.optJSONObject(i);
						itemList.add(day);
					}

					return itemList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * A null booking returns without notifying the parser. Any exception while collecting
	 * insurance base prices is printed and the request is still sent, possibly without amounts;
	 * currency is always EUR.
	 */
	public void requestPriceInsurance(Booking booking, CommListener parser) {
		if (booking == null) {
			return;
		}

		final JSONObject request = new JSONObject();
		try {
			final JSONArray jArray = new JSONArray();
			List<Float> prices = booking.getInsuranceBasePrice();
			for (int i=0; i < prices.size(); i++){
				jArray.put(prices.get(i));
			}
			request.put("amounts", jArray);	
			request.put("currency", "EUR");
		} catch (final JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		addRequest(URLList.constructURL("%1$s/Insurance.svc/%2$s/v%3$d/GetPrice", 2), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				
				// Reads responseV2.price as floats, where optDouble yields NaN for an entry that
				// is not numeric. A missing responseV2 or price array gives null.
				if (json.has("responseV2")){
					// Procesamos el response para obtener la lista de precios
					try {
						final JSONArray responseV2 = json.optJSONObject("responseV2").optJSONArray("price");						
						List<Float> result2 = new ArrayList<Float>();						
						for (int i=0; i < responseV2.length(); i++){
							result2.add((float)responseV2.optDouble(i));
						}						
						return result2;
					} catch (Exception e) {
					}
				}				
				return null;
			}
		});
	}

	/**
	 * Turns each image path into an absolute URL on the main server, replacing backslashes with
	 * forward slashes: a path img\home\a.jpg becomes the server followed by /img/home/a.jpg. A
	 * missing homeImages array gives an empty list.
	 */
	public void requestHomeImages(CommListener parser) {
		final JSONObject request = new JSONObject();
		try {
			request.put("flushCache", false);
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/MobileData.svc/%2$s/v%3$d/GetHomeImages"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<String> imageList = new ArrayList<String>();					
					final JSONArray images = json.optJSONArray("homeImages");
					if (images != null){
						for (int i = 0; i < images.length(); i++) {
							final String image = URLList.getServer() + "/" + images.optString(i).replace('\\', '/');
							imageList.add(image);
						}					
					}
					
					return imageList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * Same URL conversion as requestHomeImages, applied to the entries of availableCoupons.
	 */
	public void requestCouponImages(CommListener parser) {		
		final JSONObject request = new JSONObject();
		try {
			request.put("flushCache", false);
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/MobileData.svc/%2$s/v%3$d/GetAvailableCoupons"), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<String> imageList = new ArrayList<String>();					
					final JSONArray images = json.optJSONArray("availableCoupons");
					if (images != null){
						for (int i = 0; i < images.length(); i++) {
							final String image = URLList.getServer() + "/" + images.optString(i).replace('\\', '/');
							imageList.add(image);
						}					
					}										
					return imageList;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * Builds a ticket with empty header fields and the booking's journeys, paid by type *P with a
	 * fixed order number, and passes the raw response to parser.
	 */
	public void requestSimulate(Booking booking, CommListener parser) {
		final JSONObject request = new JSONObject();
		final JSONObject ticketRequest = new JSONObject();
		try {
			ticketRequest.put("ticketNumber", "");
			ticketRequest.put("bookingNumber", "");
			ticketRequest.put("linkedTicketNumber", "");
			ticketRequest.put("currency", "");
			ticketRequest.put("ticketPrice", "");
			ticketRequest.put("totalPrice", "");
			ticketRequest.put("additionalInfo", "");
			ticketRequest.put("comments", "");
			final JSONArray array = JSONUtils.getBookingTicketsJSON(booking);
			ticketRequest.put("journeys", array);
			
			final JSONObject payment = new JSONObject();
			payment.put("type", "*P");
			payment.put("discountType", "");
			payment.put("discount", "");
			payment.put("cardNumber", "");
			payment.put("orderNumber", "DUMMY");
			ticketRequest.put("payment", payment);
			
			request.put("ticket", ticketRequest);
		} catch (final JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Ticket.svc/%2$s/v%3$d/SimulateTicket", 2), Method.POST, request, parser);
	}

	public void requestPreTpv(Booking booking, CommListener parser) {
		final JSONObject request = new JSONObject();
		try {
			// The amount always has two decimals and a dot separator: a locale may format 12.5 as
			// 12,50, which the replace turns into 12.50. The pattern has no mandatory integer
			// digit, so 0.5 becomes .50.
			final DecimalFormat formatter = new DecimalFormat("#########.00");
			final String amount = formatter.format(booking.getPrice()).replace(',', '.');
			request.put("amount", amount);
			Settings.logDebug("amount: " + amount);
			
			// Contact fields come from the booking's contact person, which must be non-null; only
			// JSONException is caught here.
			request.put("contactEmail", booking.getContactPerson().getEmail());
			request.put("contactName", booking.getContactPerson().toString());
			request.put("contactPhone", booking.getContactPerson().getMobilePhone());
			request.put("contactPostalCode", booking.getContactPerson().getPostCode());
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("/v1/Payment/PreTpv", 3), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				// Maps the response into TPVParams field by field; optString turns a missing key
				// into an empty string rather than an error.
				final TPVParams params = new TPVParams();
				params.setOrderNumber(json.optString("id"));
				params.setMerchantName(json.optString("merchantName"));
				params.setMerchantCode(json.optString("merchantCode"));
				params.setCurrency(json.optString("merchantCurrency"));
				params.setMerchantTerminal(json.optString("merchantTerminal"));
				params.setMerchantTransactionType(json.optString("merchantTransactionType"));
				params.setMerchantCompanyCode(json.optString("merchantCompanyCode"));
				params.setMerchantPointOfSaleAgency(json.optString("merchantPointOfSaleAgency"));
				params.setMerchantUrlNotification(json.optString("merchantUrlNotification"));
				params.setMerchantUrlOk(json.optString("merchantUrlOK"));
				params.setMerchantUrlKo(json.optString("merchantUrlKO"));
				params.setMerchantWebCode(json.optString("merchantWebCode"));
				params.setMerchantConsumerLang(json.optString("merchantConsumerLang"));
				params.setMerchantUrlPaymentGateway(json.optString("merchantUrl"));
				params.setMerchantPassword(json.optString("merchantPassword"));
				params.setSignature(json.optString("Ds_Signature"));
				params.setMerchantParameters(json.optString("Ds_MerchantParameters"));
				params.setSignatureVersion(json.optString("Ds_SignatureVersion"));
				return params;
			}
		});
	}

	/**
	 * Confirms a paid order and returns the entries of tickets, or null when that array is
	 * missing. codTicket must be non-null; the value onError leaves deviceId out. userId is filled
	 * from the signature argument.
	 */
	public void requestPostTpvOK(Booking booking, List<BasicNameValuePair> parameters, String signature, String codTicket, boolean acceptConditions, CommListener parser) {		
		final JSONObject request = new JSONObject();
		final JSONObject ticketRequest = new JSONObject();
		try {
			ticketRequest.put("ticketNumber", "");
			ticketRequest.put("bookingNumber", "");
			ticketRequest.put("linkedTicketNumber", "");
			ticketRequest.put("currency", "");
			ticketRequest.put("ticketPrice", "");
			ticketRequest.put("totalPrice", "");
			ticketRequest.put("additionalInfo", "");
			ticketRequest.put("comments", "");
			final JSONArray array = JSONUtils.getBookingTicketsJSON(booking);
			ticketRequest.put("journeys", array);
			
			final JSONObject payment = new JSONObject();
			payment.put("type", "*P");
			payment.put("discountType", "");
			payment.put("discount", "");
			payment.put("cardNumber", "");
			
			// Every gateway parameter is copied to the top level of the request, and Ds_Order also
			// becomes the payment's orderNumber. Keys written after this loop, such as ticket and
			// priceBreakdown, override any same-named parameter.
			for (final BasicNameValuePair parameter : parameters) {
				request.put(parameter.getName(), parameter.getValue());
				if (parameter.getName().equals("Ds_Order")) {
					payment.put("orderNumber", parameter.getValue());
				}										
			}
			ticketRequest.put("payment", payment);
			request.put("ticket", ticketRequest);			

			request.put("priceBreakdown", JSONUtils.getTotalPriceBreakdownJSON(booking));
			JSONArray arrayInsurance = new JSONArray();
			// One insurance entry per accommodation index, each carrying the booking-wide
			// hasInsurance flag.
			for (int i=0; i < booking.getAccommodationCount(); i++){
				JSONObject insuranceDetail = new JSONObject();				
				insuranceDetail.put("insurancePrice", booking.getInsurancePrice(i));
				insuranceDetail.put("amountInsured", booking.getInsuranceBasePrice(i));
				insuranceDetail.put("makeInsurance", booking.hasInsurance());
				arrayInsurance.put(insuranceDetail);
			}
			
			request.put("insuranceV2", arrayInsurance);
			final JSONObject ancillaries = new JSONObject();
			final JSONArray jAncillaries = new JSONArray();
			// Only groups with a selected item contribute, from both journeys; makeAncillaries is
			// true exactly when at least one such selection was found.
			Journey outward = booking.getJourney(Direction.OUTWARD);
			if (outward != null && outward.getAncillaries() != null) {
				for (final String groupName : outward.getAncillaries().keySet()) {
					final JSONObject ancillary = new JSONObject();
					final Ancillary ancillaryObject = outward.getAncillaries().get(groupName).getSelectedItem();
					if (ancillaryObject != null) {
						ancillary.put("ancillaryGroupCode", ancillaryObject.getGroupCode());
						ancillary.put("ancillaryGroupName", groupName);
						ancillary.put("ancillaryCode", ancillaryObject.getCode());
						ancillary.put("ancillaryName", ancillaryObject.getDescription());
						ancillary.put("webPrice", ancillaryObject.getWebPrice());
						ancillary.put("iva", ancillaryObject.getIva());
						jAncillaries.put(ancillary);
					}					
				}	
			}
			
			Journey inward = booking.getJourney(Direction.RETURN);
			if (inward != null && inward.getAncillaries() != null) {
				for (final String groupName : inward.getAncillaries().keySet()) {
					final JSONObject ancillary = new JSONObject();
					final Ancillary ancillaryObject = inward.getAncillaries().get(groupName).getSelectedItem();					
					if (ancillaryObject != null) {
						ancillary.put("ancillaryGroupCode", ancillaryObject.getGroupCode());
						ancillary.put("ancillaryGroupName", groupName);
						ancillary.put("ancillaryCode", ancillaryObject.getCode());
						ancillary.put("ancillaryName", ancillaryObject.getDescription());
						ancillary.put("webPrice", ancillaryObject.getWebPrice());
						ancillary.put("iva", ancillaryObject.getIva());
						jAncillaries.put(ancillary);
					}
				}
			}
			ancillaries.put("makeAncillaries", jAncillaries.length() > 0);
			ancillaries.put("ancillariesDetails", jAncillaries);
			request.put("ancillaries", ancillaries);	
						
			request.put("privacyAuthorization", acceptConditions);									
			request.put("userId", signature);	
			if (!codTicket.equals("onError")){
				request.put("deviceId", codTicket);	
			}												
			request.put("token", Session.getToken());
		} catch (JSONException e) {
		}

		addRequest(URLList.constructURL("%1$s/Ticket.svc/%2$s/v%3$d/PostTpvOK", 3), Method.POST, request, new BaseCommListener(parser) {
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					final List<JSONObject> itemList = new ArrayList<JSONObject>();
					final JSONArray days = json.optJSONArray("tickets");
					for (int i = 0; i < days.length(); i++) {
						final JSONObject day = days.optJSONObject(i);
						itemList.add(day);
					}

					return itemList;
				} catch (final Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * Reports a failed payment by forwarding all gateway parameters as top-level fields; the raw
	 * response goes to parser.
	 */
	public void requestPostTpvKO(List<BasicNameValuePair> parameters, CommListener parser) {
		final JSONObject request = new JSONObject();
		try {
			String order = "";
			for (final BasicNameValuePair parameter : parameters) {
				request.put(parameter.getName(), parameter.getValue());
				if (parameter.getName().equals("Ds_Order")) {
					order = parameter.getValue();
				}
			}
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Ticket.svc/%2$s/v%3$d/PostTpvKO", 3), Method.POST, request, parser);
	}
	
	/**
	 * Goes through NetworkManagerNewApi's queue instead of addRequest, so no targetDevice or
	 * appVersion is added, no listener is notified, and both success and error are ignored.
	 */
	public void requestEpgPrePostTpv(String metodo, String url, String orderNumber) {
		final JSONObject json = new JSONObject();
		try {
			json.put("metodo", metodo);
			json.put("urlWebView", url);
			json.put("orderNumber", orderNumber);
			json.put("dispositivo", "Android");
		} catch (final JSONException e) {}
		NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Payment/EpgPrePostTPV"), json, 
				(JSONObject jsonObject) -> {},
				(volleyError) -> {}));
	}

	public void requestSaleAncillaries(Order order, CommListener parser) {
		final Booking booking = order.getBooking();
		final JSONObject json = new JSONObject();
		final JSONArray array = new JSONArray();
		try {
			Journey outward = booking.getJourney(Direction.OUTWARD);
			if (outward != null && outward.getAncillaries() != null) {
				for (final String groupName : outward.getAncillaries().keySet()) {
					final JSONObject jsonObject = new JSONObject();
					final Ancillary ancillary = outward.getAncillaries().get(groupName).getSelectedItem();
					if (ancillary != null) {
						jsonObject.put("ancillaryGroupCode", ancillary.getGroupCode());
						jsonObject.put("ancillaryCode", ancillary.getCode());
						jsonObject.put("webPrice", ancillary.getWebPrice());
						jsonObject.put("iva", ancillary.getIva());
						jsonObject.put("shipCode", outward.getShip().getCode());
						
						final JSONArray tickets = new JSONArray();
						for (Locator locator : order.getLocators(Direction.OUTWARD)) {
							for (Ticket ticket : locator.getTickets()){
								if (ticket.getDistribution().getOccupation().getPassengerSeatCount() > 0) {
									final JSONObject ticketObject = new JSONObject();
									ticketObject.put("couponType", "I");
									ticketObject.put("ticketNumber", ticket.getCode());
									tickets.put(ticketObject);
								}								
							}
						}						
						jsonObject.put("ancillaryTicketsInfo", tickets);																			
						array.put(jsonObject);
					}
				}
			}

			Journey inward = booking.getJourney(Direction.RETURN);
			if (inward != null && inward.getAncillaries() != null) {
				for (final String groupName : inward.getAncillaries().keySet()) {
					final JSONObject vueltaJson = new JSONObject();
					final Ancillary ancillary = inward.getAncillaries().get(groupName).getSelectedItem();
					if (ancillary != null) {
						vueltaJson.put("ancillaryGroupCode", ancillary.getGroupCode());
						vueltaJson.put("ancillaryCode", ancillary.getCode());
						vueltaJson.put("webPrice", ancillary.getWebPrice());
						vueltaJson.put("iva", ancillary.getIva());
						vueltaJson.put("shipCode", inward.getShip().getCode());
						
						final JSONArray tickets = new JSONArray();
						for (Locator locator : order.getLocators(Direction.RETURN)) {
							for (Ticket ticket : locator.getTickets()){
								if (ticket.getDistribution().getOccupation().getPassengerSeatCount() > 0) {
									final JSONObject ticketObject = new JSONObject();
									ticketObject.put("couponType", "V");
									ticketObject.put("ticketNumber", ticket.getCode());
									tickets.put(ticketObject);
								}								
							}
						}						
						vueltaJson.put("ancillaryTicketsInfo", tickets);						
						
						array.put(vueltaJson);
					}
				}
			}
			json.put("infoSaleAncillaries", array);
		} catch (JSONException e) {}

		// When nothing is selected no request is made, and parser gets the booking itself as the
		// success result.
		if (array.length() > 0) {
			addRequest(URLList.constructURL("%1$s/Ancillary.svc/%2$s/v%3$d/SubmitSale"), Method.POST, json, parser);
		} else if (parser != null) {
			parser.onCommSuccess(booking);
		}
	}
	
	/**
	 * Merges the resident tickets of all locators; a null list gives an empty set, and duplicates
	 * collapse according to Ticket equality.
	 */
	private Set<Ticket> getResidentTickets(List<Locator> locators) {
		Set<Ticket> tickets = new HashSet<Ticket>();
		if (locators != null) {
			for (Locator locator : locators) {
				tickets.addAll(locator.getResidentTickets());
			}
		}
		return tickets;
	}
	
	/**
	 * Sends each distinct resident ticket of both directions once, with verificationAccepted
	 * always true. With no such tickets, nothing is sent and parser gets an empty string as
	 * success.
	 */
	public void requestResidentCheck(Order order, CommListener parser) {
		final JSONObject json = new JSONObject();
		final JSONArray array = new JSONArray();
		try {
			final Set<Ticket> tickets = new HashSet<Ticket>();
			tickets.addAll(getResidentTickets(order.getLocators(Direction.OUTWARD)));
			tickets.addAll(getResidentTickets(order.getLocators(Direction.RETURN)));
			
			for (Ticket ticket : tickets) {
				final JSONObject ticketObject = new JSONObject();
				ticketObject.put("ticketNumber", ticket.getCode());
				array.put(ticketObject);
			}
			json.put("tickets", array);
			json.put("verificationAccepted", true);						
		} catch (JSONException e) {}

		if (array.length() > 0) {
			addRequest(URLList.constructURL("%1$s/PassengerInfo.svc/%2$s/v%3$d/ResidentConditionCheck"), Method.POST, json, parser);
		} else if (parser != null) {
			parser.onCommSuccess("");
		}
	}

	/**
	 * The amount is the booking price sent as a number, unlike requestPreTpv, which sends a
	 * two-decimal string.
	 */
	public void requestConfirmRecordedAuthorization(Order order, CommListener parser) {				
		final JSONObject json = new JSONObject();
		try {			
			json.put("orderNumber", order.getNumber());
			json.put("amount", order.getBooking().getPrice());						
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Ticket.svc/%2$s/v%3$d/ConfirmRecordedAuthorization", 3), Method.POST, json, parser);
	}

	/**
	 * Without a promotion code there is nothing to disable, so parser gets an empty string as
	 * success. Otherwise the body starts from the promotion code JSON and journeys is added to it.
	 */
	public void requestDisablePromotionCode(Booking booking, CommListener parser) {
		if (!booking.hasPromotionCode()) {
			if (parser != null) {
				parser.onCommSuccess("");
			}
			return;
		}

		final JSONObject json = JSONUtils.getPromotionCodeJSON(booking.getPromotionCode());
		try {
			json.put("journeys", JSONUtils.getBookingPromotionCodeJSON(booking));
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Promotion.svc/%2$s/v%3$d/DisabledCode"), Method.POST, json, parser);
	}

	/**
	 * A null route answers with an empty list and no request; otherwise the result is the
	 * advantageRestrictions entries, or null when that array is missing.
	 */
	public void requestRouteAdvantageRestrictions(Route route, CommListener parser) {
		if (route == null) {
			if (parser != null) {
				parser.onCommSuccess(new ArrayList<JSONObject>());
			}
			return;
		}
		
		final JSONObject json = new JSONObject();
		try {
			json.put("origin", route.getOrigin());
			json.put("destination", route.getDestination());
			
		} catch (JSONException e) {}

		addRequest(URLList.constructDataFetchURL("GetAdvantageRestrictions"), Method.POST, json, new BaseCommListener(parser) {
			@Override
			protected Object processResult(Object result) {
				final JSONObject json = (JSONObject) result;
				try {
					List<JSONObject> list = new ArrayList<JSONObject>();
					final JSONArray advantageRestrictions = json.optJSONArray("advantageRestrictions");
					for (int i=0; i<advantageRestrictions.length(); i++)
						list.add(advantageRestrictions.optJSONObject(i));
					
					return list;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * An empty coupon list gives an empty-list success without a request. udid is the device's GCM
	 * registration id, and each coupon's last update is formatted with a numeric zone offset such
	 * as +0100 at the end.
	 */
	public void requestRedeemCoupons(List<Coupon> coupons, Context context, CommListener parser) {
		if (CollectionUtils.isEmpty(coupons)) {
			if (parser != null) {
				parser.onCommSuccess(new ArrayList<JSONObject>());
			}
			return;
		}
		
		final JSONObject json = new JSONObject();
		try {
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			json.put("udid", GCMRegistrar.getRegistrationId(context));
			final JSONArray array = new JSONArray();
			for (Coupon coupon : coupons) {
				JSONObject couponJson = new JSONObject();
				couponJson.put("code", coupon.getName());
				couponJson.put("dateTime", dateFormat.format(coupon.getLastUpdate()));
				array.put(couponJson);
			}
			json.put("coupons", array);
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/MobileData.svc/%2$s/v%3$d/RedeemCoupon"), Method.POST, json, parser);
	}

	/**
	 * Fleet calls always send flushCache false, and the raw response goes to parser.
	 */
	public void requestFleetList(CommListener parser) {
		JSONObject json = new JSONObject();
		try {
			json.put("flushCache", false);
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Fleet.svc/%2$s/v%3$d/GetFleet"), Method.POST, json, parser);
	}

	/**
	 * ship must be non-null; only JSONException is caught while building the body.
	 */
	public void requestFleetShip(Ship ship, CommListener parser) {
		JSONObject json = new JSONObject();
		try {
			json.put("flushCache", false);
			json.put("shipCode", ship.getCode());
		} catch (JSONException e) {}

		addRequest(URLList.constructURL("%1$s/Fleet.svc/%2$s/v%3$d/GetShip"), Method.POST, json, parser);
	}
	
	/**
	 * Collects the locators of active saved bookings into a set, so a locator shared by several
	 * bookings is sent once. Outward locators must be non-null for an active booking, while return
	 * locators may be null. With no locators, parser receives null as success and nothing is sent;
	 * a JSONException while building is swallowed with no callback.
	 */
	public void requestUpdateSavedBookings(List<RecordedBooking> bookings, CommListener parser) {
		JSONObject json = new JSONObject();
		try {
			Set<Locator> locators = new HashSet<Locator>();
			for (RecordedBooking booking : bookings) {
				if (booking.isActive()) {
					List<Locator> outwardLocators = booking.getLocators(Direction.OUTWARD);
					List<Locator> inwardLocators = booking.getLocators(Direction.RETURN);
					
					locators.addAll(outwardLocators);
					if (inwardLocators != null) {
						locators.addAll(inwardLocators);	
					}					
				}
			}
			
			if (!locators.isEmpty()) {
				JSONArray locatorsArray = new JSONArray();
				for (Locator locator : locators) {
					locatorsArray.put(locator.getCode());
				}
				json.put("bookingNumbers", locatorsArray);
				addRequest(URLList.constructURL("%1$s/Booking.svc/%2$s/v%3$d/GetBooking"), Method.POST, json, parser);
			} else if (parser != null) {
				parser.onCommSuccess(null);
			}				
		} catch (JSONException e) {}		
	}
}
