/*
 * Stand-in backend (see StubServer): booking steps 3 and 4. The ticket simulation before paying
 * (Ticket.svc SimulateTicket v2, priced by the booking's price services), the payment order the
 * bank's page (BankPage) charges (/v1/Payment/PreTpv, /v1/Payment/EpgPrePostTPV), its outcome
 * (Ticket.svc PostTpvKO, and PostTpvOK v3, which issues the tickets into the bookings store), the
 * on-board services sold with them (Ancillary.svc SubmitSale), the residents' check
 * (PassengerInfo.svc ResidentConditionCheck), the promotion code spent (Promotion.svc DisabledCode)
 * and the booking put on the account (/v1/User/CreateBooking). Orders and tickets live in memory.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

public final class Payments {

    /** The bank's page and the merchant's result pages (BankPage). */
    static final String PAY = "/Payment/EpgPay", OK = "/Payment/EpgOK", KO = "/Payment/EpgKO", ERROR = "/Payment/EpgError";

    /** A payment order of PreTpv: the amount the bank's page charges, then what came of it. */
    private static final class Order {
        final String id;
        final String email;
        final long cents;
        /** CREATED, then the bank page's PAID or DENIED, then ISSUED (PostTpvOK) or KO (PostTpvKO). */
        String status = "CREATED";
        /** The booking PostTpvOK issued, as the bookings store takes it. */
        JsonObject booking;

        Order(String id, String email, long cents) {
            this.id = id;
            this.email = email;
            this.cents = cents;
        }
    }

    private static final Map<String, Order> orders = new HashMap<>();
    /** Issued ticket number → its passenger as the app sent it. */
    private static final Map<String, JsonObject> tickets = new HashMap<>();

    private Payments() {
    }

    static void register(Map<String, Handler> routes) {
        synchronized (Payments.class) {
            orders.clear();
            tickets.clear();
        }
        routes.put("POST Ticket.svc/SimulateTicket", Payments::simulate);
        routes.put("POST /v1/Payment/PreTpv", Payments::preTpv);
        routes.put("POST /v1/Payment/EpgPrePostTPV", Payments::epgPrePostTpv);
        routes.put("POST Ticket.svc/PostTpvKO", Payments::postTpvKo);
        routes.put("POST Ticket.svc/PostTpvOK", Payments::postTpvOk);
        routes.put("POST Ancillary.svc/SubmitSale", Payments::submitSale);
        routes.put("POST PassengerInfo.svc/ResidentConditionCheck", Payments::residentCheck);
        routes.put("POST Promotion.svc/DisabledCode", Payments::disableCode);
        routes.put("POST /v1/User/CreateBooking", Payments::createBooking);
    }

    /**
     * {ticket: {journeys: [{from, to, outwardDate, outwardTime, accommodations: [{code, use, category,
     * profile, tariffCode, advantages, occupation, vehicles, petsTransportType}]}]}} → tickets[]: one
     * per journey and accommodation, totalPriceField what the price services ask for its tariff
     * (the cheapest without tariffCode; a promotion's tariff, "PRO-P015", with that promotion) and
     * its pets.
     */
    private static Reply simulate(Call call) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonElement element : call.body.getAsJsonObject("ticket").getAsJsonArray("journeys")) {
            JsonObject journey = element.getAsJsonObject();
            for (JsonElement item : journey.getAsJsonArray("accommodations")) {
                JsonObject accommodation = item.getAsJsonObject();
                JsonObject tariff = tariff(call, journey, accommodation);
                if (tariff == null) {
                    return oldError(2801, "Tariff not offered");
                }
                BigDecimal total = sum(tariff, "passengersField", "ratesField", "feeField", "babiesField",
                        "babiesRatesField", "babiesFeeField", "vehiclesField");
                JsonObject pets = accommodation.getAsJsonObject("petsTransportType");
                if (pets.get("numCages").getAsInt() + pets.get("numCarriers").getAsInt() > 0) {
                    total = total.add(sum(pets(call, journey, pets), "petsField", "petsRatesField", "petsFeeField"));
                }
                JsonObject ticket = new JsonObject();
                ticket.addProperty("tariffCodeField", tariff.get("codeField").getAsString());
                ticket.addProperty("totalPriceField", total.toPlainString());
                list.add(ticket);
            }
        }
        JsonObject response = new JsonObject();
        response.add("tickets", list);
        return Reply.old(response);
    }

    /** The accommodation's tariff as the base price service gives it, or null when not offered. */
    private static JsonObject tariff(Call call, JsonObject journey, JsonObject accommodation) throws Exception {
        JsonObject asked = new JsonObject();
        for (String key : new String[]{"code", "use", "category", "profile", "advantages", "occupation"}) {
            asked.add(key, accommodation.get(key));
        }
        asked.add("vehiclesData", accommodation.get("vehicles"));
        JsonObject distribution = new JsonObject();
        distribution.add("accommodations", list(asked));
        JsonObject sailing = sailing(journey);
        sailing.add("distributions", list(distribution));
        JsonObject body = new JsonObject();
        body.add("journeys", list(sailing));
        String[] code = accommodation.get("tariffCode").getAsString().split("-");
        if (!code[0].isEmpty()) {
            JsonObject fare = StubServer.data.find("fareTariffs", code[0]);
            JsonObject promotion = code.length > 1 ? StubServer.data.find("promotions", code[1]) : null;
            if (fare == null || code.length > 1 && promotion == null) {
                return null;
            }
            body.add("RestrictionSelected", fare.getAsJsonArray("restrictions").get(0));
            if (promotion != null) {
                body.add("promotion", promotion);
            }
        }
        JsonObject tariffs = answer(call, "POST Prices.svc/GetBasePrices", body).getAsJsonArray("journeys").get(0)
                .getAsJsonObject().getAsJsonArray("distributions").get(0).getAsJsonObject()
                .getAsJsonArray("accommodations").get(0).getAsJsonObject().getAsJsonObject("tariffData")
                .getAsJsonObject("response").getAsJsonArray("filteredByRestrictions").get(0).getAsJsonObject()
                .getAsJsonArray("accommodationsField").get(0).getAsJsonObject();
        JsonArray offered = tariffs.getAsJsonArray("tariffsField");
        return offered.isEmpty() ? null : offered.get(0).getAsJsonObject();
    }

    /** The price of an accommodation's pets as the pet price service gives it. */
    private static JsonObject pets(Call call, JsonObject journey, JsonObject pets) throws Exception {
        JsonObject accommodation = new JsonObject();
        accommodation.add("petsTransportType", pets);
        JsonObject sailing = sailing(journey);
        sailing.add("accommodation", list(accommodation));
        JsonObject body = new JsonObject();
        body.add("journeys", list(sailing));
        return answer(call, "POST Prices.svc/GetFilteredByRestrictions", body).getAsJsonArray("filteredByRestrictions")
                .get(0).getAsJsonObject().getAsJsonArray("accommodationsField").get(0).getAsJsonObject()
                .getAsJsonArray("tariffsField").get(0).getAsJsonObject();
    }

    private static JsonObject sailing(JsonObject journey) {
        JsonObject sailing = new JsonObject();
        for (String key : new String[]{"from", "to", "outwardDate", "outwardTime"}) {
            sailing.add(key, journey.get(key));
        }
        return sailing;
    }

    /** The "response" of another old service of this server, asked as the app asks it. */
    private static JsonObject answer(Call call, String route, JsonObject body) throws Exception {
        JsonObject json = StubServer.route(route).handle(new Call(call.lang, 2, body, call.token)).json.getAsJsonObject();
        if (json.get("code").getAsInt() != 0) {
            throw new IllegalArgumentException(json.toString());
        }
        return json.getAsJsonObject("response");
    }

    /**
     * {amount ("45.50"), contactEmail, contactName, ...} with the session → response: a new order
     * for that amount and the bank page's address and settings for it (Ds_MerchantParameters
     * signed with the merchant's key); 401 without a session, 400 without an amount or a mail.
     */
    private static Reply preTpv(Call call) throws Exception {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        String amount = text(call.body, "amount");
        long cents = amount == null || !amount.matches("\\d*\\.\\d\\d") ? 0
                : new BigDecimal(amount).movePointRight(2).longValue();
        if (cents <= 0 || text(call.body, "contactEmail") == null) {
            return Reply.error(400, "InvalidPaymentData");
        }
        Order order;
        synchronized (Payments.class) {
            order = new Order(String.format("%012d", 880000000000L + orders.size() + 1),
                    account.get("email").getAsString(), cents);
            orders.put(order.id, order);
        }
        JsonObject merchant = StubServer.data.root.getAsJsonObject("merchant");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("DS_MERCHANT_AMOUNT", String.valueOf(cents));
        parameters.addProperty("DS_MERCHANT_ORDER", order.id);
        parameters.add("DS_MERCHANT_MERCHANTCODE", merchant.get("code"));
        parameters.add("DS_MERCHANT_CURRENCY", merchant.get("currency"));
        parameters.add("DS_MERCHANT_TRANSACTIONTYPE", merchant.get("transactionType"));
        parameters.add("DS_MERCHANT_TERMINAL", merchant.get("terminal"));
        parameters.addProperty("DS_MERCHANT_URLOK", StubServer.url(OK));
        parameters.addProperty("DS_MERCHANT_URLKO", StubServer.url(KO));
        String encoded = Base64.getEncoder().encodeToString(parameters.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(merchant.get("key").getAsString()), "HmacSHA256"));

        JsonObject response = new JsonObject();
        response.addProperty("id", order.id);
        response.add("merchantName", merchant.get("name"));
        response.add("merchantCode", merchant.get("code"));
        response.add("merchantCurrency", merchant.get("currency"));
        response.add("merchantTerminal", merchant.get("terminal"));
        response.add("merchantTransactionType", merchant.get("transactionType"));
        response.addProperty("merchantUrlOK", StubServer.url(OK));
        response.addProperty("merchantUrlKO", StubServer.url(KO));
        response.add("merchantConsumerLang", StubServer.data.root.getAsJsonObject("consumerLanguages").get(call.lang));
        response.addProperty("merchantUrl", StubServer.url(PAY + "?order=" + order.id));
        response.add("Ds_SignatureVersion", merchant.get("signatureVersion"));
        response.addProperty("Ds_MerchantParameters", encoded);
        response.addProperty("Ds_Signature",
                Base64.getEncoder().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8))));
        JsonObject json = new JsonObject();
        json.add("response", response);
        return Reply.ok(json);
    }

    /**
     * The bank page's charge of an order: the address it leads to (OK paid, KO refused), or null
     * when there is no such order or it was decided already.
     */
    static synchronized String charge(String id, boolean paid) {
        Order order = orders.get(id);
        if (order == null || !order.status.equals("CREATED")) {
            return null;
        }
        order.status = paid ? "PAID" : "DENIED";
        String query = "?Ds_Order=" + id + "&Ds_Amount=" + order.cents + "&Ds_Currency="
                + StubServer.data.root.getAsJsonObject("merchant").get("currency").getAsString();
        return StubServer.url(paid ? OK + query + "&Ds_Response=0000&Ds_AuthorisationCode=" + id.substring(6)
                : KO + query + "&Ds_Response=0190");
    }

    /** {metodo, urlWebView, orderNumber, dispositivo}, the app's note of an outcome → {}; 404 for another order. */
    private static synchronized Reply epgPrePostTpv(Call call) {
        return orders.containsKey(text(call.body, "orderNumber")) ? Reply.ok(new JsonObject())
                : Reply.error(404, "UnknownOrder");
    }

    /** The KO page's parameters with Ds_Order → {}, the order closed unpaid; 2902 for another order. */
    private static Reply postTpvKo(Call call) {
        synchronized (Payments.class) {
            Order order = orders.get(text(call.body, "Ds_Order"));
            if (order == null || order.status.equals("ISSUED")) {
                return oldError(2902, "Unknown order");
            }
            order.status = "KO";
        }
        return Reply.old(new JsonObject());
    }

    /**
     * The OK page's parameters with Ds_Order, ticket: {journeys as SimulateTicket's, payment}, token
     * → tickets[]: one per passenger under a new locator, with each journey and the passenger's
     * accommodation (its vehicles and pets on its first passenger's ticket). Only an order the
     * bank's page paid is issued, and once, for the account that ordered it; the booking, with its
     * buyer, goes into the bookings store.
     */
    private static Reply postTpvOk(Call call) {
        JsonObject account = StubServer.accounts.byToken(text(call.body, "token"));
        JsonArray journeys = call.body.getAsJsonObject("ticket").getAsJsonArray("journeys");
        JsonArray passengers = journeys.get(0).getAsJsonObject().getAsJsonArray("accommodations").get(0)
                .getAsJsonObject().getAsJsonArray("passengers");
        JsonArray codes = new JsonArray();
        for (JsonElement journey : journeys) {
            String code = code(journey.getAsJsonObject());
            if (Sailings.byCode(code) == null) {
                return oldError(2903, "No such sailing");
            }
            JsonObject sailing = new JsonObject();
            sailing.addProperty("code", code);
            codes.add(sailing);
        }
        synchronized (Payments.class) {
            Order order = orders.get(text(call.body, "Ds_Order"));
            if (order == null || !order.status.equals("PAID") || account == null
                    || !account.get("email").getAsString().equals(order.email)) {
                return oldError(2901, "No order of this account paid");
            }
            String locator = String.valueOf(StubServer.data.root.get("firstLocator").getAsLong() + orders.values()
                    .stream().filter(o -> o.booking != null).count());
            JsonArray list = new JsonArray();
            JsonArray stored = new JsonArray();
            for (int p = 0; p < passengers.size(); p++) {
                String number = locator + String.format("%02d", p + 1);
                JsonArray journeysField = new JsonArray();
                for (JsonElement element : journeys) {
                    JsonObject journey = element.getAsJsonObject();
                    JsonObject field = new JsonObject();
                    field.add("fromField", journey.get("from"));
                    field.add("toField", journey.get("to"));
                    field.add("accommodationsField", list(seat(journey.getAsJsonArray("accommodations"), passengers, p)));
                    journeysField.add(field);
                }
                JsonObject ticket = new JsonObject();
                ticket.addProperty("bookingNumberField", locator);
                ticket.addProperty("ticketNumberField", number);
                ticket.add("journeysField", journeysField);
                list.add(ticket);
                JsonObject passenger = passengers.get(p).getAsJsonObject().deepCopy();
                tickets.put(number, passenger);
                stored.add(trip(passenger, number));
            }
            JsonObject first = journeys.get(0).getAsJsonObject().getAsJsonArray("accommodations").get(0).getAsJsonObject();
            JsonObject accommodation = new JsonObject();
            accommodation.add("type", first.get("code"));
            for (String key : new String[]{"category", "profile", "use"}) {
                accommodation.add(key, first.get(key));
            }
            order.booking = new JsonObject();
            order.booking.addProperty("locator", locator);
            order.booking.addProperty("buyer", buyer(first, passengers));
            order.booking.add("journeys", codes);
            order.booking.add("accommodation", accommodation);
            order.booking.add("passengers", stored);
            order.status = "ISSUED";
            Bookings.add(null, order.booking);
            JsonObject response = new JsonObject();
            response.add("tickets", list);
            return Reply.old(response);
        }
    }

    /**
     * The accommodation passenger p travels in (the accommodations hold the passengers in turn, as
     * many as each one's occupation) as the ticket shows it.
     */
    private static JsonObject seat(JsonArray accommodations, JsonArray passengers, int p) {
        int first = 0;
        for (int a = 0; a < accommodations.size(); a++) {
            JsonObject accommodation = accommodations.get(a).getAsJsonObject();
            JsonObject counts = accommodation.getAsJsonObject("occupation").getAsJsonObject("passengers");
            int size = counts.get("numAdults").getAsInt() + counts.get("numChildren").getAsInt()
                    + counts.get("numBabies").getAsInt();
            if (p < first + size || a == accommodations.size() - 1) {
                JsonObject pets = accommodation.getAsJsonObject("petsTransportType");
                JsonObject petsField = new JsonObject();
                petsField.addProperty("numCagesField", p == first ? pets.get("numCages").getAsInt() : 0);
                petsField.addProperty("numCarriersField", p == first ? pets.get("numCarriers").getAsInt() : 0);
                JsonArray vehicles = new JsonArray();
                for (JsonElement vehicle : p == first ? accommodation.getAsJsonArray("vehicles") : new JsonArray()) {
                    vehicles.add(fields(vehicle.getAsJsonObject()));
                }
                JsonObject seat = new JsonObject();
                seat.add("codeField", accommodation.get("code"));
                seat.add("useField", accommodation.get("use"));
                seat.add("categoryField", accommodation.get("category"));
                seat.add("passengersField", list(fields(passengers.get(p).getAsJsonObject())));
                seat.add("vehiclesField", vehicles);
                seat.add("petsTransportTypeField", petsField);
                return seat;
            }
            first += size;
        }
        throw new IllegalArgumentException("no accommodations");
    }

    /** For tests: the booking PostTpvOK issued under that locator, or null. */
    public static synchronized JsonObject issued(String locator) {
        for (Order order : orders.values()) {
            if (order.booking != null && order.booking.get("locator").getAsString().equals(locator)) {
                return order.booking.deepCopy();
            }
        }
        return null;
    }

    /** The full name of the person marked as buyer, the contact or a passenger; "" when none is. */
    private static String buyer(JsonObject accommodation, JsonArray passengers) {
        JsonObject contact = accommodation.getAsJsonObject("contact");
        if (contact != null && "1".equals(text(contact, "isBuyer"))) {
            return text(contact, "name") + " " + text(contact, "lastName1") + " " + text(contact, "lastName2");
        }
        for (JsonElement element : passengers) {
            JsonObject passenger = element.getAsJsonObject();
            if ("1".equals(text(passenger, "isBuyer"))) {
                return text(passenger, "firstName") + " " + text(passenger, "lastName1") + " "
                        + text(passenger, "lastName2");
            }
        }
        return "";
    }

    /** A passenger as the bookings store keeps it. */
    private static JsonObject trip(JsonObject passenger, String number) {
        JsonObject trip = new JsonObject();
        for (String key : new String[]{"firstName", "lastName1", "lastName2", "docType", "docNumber", "gender",
                "nationality"}) {
            trip.add(key, passenger.get(key));
        }
        trip.addProperty("docEndDate", day(passenger.getAsJsonObject("docEndDate")));
        trip.addProperty("birthDate", day(passenger.getAsJsonObject("birthDate")));
        trip.addProperty("ticket", number);
        return trip;
    }

    /**
     * {infoSaleAncillaries: [{ancillaryCode, ..., ancillaryTicketsInfo: [{ticketNumber}]}]} → the
     * services sold per ticket; 2904 for a ticket not issued.
     */
    private static Reply submitSale(Call call) {
        JsonArray sold = new JsonArray();
        synchronized (Payments.class) {
            for (JsonElement element : call.body.getAsJsonArray("infoSaleAncillaries")) {
                JsonObject sale = element.getAsJsonObject();
                for (JsonElement info : sale.getAsJsonArray("ancillaryTicketsInfo")) {
                    String number = info.getAsJsonObject().get("ticketNumber").getAsString();
                    if (!tickets.containsKey(number)) {
                        return oldError(2904, "Unknown ticket " + number);
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("ticketNumberField", number);
                    item.add("ancillaryCodeField", sale.get("ancillaryCode"));
                    item.add("webPriceField", sale.get("webPrice"));
                    sold.add(item);
                }
            }
        }
        JsonObject response = new JsonObject();
        response.add("infoSaleTicketsField", sold);
        return Reply.old(response);
    }

    /**
     * {tickets: [{ticketNumber}], verificationAccepted} → tickets: each one's resident check, passed
     * by a passenger with a municipality and a resident's document.
     */
    private static Reply residentCheck(Call call) {
        JsonArray checked = new JsonArray();
        synchronized (Payments.class) {
            for (JsonElement element : call.body.getAsJsonArray("tickets")) {
                String number = element.getAsJsonObject().get("ticketNumber").getAsString();
                JsonObject passenger = tickets.get(number);
                if (passenger == null) {
                    return oldError(2904, "Unknown ticket " + number);
                }
                JsonObject item = new JsonObject();
                item.addProperty("ticketNumberField", number);
                item.addProperty("residentField", !passenger.get("city").getAsString().isEmpty()
                        && StubServer.data.list("residentDocuments").contains(passenger.get("docType")));
                checked.add(item);
            }
        }
        JsonObject response = new JsonObject();
        response.add("tickets", checked);
        return Reply.old(response);
    }

    /**
     * {code, name, generatedCode, journeys} → {}, the code spent (the promotions serve any number of
     * bookings); 2701 for a code that doesn't exist.
     */
    private static Reply disableCode(Call call) {
        for (JsonElement element : StubServer.data.list("promotions")) {
            if (element.getAsJsonObject().get("generatedCode").getAsString().equals(text(call.body, "generatedCode"))) {
                return Reply.old(new JsonObject());
            }
        }
        return oldError(2701, "Unknown promotion");
    }

    /**
     * {Bookings: [{Locator, Favourites, Expired, ExitDate}]} with the session → {}, each booking the
     * account paid put among its trips; 401 without a session, 400 for a booking it didn't pay.
     */
    private static Reply createBooking(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        String email = account.get("email").getAsString();
        synchronized (Payments.class) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : call.body.getAsJsonArray("Bookings")) {
                String locator = element.getAsJsonObject().get("Locator").getAsString();
                Order order = orders.values().stream().filter(o -> o.booking != null && o.email.equals(email)
                        && o.booking.get("locator").getAsString().equals(locator)).findFirst().orElse(null);
                if (order == null) {
                    return Reply.error(400, "UnknownBooking");
                }
                found.add(order.booking);
            }
            for (JsonObject booking : found) {
                Bookings.add(email, booking);
            }
        }
        return Reply.ok(new JsonObject());
    }

    /** The journey code of Sailings for a journey as the app sends it. */
    private static String code(JsonObject journey) {
        JsonObject date = journey.getAsJsonObject("outwardDate");
        JsonObject time = journey.getAsJsonObject("outwardTime");
        return journey.get("from").getAsString() + journey.get("to").getAsString() + date.get("year").getAsString()
                + date.get("month").getAsString() + date.get("day").getAsString() + time.get("hour").getAsString()
                + time.get("minutes").getAsString();
    }

    /** An object as the old services answer it: every key with "Field" after it, nested objects too. */
    private static JsonObject fields(JsonObject json) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            out.add(entry.getKey() + "Field", value.isJsonObject() ? fields(value.getAsJsonObject()) : value);
        }
        return out;
    }

    /** {day, month, year} as "dd/MM/yyyy". */
    private static String day(JsonObject date) {
        return date.get("day").getAsString() + "/" + date.get("month").getAsString() + "/" + date.get("year").getAsString();
    }

    private static BigDecimal sum(JsonObject json, String... keys) {
        BigDecimal total = BigDecimal.ZERO;
        for (String key : keys) {
            total = total.add(new BigDecimal(json.get(key).getAsString()));
        }
        return total;
    }

    private static JsonArray list(JsonElement item) {
        JsonArray list = new JsonArray();
        list.add(item);
        return list;
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** An old service's refusal: CommListener reports code and msg. */
    private static Reply oldError(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", message);
        return Reply.ok(json);
    }
}
