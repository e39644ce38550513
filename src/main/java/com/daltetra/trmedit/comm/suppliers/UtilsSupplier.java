/*
 * Static entry points that run network requests, database access and file I/O for callers and
 * report back through CommListener callbacks. Database, storage and IP lookups run in AsyncTasks
 * that call onCommStart first, then report success or onCommError(-1, null). Network calls go
 * through NetworkManager, and some wrap the caller's listener in a BaseCommListener that reshapes
 * the response before it is passed on. Coupon images are saved as private files named after the
 * last URL segment. They are also kept in a shared static bitmap cache, while coupon rows named
 * after the file without ".jpg" are kept via CouponsLoader. Redeeming a coupon can delete its file
 * and cache entry, which fetchAvailableCoupons relies on when it rebuilds images.
 */
package com.daltetra.trmedit.comm.suppliers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.database.CouponsLoader;
import com.daltetra.trmedit.data.database.HistoryLoader;
import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and the one static coupon cache, so every caller shares the same
 * cached bitmaps for the life of the process.
 */
public class UtilsSupplier {

    /**
     * Process-wide bitmap cache keyed by file name including ".jpg". fetchCouponList and
     * fetchAvailableCoupons share it. It is created lazily, and an entry is removed only when
     * redeemCoupon deletes its image file.
     */
    private static class Cache {
        public Map<String, Bitmap> bitmaps = new HashMap<>();
    }

    /**
     * Stays null until fetchCouponList or fetchAvailableCoupons first needs it, which is why each
     * of those null-checks it inside the loop and redeemCoupon null-checks it before removing.
     */
    private static Cache couponsCache;

    /**
     * Passes the caller's listener straight through, so the response reaches it exactly as
     * NetworkManager delivers it.
     */
    public static void fetchHomeImages(CommListener listener) {
        NetworkManager.manager().requestHomeImages(listener);
    }

    public static void fetchCouponImages(CommListener listener) {
        NetworkManager.manager().requestCouponImages(listener);
    }

