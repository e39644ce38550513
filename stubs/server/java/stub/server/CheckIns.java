/*
 * Stand-in backend (see StubServer): online check-in over the bookings store. /v1/User/GetUserBooking
 * (the account's trips still to sail), /v1/Booking/GetExternalBookingList (a booking by its number),
 * /v1/Checkin/DoCheckin (refused with the service's error codes, else the boarding passes: a PDF
 * and one card with a QR code per ticket) and /v1/Checkin/ShareBoardCard.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stub.server.Bookings.Trip;
import stub.server.Sailings.Sailing;
import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

/**
 * Check-in over the Bookings trips, using a static set of "locator/direction" keys and a list of
 * shared mails, both cleared by register, which also routes four handlers. checkIn checks every
 * item in order and returns the first refusal code before recording anything, so a list is checked
 * in all or nothing. After that it builds one card per passenger and sailing, with a QR code of
 * ticket|locator|sailing code. It also builds a one-page PDF whose xref offsets are byte counts in
 * ISO-8859-1. share needs a mail containing "@" and at least one checked-in journey of that
 * locator.
 */
final class CheckIns {

    /** The service's error codes the app maps to its messages. */
    static final int ALREADY_CHECKED_IN = 131;
    static final int BOOKING_NOT_FOUND = 531;
    static final int CLOSED = 752;
    static final int NO_SUCH_JOURNEY = 2018;
    static final int PORTS_DO_NOT_MATCH = 2019;
    static final int DOCUMENT_NOT_FOUND = 2022;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** "locator/direction" of the journeys already checked in. */
    private static final Set<String> checkedIn = new HashSet<>();
    /** The mails boarding passes were shared with, as "locator: mails". */
    static final List<String> shared = new ArrayList<>();

    private CheckIns() {
    }

    static void register(Map<String, Handler> routes) {
        synchronized (CheckIns.class) {
            checkedIn.clear();
            shared.clear();
        }
        routes.put("GET /v1/User/GetUserBooking", CheckIns::userBookings);
        routes.put("POST /v1/Booking/GetExternalBookingList", CheckIns::externalBooking);
        routes.put("POST /v1/Checkin/DoCheckin", CheckIns::checkIn);
        routes.put("POST /v1/Checkin/ShareBoardCard", CheckIns::share);
    }

    /** The session's account's bookings with a sailing still ahead: [{locator}]; 401 without a session. */
    private static Reply userBookings(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonArray list = new JsonArray();
        for (JsonElement item : Bookings.ofAccount(account.get("email").getAsString())) {
            Trip trip = Bookings.trip(item.getAsJsonObject().get("locator").getAsString());
            if (trip.sailings.get(trip.sailings.size() - 1).departure.isAfter(LocalDateTime.now())) {
                list.add(item);
            }
        }
        return Reply.ok(list);
    }

    /** {BookingNumber, IdDocNumber, Direction} → {code: 0, bookingData: [the booking]}, or code 531. */
    private static Reply externalBooking(Call call) {
        Trip trip = Bookings.trip(text(call.body, "BookingNumber"));
        JsonObject json = new JsonObject();
        json.addProperty("code", trip == null ? BOOKING_NOT_FOUND : 0);
        if (trip != null) {
            JsonArray list = new JsonArray();
            list.add(Bookings.bookingData(trip));
            json.add("bookingData", list);
        }
        return Reply.ok(json);
    }

