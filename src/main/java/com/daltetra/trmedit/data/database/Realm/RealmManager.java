/*
 * Static helpers that each open the default Realm to query or change stored rows, and most of them
 * close it again. They cover the PDF lookup through a locator's pdfId, mancha lists per ticket,
 * the port table, and booking JSON keyed by bookingNumber. Deletes and writes run in synchronous
 * transactions, except the port inserts in storePorts, which run asynchronously.
 */
package com.daltetra.trmedit.data.database.Realm;

import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmManager {

    /**
     * Takes the first LocatorRealm with this locator, whatever its direction, then the PDFRealm
     * whose id equals its pdfId and whose direction matches. Because id is the primary key there
     * is at most one such PDF. If its direction differs, null is returned: pdfId 7 stored with
     * direction 1 and a call with direction 0 gives null.
     */
    public static String getPdfBase64(String locator,int direction){
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LocatorRealm> query = realm.where(LocatorRealm.class);
        query.equalTo("locator", locator);
        RealmResults<LocatorRealm> locatorRealms = query.findAll();
        if (locatorRealms.size()>0){
            Long id = locatorRealms.get(0).getPdfId();
            RealmQuery<PDFRealm> queryPDF = realm.where(PDFRealm.class);
            queryPDF.equalTo("id", id);
            queryPDF.equalTo("direction", direction);
            RealmResults<PDFRealm> pdfRealms = queryPDF.findAll();
            if (pdfRealms.size()>0){
                // Copied into a local before close, since a managed Realm object cannot be read
                // once its Realm is closed.
                String pdf = pdfRealms.get(0).getPdfBase64();
                realm.close();
                return pdf;
            }
        }
        realm.close();
        return null;
    }

    /**
     * Gathers every ManchaRealm whose ticketNumber equals the code of any ticket of any given
     * locator and whose direction matches. It returns null, never an empty list, when nothing
     * matches or an exception is thrown. A ticket code listed twice adds its manchas twice.
     */
    public static List<ManchaRealm> getTicketManchaList(List<Locator> locators, int direction){
        try{
            List<ManchaRealm> manchaRealmList = new ArrayList();
            Realm realm =  Realm.getDefaultInstance();
            for (Locator locator : locators) {
                for (Ticket ticket : locator.getTickets()) {
                    RealmQuery<ManchaRealm> query = realm.where(ManchaRealm.class);
                    query.equalTo("ticketNumber", ticket.getCode());
                    query.equalTo("direction", direction);
                    RealmResults<ManchaRealm> manchas = query.findAll();
                    if (manchas.size()>0){
                        for(int i=0;i<manchas.size();i++){
                            manchaRealmList.add(manchas.get(i));
                        }
                    }
                }
            }
            if (manchaRealmList.size()>0){
                return manchaRealmList;
            }
        }catch (Exception ex){
            if(Settings.isDebugMode())
                ex.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the whole port table. Existing rows are deleted in one synchronous transaction,
     * then each JSON entry is inserted in its own asynchronous transaction, so rows may not be
     * visible yet when this returns. An entry that is not a JSON object is skipped, and missing
     * fields take the optString and optBoolean defaults.
     */
    public static void storePorts(JSONArray array) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PortRealm> realmResults = realm.where(PortRealm.class).findAll();
        realm.executeTransaction(r -> realmResults.deleteAllFromRealm());
        for(int i = 0; i< array.length(); i++){
            try {
                JSONObject port = array.getJSONObject(i);
                realm.executeTransactionAsync( r -> {
                    PortRealm realmPort = new PortRealm();
                    realmPort.setId(port.optString("id"));
                    realmPort.setName(port.optString("name"));
                    // The JSON key hasPDF417 is stored in the field hasPDF147, which is the value
                    // hasPDF417Reader returns.
                    realmPort.setHasPDF147(port.optBoolean("hasPDF417"));
                    r.insertOrUpdate(realmPort);
                }, () -> Settings.logDebug("Port Saved " + port.optString("name")),
                        error -> {
                    if(Settings.isDebugMode())
                        error.printStackTrace();
                });
            } catch (JSONException e) {
                if(Settings.isDebugMode())
                    e.printStackTrace();
            }
        }
    }

    /**
     * Matches by id, the port's code that callers pass. An unknown port or an empty table gives
     * false.
     */
    public static boolean hasPDF417Reader(String portName) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<PortRealm> query = realm.where(PortRealm.class);
        query.equalTo("id", portName);
        RealmResults<PortRealm> realmResults = query.findAll();
        if(realmResults.size()>0){
            boolean hasReader = realmResults.get(0).isHasPDF147();
            realm.close();
            return hasReader;
        }
        realm.close();
        return false;
    }

    /**
     * Deletes LocatorRealm rows that match both locator and direction. When nothing matches, the
     * transaction commits with no changes.
     */
    public static void deleteLocatorRealm(String locator, int direction) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<LocatorRealm> result = realm.where(LocatorRealm.class).equalTo("locator",
                locator).equalTo("direction",direction).findAll();
        realm.beginTransaction();
        result.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Same pattern as deleteLocatorRealm, matching ManchaRealm rows on ticketNumber and direction.
     */
    public static void deleteTicketRealm(String ticketNumber, int direction) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ManchaRealm> result = realm.where(ManchaRealm.class).equalTo("ticketNumber",
                ticketNumber).equalTo("direction",direction).findAll();
        realm.beginTransaction();
        result.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Método para guardar los datos relacionados a la reserva.
     * @param bookingData Objeto JSON con los datos a guardar.
     * @throws JSONException si falta el campo bookingNumber.
     */
    public static void storeBookingData(JSONObject bookingData) throws JSONException {
        // getString throws when the key is missing, before anything is deleted or written.
        String bookingNumber = bookingData.getString("bookingNumber");
        deleteBookingData(bookingNumber); //Eliminamos los datos previos de la reserva.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        BookingDataRealm bookingDataRealm = new BookingDataRealm();
        bookingDataRealm.setBookingNumber(bookingNumber);
        bookingDataRealm.setJSONString(bookingData.toString());
        realm.insertOrUpdate(bookingDataRealm);
        realm.commitTransaction();
        realm.close();
        Settings.logDebug("Realm, bookingData " + bookingNumber + " stored");

    }

    /**
     * Returns the stored JSON text for a booking. It returns null when no row matches or when
     * StringUtils.isEmpty judges the stored text empty.
     */
    public static String getBookingData(String bookingNumber) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<BookingDataRealm> query = realm.where(BookingDataRealm.class);
        query.equalTo("bookingNumber", bookingNumber);
        RealmResults<BookingDataRealm> realmResults = query.findAll();
        if(realmResults.size()>0){
            String result = realmResults.get(0).getJSONString();
            realm.close();
            if (!StringUtils.isEmpty(result))
               return result;
            return null;
        }
        realm.close();
        return null;
    }
    /**
     * The parameter is matched against bookingNumber. A transaction is opened only when a row
     * exists.
     */
    public static void deleteBookingData(String bookingData) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<BookingDataRealm> result = realm.where(BookingDataRealm.class).equalTo("bookingNumber",
                bookingData).findAll();
        if (result.size()>0){
            realm.beginTransaction();
            result.deleteAllFromRealm();
            realm.commitTransaction();
        }
        realm.close();
    }
    /**
     * Clears every BookingDataRealm row. An empty table opens no transaction.
     */
    public static void deleteAllBookingData() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<BookingDataRealm> result = realm.where(BookingDataRealm.class).findAll();
        if (result.size()>0){
            realm.beginTransaction();
            result.deleteAllFromRealm();
            realm.commitTransaction();
        }
        realm.close();
    }
    /**
     * Reports whether a row with this bookingNumber exists, without reading its JSON.
     */
    public static boolean existBookingData(String bookingData) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<BookingDataRealm> result = realm.where(BookingDataRealm.class)
                .equalTo("bookingNumber", bookingData).findAll();
        if (result.size()>0){
            realm.close();
            return true;
        }
        realm.close();
        return false;
    }
}
