/*
 * Builds the request and document URLs the app calls, from a base host chosen per environment plus
 * path templates kept as constants. Three base getters pick a host from Settings. A non-null local
 * server overrides everything; otherwise a network-environment setting selects development,
 * certification or production. Older service URLs are format templates whose %1$s, %2$s and %3$d
 * slots constructURL fills with the MobileMW base, the language code and the API version. Newer
 * /v1 paths are concatenated after the new-API base and a language segment, while help pages and
 * PDFs join the same bases, some through an embedded viewer prefix.
 */
package com.daltetra.trmedit.comm.network;

import com.daltetra.trmedit.utils.Settings;

/**
 * All members are static and read Settings on every call, so a change to the environment or
 * language shows up in the next URL built.
 */
public class URLList {

    /**
     * Fills the %3$d slot when constructURL(endpoint) is used, so the version segment reads v1.
     */
    private static final int API_VERSION = 1;

    /**
     * Base hosts for the older service, one per environment; getServer picks among them.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_DEVELOPMENT  = "https://api-dev.ferry.example/MobileMW";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_CERTIFICATION = "https://api-pre.ferry.example/MobileMW";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_PRODUCTION = "https://api.ferry.example/MobileMW";

    /**
     * New-API bases, chosen by getNetworkEnvironmentNewApi, a separate setting from the one
     * getServer reads.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_NEW_API_DEV = "https://api-pre.ferry.example/api";
    private static final String SERVER_NEW_API_PRE = "https://api-pre.ferry.example/api";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_NEW_API_PRO = "https://api.ferry.example/api";

    /**
     * Web hosts used by getServerWeb; only the production setting selects the second.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_WEB_API_PRE = "https://www-pre.ferry.example";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SERVER_WEB_API_PRO = "https://www.ferry.example";

    /**
     * convertToPDF_URL appends the document address directly after this prefix, so that address
     * becomes the value of its url parameter.
     */
    private static final String URL_PDF_WORKAROUND = "http://docs.google.com/gview?embedded=true&url=";