    /**
     * {CheckInList: [{BookingNumber, Direction 1|2, From, To, IdDocNumber?}]}: the first refusal's
     * code, else every item checked in and {error: {errorCode: 0}, filestream, urlmancha}.
     */
    private static synchronized Reply checkIn(Call call) throws Exception {
        List<Trip> trips = new ArrayList<>();
        List<Sailing> sailings = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (JsonElement element : call.body.getAsJsonArray("CheckInList")) {
            JsonObject item = element.getAsJsonObject();
            Trip trip = Bookings.trip(text(item, "BookingNumber"));
            int direction = item.has("Direction") ? item.get("Direction").getAsInt() : 0;
            Sailing sailing = trip == null || direction < 1 || direction > trip.sailings.size() ? null : trip.sailings.get(direction - 1);
            String document = text(item, "IdDocNumber");
            String key = trip == null ? "" : trip.locator + "/" + direction;
            int refusal = trip == null ? BOOKING_NOT_FOUND
                    : sailing == null ? NO_SUCH_JOURNEY
                    : !sailing.from.equals(text(item, "From")) || !sailing.to.equals(text(item, "To")) ? PORTS_DO_NOT_MATCH
                    : document != null && !travels(trip, document) ? DOCUMENT_NOT_FOUND
                    : !sailing.departure.isAfter(LocalDateTime.now()) ? CLOSED
                    : checkedIn.contains(key) ? ALREADY_CHECKED_IN : 0;
            if (refusal != 0) {
                return Reply.ok(result(refusal));
            }
            trips.add(trip);
            sailings.add(sailing);
            keys.add(key);
        }
        checkedIn.addAll(keys);

        JsonObject json = result(0);
        JsonArray cards = new JsonArray();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            Sailing sailing = sailings.get(i);
            for (int p = 0; p < trip.passengers.size(); p++) {
                JsonObject passenger = trip.passengers.get(p).getAsJsonObject();
                String ticket = passenger.get("ticket").getAsString();
                JsonObject card = new JsonObject();
                card.addProperty("ticketNumber", ticket);
                card.add("ancyllary", card(trip, sailing, passenger, p));
                card.addProperty("qrStream", qr(ticket + "|" + trip.locator + "|" + sailing.code));
                cards.add(card);
                lines.add(name(passenger) + "   " + ticket);
                lines.add("   " + port(sailing.from) + " - " + port(sailing.to) + "   " + sailing.departure.format(WHEN)
                        + "   " + ship(sailing.ship) + "   " + trip.locator);
            }
        }
        json.addProperty("filestream", Base64.getEncoder().encodeToString(pdf(lines)));
        json.add("urlmancha", cards);
        return Reply.ok(json);
    }

    /** {contacts: {Email: "a;b;"}, Locator}: 400 without a mail, 404 for a booking not checked in. */
    private static synchronized Reply share(Call call) {
        String locator = text(call.body, "Locator");
        JsonObject contacts = call.body.getAsJsonObject("contacts");
        String mails = contacts == null ? null : text(contacts, "Email");
        if (mails == null || !mails.contains("@")) {
            return Reply.error(400, "NoEmail");
        }
        if (checkedIn.stream().noneMatch(key -> key.startsWith(locator + "/"))) {
            return Reply.error(404, "BoardingPassesNotFound");
        }
        shared.add(locator + ": " + mails);
        return Reply.ok(new JsonObject());
    }

    private static JsonObject result(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static boolean travels(Trip trip, String document) {
        for (JsonElement passenger : trip.passengers) {
            if (passenger.getAsJsonObject().get("docNumber").getAsString().equalsIgnoreCase(document)) {
                return true;
            }
        }
        return false;
    }

    /** The card's data as the app reads it: the passenger's age band, accommodation, ship, cabin, texts. */
    private static JsonObject card(Trip trip, Sailing sailing, JsonObject passenger, int index) {
        int age = Period.between(LocalDate.parse(passenger.get("birthDate").getAsString(), DAY),
                sailing.departure.toLocalDate()).getYears();
        JsonObject route = null;
        for (JsonElement element : StubServer.data.list("routes")) {
            JsonArray between = element.getAsJsonObject().getAsJsonArray("between");
            if (between.contains(new JsonPrimitive(sailing.from)) && between.contains(new JsonPrimitive(sailing.to))) {
                route = element.getAsJsonObject();
            }
        }
        JsonObject limits = route != null && route.has("childAge") ? route : StubServer.data.root;
        int babyAge = StubServer.data.root.get("babyAge").getAsInt();

        JsonObject person = new JsonObject();
        person.add("firstName", passenger.get("firstName"));
        person.add("lastName1", passenger.get("lastName1"));
        person.add("lastName2", passenger.get("lastName2"));
        JsonArray passengers = new JsonArray();
        passengers.add(person);
        JsonObject accommodation = new JsonObject();
        accommodation.add("code", trip.accommodation.get("type"));
        accommodation.add("use", trip.accommodation.get("use"));
        accommodation.add("category", trip.accommodation.get("category"));
        accommodation.add("passengers", passengers);
        accommodation.add("vehicles", new JsonArray());
        JsonArray accommodations = new JsonArray();
        accommodations.add(accommodation);
        JsonObject journey = new JsonObject();
        journey.add("accommodations", accommodations);
        JsonArray journeys = new JsonArray();
        journeys.add(journey);

        JsonObject card = new JsonObject();
        card.addProperty("cardType", age < babyAge ? "BEBE" : age < limits.get("childAge").getAsInt() ? "MENOR" : "ADULTO");
        card.add("journeys", journeys);
        card.addProperty("shipName", ship(sailing.ship));
        if (trip.accommodation.get("type").getAsString().equals("C")) {
            card.addProperty("deck", "7");
            card.addProperty("cabin", "7" + trip.locator.substring(trip.locator.length() - 3));
            card.addProperty("bed", String.valueOf(index + 1));
        }
        card.addProperty("comments", "Embarque hasta 30 minutos antes de la salida.");
        card.addProperty("legalText", "Tarjeta de embarque personal e intransferible.");
        card.addProperty("htmltext", "<p>Presente esta tarjeta y su documento de identidad al embarcar.</p>");
        return card;
    }

    private static String name(JsonObject passenger) {
        return passenger.get("firstName").getAsString() + " " + passenger.get("lastName1").getAsString() + " "
                + passenger.get("lastName2").getAsString();
    }

    private static String port(String code) {
        return StubServer.data.find("ports", code).get("name").getAsString();
    }

    private static String ship(String code) {
        return StubServer.data.find("ships", code).get("name").getAsString();
    }

    /** A PNG with the QR code of that text, base64. */
    private static String qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** A one-page PDF (Helvetica, WinAnsi) with a title and these lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (Tarjetas de embarque) Tj /F1 10 Tf");
        for (String line : lines) {
            text.append(" 0 -18 Td (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj");
        }
        String content = text.append(" ET").toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
