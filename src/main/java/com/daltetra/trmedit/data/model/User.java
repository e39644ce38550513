/*
 * Holds one trip participant's personal, contact, document, family and marketing-preference data
 * and moves it between three shapes: a reservation JSON object (read by the JSON constructor,
 * written by toJSONObject), generic form access by field name through the setValue,
 * getValueString, getValueBoolean and getValueLong overloads, and field-by-field copying through
 * getContents and duplicate. Validation goes through hasValidData(), which picks the fields to
 * check from dataType and calls hasValidData(fieldName) for each. The nested Type enum classifies
 * a passenger by age. Its limits live on the enum constants, so Type.updateLimits(route) changes
 * them for every User at once, and until it runs every past date under 200 years classifies as
 * ADULT.
 */
package com.daltetra.trmedit.data.model;

import android.util.Patterns;

import com.aeat.valida.Validador;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representa a los usuarios que participaran del viaje
 * <p/>
 */

public class User extends SimpleFormObject implements Serializable, Comparable<User> {

    private static final long serialVersionUID = 0L;

    /**
     * Values for dataType: hasValidData() checks the full personal field set for PERSONAL, accepts
     * ADDITIONAL and BONUS outright, and returns false for FINANCIAL or any other value.
     */
    public static final String // Indica el tipo de datos de usuario
            PERSONAL = "P",
            ADDITIONAL = "A",
            FINANCIAL = "F",
            BONUS = "B";
    /**
     * Set only through setDataType or copied by getContents, never by either constructor, so it is
     * null until then; hasValidData() switches on it, and a switch on a null String throws
     * NullPointerException.
     */
    public String dataType;

    /**
     * Passenger age band, with the codes A, M and B used by findCode and toString.
     */
    public enum Type {
        ADULT("A"),
        CHILD("M"),
        BABY("B");

        private String code;
        private static final int MAX_REASONABLE_AGE = 200;
        /**
         * Age bounds in whole years, held on each enum constant and therefore shared by every User
         * in the process; the defaults 0 and 200 make all three bands accept any past date under
         * 200 years old.
         */
        private int minLimit = 0;
        private int maxLimit = MAX_REASONABLE_AGE;

        private Type(String code) {
            this.code = code;
        }

        /**
         * Returns the constant whose code equals the argument exactly, case-sensitively, or null
         * for an empty or unmatched code.
         */
        public static Type findCode(String code) {
            if (StringUtils.isEmpty(code)) return null;
            for (Type type : Type.values()) {
                if (code.equals(type.code)) return type;
            }
            return null;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return getCode();
        }

        /**
         * Sets the lower bound and also resets the upper bound to 200, so calling this after
         * setMaxAgeLimit discards that maximum.
         */
        public void setMinAgeLimit(int limit) {
            User.Type.this.setRangeAgeLimits(limit, MAX_REASONABLE_AGE);
        }

        /**
         * Sets the upper bound and resets the lower bound to 0, the mirror of setMinAgeLimit.
         */
        public void setMaxAgeLimit(int limit) {
            User.Type.this.setRangeAgeLimits(0, limit);
        }

        public void setRangeAgeLimits(int min, int max) {
            this.minLimit = min;
            this.maxLimit = max;
        }

        public int getMinAgeLimit() {
            return this.minLimit;
        }

        public int getMaxAgeLimit() {
            return this.maxLimit;
        }

        /**
         * True when now falls strictly between birthDate plus minLimit years and birthDate plus
         * maxLimit years. With limits 2 and 12, someone born five years ago gives a lower instant
         * three years ago and an upper one seven years ahead, so it is in range; a future birth
         * date fails even with minLimit 0 because now is not after it.
         */
        public boolean isInRange(Date birthDate) {
            Calendar calendarMin = Calendar.getInstance();
            calendarMin.setTime(birthDate);
            calendarMin.add(Calendar.YEAR, minLimit);

            Calendar calendarMax = Calendar.getInstance();
            calendarMax.setTime(birthDate);
            calendarMax.add(Calendar.YEAR, maxLimit);

            Date now = new Date();
            return (now.after(calendarMin.getTime()) && now.before(calendarMax.getTime()));
        }

        /**
         * Checks the bands in declaration order ADULT, CHILD, BABY and returns the first match,
         * falling back to ADULT when none matches, as for a future date.
         */
        public static User.Type getType(Date birthDate) {
            for (User.Type type : User.Type.values()) {
                if (type.isInRange(birthDate)) return type;
            }
            return User.Type.ADULT;
        }

