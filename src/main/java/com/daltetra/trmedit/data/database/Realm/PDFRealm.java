package com.daltetra.trmedit.data.database.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject que guarda un PDF en Base64.
 *
 */

public class PDFRealm extends RealmObject {
    //Identificador PK que identifica el pdf que es único.
    @PrimaryKey
    public long id;
    //PDF representado en BASE64
    public String pdfBase64;
    public long timestamp;
    /**
     * The PDF is fetched by id and direction together, so a row with the right id but another
     * direction is not returned.
     */
    public int direction;

    /**
     * Empty constructor required by Realm.
     */
    public PDFRealm() {
    }

    public String getPdfBase64() {
        return pdfBase64;
    }

    public void setPdfBase64(String pdfBase64) {
        this.pdfBase64 = pdfBase64;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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
