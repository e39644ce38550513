/*
 * Realm row that keeps one booking's data as raw JSON text. It is keyed by bookingNumber, so a
 * booking has at most one row, and RealmManager deletes and reinserts it on each store.
 */
package com.daltetra.trmedit.data.database.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Base guardada para los datos de la reserva.
 *
 */
public class BookingDataRealm extends RealmObject {
    @PrimaryKey
    private String bookingNumber;
    private String JSONString;


    public BookingDataRealm() {
    }

    public String getBookingNumber() {
        return bookingNumber;
    }
    public void setBookingNumber(String bookingNumber) {
        this.bookingNumber = bookingNumber;
    }

    public String getJSONString() {        return JSONString;    }
    public void setJSONString(String JSONString) {
        this.JSONString = JSONString;
    }

}
