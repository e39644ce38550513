/*
 * Stand-in backend (see StubServer): the old MobileData.svc coupon services. GetAvailableCoupons
 * lists the image paths (under the old services' base, served by this server) of the "coupons" of
 * the data valid today and not redeemed; RedeemCoupon records the coupons reported used.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Coupons {

    /** The codes of the coupons reported used. */
    private static final Set<String> redeemed = ConcurrentHashMap.newKeySet();

    private Coupons() {
    }

    static void register(Map<String, Handler> routes) {
        redeemed.clear();
        routes.put("POST MobileData.svc/GetAvailableCoupons", Coupons::available);
        routes.put("POST MobileData.svc/RedeemCoupon", Coupons::redeem);
    }

    private static Reply available(Call call) {
        LocalDate today = LocalDate.now();
        JsonArray images = new JsonArray();
        for (JsonElement element : StubServer.data.list("coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            String code = coupon.get("code").getAsString();
            if (!redeemed.contains(code) && !today.isBefore(LocalDate.parse(coupon.get("from").getAsString()))
                    && !today.isAfter(LocalDate.parse(coupon.get("until").getAsString()))) {
                images.add("Data/Images/Coupons/" + call.lang + "/" + code + ".jpg");
            }
        }
        JsonObject response = new JsonObject();
        response.add("availableCoupons", images);
        return Reply.old(response);
    }

    /** {udid, coupons[{code, dateTime}]}: a code the data doesn't hold answers error 1 and records nothing. */
    private static Reply redeem(Call call) {
        JsonArray coupons = call.body.getAsJsonArray("coupons");
        for (JsonElement element : coupons) {
            String code = element.getAsJsonObject().get("code").getAsString();
            if (StubServer.data.find("coupons", code) == null) {
                JsonObject error = new JsonObject();
                error.addProperty("code", 1);
                error.addProperty("msg", "Unknown coupon " + code);
                return Reply.ok(error);
            }
        }
        for (JsonElement element : coupons) {
            redeemed.add(element.getAsJsonObject().get("code").getAsString());
        }
        JsonObject response = new JsonObject();
        response.addProperty("redeemed", coupons.size());
        return Reply.old(response);
    }
}
