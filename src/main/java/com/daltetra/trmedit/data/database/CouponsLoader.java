/*
 * Reads, writes and deletes rows of the Coupons table through the shared DatabaseManager helper,
 * turning each row into a Coupon and back. Lists are built in two steps: a query picks the
 * matching ids by status, then getCoupon loads each row by its id. Dates are kept as whole
 * seconds, so a Coupon's last update loses its milliseconds on a round trip. initialize must run
 * before any other method, because every call takes its database from DatabaseManager.manager(),
 * which stays null until then.
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponsLoader {

    // ************************************************************************************************
    // INIT
    // ************************************************************************************************

    public static void initialize(Context context) {
        // Only the first call builds the helper; later calls with another context leave the
        // existing one unchanged.
        DatabaseManager.initialize(context);
    }

    // ************************************************************************************************
    // READ
    // ************************************************************************************************

    public static List<Coupon> getAvailableCoupons() {
        // Status 0 selects this list and status 1 selects the redeemed one; checkIfImageNeeded
        // also looks only for status 0.
        return getCouponList(0);
    }

    public static List<Coupon> getRedeemedCoupons() {
        return getCouponList(1);
    }

    /**
     * One query fetches the ids, then getCoupon runs one query per id, so n matches cost n + 1
     * queries; an id whose row is gone by the second query yields null and is skipped.
     */
    private static List<Coupon> getCouponList(int status) {

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        SQLiteCursor cursor = (SQLiteCursor)db.query(
                CouponsLoader.Tables.COUPONS,
                new String[] {
                        CouponsLoader.Fields.ID
                },
                CouponsLoader.Fields.STATUS + "=?",
                new String[]{
                        String.valueOf(status)
                }, null, null, null, null
        );
        List<Coupon> list = new ArrayList<Coupon>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Coupon coupon = getCoupon(cursor.getInt(cursor.getColumnIndex(Fields.ID)));
            if (coupon != null)
                list.add(coupon);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns null when no row has this id; if several rows shared it, each is read in turn and
     * the last one wins.
     */
    public static Coupon getCoupon(int id) {

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        SQLiteCursor cursor = (SQLiteCursor)db.query(
                CouponsLoader.Tables.COUPONS,
                null,
                CouponsLoader.Fields.ID + "=?",
                new String[]{
                        String.valueOf(id)
                },
                null,
                null,
                null
        );
        cursor.moveToFirst();
        Coupon coupon = null;
        while (!cursor.isAfterLast()) {
            int colName = cursor.getColumnIndex(Fields.NAME);
            int colStatus = cursor.getColumnIndex(Fields.STATUS);
            int colLastUpdate = cursor.getColumnIndex(Fields.LAST_UPDATE);

            coupon = new Coupon();
            coupon.setId(id);
            coupon.setName(cursor.getString(colName));
            coupon.setStatus(cursor.getInt(colStatus));
            // The column holds seconds, so it is scaled back to milliseconds: a stored 1700
            // becomes a Date at 1,700,000 ms.
            coupon.setLastUpdate(new Date(cursor.getLong(colLastUpdate) * 1000));

            cursor.moveToNext();
        }

        cursor.close();
        return coupon;

    }

    // ************************************************************************************************
    // SAVE
    // ************************************************************************************************

    public static void storeCouponList(List<Coupon> couponList) {

        if (couponList == null)
            return;

        List<ContentValues> recordList = new ArrayList<ContentValues>();
        for (Coupon coupon : couponList) {

            // No id is put, so each coupon is inserted as a new row and its id is left to the
            // table, whatever getId() returns.
            ContentValues cv = new ContentValues();
            cv.put(Fields.NAME, coupon.getName());
            cv.put(Fields.STATUS, coupon.getStatus());
            // Dividing by 1000 drops the milliseconds, e.g. 1,700,999 ms is stored as 1700.
            cv.put(Fields.LAST_UPDATE, coupon.getLastUpdate().getTime() / 1000);
            recordList.add(cv);

        }

        // The insert runs on a background task, so the new rows may not be readable yet when this
        // method returns.
        DatabaseManager.manager().storeRecords(recordList, Tables.COUPONS);

    }

    public static void updateCouponList(List<Coupon> couponList) {

        if (couponList == null)
            return;

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        for (Coupon coupon : couponList) {

            ContentValues cv = new ContentValues();
            cv.put(Fields.NAME, coupon.getName());
            cv.put(Fields.STATUS, coupon.getStatus());
            cv.put(Fields.LAST_UPDATE, coupon.getLastUpdate().getTime() / 1000);
            // Rows are matched by id; a coupon whose id is not in the table changes nothing and is
            // not inserted. Each update commits on its own, with no shared transaction.
            db.update(Tables.COUPONS, cv, Fields.ID + "=?", new String[] { String.valueOf(coupon.getId()) });

        }

    }

    // ************************************************************************************************
    // DELETE
    // ************************************************************************************************

    public static void removeCouponList(List<Coupon> couponList) {

        if (couponList == null)
            return;

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        // Each delete is applied on its own, so a failure partway leaves the earlier coupons
        // already removed.
        for (Coupon coupon : couponList)
            db.delete(Tables.COUPONS, Fields.ID + "=?", new String[] { String.valueOf(coupon.getId()) });

    }

    // ************************************************************************************************
    // OTHER
    // ************************************************************************************************

    public static boolean checkIfImageNeeded(String name) {

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        SQLiteCursor cursor = (SQLiteCursor)db.query(
                Tables.COUPONS,
                new String[] { Fields.ID },
                Fields.STATUS + "=? AND " + Fields.NAME + "=?",
                new String[] {
                        String.valueOf(0),
                        name
                },
                null,
                null,
                null,
                null
        );

        // The ids are collected only to test whether any coupon with status 0 carries this name.
        List list = new ArrayList<Integer>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            list.add(cursor.getInt(cursor.getColumnIndex(Fields.ID)));
            cursor.moveToNext();
        }
        cursor.close();
        return !CollectionUtils.isEmpty(list);

    }

    // ************************************************************************************************
    // FIELDS
    // ************************************************************************************************

    private class Tables {
        private static final String COUPONS = "Coupons";
    }

    private class Fields {
        /**
         * These names are spliced into query strings and passed as column lists, so they must
         * match the Coupons table's column names exactly.
         */
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String STATUS = "status";
        private static final String LAST_UPDATE = "lastUpdate";
    }

}
