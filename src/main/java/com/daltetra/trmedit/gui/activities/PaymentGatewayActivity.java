/*
 * Fetches payment-gateway settings for the booking passed in the intent, loads the gateway page in
 * the inherited web view, and decides the payment outcome from the URLs that page loads. onCreate
 * posts the booking amount and contact data to the pre-payment endpoint, and its response fills
 * the shared params object. onURLLoad then reads the OK and KO URL prefixes and the order number
 * from params. Success returns RESULT_OK with the URL and params. A KO or error page first reports
 * the failure through BookingSupplier, then returns RESULT_CANCELED with the same extras.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.TPVParams;
import com.daltetra.trmedit.utils.BasicNameValuePair;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad encargada de mostrar la pasarela de pago (TPV) en un WebView y de detectar
 * el resultado del pago a partir de las URLs que se van cargando.
 */
public class PaymentGatewayActivity extends WebViewActivity {

    /**
     * Keys for the result Intent extras, set on both success and failure so the caller can read
     * the final URL and the gateway parameters.
     */
    public static final String
            EXTRA_URL = "__EXTRA_URL",
            EXTRA_TPV_PARAMS = "__EXTRA_TPV_PARAMS";

    private Booking booking;

    /**
     * Filled by the pre-payment response in onCreate, then read by onURLLoad and
     * finishBookingFailure, so URL matching depends on that response having arrived.
     */
    private TPVParams params = new TPVParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentCall = getIntent();
        // The booking must be present under this key, because its price and contact person are
        // read below without a null check.
        booking = (Booking) intentCall.getSerializableExtra("__extra_booking");

        setActionBarView(ActionBarPosition.LEFT, null, null);
        JSONObject jsonParams = new JSONObject();
        try {
            // The pattern always gives two decimals, and the replace turns a locale comma
            // separator into a dot, e.g. 45.5 formats as "45,50" in a Spanish locale and is sent
            // as "45.50".
            DecimalFormat df = new DecimalFormat("#########.00");
            String amount = df.format(booking.getPrice()).replace(',', '.');
            jsonParams.put("amount", amount);
            Settings.logDebug("amount: " + amount);
            jsonParams.put("contactEmail", booking.getContactPerson().getEmail());
            jsonParams.put("contactName", booking.getContactPerson().getName());
            jsonParams.put("contactPhone", booking.getContactPerson().getMobilePhone());
            jsonParams.put("contactPostalCode", booking.getContactPerson().getPostCode());
            jsonParams.put("contactDocumentType", booking.getContactPerson().getIdentificationCard().getDocumentType());
            jsonParams.put("contactDocumentNumber", booking.getContactPerson().getIdentificationCard().getReferenceNumber());
            jsonParams.put("contactLastName1", booking.getContactPerson().getFirstSurname());
            jsonParams.put("contactLastName2", booking.getContactPerson().getSecondSurname());
            jsonParams.put("contactPhonePrefix", booking.getContactPerson().getPrefix());
            jsonParams.put("contactPermissionMkt", Utils.getMarketingValue(booking.getContactPerson().getMarketing()));


        } catch (JSONException err) {
        }

