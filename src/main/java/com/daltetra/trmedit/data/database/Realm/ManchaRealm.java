/*
 * Realm row holding a Base64 mancha for one ticket number and direction, plus a timestamp and
 * extra JSON text. No primary key is declared, so several rows may share a ticket number.
 * RealmManager lists every row matching a ticket code and direction, and deletes rows by the same
 * pair.
 */
package com.daltetra.trmedit.data.database.Realm;

import io.realm.RealmObject;

/**
 * RealmObject para guardado la manchaBase64 relacionada con el ticket y manga correspondientes.
 *
 */
public class ManchaRealm extends RealmObject {
    /**
     * Compared with Ticket.getCode() values in getTicketManchaList.
     */
    public String ticketNumber;
    public String manchaBase64;
    public long timestamp;
    public int direction;
    public String jsonData;

    public ManchaRealm() {
    }

    public String getManchaBase64() {
        return manchaBase64;
    }

    public void setManchaBase64(String manchaBase64) {
        this.manchaBase64 = manchaBase64;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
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

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
