/*
 * Loads reference data for screens and keeps the local copy of it current. Each fetch method runs
 * one CommonDataLoader query on an AsyncTask, calls onCommStart before it, then in onPostExecute
 * reports a null result as onCommError(-1, null) and anything else as onCommSuccess, skipping
 * every callback when the listener is null. updateStartupData compares stored MD5 values with
 * those the server returns and fills the shared static updateList with the services that need a
 * download. updateDatabase then starts one fetch per queued entry, whose listener parses the JSON
 * array and stores it, while the shared updateListener counts outcomes and reports once to the
 * caller.
 */
package com.daltetra.trmedit.comm.suppliers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Prefix;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonDataSupplier {
	private static List<Prefix> prefixList = new ArrayList<>();

	/**
	 * Parallel to STARTUP_LOAD_JSON_LISTS: the entry at index i here is a service name, and the
	 * entry at the same index there is the key of the JSON array in that service's response. Both
	 * arrays must keep the same length and order, because updateStartupData reads both with one
	 * index bounded by this array's length.
	 */
	private static final String[] STARTUP_LOAD_SERVICES = {
		"GetVehicles",
		"GetGenders",
		"GetDocumentTypes",
		"GetPorts",
		"GetCountries",
		"GetShips",
		"GetTariffs",
		"GetPayments",
		"GetValidJourneysMigration",
		"GetAdvantages",
		"GetAccommodations",
		"GetMunicipalities",
		"GetAccommodationDetail",
		"GetRestrictions"
	};
	private static final String[] STARTUP_LOAD_JSON_LISTS = {
		"vehicles",
		"genders",
		"documentTypes",
		"ports",
		"countries",
		"ships",
		"tariffs",
		"payments",
		"journeys",
		"advantages",
		"accommodations",
		"municipalities",
		"accommodations",
		"tariffRestrictions"
	};

	/**
	 * Services queued by the latest MD5 check. It is rebuilt on every check result and iterated by
	 * updateDatabase, and its size is the count that checkUpdateResults waits for.
	 */
	private static ArrayList<UpdateDataInfo> updateList;
	/**
	 * Counting listener built by updateStartupData and wrapped by every per-service listener that
	 * updateDatabase creates.
	 */
	private static CommListener updateListener = null;

	/**
	 * One queued download: the service name, the MD5 to store with its data (empty when the check
	 * failed) and the JSON key under which the response holds the list.
	 */
	public static class UpdateDataInfo {
		public String service, md5, tagJSONList;

		public UpdateDataInfo(String service, String md5, String tagJSONList) {
			this.service = service;
			this.md5 = md5;
			this.tagJSONList = tagJSONList;
		}
	}

	/**
	 * Categories come from the local store, not the network, and the result reaches the listener
	 * in onPostExecute on the UI thread.
	 */
	public static void fetchVehicleCategories(final CommListener listener) {
		new AsyncTask<Void, Void, List<Vehicle.Category>>() {
			@Override
			protected List<Vehicle.Category> doInBackground(Void[] voids) {
				return CommonDataLoader.getVehicleCategories();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<Vehicle.Category> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	/**
	 * The route is captured by the task and passed to the loader, which returns advantages grouped
	 * in a map keyed by String.
	 */
	public static void fetchAdvantages(final Route route, final CommListener listener) {
		new AsyncTask<Void, Void, Map<String, Group<Advantage>>>() {
			@Override
			protected Map<String, Group<Advantage>> doInBackground(Void[] voids) {
				return CommonDataLoader.getAdvantages(route);
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(Map<String, Group<Advantage>> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	/**
	 * The accommodation code is read on the calling thread and handed to the task as its only
	 * execute argument, so accommodation must not be null. A null name from the loader is reported
	 * as an error.
	 */
	public static void fetchAccommodationDetail(final Accommodation accommodation, final CommListener listener) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String[] strings) {
				return CommonDataLoader.getAccommodationName(strings[0]);
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(String result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute(accommodation.getCode());
	}

	public static void fetchDocumentTypes(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getDocumentTypes();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	public static void fetchPrefixs(final CommListener listener) {
		new AsyncTask<Void, Void, List<Prefix>>() {
			@Override
			protected List<Prefix> doInBackground(Void[] voids) {
				return CommonDataLoader.getPrefixs();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<Prefix> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	public static void fetchResidentZone(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getResidentZones();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	/**
	 * Built in memory with two fixed entries, codes "1" and "2", so the result is never null and
	 * the listener always gets success.
	 */
	public static void fetchLargeFamily(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				List<CodedItem> items = new ArrayList<>();
				CodedItem item = new CodedItem(); item.setCode("1"); item.setDescription("General"); items.add(item);
				item = new CodedItem(); item.setCode("2"); item.setDescription("Especial"); items.add(item);
				return items;
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	public static void fetchCountries(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getCountries();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	/**
	 * Only municipalities for the given zone are requested; the zone string goes to the loader
	 * unchanged.
	 */
	public static void fetchMunicipalities(final String zone, final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getMunicipalities(zone);
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	public static void fetchGenders(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getGenders();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	public static void fetchLanguage(final CommListener listener) {
		new AsyncTask<Void, Void, List<CodedItem>>() {
			@Override
			protected List<CodedItem> doInBackground(Void[] voids) {
				return CommonDataLoader.getMotherTongues();
			}

			@Override
			protected void onPreExecute() {
				if (listener != null) listener.onCommStart();
			}

			@Override
			protected void onPostExecute(List<CodedItem> result) {
				if (listener == null) return;
				if (result == null) listener.onCommError(-1, null);
				else listener.onCommSuccess(result);
			}
		}.execute();
	}

	/**
	 * Unlike the methods above, this one asks the server through NetworkManager, and processResult
	 * turns the response into a flat list of Advantage objects.
	 */
	public static void fetchAdvantageRestrictions(final Route route, final CommListener listener) {
		NetworkManager.manager().requestRouteAdvantageRestrictions(route, new BaseCommListener(listener) {
			@Override
			protected Object processResult(Object in) {
				List<JSONObject> jsonObjectList = (List<JSONObject>) in;
				List<Advantage> advantageList = new ArrayList<>();
				// Each record adds two entries in a row, the advantage and then its restricted
				// counterpart, so two records give four entries [a1, r1, a2, r2]. Even indexes
				// hold advantages and odd indexes their partners, and a missing code becomes an
				// Advantage with an empty code.
				for (JSONObject json : jsonObjectList) {
					Advantage advantage = new Advantage(json.optString("codeAdvantage1Field", ""));
					Advantage restrictedAdvantage = new Advantage(json.optString("codeAdvantage2Field", ""));
					advantageList.add(advantage);
					advantageList.add(restrictedAdvantage);
				}
				return advantageList;
			}
		});
	}

	/**
	 * The counting updateListener is built first, because the MD5 callback may reach
	 * updateDatabase, which wraps updateListener in each per-service listener.
	 */
	public static void updateStartupData(final CommListener listener) {
		updateListener = new BaseCommListener(listener) {
			// Per-call tallies: each run of updateStartupData creates a fresh listener, so both
			// start at zero.
			private int updateSuccess = 0, updateFailure = 0;
			@Override
			public void onCommSuccess(Object result) {
				updateSuccess++;
				checkUpdateResults();
			}

			@Override
			public void onCommError(int errorCode, String errorMessage) {
				updateFailure++;
				checkUpdateResults();
			}

			// Reports to the caller only once the tally reaches updateList.size(). With three
			// queued services, two successes and one failure give 3 >= 3 and a single
			// onCommError(-1, null), so any failure turns the whole refresh into an error.
			private void checkUpdateResults() {
				if (getListener() == null) return;
				if (updateSuccess + updateFailure >= updateList.size()) {
					if (updateFailure > 0) getListener().onCommError(-1, null);
					else getListener().onCommSuccess("");
				}
			}
		};
		// The background step only reads the stored MD5 map and sends the check request, returning
		// null at once; the rest of the work happens in the request callbacks.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// Locally stored MD5 values keyed by service name, captured by the callbacks
				// below.
				Map<String, String> storedCache = CommonDataLoader.getMD5Cache();

				NetworkManager.manager().requestCheckMD5(new BaseCommListener() {
					@Override
					public void onCommSuccess(Object result) {
						ArrayList<JSONObject> list = (ArrayList<JSONObject>) result;
						Map<String, String> latestCache = new HashMap<>();

						// Maps each method name in the response to its current MD5; a later
						// duplicate name overwrites an earlier one.
						for (JSONObject jsonObject : list) {
							latestCache.put(jsonObject.optJSONObject("method").optString("name"), jsonObject.optJSONObject("method").optString("md5"));
						}

						updateList = new ArrayList<>();

						for (int i = 0; i < STARTUP_LOAD_SERVICES.length; i++) {
							String name = STARTUP_LOAD_SERVICES[i];

							// A service is queued when it has no stored MD5 or the stored value
							// differs from the latest one. Stored "a1" with latest "a2" queues it
							// with "a2"; a service missing from the response gives a null latest
							// value, and equals(null) is false, so it is queued too.
							String storedMD5 = storedCache.get(name);
							String latestMD5 = latestCache.get(name);

							// Only services whose MD5 changed are downloaded again
							if (StringUtils.isEmpty(storedMD5) || !storedMD5.equals(latestMD5)) {
								UpdateDataInfo info = new UpdateDataInfo(name, latestMD5, STARTUP_LOAD_JSON_LISTS[i]);
								updateList.add(info);
							}
						}

						// When nothing changed, the caller's own listener gets success directly
						// and updateListener is not involved.
						if (!CollectionUtils.isEmpty(updateList)) updateDatabase();
						else if (listener != null) listener.onCommSuccess("");
					}

					@Override
					public void onCommError(int errorCode, String errorMessage) {
						// If the check fails, every service is queued with an empty MD5, forcing a
						// full download of all startup data.
						updateList = new ArrayList<>();
						for (int i = 0; i < STARTUP_LOAD_SERVICES.length; i++) {
							String name = STARTUP_LOAD_SERVICES[i];
							UpdateDataInfo info = new UpdateDataInfo(name, "", STARTUP_LOAD_JSON_LISTS[i]);
							updateList.add(info);
						}
						updateDatabase();
					}
				});
				return null;
			}

			// Runs before doInBackground, so the start notice is delivered before the check
			// request is sent.
			@Override
			protected void onPreExecute() {
				if (updateListener != null)
					updateListener.onCommStart();
			}
		}.execute();
	}

	/**
	 * Starts one network fetch per queued entry by matching its service name; all requests start
	 * here back to back and their results arrive independently. Each branch differs only in its
	 * storeList override, which persists the parsed list together with the service name and the
	 * MD5 from the check.
	 */
	private static void updateDatabase() {
		for (UpdateDataInfo info: updateList) {
			if (info.service.equals("GetVehicles")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeVehicles(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetGenders")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeGenders(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetDocumentTypes")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeDocumentTypes(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetPorts")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storePorts(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetCountries")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeCountries(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetShips")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeShips(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetTariffs")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeTariffs(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetPayments")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storePayments(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetValidJourneysMigration")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						// Only the journeys branch converts each JSON object to a Route with Gson
						// before storing, so Route's field names must match the response keys.
						Gson gson = new Gson();
						List<Route> routeList = new ArrayList<>();
						for (JSONObject json : list) {
							Route route = gson.fromJson(json.toString(), Route.class);
							routeList.add(route);
						}
						CommonDataLoader.storeRoutes(info.service, info.md5, routeList);

						// Query the routes of each area once the new routes are stored
						JourneyLoader.getRoutesInArea("ZOCANARI");
						JourneyLoader.getRoutesInArea("ZOMEDITE");
						JourneyLoader.getRoutesInArea("ZOESTREC");
					}
				});
			}
			if (info.service.equals("GetAdvantages")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeAdvantages(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetAccommodations")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeAccommodations(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetMunicipalities")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeMunicipalities(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetAccommodationDetail")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeAccommodationDetails(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetRestrictions")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
						CommonDataLoader.storeRestrictions(info.service, info.md5, list);
					}
				});
			}
			if (info.service.equals("GetPrefix")) {
				updateData(info, new UpdateDataCommListener(updateListener, info) {
					@Override
					protected void storeList(List<JSONObject> list, UpdateDataInfo info) {
					}
				});
			}
		}
	}

	/**
	 * Pass-through to the local store, running on the caller's thread.
	 */
	public static Tariff getTariff(String code) {
		return CommonDataLoader.getTariff(code);
	}

	/**
	 * The service name is sent as the remote method to fetch, and l receives the response.
	 */
	private static void updateData(UpdateDataInfo info, CommListener l) {
		NetworkManager.manager().requestDataFetch(info.service, l);
	}

	/**
	 * Base for the per-service listeners: processResult extracts the JSON array named by
	 * info.tagJSONList, stores it through storeList and returns the list.
	 */
	private static abstract class UpdateDataCommListener extends BaseCommListener {
		UpdateDataInfo info;

		public UpdateDataCommListener(CommListener listener, UpdateDataInfo info) {
			super(listener);
			this.info = info;
		}

		@Override
		protected Object processResult(Object in) {
			// Any exception, such as a cast failure or a null reference left by a missing object
			// or array, is caught, and null is returned instead of throwing.
			try {
                JSONObject json = (JSONObject)in;
				JSONArray jsonArray;
                // The journeys list comes nested inside "responseMigration"
                if (info.tagJSONList == "journeys") {
                    jsonArray = json.optJSONObject("responseMigration").optJSONArray("journeys");
                    Log.d("UpdateDataCommListener", "listado journeys->" + jsonArray.toString());
                } else {
                    jsonArray = json.optJSONArray(info.tagJSONList);
                }

				List<JSONObject> list = new ArrayList<>();
				// optJSONObject yields null for an entry that is not an object, so the list can
				// contain null elements.
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(jsonArray.optJSONObject(i));
				}
				// Storing happens before the list is returned, inside the same try block, so a
				// storing exception also turns the result into null.
				storeList(list, info);
				return list;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Implemented per service in updateDatabase; it receives the parsed list and the entry
		 * whose service name and MD5 go into the store.
		 */
		protected abstract void storeList(List<JSONObject> list, UpdateDataInfo info);
	}
}