    public static String getServer() {
        String server;

        // A non-null local server wins over the environment setting, and the /MobileMW suffix
        // gives it the same path shape the hosted bases have.
        if (Settings.getLocalServer() != null) {
            return Settings.getLocalServer() + "/MobileMW";
        }

        // Switching on the enum throws NullPointerException if the setting is null. Values not
        // listed fall to an empty base, so a template like SIMULATE then formats to a bare path
        // starting with /Ticket.svc.
        switch (Settings.getNetworkEnvironment()) {

            case DEVELOPMENT:
                server = SERVER_DEVELOPMENT;
                break;
            case CERTIFICATION:
                server = SERVER_CERTIFICATION;
                break;
            case PRODUCTION:
                server = SERVER_PRODUCTION;
                break;
            default:
                server = "";
                break;
        }

        return server;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String getServerNewApi() {
        String server;

        // Same override as getServer, but with the /api suffix that the hosted new-API bases end
        // in.
        if (Settings.getLocalServer() != null) {
            return Settings.getLocalServer() + "/api";
        }

        // Unlisted values give an empty base, and getUrlEndpointNewApi then yields a bare path
        // such as /en/v1/Ports.
        switch (Settings.getNetworkEnvironmentNewApi()) {
            case DEVELOPMENT:
                server = SERVER_NEW_API_DEV;
                break;
            case CERTIFICATION:
                server = SERVER_NEW_API_PRE;
                break;
            case PRODUCTION:
                server = SERVER_NEW_API_PRO;
                break;
            default:
                server = "";
                break;
        }

        return server;
    }
    @SuppressWarnings("SpellCheckingInspection")
    public static String getServerWeb() {
        String server;

        if (Settings.getLocalServer() != null) {
            // A local server is returned with no suffix, matching the hosted web bases, which have
            // none.
            return Settings.getLocalServer();
        }

        // DEVELOPMENT, CERTIFICATION and default share one body; PRODUCTION, though placed after
        // default, is still matched by its own label because Java checks every case label before
        // falling to default.
        switch (Settings.getNetworkEnvironmentNewApi()) {
            case DEVELOPMENT:
            case CERTIFICATION:
            default:
                server = SERVER_WEB_API_PRE;
                break;
            case PRODUCTION:
                server = SERVER_WEB_API_PRO;
                break;
        }

        return server;
    }

    /** Host of the ships' gallery images; the local server when the setting gives one. */
    public static String getServerImages() {
        return Settings.getLocalServer() != null ? Settings.getLocalServer() : "http://images.example";
    }

    public static String constructDataFetchURL(String endpoint){
        // Appends the method name to the CommonData template before formatting, e.g. GET_COUNTRIES
        // with language en in production gives the production MobileMW base plus
        // /CommonData.svc/en/v1/GetCountries. The name becomes part of the format string, so a %
        // in it would be read as a specifier.
        return constructURL(GET_FETCH_COMMON_DATA + endpoint);
    }

    public static String constructURL(String endpoint){
        // Delegates with API_VERSION, so every template formatted here gets v1.
        return constructURL(endpoint,API_VERSION);
    }

    public static String constructURL(String endpoint, int version){
        // The three arguments match the %1$s, %2$s and %3$d slots by index. String.format ignores
        // unused arguments, so a constant without placeholders, such as GET_MD5, comes back
        // unchanged.
        return String.format(endpoint, getServer(), Settings.getLanguageCode(), version);
    }

    /**
     * modifica la url para que se pueda visualizar con visor de google docs.
     * parametro: url del documento pdf que necesitamos visualizar
     * return: url del visor de google docs para el documento
     */
    private static String convertToPDF_URL(String file_url){
        return URL_PDF_WORKAROUND + file_url;
    }


    /**
     * Devuelve la URL correspondiente al documento que explica las normas
     * para llevar mascotas en los barcos segun el idioma seleccionado
     * @return Enlace a terminos y condiciones con formato web
     */
    public static String getPetInfoURL() {
        // The template only has %1$s, which takes the language code; with es this is the current
        // MobileMW base plus /Data/Data/es/mascotas.html.
        return getServer() + String.format(PET_INFO, Settings.getLanguageCode());
    }

    /**
     * Devuelve la URL correspondiente al documento que explica las normas para agregar a familiares
     * y obtener los descuentos para familias segun el idioma seleccionado
     * @return Enlace a terminos y condiciones con formato web
     */
    public static String getFamilyInfoURL() {
        // Same shape as getPetInfoURL, pointing at the bonificaciones page.
        return getServer() + String.format(FAMILY_INFO, Settings.getLanguageCode());
    }

    /**
     * Devuelve la URL correspondiente al documento que explica las normas para agregar a residentes
     * y obtener los descuentos para residentes segun el idioma seleccionado
     * @return Enlace a terminos y condiciones con formato web
     */
    public static String getResidentInfoURL(){
        return getServer() + String.format(RESIDENT_INFO, Settings.getLanguageCode());
    }

    /**
     * Devuelve la URL correspondiente al documento que explica las normas para los terminos de
     * compra y venta segun el idioma seleccionado
     * @return Enlace a terminos y condiciones con formato pdf
     */
    public static String getTransportConditionsURL(){
        String url;

        String language_suffix;
        // Switching on a String throws NullPointerException when getLanguageCode() returns null.
        // Each suffix is an encoded space followed by a tag; es and any unlisted code get the file
        // with no suffix.
        switch (Settings.getLanguageCode()){
            case "fr":
                language_suffix = "%20FR";
                break;
            case "ca":
                language_suffix = "%20CAT";
                break;
            case "en":
                language_suffix = "%20ENG";
                break;
            default:
                language_suffix = "";
                break;
        }

        // The suffix goes in as a format argument, not into the template, so its % is not parsed.
        // For fr the address ends in condicionescontratotransporte%20FR.pdf before the viewer
        // prefix is added. This template is absolute, so getServer and the local-server override
        // play no part.
        url = convertToPDF_URL(String.format(PRIVACY_INFO, language_suffix));
        return url;
    }

    /**
     * Devuelve la URL correspondiente a las condiciones de uso de la app
     * segun el idioma seleccionado
     * @return Enlace a terminos y condiciones con formato web
     */
    public static String getDisclaimerInfoURL(){
        return getServer() + String.format(DISCLAIMER_INFO, Settings.getLanguageCode());
    }

    /**
     * Devuelve la URL correspondiente a las condiciones del seguro de cancelacion
     * @return Enlace a terminos y condiciones con formato pdf
     */
    public static String getInsuranceDetailsURL(){
        // The relative PDF path is joined to getServer first, and the whole address then follows
        // the viewer prefix, e.g. language ca gives the prefix, then the MobileMW base, then
        // /Data/Data/ca/pdf/condiciones_seguro_cancelacion.pdf.
        return convertToPDF_URL(getServer() + String.format(INSURANCE_DETAILS_INFO, Settings.getLanguageCode()));
    }

    /**
     * Paths relative to getServer's base, where %1$s is the language code.
     */
    public static final String PET_INFO = "/Data/Data/%1$s/mascotas.html";
    public static final String FAMILY_INFO = "/Data/Data/%1$s/bonificaciones.html";
    public static final String RESIDENT_INFO = "/Data/Data/%1$s/residente.html";
    public static final String PRIVACY_INFO = "http://w3.ferry.example/es/guia-pasajeros/Documents/condicionescontratotransporte%1$s.pdf";
    public static final String DISCLAIMER_INFO = "/Data/Data/%1$s/avisolegal.html";
    public static final String INSURANCE_DETAILS_INFO = "/Data/Data/%1$s/pdf/condiciones_seguro_cancelacion.pdf";

    //NEW API
    public static String getUrlEndpointNewApi(String endpoint) {
        String urlEndpoint;
        String language;
        // Unknown language codes fall back to English
        switch (Settings.getLanguageCode()) {
            case "es": //web (ES)
                language = "/es";
                break;
            default:
            case "en": //web (EN)
                language = "/en";
                break;
            case "ca": //web (CA)
                language = "/cat";
                break;
            case "fr": //web (FR)
                language = "/fr";
                break;
        }
        // concat adds no separator, so the endpoint must begin with a slash: GET_PROFILE in fr
        // gives the new-API base plus /fr/v1/User/GetProfile. The Catalan segment is /cat even
        // though its code is ca.
        urlEndpoint = getServerNewApi().concat(language).concat(endpoint);
        return urlEndpoint;
    }

    public static String getUrlPrivacyStep4(){

        String languageCode = Settings.getLanguageCode();

        switch (languageCode){
            case "ca":
                // The host is getServerWeb()'s: outside a local server, only PRODUCTION uses the www
                // host and every other environment gets the www-pre host.
                return getServerWeb() + "/ca/api/privacyterms?url=/ca/app/step4";
            case "es":
                return getServerWeb() + "/es/api/privacyterms?url=/es/app/step4";
            case "fr":
                return getServerWeb() + "/fr/api/privacyterms?url=/fr/app/step4";
            default:
            case "en":
                return getServerWeb() + "/en/api/privacyterms?url=/en/app/step4";
        }
    }

    public static String getUrlPrivacyRegister(){

        String languageCode = Settings.getLanguageCode();

        switch (languageCode){
            case "ca":
                // The host is getServerWeb()'s; the language rules are getUrlPrivacyStep4's, and
                // only the trailing "url=" path differs.
                return getServerWeb() + "/ca/api/privacyterms?url=/ca/app/Register";
            case "es":
                return getServerWeb() + "/es/api/privacyterms?url=/es/app/Register";
            case "fr":
                return getServerWeb() + "/fr/api/privacyterms?url=/fr/app/Register";
            default:
            case "en":
                return getServerWeb() + "/en/api/privacyterms?url=/en/app/Register";
        }
    }

    //SERVICES
    public static final String GET_DOCUMENT_TYPES =  "GetDocumentTypes";
    /**
     * Bare method names with no placeholders of their own; they only make a full URL once appended
     * to a template, as constructDataFetchURL does with the CommonData one.
     */
    public static final String GET_PREFIX_SERVICE =  "GetPrefix";
    /**
     * Templates for constructURL: %1$s takes the MobileMW base, %2$s the language code and %3$d
     * the version, e.g. GET_FLEET with fr and version 2 gives the base plus
     * /Fleet.svc/fr/v2/GetFleet.
     */
    public static final String GET_FILTERED_BY_RESTRICTIONS = "%1$s/Prices.svc/%2$s/v%3$d/GetFilteredByRestrictions";
    public static final String GET_BASE_PRICES =  "%1$s/Prices.svc/%2$s/v%3$d/GetBasePrices";
    public static final String GET_UPSELLING_PRICES =  "%1$s/Prices.svc/%2$s/v%3$d/GetUpsellingPrices";
    public static final String GET_DAYS_WITH_AVAILABILITY =  "%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDaysWithAvailability";
    public static final String GET_DAYS_WITH_AVAILABILITY_DETAILED =  "%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDaysWithAvailabilityDetailed";
    public static final String GET_DAY_WITH_AVAILABILITY =  "%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDayWithAvailability";
    public static final String GET_DAY_WITH_AVAILABILITY_AND_PRICES =  "%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDayWithAvailabilityAndPrices";
    public static final String GET_DAY_WITH_AVAILABILITY_AND_ACCOMMODATIONS =  "%1$s/JourneyAvailability.svc/%2$s/v%3$d/GetDayWithAvailabilityAndAccommodations";
    public static final String SIMULATE =  "%1$s/Ticket.svc/%2$s/v%3$d/SimulateTicket";
    public static final String POST_TPV_OK =  "%1$s/Ticket.svc/%2$s/v%3$d/PostTpvOK";
    public static final String POST_TPV_KO =  "%1$s/Ticket.svc/%2$s/v%3$d/PostTpvKO";
    public static final String DISABLE_CODE = "%1$s/Promotion.svc/%2$s/v%3$d/DisabledCode";
    public static final String GET_SAVED_BOOKINGS = "%1$s/Booking.svc/%2$s/v%3$d/GetBooking";
    public static final String CONFIRM_RECORDED_AUTHORIZATION = "%1$s/Ticket.svc/%2$s/v%3$d/ConfirmRecordedAuthorization";
    public static final String GET_AVAILABLE_COUPONS = "%1$s/MobileData.svc/%2$s/v%3$d/GetAvailableCoupons";
    public static final String REDEEM_COUPONS = "%1$s/MobileData.svc/%2$s/v%3$d/RedeemCoupon";
    public static final String GET_HOME_IMAGES = "%1$s/MobileData.svc/%2$s/v%3$d/GetHomeImages";
    public static final String GET_FLEET =  "%1$s/Fleet.svc/%2$s/v%3$d/GetFleet";
    public static final String GET_SHIP =  "%1$s/Fleet.svc/%2$s/v%3$d/GetShip";
    public static final String GET_ANCILLARIES = "%1$s/Ancillary.svc/%2$s/v%3$d/Get";
    public static final String SALE_ANCILLARIES = "%1$s/Ancillary.svc/%2$s/v%3$d/SubmitSale";
    public static final String GET_INSURANCE = "%1$s/Insurance.svc/%2$s/v%3$d/GetPrice";
    public static final String RESIDENT_CHECK =  "%1$s/PassengerInfo.svc/%2$s/v%3$d/ResidentConditionCheck";
    /**
     * Version-prefixed paths with no placeholders, each starting with the slash that
     * getUrlEndpointNewApi's concatenation needs after the language segment.
     */
    public static final String REFRESH_TOKEN = "/v1/User/RefreshToken";
    public static final String LOGOUT = "/v1/User/Logout";
    public static final String PRE_TPV = "/v1/Payment/PreTpv";
    public static final String EPG_PRE_POST_TPV = "/v1/Payment/EpgPrePostTPV";
    public static final String CREATE_BOOKING = "/v1/User/CreateBooking";
    public static final String EPG_CAPTURE = "/v1/Payment/EpgCapture";
    public static final String PORTS = "/v1/Ports";
    public static final String GET_VEHICLES_BRAND = "/v1/Vehicles/GetVehiclesBrands";
    public static final String GET_VEHICLES_MODEL = "/v1/Vehicles/GetVehiclesModels";
    public static final String NOTICE_NEW_VEHICLE = "/v1/Vehicles/CreateMakeAndModels";

    // checking de pasajeros
    public static final String GET_USER_BOOKING = "/v1/User/GetUserBooking";
    public static final String GET_EXTERNAL_BOOKING = "/v1/Booking/GetExternalBookingList";
    public static final String SHARE_CARDS = "/v1/Checkin/ShareBoardCard";
    public static final String DO_CHECKIN = "/v1/Checkin/DoCheckin";

    /**
     * Method names for the CommonData service; GET_PREFIX among them is instead a /v1 path.
     */
    public static final String GET_COUNTRIES = "GetCountries";
    public static final String GET_GENDERS = "GetGenders";
    public static final String GET_TARIFFS = "GetTariffs";
    public static final String GET_PORTS = "GetPorts";
    public static final String GET_RESTRICTIONS = "GetRestrictions";
    public static final String GET_ADVANTAGES = "GetAdvantages";
    public static final String GET_VALID_JOURNEYS = "GetValidJourneysMigration";
    public static final String GET_VALID_JOURNEYS_OLD = "GetValidJourneys";
    public static final String GET_MUNICIPALITIES = "GetMunicipalities";
    public static final String GET_ACCOMMODATIONS = "GetAccommodations";
    public static final String GET_ACCOMMODATION_DETAILS = "GetAccommodationDetail";
    public static final String GET_PAYMENTS = "GetPayments";
    public static final String GET_PREFIX = "/v1/Prefix";
    public static final String GET_SHIPS = "GetShips";
    public static final String GET_INVERSE_JOURNEYS = "GetInverseJourneys";
    public static final String GET_MD5 = "GetMD5";
    public static final String GET_VEHICLES = "GetVehicles";
    public static final String GET_ADVANTAGE_RESTRICTIONS = "GetAdvantageRestrictions";

    /**
     * Private, with a trailing slash, so constructDataFetchURL can append a method name directly.
     */
    private static final String GET_FETCH_COMMON_DATA = "%1$s/CommonData.svc/%2$s/v%3$d/";

    //SERVER_MYDETAILS
    public static final String DO_LOGIN = "/v1/User/Login";
    /**
     * Like the other /v1 paths, these carry no host or language and need a base and language
     * segment put in front.
     */
    public static final String DELETE_BOOKING = "/v1/User/DeleteBooking";
    public static final String CREATE_PROFILE = "/v1/User/CreateProfile";
    public static final String REMEMBER_PASSWORD = "/v1/User/RememberPassword";
    public static final String CHANGE_PASSWORD = "/v1/User/ChangePassword";
    public static final String REGISTER = "/v1/User/Register";
    public static final String GET_PROFILE = "/v1/User/GetProfile";

    public static final String GET_ALL_FAVORITE_ROUTE = "/v1/User/GetAllFavoriteRoute";
    public static final String DELETE_FAVORITE_ROUTE = "/v1/User/DeleteFavoriteRoute";
    public static final String SET_FAVORITE_ROUTE = "/v1/User/SetFavoriteRoute";

}