        /**
         * Derives the three bands from the route's two thresholds: ADULT gets child limit to 200,
         * CHILD baby limit to child limit, BABY 0 to baby limit. With a baby limit of 2 and a
         * child limit of 12, someone born one year ago fails ADULT and CHILD because their lower
         * instants are still ahead, and matches BABY.
         */
        public static void updateLimits(Route route) {
            User.Type.ADULT.setMinAgeLimit(route.getChildAgeLimit());
            User.Type.CHILD.setRangeAgeLimits(route.getBabyAgeLimit(), route.getChildAgeLimit());
            User.Type.BABY.setMaxAgeLimit(route.getBabyAgeLimit());
        }

    }

    /**
     * Raw phone text read from the JSON key tlf; only the JSON constructor sets it, splitting it
     * into prefix and phoneNumber there.
     */
    private String tlf = "";

    /**
     * Day/month/year pattern used to parse dates from the reservation JSON; toJSONObject formats
     * with the same pattern.
     */
    private static final String dateFormatStr = "dd/MM/yyyy";

    /**
     * Defaults to ADULT; of the setters only setBirthDate(Date) reclassifies it, while
     * setBirthDate(long) and the setValue birthDate paths leave it unchanged.
     */
    protected Type type = Type.ADULT; // Tipo de pasajero
    protected String mail = "";
    protected String password = "";
    protected String name = "";
    protected String firstSurname = "";
    protected String secondSurname = "";
    /**
     * When true, the second surname is left out of toString and counts as valid without being
     * checked.
     */
    protected boolean hasOnlyFirstName = false;
    /**
     * Both constructors create one, and setValue, getValueString, getValueLong, hasValidData and
     * toJSONObject dereference it without a null check.
     */
    protected IDCard identificationCard = null;
    protected String gender = "";
    protected String nationality = "";
    protected String residenceCountry = "";
    protected String postalCode = "";
    protected String prefix = "";
    protected String phoneNumber = "";
    protected String residenceNumber = "";
    protected String residenceCity = "";
    protected String largeFamilyType = "";
    protected String documentNumberLargeFamily = "";
    protected int petNumber = 0;
    protected String language = "";
    protected boolean interestFamily = false;
    protected boolean interestWork = false;
    protected boolean interestMediterraneoLine = false;
    protected boolean interestSurEstrechoLine = false;
    protected boolean interestCanariasLine = false;
    protected boolean hasResidentAdvantage = false;
    protected String residentZone = "";
    protected String extendedFamilyDocument = "";
    protected String municipality = "";
    protected boolean hasExtendedFamilyAdvantage = false;
    protected String id = "";
    protected String formTitle = ""; // Form title
    /**
     * Milliseconds since the epoch; 0 marks a date that failed to parse and is rejected by
     * hasValidData("birthDate").
     */
    protected long birthDate; // Fecha nacimiento
    protected String marketingOption = "";
    protected String PermissionMarketingMode = "";
    protected String idSalesForce = "";
    protected String urlMarketingCloud = "";