    /**
     * Takes a comma-separated list of coupon ids, downloads each image not yet cached, saves it to
     * internal storage and stores one Coupon row per id; for "3,7" the URLs end in
     * ".../<lang>/Coupon3.jpg" and ".../Coupon7.jpg" and the coupons are named "Coupon3" and
     * "Coupon7".
     */
    public static void fetchCouponList(String couponList, final Context context, final CommListener listener) {
        AsyncTask<String, Void, Void> couponDownloadTask = new AsyncTask<String, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected Void doInBackground(String... strings) {
                // StringTokenizer skips empty tokens, so "3,,7" yields two ids, and an empty
                // string yields none, which stores an empty list and still reports success.
                StringTokenizer tokens = new StringTokenizer(strings[0], ",");
                List<String> couponListURL = new ArrayList<>();
                while (tokens.hasMoreTokens()) {
                    // The language code is read once per id while the URLs are built, so all
                    // images in one call come from the same language folder unless the setting
                    // changes mid-loop.
                    couponListURL.add(URLList.getServer() + "/Data/Images/Coupons/" + Settings.getLanguageCode() + "/Coupon" + tokens.nextToken() + ".jpg");
                }

                try {
                    List<Coupon> couponList = new ArrayList<>();

                    for (String url : couponListURL) {
                        // Figure out a filename with correct format
                        String filename = url.substring(url.lastIndexOf("/") + 1);

                        if (UtilsSupplier.couponsCache == null) {
                            UtilsSupplier.couponsCache = new Cache();
                        }
                        // A cached name skips both the download and the file write, so a second
                        // call for the same id relies on the file saved the first time.
                        if (UtilsSupplier.couponsCache.bitmaps.get(filename) == null) {

                            // Download the image resource
                            InputStream in = new URL(url).openConnection().getInputStream();
                            Bitmap couponBitmap;
                            try {
                                // decodeStream returns null when the bytes are not a decodable
                                // image; compress on that null throws, and the last catch below
                                // reports it as error -1.
                                couponBitmap = BitmapFactory.decodeStream(in);

                                // Save the image in the internal storage
                                BufferedOutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
                                // Nested finally blocks close the output file and then the network
                                // stream even if compress or flush throws.
                                try {
                                    couponBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }

                            // The bitmap is cached only after the file write succeeded, so a
                            // failed save leaves no cache entry to hide the missing file.
                            UtilsSupplier.couponsCache.bitmaps.put(filename, couponBitmap);
                        }
                        // Create the coupon object and store it in temporary list
                        filename = filename.substring(0, filename.lastIndexOf("."));
                        // The name drops the ".jpg" extension; fetchAvailableCoupons and
                        // redeemCoupon append ".jpg" again to find the same file and cache key.
                        Coupon coupon = new Coupon();
                        coupon.setName(filename);
                        couponList.add(coupon);
                    }

                    // Store the downloaded coupon list in db
                    CouponsLoader.storeCouponList(couponList);

                    // Notify the listener with success result
                    if (listener != null) {
                        // This callback runs inside doInBackground, so the listener is called on
                        // the worker thread here, unlike onCommStart.
                        listener.onCommSuccess(couponList);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // Any exception aborts the whole batch: no rows are stored, although
                        // images saved earlier in the loop stay on disk and in the cache.
                        listener.onCommError(-1, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCommError(-1, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCommError(-1, null);
                    }
                }

                return null;
            }
        };
        // The comma-separated string arrives in doInBackground as strings[0].
        couponDownloadTask.execute(couponList);
    }

    /**
     * Reads redeemed coupons from the database; only a null list is reported as an error, so an
     * empty list still reaches onCommSuccess.
     */
    public static void fetchRedeemedCoupons(final CommListener listener) {
        AsyncTask<Void, Void, List<Coupon>> redeemedCoupons = new AsyncTask<Void, Void, List<Coupon>>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected List<Coupon> doInBackground(Void... args) {
                return CouponsLoader.getRedeemedCoupons();
            }

            @Override
            protected void onPostExecute(List<Coupon> couponList) {
                if (listener != null) {
                    if (couponList != null) {
                        listener.onCommSuccess(couponList);
                    } else {
                        listener.onCommError(-1, null);
                    }
                }
            }
        };

        redeemedCoupons.execute();
    }

    /**
     * Loads available coupons from the database and attaches each one's bitmap, taking it from the
     * cache or else decoding the saved file "<name>.jpg" and caching it.
     */
    public static void fetchAvailableCoupons(final Context context, final CommListener listener) {
        AsyncTask<Void, Void, List<Coupon>> availableCoupons = new AsyncTask<Void, Void, List<Coupon>>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected List<Coupon> doInBackground(Void... args) {
                List<Coupon> couponList = CouponsLoader.getAvailableCoupons();

                // Load each Coupon image
                for (Coupon coupon : couponList) {
                    if (UtilsSupplier.couponsCache == null) {
                        UtilsSupplier.couponsCache = new Cache();
                    }
                    String filename = coupon.getName() + ".jpg";
                    // A missing or unreadable file is only logged, so that coupon is returned
                    // without an image and the call still succeeds.
                    if (UtilsSupplier.couponsCache.bitmaps.get(filename) == null) {
                        try {
                            InputStream in = context.openFileInput(filename);
                            Bitmap couponBitmap = BitmapFactory.decodeStream(in);

                            coupon.setImage(couponBitmap);
                            in.close();

                            // Caching the decoded file means later calls for the same coupon skip
                            // the file read.
                            UtilsSupplier.couponsCache.bitmaps.put(filename, couponBitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        coupon.setImage(UtilsSupplier.couponsCache.bitmaps.get(filename));
                    }
                }

                return couponList;
            }

            @Override
            protected void onPostExecute(List<Coupon> couponList) {
                if (listener != null) {
                    if (couponList != null) {
                        listener.onCommSuccess(couponList);
                    } else {
                        listener.onCommError(-1, null);
                    }
                }
            }
        };
        availableCoupons.execute();
    }

    /**
     * Marks one coupon redeemed, writes it back, and deletes its image file and cache entry when
     * the image is no longer needed for that name; the listener receives true when the image is
     * kept, otherwise deleteFile's result, which is false if the file was already gone.
     */
    public static void redeemCoupon(final Coupon coupon, final Context context, final CommListener listener) {
        AsyncTask<Coupon, Void, Boolean> processCoupon = new AsyncTask<Coupon, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected Boolean doInBackground(Coupon... args) {
                Coupon coupon = args[0];
                coupon.redeem();
                List<Coupon> couponList = new ArrayList<>();
                couponList.add(coupon);
                // The redeemed state is written before checkIfImageNeeded is asked about the name,
                // so that check runs against the updated row.
                CouponsLoader.updateCouponList(couponList);
                // If there are no more coupons with this name -> delete image from internal storage
                if (!CouponsLoader.checkIfImageNeeded(coupon.getName())) {
                    if (UtilsSupplier.couponsCache != null) {
                        // Dropping the cache entry together with the file keeps
                        // fetchAvailableCoupons from serving a bitmap whose file no longer exists.
                        UtilsSupplier.couponsCache.bitmaps.remove(coupon.getName() + ".jpg");
                    }
                    return context.deleteFile(coupon.getName() + ".jpg");
                }
                // Image is still needed for some coupons
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result != null) {
                        listener.onCommSuccess(result);
                    } else {
                        listener.onCommError(-1, null);
                    }
                }
            }
        };
        processCoupon.execute(coupon);
    }

    /**
     * Sends the redeem request to the server first; the coupon rows are removed from the Coupons
     * table only inside onCommSuccess, and the caller then receives the original coupons list
     * rather than the server response.
     */
    public static void removeCouponList(final List<Coupon> coupons, Context context, final CommListener listener) {
        CommListener internalListener = new BaseCommListener(listener) {
            @Override
            public void onCommSuccess(Object response) {

                // Remove coupon list from Coupons table
                CouponsLoader.removeCouponList(coupons);

                // Notify the listener with success result
                if (listener != null) {
                    listener.onCommSuccess(coupons);
                }
            }
        };
        NetworkManager.manager().requestRedeemCoupons(coupons, context, internalListener);
    }

    /**
     * Like fetchCouponList but takes full image URLs and always downloads and overwrites each
     * file, without reading or filling the bitmap cache; callbacks again run on the worker thread.
     */
    public static void storeCouponList(List<String> couponListURL, final Context context, final CommListener listener) {

        AsyncTask<Void, Void, Void> couponDownloadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    List<Coupon> couponList = new ArrayList<>();

                    // For ".../Coupon5.jpg" the file is "Coupon5.jpg" and the coupon name
                    // "Coupon5"; a last segment without a dot makes the substring below throw,
                    // which ends the batch with error -1.
                    for (String url : couponListURL) {
                        // Figure out a filename with correct format
                        String filename = url.substring(url.lastIndexOf("/") + 1);

                        // Download the image resource
                        InputStream is = new URL(url).openConnection().getInputStream();
                        Bitmap couponBitmap;
                        try {
                            couponBitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            // The network stream is closed as soon as decoding ends, before the
                            // file is written.
                            is.close();
                        }

                        // Save the image in the internal storage
                        BufferedOutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
                        try {
                            couponBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        // Create the coupon object and store it in temporary list
                        filename = filename.substring(0, filename.lastIndexOf("."));
                        Coupon coupon = new Coupon();
                        coupon.setName(filename);
                        couponList.add(coupon);
                    }

                    // Store the downloaded coupon list in db
                    CouponsLoader.storeCouponList(couponList);

                    // Notify the listener with success result
                    if (listener != null) {
                        listener.onCommSuccess(couponList);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCommError(-1, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCommError(-1, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCommError(-1, null);
                    }
                }

                return null;
            }
        };
        couponDownloadTask.execute();
    }

    /**
     * Builds a map from each given title to its ships by parsing the "entry" array; every title is
     * seeded with an empty list, so titles without ships still appear as keys.
     */
    public static void fetchFleetList(final String[] titles, CommListener listener) {
        CommListener internalListener = new BaseCommListener(listener) {
            @Override
            protected Object processResult(Object response) {
                JSONObject jsonResponse = (JSONObject)response;
                Map<String, List<Ship>> fleets = new HashMap<>();
                for (String title: titles) {
                    fleets.put(title, new ArrayList<Ship>());
                }
                // A response without "entry" returns the map with all lists empty.
                JSONArray ships = jsonResponse.optJSONArray("entry");
                if (ships != null) {
                    for (int i = 0; i < ships.length(); ++i) {
                        try {
                            JSONObject entry = ships.optJSONObject(i).optJSONObject("content").optJSONObject("properties");
                            Ship ship = new Ship();
                            ship.setCode(entry.optJSONObject("ShipCode").optString("Value"));
                            ship.setName(entry.optString("Title"));
                            // The ship is grouped by its "FleedType" value; if that value is not
                            // one of the titles, get returns null, add throws, and the catch drops
                            // the ship, as it does for any missing content, properties or ShipCode
                            // object.
                            fleets.get(entry.optString("FleedType")).add(ship);
                        } catch (NullPointerException e) {}
                    }
                }
                return fleets;
            }
        };
        NetworkManager.manager().requestFleetList(internalListener);
    }

    /**
     * Turns the search response into a map from each cell's "Key" to the first string in its
     * "Value.Text" array, reading only the first row of results.
     */
    public static void fetchFleetShip(Ship ship, CommListener listener) {
        CommListener internalListener = new BaseCommListener(listener) {
            @Override
            protected Object processResult(Object response) {
                try {
                    JSONObject responseObj = (JSONObject) response;
                    JSONArray shipDetailsArray = responseObj.optJSONObject("PrimaryQueryResult").optJSONObject("RelevantResults").optJSONObject("Table").optJSONArray("Rows").optJSONObject(0).optJSONArray("Cells");
                    Map<String, String> shipDetails = new HashMap<>();
                    for(int i = 0; i < shipDetailsArray.length(); ++i) {
                        JSONObject detail = shipDetailsArray.optJSONObject(i);
                        JSONArray simpleValue = detail.optJSONObject("Value").optJSONArray("Text");
                        // Cells whose Value has no Text array are skipped, while a cell without a
                        // Value object throws, and the catch turns the whole result into an empty
                        // map.
                        if (simpleValue != null) {
                            shipDetails.put(detail.optString("Key"), simpleValue.optString(0));
                        }
                    }
                    return shipDetails;
                } catch (Exception e) {
                    // Any parse failure yields an empty map that is still delivered as a result,
                    // not reported as an error.
                    return new HashMap<String, String>();
                }
            }
        };
        NetworkManager.manager().requestFleetShip(ship, internalListener);
    }

    /**
     * Loads saved passengers of the given type; a null or empty history is reported through
     * onCommError(-1, null), not as an empty success.
     */
    public static void fetchContactList(final Passenger.Type type, final CommListener listener) {
        AsyncTask<Void, Void, List<Passenger>> contactsTask = new AsyncTask<Void, Void, List<Passenger>>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected List<Passenger> doInBackground(Void... args) {
                return HistoryLoader.getPassengers(type);
            }

            @Override
            protected void onPostExecute(List<Passenger> result) {
                if (listener == null) {
                    return;
                }
                if (CollectionUtils.isEmpty(result)) {
                    listener.onCommError(-1, null);
                } else {
                    listener.onCommSuccess(result);
                }
            }
        };
        contactsTask.execute();
    }

    /**
     * Stores one passenger on a worker thread and then always reports true to the listener.
     */
    public static void storeContact(Passenger passenger, final CommListener listener) {
        AsyncTask<Passenger, Void, Void> storeContactTask = new AsyncTask<Passenger, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected Void doInBackground(Passenger... args) {
                HistoryLoader.storePassenger(args[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (listener == null) {
                    return;
                }
                listener.onCommSuccess(true);
            }
        };
        storeContactTask.execute(passenger);
    }

    /**
     * Loads saved vehicles for the given category and length; as with contacts, an empty or null
     * result is delivered as error -1.
     */
    public static void fetchVehicleList(final Vehicle.Category vehicleCategory, final float vehicleLength, final CommListener listener) {
        AsyncTask<Void, Void, List<Vehicle>> vehiclesTask = new AsyncTask<Void, Void, List<Vehicle>>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected List<Vehicle> doInBackground(Void... args) {
                return HistoryLoader.getVehicles(vehicleCategory, vehicleLength);
            }

            @Override
            protected void onPostExecute(List<Vehicle> result) {
                if (listener == null) {
                    return;
                }
                if (CollectionUtils.isEmpty(result)) {
                    listener.onCommError(-1, null);
                } else {
                    listener.onCommSuccess(result);
                }
            }
        };
        vehiclesTask.execute();
    }

    /**
     * Stores one vehicle on a worker thread and then always reports true to the listener.
     */
    public static void storeVehicle(Vehicle vehicle, final CommListener listener) {
        AsyncTask<Vehicle, Void, Void> storeVehicleTask = new AsyncTask<Vehicle, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected Void doInBackground(Vehicle... args) {
                HistoryLoader.storeVehicle(args[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (listener == null) {
                    return;
                }
                listener.onCommSuccess(true);
            }
        };
        storeVehicleTask.execute(vehicle);
    }

    /**
     * Runs the external address lookup off the UI thread; a result that StringUtils.isEmpty treats
     * as empty becomes error -1.
     */
    public static void fetchExternalIPAddress(final CommListener listener) {
        AsyncTask<Void, Void, String> commTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onCommStart();
                }
            }

            @Override
            protected String doInBackground(Void... args) {
                return StringUtils.getExternalIPAddress();
            }

            @Override
            protected void onPostExecute(String ip) {
                if (listener == null) {
                    return;
                }
                if (StringUtils.isEmpty(ip)) {
                    listener.onCommError(-1, null);
                } else {
                    listener.onCommSuccess(ip);
                }
            }
        };
        commTask.execute();
    }

    /**
     * This and the five getters below return the matching URLList address unchanged.
     */
    public static String getPetInfoURL() {
        return URLList.getPetInfoURL();
    }

    public static String getFamilyInfoURL() {
        return URLList.getFamilyInfoURL();
    }

    public static String getResidentInfoURL() {
        return URLList.getResidentInfoURL();
    }

    public static String getTransportConditionsURL() {
        return URLList.getTransportConditionsURL();
    }

    public static String getDisclaimerInfoURL() {
        return URLList.getDisclaimerInfoURL();
    }

    public static String getInsuranceDetailsURL() {
        return URLList.getInsuranceDetailsURL();
    }
}
