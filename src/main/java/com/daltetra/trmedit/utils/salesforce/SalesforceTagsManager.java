/*
 * Derives Marketing Cloud registration tags and attributes from bookings, booking searches and
 * user profiles. Each sending method wraps its edit in MarketingCloudSdk.requestSdk, and that edit
 * runs and commits only when the SDK reports ready, possibly after the method has returned. Values
 * computed outside the listener are captured at call time. Values read inside it, such as
 * booking.getTagFavRoute(), are read when the SDK becomes ready.
 */
package com.daltetra.trmedit.utils.salesforce;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.User;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SalesforceTagsManager {

    public static final String COMPRADA = "compra";
    public static final String BUSCADA = "buscada";
    public static final String EXPRESS = "express";

    /**
     * Builds the tag as origin-destination of the outward route, then the current month name, then
     * the type. For example, origin ALG, destination CEU, month March and type compra give
     * "ALG-CEU_March_compra". The month uses the device's default locale, so the same booking can
     * give different tags on devices set to different languages.
     */
    public static void addTagVariable(final Booking booking, final String type) {
        final String line = routeCode(booking.getJourney(Journey.Direction.OUTWARD).getRoute());
        final Calendar orderDate = Calendar.getInstance();
        final String month = new SimpleDateFormat("MMMM").format(orderDate.getTime());
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit().addTag(line + "_" + month + "_" + type).commit();
            }
        });
    }

    /**
     * Applies the same formula as addTagVariable without sending anything. It matches the added
     * tag only for the same month and locale.
     */
    public static String getTagVariable(Booking booking, String type) {
        final String line = routeCode(booking.getJourney(Journey.Direction.OUTWARD).getRoute());
        final Calendar orderDate = Calendar.getInstance();
        final String month = new SimpleDateFormat("MMMM").format(orderDate.getTime());
        return line + "_" + month + "_" + type;
     }

    public static void removeTagVariable(final Booking booking) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit().removeTag(booking.getTagFavRoute()).commit();
            }
        });
    }

    public static void addTagStatic(final String tag) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit().addTag(tag).commit();
            }
        });
    }

    /**
     * Adds the whole list in a single edit and commit.
     */
    public static void addTagStatic(final List<String> tags) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit().addTags(tags).commit();
            }
        });
    }

    /**
     * Adds one tag for each condition that holds: child passengers, babies, vehicles. Nothing is
     * sent when none apply.
     */
    public static void addTagStaticSearchBooking(BookingSearch bookingSearch) {
        List<String> tags = new ArrayList<>();
        if (bookingSearch.getPassengerCount(Passenger.Type.CHILD) > 0) {
            tags.add("Busca_nino");
        }
        if (bookingSearch.getPassengerCount(Passenger.Type.BABY) > 0) {
            tags.add("Busca_bebe");
        }
        if (!bookingSearch.getVehicles().isEmpty()) {
            tags.add("Busca_vehiculo");
        }
        if (!tags.isEmpty()) {
            addTagStatic(tags);
        }
    }

    public static void addTagStaticFinishBuy(Booking booking) {
        List<String> tags = new ArrayList<>();
        // This tag is added unconditionally, so at least one tag is always sent for a finished
        // purchase.
        tags.add("Compra");
        if (booking.hasPromotionCode()) {
            tags.add("Compra_bonificado");
        }
        if (booking.getPassengerCount(Passenger.Type.CHILD) > 0) {
            tags.add("Compra_ninos");
        }
        if (booking.getPassengerCount(Passenger.Type.BABY) > 0) {
            tags.add("Compra_bebes");
        }
        if (booking.getPetAmount() > 0) {
            tags.add("Compra_mascota");
        }
        if (!booking.getVehicles().isEmpty()) {
            tags.add("Compra_vehiculo");
        }
        if (booking.hasResidentAdvantage()) {
            tags.add("Compra_residente");
        }
        if (booking.hasFamilyAdvantage()) {
            tags.add("Compra_numerosa");
        }
        if (!tags.isEmpty()) {
            addTagStatic(tags);
        }
    }

    /**
     * Empty values are skipped. A null value throws at isEmpty before anything is sent.
     */
    public static void addAttribute(final String key, final String value) {
        if (!value.isEmpty()) {
            MarketingCloudSdk.requestSdk(marketingCloudSdk -> marketingCloudSdk.getRegistrationManager()
                    .edit()
                    .setAttribute(key, value)
                    .commit());
        }
    }

    public static void addAttributes(final Map<String, String> attributes) {
        // Chains setAttribute over every entry and commits once. HashMap iteration order is
        // unspecified, so attributes are set in no fixed order.
        MarketingCloudSdk.requestSdk(marketingCloudSdk -> {
            RegistrationManager.Editor registrationEditor = marketingCloudSdk.getRegistrationManager().edit();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                registrationEditor = registrationEditor.setAttribute(entry.getKey(), entry.getValue());
            }
            registrationEditor.commit();
        });
    }

    /**
     * Dates use MM/dd/yyyy in English, so 5 March 1990 becomes "03/05/1990". The phone value joins
     * prefix and number and then trims only the ends. For example, "+34" and "600111222 " become
     * "+34600111222".
     */
    public static synchronized void addAttributesProfile(User user) {
        SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        String identificationCardExpirationDate = dateSdf.format(user.getIdentificationCard().getExpirationDate());
        String birthDate = dateSdf.format(user.getBirthDate());
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Nombre", user.getName());
        attributes.put("Apellido1", user.getFirstSurname());
        attributes.put("Apellido2", user.getSecondSurname());
        attributes.put("TipoDocumentoId", user.getIdentificationCard().getDocumentType());
        attributes.put("NumDocumentoId", user.getIdentificationCard().getReferenceNumber());
        attributes.put("FechaCaducidadDocumento", identificationCardExpirationDate);
        attributes.put("FechaNacimiento", birthDate);
        attributes.put("Sexo", user.getGender());
        attributes.put("Nacionalidad", user.getNationality());
        attributes.put("PaisResidencia", user.getResidenceCountry());
        attributes.put("CodigoPostal", user.getPostalCode());
        attributes.put("Telefono", user.getPrefix().concat(user.getPhoneNumber()).trim());
        attributes.put("Interes", "");
        attributes.put("TipoResidencia", user.getResidentZone());

        // Map the resident zone to the municipality zone code
        String municipalityZone = "";
        // Zone "1" maps to ZOMEDITE, "2" and "3" to ZOESTREC, and "4" and "5" to ZOCANARI. Any
        // other value keeps the empty string. A null zone throws, because a switch on a String
        // dereferences it.
        switch (user.getResidentZone()) {
            case "1":
                municipalityZone = "ZOMEDITE";
                break;

            case "2":
            case "3":
                municipalityZone = "ZOESTREC";
                break;

            case "4":
            case "5":
                municipalityZone = "ZOCANARI";
                break;

        }
        List<CodedItem> municipalityData = CommonDataLoader.getMunicipalities(municipalityZone, user.getMunicipality());
        // Uses the municipality description only when the lookup returns exactly one item.
        // Otherwise the attribute is an empty string.
        attributes.put("MunicipioResidencia", municipalityData != null && municipalityData.size() == 1 ? municipalityData.get(0).getDescription() : "");
        attributes.put("TipoFamNumerosa", user.getLargeFamilyType());
        attributes.put("NumDocumentoFN", user.getDocumentNumberLargeFamily());

        addAttributes(attributes);
    }

    public static boolean changeContactKey(final String id) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager()
                        .edit()
                        .setContactKey(id)
                        .commit();
            }
        });
        // True is returned at once, before the contact key is actually set in the ready callback.
        return true;
    }

    private static String routeCode(Route route) {
        // Joins origin and destination with a hyphen, for example "ALG-CEU".
        return route.getOrigin() + "-" + route.getDestination();
    }

}