    /**
     * Starts the birth date one year ahead of now, a value no Type accepts in isInRange, so
     * hasValidData("birthDate") stays false until a real date is set.
     */
    public User() {
        super();
        identificationCard = new IDCard();
        hasExtendedFamilyAdvantage = false;
        residentZone = "";
        extendedFamilyDocument = "";
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, 1); // 1 years in the future
        birthDate = minDate.getTimeInMillis();
    }

    /**
     * Reads a reservation participant object; absent keys fall back to empty strings, false or 0,
     * and type is set to ADULT rather than derived from the birth date.
     */
    public User(JSONObject reservationParticipant) throws JSONException {
        super();
        type = Type.ADULT;
        mail = reservationParticipant.optString("email", "");
        name = JSONUtils.optString(reservationParticipant, "name", "");
        firstSurname = JSONUtils.optString(reservationParticipant, "surname1", "");
        secondSurname = JSONUtils.optString(reservationParticipant, "surname2", "");
        hasOnlyFirstName = JSONUtils.optBoolean(reservationParticipant, "noSurname", false);
        identificationCard = new IDCard();
        identificationCard.setDocumentType(JSONUtils.optString(reservationParticipant, "documentType", ""));
        identificationCard.setReferenceNumber(JSONUtils.optString(reservationParticipant, "documentNumber", ""));
        // A missing or malformed expiration date makes strToDate return null, and the else branch
        // then stores a fixed fallback date parsed with the same pattern.
        Date dateOfExpiration = strToDate(JSONUtils.optString(reservationParticipant, "dateOfExpiration", null));
        if (dateOfExpiration != null) {
            identificationCard.setExpirationDate(dateOfExpiration);
        } else {
            Date fixDate = strToDate("31/10/2020");
            identificationCard.setExpirationDate(fixDate);
        }

        gender = JSONUtils.optString(reservationParticipant, "sex", "");
        // An unparseable date of birth becomes 0.
        birthDate = strDateToLong(JSONUtils.optString(reservationParticipant, "dateOfBirth", ""));
        nationality = JSONUtils.optString(reservationParticipant, "country", "");
        residenceCountry = JSONUtils.optString(reservationParticipant, "residenceCountry", "");

        postalCode = JSONUtils.optString(reservationParticipant, "postalCode", "");
        tlf = JSONUtils.optString(reservationParticipant, "tlf", "");
        phoneNumber=tlf;
        // A value of 13 or more characters is split into a four-character prefix and the
        // remainder, so 13 characters give a 4-character prefix and a 9-character number; anything
        // shorter stays whole in phoneNumber with prefix left empty. toJSONObject joins the two
        // again.
        if ((tlf != null) && (!tlf.equals("")) && (tlf.length() >= 13)) {
            prefix = tlf.substring(0, 4);
            phoneNumber = tlf.substring(4, tlf.length());
        }
        residenceNumber = JSONUtils.optString(reservationParticipant, "nResident", "");
        residentZone = JSONUtils.optString(reservationParticipant, "meliorateZone", "");
        if (!StringUtils.isEmpty(residentZone)) {// any resident advantage sets true otherwise it could be omitted
            hasResidentAdvantage = true;
        }
        municipality = JSONUtils.optString(reservationParticipant, "residenceMunicipality", "");
        residenceCity = JSONUtils.optString(reservationParticipant, "residenceCity", "");
        // Maps the reservation code to the internal largeFamilyType: E to 2, G to 1, and any other
        // value, including empty, to 0; toJSONObject maps back, so an empty incoming code is
        // written out as 0.
        String typeFamilyNum = JSONUtils.optString(reservationParticipant, "typeFamilyNum", "");
        switch (typeFamilyNum) {
            case "E":
                largeFamilyType = "2";
                break;
            case "G":
                largeFamilyType = "1";
                break;
            default:
                largeFamilyType = "0";
        }
        documentNumberLargeFamily = JSONUtils.optString(reservationParticipant, "numDocFamily", "");
        petNumber = JSONUtils.optInt(reservationParticipant, "petsNumber", 0);
        language = JSONUtils.optString(reservationParticipant, "motherTongue", "");

        interestFamily = JSONUtils.optBoolean(reservationParticipant, "interestInFamilyTravel", false);
        interestWork = JSONUtils.optBoolean(reservationParticipant, "interestInBusinessTravel", false);
        interestMediterraneoLine = JSONUtils.optBoolean(reservationParticipant, "interestInBalearesLines", false);
        interestSurEstrechoLine = JSONUtils.optBoolean(reservationParticipant, "interestInSurEstrechoLines", false);
        interestCanariasLine = JSONUtils.optBoolean(reservationParticipant, "interestInCanariasLines", false);
        // Reads the same key as documentNumberLargeFamily, so both fields start with the same
        // value.
        extendedFamilyDocument = JSONUtils.optString(reservationParticipant, "numDocFamily", "");
        if (!StringUtils.isEmpty(extendedFamilyDocument)) { // any extended family document sets true otherwise it could be omitted
            hasExtendedFamilyAdvantage = true;
        }
        // Joins the three name parts with single spaces even when some are empty, so a name alone
        // gives a title ending in two spaces; getFormTitle prefers toString once the name parts
        // validate.
        formTitle = name.concat(" ").concat(firstSurname).concat(" ").concat(secondSurname);
        id = JSONUtils.optString(reservationParticipant, "id", "");
        marketingOption = JSONUtils.optString(reservationParticipant, "marketingOption", "");
        PermissionMarketingMode = JSONUtils.optString(reservationParticipant, "permissionMarketingMode", "");
        idSalesForce = JSONUtils.optString(reservationParticipant, "idSalesForce", "");
        urlMarketingCloud = JSONUtils.optString(reservationParticipant, "urlMarketingCloud", "");

    }

    /**
     * Returns null for null input or text that does not match the pattern, printing the stack
     * trace only in debug mode. A new SimpleDateFormat per call means no formatter instance is
     * shared between threads.
     */
    private Date strToDate(String str) {
        if (str == null) return null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
            return dateFormat.parse(str);
        } catch (ParseException e) {
            if (Settings.isDebugMode()) e.printStackTrace();
            return null;
        }
    }

    /**
     * Same parsing as strToDate but returns epoch milliseconds, with 0 when parsing fails.
     */
    private long strDateToLong(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormatStr);

        try {
            return formatter.parse(strDate).getTime();
        } catch (ParseException e) {
            if (Settings.isDebugMode()) e.printStackTrace();
            return 0L;
        }

    }

    public String getDataType() {
        return dataType;
    }
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    /**
     * Case-insensitive match against toString, so for a user with only a first name the argument
     * must omit the second surname; empty input never matches.
     */
    public boolean isNamed(String name) {
        if (StringUtils.isEmpty(name)) return false;
        return name.equalsIgnoreCase(this.toString());
    }

    /**
     * Copies only the name parts and the single-name flag; formTitle is not recomputed.
     */
    public void updateContact(ContactPerson contact) {
        this.name = contact.getName();
        this.firstSurname = contact.getFirstSurname();
        this.secondSurname = contact.getSecondSurname();
        this.hasOnlyFirstName = contact.hasOnlyFirstName();
    }

    public String getFirstSurname() {
        return firstSurname;
    }

    public void setFirstSurname(String firstSurname) {
        this.firstSurname = firstSurname;
    }

    public String getSecondSurname() {
        return secondSurname;
    }

    public void setSecondSurname(String secondSurname) {
        this.secondSurname = secondSurname;
    }

    public boolean hasOnlyFirstName() {
        return hasOnlyFirstName;
    }

    public void setHasOnlyFirstName(boolean hasOnlyFirstName) {
        this.hasOnlyFirstName = hasOnlyFirstName;
    }

    public IDCard getIdentificationCard() {
        return identificationCard;
    }

    public void setIdentificationCard(IDCard identificationCard) {
        this.identificationCard = identificationCard;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String sex) {
        gender = sex;
    }

    public String getLargeFamilyType() {
        return largeFamilyType;
    }

    public void setLargeFamilyType(String largeFamilyType) {
        this.largeFamilyType = largeFamilyType;
    }

    /**
     * Returns a new Date on each call, so changing the result does not change this user.
     */
    public Date getBirthDate() {
        return new Date(this.birthDate);
    }

    /**
     * Also reclassifies type using whatever limits Type currently holds.
     */
    public void setBirthDate(Date _birthDate) {
        birthDate = _birthDate.getTime();
        type = Type.getType(_birthDate);
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getResidentZone() {
        return residentZone;
    }

    public void setResidentZone(String residentZone) {
        this.residentZone = residentZone;
    }

    public void setHasResidentAdvantage(boolean hasResidentAdvantage) {
        this.hasResidentAdvantage = hasResidentAdvantage;
    }

    public boolean hasResidentAdvantage() {
        return hasResidentAdvantage;
    }

    public boolean hasExtendedFamilyAdvantage() {
        return hasExtendedFamilyAdvantage;
    }

    public void setHasExtendedFamilyAdvantage(
            boolean hasExtendedFamilyAdvantage) {
        this.hasExtendedFamilyAdvantage = hasExtendedFamilyAdvantage;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stores the raw milliseconds without touching type, unlike the Date overload.
     */
    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public String getResidenceCountry() {
        return residenceCountry;
    }

    public void setResidenceCountry(String residenceCountry) {
        this.residenceCountry = residenceCountry;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getResidenceNumber() {
        return residenceNumber;
    }

    public void setResidenceNumber(String residenceNumber) {
        this.residenceNumber = residenceNumber;
    }

    public String getResidenceCity() {
        return residenceCity;
    }

    public void setResidenceCity(String residenceCity) {
        this.residenceCity = residenceCity;
    }

    public String getDocumentNumberLargeFamily() {
        return documentNumberLargeFamily;
    }

    public void setDocumentNumberLargeFamily(String documentNumberLargeFamily) {
        this.documentNumberLargeFamily = documentNumberLargeFamily;
    }

    public int getPetNumber() {
        return petNumber;
    }

    public void setPetNumber(int petNumber) {
        this.petNumber = petNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isInterestFamily() {
        return interestFamily;
    }

    public void setInterestFamily(boolean interestFamily) {
        this.interestFamily = interestFamily;
    }

    public boolean isInterestWork() {
        return interestWork;
    }

    public void setInterestWork(boolean interestWork) {
        this.interestWork = interestWork;
    }

    public boolean isInterestMediterraneoLine() {
        return interestMediterraneoLine;
    }

    public void setInterestMediterraneoLine(boolean interestMediterraneoLine) {
        this.interestMediterraneoLine = interestMediterraneoLine;
    }

    public boolean isInterestSurEstrechoLine() {
        return interestSurEstrechoLine;
    }

    public void setInterestSurEstrechoLine(boolean interestSurEstrechoLine) {
        this.interestSurEstrechoLine = interestSurEstrechoLine;
    }

    public boolean isInterestCanariasLine() {
        return interestCanariasLine;
    }

    public void setInterestCanariasLine(boolean interestCanariasLine) {
        this.interestCanariasLine = interestCanariasLine;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdSalesForce() {
        return idSalesForce;
    }

    public void setIdSalesForce(String idSalesForce) {
        this.idSalesForce = idSalesForce;
    }

    public String getUrlMarketingCloud() {
        return urlMarketingCloud;
    }

    public void setUrlMarketingCloud(String urlMarketingCloud) {
        this.urlMarketingCloud = urlMarketingCloud;
    }


    public String getPermissionMarketingMode() {
        return PermissionMarketingMode;
    }

    public void setPermissionMarketingMode(String permissionMarketingMode) {
        PermissionMarketingMode = permissionMarketingMode;
    }

    public String getMarketingOption() {
        return marketingOption;
    }

    public void setMarketingOption(String marketingOption) {
        this.marketingOption = marketingOption;
    }

    @Override
    public FormObject duplicate() {
        User copy = new User();
        copy.getContents(this);
        return copy;
    }

    @Override
    public void getContents(FormObject form) {
        // The cast runs before any assignment, so an argument that is not a User leaves this
        // object unchanged.
        try {
            User sourceUser = (User) form;
            dataType = sourceUser.dataType;
            type = sourceUser.type;
            mail = sourceUser.mail;
            password = sourceUser.password;
            name = sourceUser.name;
            firstSurname = sourceUser.firstSurname;
            secondSurname = sourceUser.secondSurname;
            hasOnlyFirstName = sourceUser.hasOnlyFirstName;
            // Gives this object its own IDCard built from the source's card instead of sharing the
            // source's reference.
            if (identificationCard != null)
                identificationCard = new IDCard(sourceUser.identificationCard);
            gender = sourceUser.gender;
            birthDate = sourceUser.birthDate;
            nationality = sourceUser.nationality;
            residenceCountry = sourceUser.residenceCountry;
            postalCode = sourceUser.postalCode;
            prefix = sourceUser.prefix;
            phoneNumber = sourceUser.phoneNumber;
            residenceNumber = sourceUser.residenceNumber;
            residenceCity = sourceUser.residenceCity;
            documentNumberLargeFamily = sourceUser.documentNumberLargeFamily;
            largeFamilyType = sourceUser.largeFamilyType;
            petNumber = sourceUser.petNumber;
            language = sourceUser.language;
            interestFamily = sourceUser.interestFamily;
            interestWork = sourceUser.interestWork;
            interestMediterraneoLine = sourceUser.interestMediterraneoLine;
            interestSurEstrechoLine = sourceUser.interestSurEstrechoLine;
            interestCanariasLine = sourceUser.interestCanariasLine;
            hasResidentAdvantage = sourceUser.hasResidentAdvantage;
            residentZone = sourceUser.residentZone;
            municipality = sourceUser.municipality;
            hasExtendedFamilyAdvantage = sourceUser.hasExtendedFamilyAdvantage;
            formTitle = sourceUser.formTitle;
            this.id = sourceUser.id;
        } catch (ClassCastException e) {
            // Do nothing
        }
    }

    @Override
    public void setFormTitle(String title) {
        formTitle = title;
    }

    /**
     * Returns toString once name, first surname and, unless only a first name is used, second
     * surname pass hasValidData; otherwise returns the stored title.
     */
    @Override
    public String getFormTitle() {
        String title = formTitle;
        if (hasValidData("name")
                && hasValidData("firstSurname")
                && (hasOnlyFirstName || hasValidData("secondSurname")))
            title = this.toString();
        return title;
    }

    @Override
    public boolean setValue(String fieldName, String value) {
        // An empty field name and any unrecognised field are accepted and ignored with true; only
        // mobilePhone can return false.
        if (StringUtils.isEmpty(fieldName)) return true;
        if (fieldName.equals("mail")) {
            mail = value;
        } else if (fieldName.equals("name")) {
            name = value;
        } else if (fieldName.equals("firstSurname")) {
            firstSurname = value;
        } else if (fieldName.equals("secondSurname")) {
            secondSurname = value;
        } else if (fieldName.equals("documentType")) {
            identificationCard.setDocumentType(value);
        } else if (fieldName.equals("documentNumber")) {
            // Stored upper-cased, so getValueString returns the upper-case form.
            identificationCard.setReferenceNumber(value.toUpperCase());
        } else if (fieldName.equals("documentExpirationDate")) {
            // The value is milliseconds as text; if it does not parse, the date keeps its initial
            // value of the current instant.
            Date date = new Date();
            try {
                date.setTime(Long.valueOf(value));
            } catch (NumberFormatException e) {
                // Do nothing as value is correctly set by default
            }
            identificationCard.setExpirationDate(date);
        } else if (fieldName.equals("gender")) {
            gender = value;
        } else if (fieldName.equals("largeFamilyType")) {
            largeFamilyType = value;
        } else if (fieldName.equals("birthDate")) {
            // Text that is not a number stores 0, which hasValidData rejects; type is not
            // reclassified here.
            try {
                birthDate = Long.valueOf(value);
            } catch (NumberFormatException e) {
                birthDate = 0;
            }
        } else if (fieldName.equals("nationality")) {
            nationality = value;
        } else if (fieldName.equals("residenceCountry")) {
            residenceCountry = value;
        } else if (fieldName.equals("postalCode")) {
            postalCode = value;
        } else if (fieldName.equals("prefix")) {
            prefix = value;
        } else if (fieldName.equals("phoneNumber")) {
            phoneNumber = value;
        } else if (fieldName.equals("residenceNumber")) {
            residenceNumber = value;
        } else if (fieldName.equals("residenceCity")) {
            residenceCity = value;
        } else if (fieldName.equals("documentNumberLargeFamily")) {
            documentNumberLargeFamily = value;
        } else if (fieldName.equals("mobilePhone")) {
            // Stores nothing and ignores value: reports whether the current phoneNumber is an
            // optional plus followed by digits and shorter than 12 characters, so a 9-digit number
            // passes and a 12-digit one does not.
            boolean isMobilePhone = false;
            if (!StringUtils.isEmpty(phoneNumber) && phoneNumber.matches("^\\+?[0-9]+")) {
                if (phoneNumber.length() < 12) isMobilePhone = true;
            }
            return isMobilePhone;
        } else if (fieldName.equals("language")) {
            language = value;
        } else if (fieldName.equals("residentZone")) {
            residentZone = value;
        } else if (fieldName.equals("municipality")) {
            municipality = value;
        } else if (fieldName.equals("id")) {
            id = value;
        }
        return true;
    }

    @Override
    public boolean setValue(String fieldName, boolean value) {
        // Unknown names are ignored and still return true.
        if (fieldName.equals("hasOnlyFirstName")) {
            hasOnlyFirstName = value;
        } else if (fieldName.equals("hasResidentAdvantage")) {
            hasResidentAdvantage = value;
        } else if (fieldName.equals("hasExtendedFamilyAdvantage")) {
            hasExtendedFamilyAdvantage = value;
        } else if (fieldName.equals("interestFamily")) {
            interestFamily = value;
        } else if (fieldName.equals("interestWork")) {
            interestWork = value;
        } else if (fieldName.equals("interestMediterraneoLine")) {
            interestMediterraneoLine = value;
        } else if (fieldName.equals("interestSurEstrechoLine")) {
            interestSurEstrechoLine = value;
        } else if (fieldName.equals("interestCanariasLine")) {
            interestCanariasLine = value;
        }

        return true;
    }

    /**
     * Returns the validity of the field just set, so a birth date outside the current Type band
     * returns false; an unrecognised name stores nothing and returns false.
     */
    @Override
    public boolean setValue(String fieldName, long value) {
        if (StringUtils.isEmpty(fieldName)) return true;
        if (fieldName.equals("documentExpirationDate")) {
            identificationCard.setExpirationDate(new Date(value));
        } else if (fieldName.equals("birthDate")) {
            birthDate = value;
        }
        return hasValidData(fieldName);
    }

    @Override
    public boolean setValue(String fieldName, int value) {
        if (fieldName.equals("petNumber")) {
            petNumber = value;
        }
        return true;
    }

    @Override
    public String getValueString(String fieldName) {
        // Unknown and empty names return null; fields settable by name but not listed here, such
        // as postalCode or residenceCity, also give null.
        if (StringUtils.isEmpty(fieldName)) return null;
        if (fieldName.equals("mail")) {
            return mail;
        } else if (fieldName.equals("name")) {
            return name;
        } else if (fieldName.equals("firstSurname")) {
            return firstSurname;
        } else if (fieldName.equals("secondSurname")) {
            return secondSurname;
        } else if (fieldName.equals("documentType")) {
            return identificationCard.getDocumentType();
        } else if (fieldName.equals("documentNumber")) {
            return identificationCard.getReferenceNumber();
        } else if (fieldName.equals("gender")) {
            return gender;
        } else if (fieldName.equals("largeFamilyType")) {
            return largeFamilyType;
        } else if (fieldName.equals("nationality")) {
            return nationality;
        } else if (fieldName.equals("residenceCountry")) {
            return residenceCountry;
        } else if (fieldName.equals("municipality")) {
            return municipality;
        } else if (fieldName.equals("prefix")) {
            return prefix;
        } else if (fieldName.equals("phoneNumber")) {
            return phoneNumber;
        } else if (fieldName.equals("id")) {
            return id;
        } else if (fieldName.equals("language")) {
            return language;
        }
        return null;
    }

    @Override
    public boolean getValueBoolean(String fieldName) {
        if (StringUtils.isEmpty(fieldName)) return false;
        if (fieldName.equals("hasOnlyFirstName")) {
            return hasOnlyFirstName;
        }
        return false;
    }

    @Override
    public long getValueLong(String fieldName) {
        // Unknown names give 0, the same value used for an unparsed birth date.
        if (StringUtils.isEmpty(fieldName)) return 0;
        if (fieldName.equals("documentExpirationDate")) {
            return identificationCard.getExpirationDate().getTime();
        } else if (fieldName.equals("birthDate")) {
            return birthDate;
        }
        return 0;
    }

    @Override
    public boolean hasValidData() {
        switch (dataType) {
            case PERSONAL:
                boolean isUserOk;
                // Evaluated left to right, stopping at the first invalid field; nationality,
                // municipality, birthDate and document expiration are not part of this set.
                isUserOk = hasValidData("mail")
                        && hasValidData("name")
                        && hasValidData("firstSurname")
                        && hasValidData("secondSurname")
                        && hasValidData("documentType")
                        && hasValidData("documentNumber")
                        && hasValidData("gender")
                        && hasValidData("language")
                        && hasValidData("residenceCountry")
                        && hasValidData("postalCode");

                // the prefix is only required when a phone number is given
                isUserOk = hasValidData("phoneNumber")
                        ? isUserOk && hasValidData("prefix")
                        : isUserOk;
                return isUserOk;
            case ADDITIONAL:
                return true;
            case BONUS:
                return true;
        }
        // FINANCIAL has no case, so it ends here like any unmatched value.
        return false;
    }

    @Override
    public boolean hasValidData(String fieldName) {
        if (StringUtils.isEmpty(fieldName)) return false;
        if (fieldName.equals("mail")) {
            // Uses Android's built-in email pattern; an empty address fails.
            return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
        } else if (fieldName.equals("name")) {
            // Needs 3 to 30 characters, each a word character or whitespace; Ana passes, Al is too
            // short, and a hyphen anywhere makes the whole match fail.
            return !StringUtils.isEmpty(name) && name.matches("[\\w\\s]{3,30}");
        } else if (fieldName.equals("firstSurname")) {
            return !StringUtils.isEmpty(firstSurname) && firstSurname.matches("[\\w\\s]{3,30}");
        } else if (fieldName.equals("secondSurname")) {
            return hasOnlyFirstName || (!StringUtils.isEmpty(secondSurname) && secondSurname.matches("[\\w\\s]{3,30}"));
        } else if (fieldName.equals("documentType")) {
            // Only null fails, so an empty document type passes here although the documentNumber
            // check then rejects it.
            return identificationCard.getDocumentType() != null;
        } else if (fieldName.equals("documentNumber")) {
            if (StringUtils.isEmpty(identificationCard.getDocumentType())) return false;
            // When checkDNI returns true, the number must get a positive result from
            // Validador.checkNif; for other cards a non-empty number is enough.
            if (identificationCard.checkDNI()) {
                Validador vc = new Validador();
                return vc.checkNif(identificationCard.getReferenceNumber()) > 0;
            } else {
                return !StringUtils.isEmpty(identificationCard.getReferenceNumber());
            }
        } else if (fieldName.equals("documentExpirationDate")) {
            // Must be strictly after the current instant, so a card expiring at this moment fails.
            return identificationCard.getExpirationDate().after(new Date());
        } else if (fieldName.equals("gender")) {
            return !StringUtils.isEmpty(gender);
        } else if (fieldName.equals("largeFamilyType")) {
            return !StringUtils.isEmpty(largeFamilyType);
        } else if (fieldName.equals("birthDate")) {
            // The range comes from the stored type, not one recomputed from the date, and 0 is
            // rejected explicitly.
            return (type.isInRange(new Date(birthDate)) && birthDate != 0);
        } else if (fieldName.equals("nationality")) {
            return !StringUtils.isEmpty(nationality);
        } else if (fieldName.equals("residenceCountry")) {
            return !StringUtils.isEmpty(residenceCountry);
        } else if (fieldName.equals("postalCode")) {
            //if POSTALCODE = "", when residenceCountry = "ESP" then, error. If residenceCountry != "ESP" then, any value type valid.
            boolean valid = true;
            if (residenceCountry.equals(new String("ESP")))
                valid = !StringUtils.isEmpty(postalCode);
            return valid;
        } else if (fieldName.equals("municipality")) {
            return !StringUtils.isEmpty(municipality);
        } else if (fieldName.equals("language")) {
            return !StringUtils.isEmpty(language);
        } else if (fieldName.equals("prefix")) {
            return !StringUtils.isEmpty(prefix);
        } else if (fieldName.equals("phoneNumber")) {
            return !StringUtils.isEmpty(phoneNumber);
        } else {
            return false;
        }
    }

    /**
     * Orders by name, first surname, second surname, then id. An empty field sorts after a
     * non-empty one, and two empty fields count as equal.
     */
    @Override
    public int compareTo(User another) {
        int res = StringUtils.compareEmptyLast(name, another.name);
        if (res == 0) {
            res = StringUtils.compareEmptyLast(firstSurname, another.firstSurname);
            if (res == 0) {
                res = StringUtils.compareEmptyLast(secondSurname, another.secondSurname);
                if (res == 0) {
                    res = StringUtils.compareEmptyLast(id, another.id);
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        // The second surname is dropped when hasOnlyFirstName is set, giving Ana Ruiz rather than
        // Ana Ruiz Gil.
        return name + " " + firstSurname + (hasOnlyFirstName ? "" : " " + secondSurname);
    }

    /**
     * Writes the keys the JSON constructor reads, with dates formatted as dd/MM/yyyy so the time
     * of day is lost, and prefix and phoneNumber joined back into tlf.
     */
    public JSONObject toJSONObject() throws JSONException {

        String typeFamilyNum = "";
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        // Reverse of the constructor's mapping: 2 to E, 1 to G, 0 to 0, and anything else, such as
        // the empty default of a form-built user, to an empty string.
        switch (largeFamilyType){
            case "2" : typeFamilyNum = "E";
                break;
            case "1" : typeFamilyNum = "G";
                break;
            case "0" : typeFamilyNum = "0";
                break;
            default:
                typeFamilyNum = "";
        }

        JSONObject reservationParticipant = new JSONObject();
        reservationParticipant.put("email", mail);
        reservationParticipant.put("name", name);
        reservationParticipant.put("surname1", firstSurname);
        reservationParticipant.put("surname2", secondSurname);
        reservationParticipant.put("noSurname", hasOnlyFirstName);
        reservationParticipant.put("documentType", identificationCard.getDocumentType());
        reservationParticipant.put("documentNumber", identificationCard.getReferenceNumber());
        reservationParticipant.put("dateOfExpiration", formatter.format(identificationCard.getExpirationDate()));
        reservationParticipant.put("dateOfBirth", formatter.format(new Date(birthDate)));
        reservationParticipant.put("sex", gender);
        reservationParticipant.put("country", nationality);
        reservationParticipant.put("residenceCountry", residenceCountry);
        reservationParticipant.put("postalCode", postalCode);
        reservationParticipant.put("tlf", new StringBuilder(prefix).append(phoneNumber).toString());
        reservationParticipant.put("meliorateZone", residentZone);
        reservationParticipant.put("nResident", residenceNumber);
        reservationParticipant.put("residenceMunicipality", municipality);
        reservationParticipant.put("typeFamilyNum", typeFamilyNum);
        reservationParticipant.put("numDocFamily", documentNumberLargeFamily);
        reservationParticipant.put("petsNumber", petNumber);
        reservationParticipant.put("motherTongue", language);
        reservationParticipant.put("interestInFamilyTravel", interestFamily);
        reservationParticipant.put("interestInBusinessTravel", interestWork);
        reservationParticipant.put("interestInBalearesLines", interestMediterraneoLine);
        reservationParticipant.put("interestInSurEstrechoLines", interestSurEstrechoLine);
        reservationParticipant.put("interestInCanariasLines", interestCanariasLine);
        reservationParticipant.put("id", id);

        return reservationParticipant;

    }


    /**
     * Serialises the object built by toJSONObject to compact JSON text.
     */
    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

}
