/*
 * Realm row that links a locator to the id of a stored PDFRealm, with a timestamp and direction.
 * RealmManager takes the first row found for a locator to get the pdfId for the PDF lookup, and
 * deletes rows by locator and direction.
 */
package com.daltetra.trmedit.data.database.Realm;

import io.realm.RealmObject;

/**
 * Relación un localizador con el id del pdf y su respectiva manga
 *
 */

public class LocatorRealm extends RealmObject {
    //Localizador
    public String locator;
    //Identificador FK del pdf
    public long pdfId;
    public long timestamp;
    /**
     * Filtered on by deleteLocatorRealm but not by getPdfBase64, which applies the direction to
     * the PDF row instead.
     */
    public int direction;

    /**
     * Leaves timestamp and direction at 0. Realm also needs the no-argument constructor below.
     */
    public LocatorRealm(long pdfId, String locator) {
        this.pdfId = pdfId;
        this.locator = locator;
    }

    public LocatorRealm() {
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public long getPdfId() {
        return pdfId;
    }

    public void setPdfId(long pdfId) {
        this.pdfId = pdfId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