        // On success the response fills params and loads the gateway; on any network error the
        // activity closes with RESULT_CANCELED and no data.
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Payment/PreTpv"), jsonParams,
                (Response.Listener<JSONObject>) response -> {
                    // La respuesta incluye la contraseña del comercio, no se registra completa
                    Settings.logDebug("onResponse received");
                    JSONObject ajustesResponse;

                    // A response without a "response" object falls back to an empty one, so every
                    // optString below returns "" and the empty-URL check cancels the payment.
                    try {
                        ajustesResponse = response.getJSONObject("response");

                    } catch (JSONException err) {
                        err.printStackTrace();
                        ajustesResponse = new JSONObject();
                    }

                    params.setOrderNumber(ajustesResponse.optString("id"));
                    params.setMerchantName(ajustesResponse.optString("merchantName"));
                    params.setMerchantCode(ajustesResponse.optString("merchantCode"));
                    params.setCurrency(ajustesResponse.optString("merchantCurrency"));
                    params.setMerchantTerminal(ajustesResponse.optString("merchantTerminal"));
                    params.setMerchantTransactionType(ajustesResponse.optString("merchantTransactionType"));
                    params.setMerchantCompanyCode(ajustesResponse.optString("merchantCompanyCode"));
                    params.setMerchantPointOfSaleAgency(ajustesResponse.optString("merchantPointOfSaleAgency"));
                    params.setMerchantUrlNotification(ajustesResponse.optString("merchantUrlNotification"));
                    params.setMerchantUrlOk(ajustesResponse.optString("merchantUrlOK"));
                    params.setMerchantUrlKo(ajustesResponse.optString("merchantUrlKO"));
                    params.setMerchantWebCode(ajustesResponse.optString("merchantWebCode"));
                    params.setMerchantConsumerLang(ajustesResponse.optString("merchantConsumerLang"));
                    params.setMerchantUrlPaymentGateway(ajustesResponse.optString("merchantUrl"));
                    params.setMerchantPassword(ajustesResponse.optString("merchantPassword"));

                    // These three Ds_ values are generated and signed by the server; they are only
                    // copied here and later joined by getFormData.
                    params.setSignature(ajustesResponse.optString("Ds_Signature"));
                    params.setMerchantParameters(ajustesResponse.optString("Ds_MerchantParameters"));
                    params.setSignatureVersion(ajustesResponse.optString("Ds_SignatureVersion"));

                    // With no gateway URL there is nothing to show, so the activity closes
                    // cancelled rather than loading a page.
                    if (StringUtils.isEmpty(params.getMerchantUrlPaymentGateway())) {
                        setResult(RESULT_CANCELED, null);
                        finish();

                    } else {
                        // From here on, the page's URL loads reach onURLLoad, which ends the
                        // activity.
                        getWebFragment().loadURL(params.getMerchantUrlPaymentGateway(), "");
                    }
                }, (Response.ErrorListener) error -> {
            Settings.logDebug("onErrorResponse: " + error.toString());
            setResult(RESULT_CANCELED, null);
            finish();
        });

        NetworkManagerNewApi.addToRequestQueue(jsObjRequest);
    }

    /**
     * Joins the three server-provided signature pairs, in this fixed order, into one "&"-separated
     * string built from each pair's toString.
     */
    private String getFormData() {
        Math.round(booking.getPrice() * 100.0F);

        // el server nos genera estas hash(s)
        List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
        valuePairs.add(new BasicNameValuePair("Ds_Signature", params.getSignature()));
        valuePairs.add(new BasicNameValuePair("Ds_SignatureVersion", params.getSignatureVersion()));
        valuePairs.add(new BasicNameValuePair("Ds_MerchantParameters", params.getMerchantParameters()));

        // The delimiter starts empty and becomes "&" after the first pair, so the result has no
        // leading or trailing separator.
        String valores = "";
        String delimiter = "";
        for (BasicNameValuePair nameValuePair : valuePairs) {
            valores += delimiter + nameValuePair.toString();
            delimiter = "&";
        }
        return valores;
    }


    /**
     * Detecta cuándo la página del TPV redirige a la URL de OK, de KO o de error para
     * notificar el resultado del pago y cerrar la actividad.
     */
    @Override
    public void onURLLoad(String url) {
        // An empty URL can't match any prefix, so it is ignored.
        if (StringUtils.isEmpty(url))
            return;

        // Checks run in order OK, KO, then any URL containing "Payment/EpgError"; a URL matching
        // none of them is ignored and the activity stays open.
        if (matchesMerchantUrl(url, params.getMerchantUrlOk())) {
            String idCarrito = params.getOrderNumber();
            // The OK branch reports "PostTpvOK" with the order number and returns directly,
            // without the failure save that the KO paths do.
            NetworkManager.manager().requestEpgPrePostTpv("PostTpvOK", url, idCarrito);
            Intent result = new Intent();
            result.putExtra(EXTRA_URL, url);
            result.putExtra(EXTRA_TPV_PARAMS, params);
            setResult(RESULT_OK, result);
            finish();

        } else if (matchesMerchantUrl(url, params.getMerchantUrlKo())) {
            // The KO page and the error page are handled the same way: both report "PostTpvKO" and
            // go through finishBookingFailure.
            String idCarrito = params.getOrderNumber();
            NetworkManager.manager().requestEpgPrePostTpv("PostTpvKO", url, idCarrito);
            finishBookingFailure(url, params);

        } else if (url.contains("Payment/EpgError")) {
            String idCarrito = params.getOrderNumber();
            NetworkManager.manager().requestEpgPrePostTpv("PostTpvKO", url, idCarrito);
            finishBookingFailure(url, params);
        }
    }

    @Override
    protected Bundle getArguments() {
        return null;
    }

    private static boolean matchesMerchantUrl(String url, String merchantUrl) {
        return !StringUtils.isEmpty(merchantUrl) && url.startsWith(merchantUrl);
    }

    /**
     * Sends the redirect URL's query parameters plus Ds_Order to saveTPVFailure. Both callbacks
     * finish identically with RESULT_CANCELED and the URL and params extras, so the caller sees
     * the failure whether or not the save succeeded.
     */
    private void finishBookingFailure(final String url, final TPVParams params) {

        List<BasicNameValuePair> urlParams = PassageDetailActivity.getURLParams(url);
        urlParams.add(new BasicNameValuePair("Ds_Order",
                params.getOrderNumber()));

        BookingSupplier.saveTPVFailure(urlParams, new BaseCommListener() {

            @Override
            public void onCommSuccess(Object obj) {
                Settings.logDebug("saveTPVFailure Response: " + obj);
                // en ambos casos avisamos que cierre su Activity
                Intent result = new Intent();
                result.putExtra(EXTRA_URL, url);
                result.putExtra(EXTRA_TPV_PARAMS, params);
                setResult(RESULT_CANCELED, result);
                finish();
            }

            @Override
            public void onCommError(int idOperation, String error) {
                // en ambos casos avisamos que cierre su Activity
                Intent result = new Intent();
                result.putExtra(EXTRA_URL, url);
                result.putExtra(EXTRA_TPV_PARAMS, params);
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });
    }
}
