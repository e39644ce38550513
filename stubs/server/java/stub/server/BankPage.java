/*
 * Stand-in for the bank's payment page (TPV), a billing service, and the merchant's result pages it
 * leads to, served under <base>/Payment/. EpgPay?order=<id> takes the payment of an order of
 * /v1/Payment/PreTpv: it answers unpaid (the card is refused, Ds_Response 0190) and redirects to the
 * KO page; only a test can make it pay (setPaidForTests), redirecting to the OK page with the
 * bank's authorisation. An order already decided, or not made for this page, leads to EpgError.
 * EpgOK, EpgKO and EpgError answer a short page.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class BankPage {

    private static volatile boolean paid;

    private BankPage() {
    }

    /** For tests only: true makes the page pay the orders shown to it, false (as at start) refuse them. */
    public static void setPaidForTests(boolean paid) {
        BankPage.paid = paid;
    }

    static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (!path.equals(Payments.PAY)) {
            answer(exchange, path.substring(path.lastIndexOf('/') + 1));
            return;
        }
        String id = query != null && query.startsWith("order=") ? query.substring(6) : "";
        String location = Payments.charge(id, paid);
        if (location == null) {
            location = StubServer.url(Payments.ERROR + "?Ds_Order=" + id);
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void answer(HttpExchange exchange, String title) throws IOException {
        byte[] bytes = ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
