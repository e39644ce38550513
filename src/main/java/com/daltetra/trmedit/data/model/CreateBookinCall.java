/*
 * Holds a locator, favourites and expired flags, and an exit date, and turns them into a JSON
 * object. The exit date arrives as epoch milliseconds and is formatted once in the constructor as
 * month/day/year with 24-hour time, in the default time zone. toJSONObject only copies the stored
 * values under capitalised keys.
 */
package com.daltetra.trmedit.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBookinCall {
    private String locator;
    private boolean favourites;
    private boolean expired;
    private String exitDate;
    private final String dateFormat="MM/dd/yyyy HH:mm:ss";

    public CreateBookinCall(String locator, boolean favourites, boolean expired, long exitDate) {
        this.locator = locator;
        this.favourites = favourites;
        this.expired = expired;
        SimpleDateFormat ldf = new SimpleDateFormat(dateFormat);
        this.exitDate = ldf.format(new Date(exitDate));
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Locator", locator);
        json.put("Favourites", favourites);
        json.put("Expired", expired);
        json.put("ExitDate",exitDate);

        return json;
    }

}
