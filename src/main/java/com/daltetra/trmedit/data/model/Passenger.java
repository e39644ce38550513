package com.daltetra.trmedit.data.model;

import com.aeat.valida.Validador;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.Validation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a Passenger.
 * Represents the passengers that are set up on the booking. It has information for personal
 * identification of the passenger and to perform basic constraints checks. Also has utility
 * functions to check personal criteria based on some route features, like age limits or resident
 * zone.
 */
public class Passenger extends SimpleFormObject implements Serializable, Comparable<Passenger>
{
    /**
     * Unlike the other fields, birthDate is not given a usable value here; each constructor sets
     * it (or leaves it at zero).
     */
    private static final long serialVersionUID = -6176781964818975474L;
    protected Type type = Type.ADULT;
    protected String name = "";
    protected String firstSurname = "";
    protected String secondSurname = "";
    protected boolean hasOnlyFirstName = false;
    protected String gender = "";
    protected String nationality = "";
    protected boolean hasResidentAdvantage = false;
    protected String residentZone = "";
    protected String municipality = "";
    protected boolean hasExtendedFamilyAdvantage = false;
    protected String extendedFamilyDocument = "";
    protected String isBuyer = "0";
    protected String formTitle = "";
    protected IDCard identificationCard;
    protected long birthDate;

    /*
     * Constructor
     */
    public Passenger()
    {
        identificationCard = new IDCard();
        hasExtendedFamilyAdvantage = false;
        residentZone = "";
        Calendar cal = Calendar.getInstance();
        // birthDate is assigned directly rather than through setBirthDate, so type keeps its ADULT
        // default.
        cal.add(Calendar.YEAR, 1); // Set birthdate to future to invalidate it
        birthDate = cal.getTimeInMillis();
    }

    /**
     * Only the document type and number are read; every other field keeps its declared default and
     * birthDate stays zero.
     */
    public Passenger(JSONObject jsonObject) throws JSONException {
        identificationCard = new IDCard();
        identificationCard.setDocumentType(jsonObject.getString("docType"));
        identificationCard.setReferenceNumber(jsonObject.getString("docNumber"));
        identificationCard.getExpirationDate();
    }

    /*
     * Simple getters and setters
     */
    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Matches the full display name from toString, ignoring case. For example, "ana ruiz gil"
     * matches name "Ana", first surname "Ruiz" and second surname "Gil". An empty argument never
     * matches.
     */
    public boolean isNamed(String name) {
        if (StringUtils.isEmpty(name)) return false;
        return name.equalsIgnoreCase(this.toString());
    }

    public void updateContact(ContactPerson contact)
    {
        this.name = contact.getName();
        this.firstSurname = contact.getFirstSurname();
        this.secondSurname = contact.getSecondSurname();
        this.hasOnlyFirstName = contact.hasOnlyFirstName();
    }

    public String getFirstSurname()
    {
        return firstSurname;
    }

    public void setFirstSurname(String firstSurname)
    {
        this.firstSurname = firstSurname;
    }

    public String getSecondSurname()
    {
        return secondSurname;
    }

    public void setSecondSurname(String secondSurname)
    {
        this.secondSurname = secondSurname;
    }

    public boolean hasOnlyFirstName()
    {
        return hasOnlyFirstName;
    }

    public void setHasOnlyFirstName(boolean hasOnlyFirstName)
    {
        this.hasOnlyFirstName = hasOnlyFirstName;
    }

    public IDCard getIdentificationCard()
    {
        return identificationCard;
    }

    public void setIdentificationCard(IDCard identificationCard)
    {
        this.identificationCard = identificationCard;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    /**
     * Retrieves the Date corresponding to the birthdate stored in this passenger
     *
     * @return corresponding Date to the birthdate of this Passenger in format Date
     */
    public Date getBirthDate()
    {
        return new Date(birthDate);
    }

    /**
     * Sets the birthdate of this Passenger.
     *
     * @param date the Date representing the birthdate of this passenger.
     */
    public void setBirthDate(Date date)
    {
        // The type is derived from the Type limits as they stand now. Those limits are shared by
        // every passenger and set by Type.updateLimits, so that must run first. The setValue paths
        // for birthDate do not update type.
        birthDate = date.getTime();
        this.type = Type.getType(date);
    }

    public String getNationality()
    {
        return nationality;
    }

    public void setNationality(String nationality)
    {
        this.nationality = nationality;
    }

    public String getMunicipality()
    {
        return municipality;
    }

    public void setMunicipality(String municipality)
    {
        this.municipality = municipality;
    }

    public String getExtendedFamilyDocument()
    {
        return extendedFamilyDocument;
    }

    public void setExtendedFamilyDocument(String extendedFamilyDocument)
    {
        this.extendedFamilyDocument = extendedFamilyDocument;
    }

    public String getResidentZone()
    {
        return residentZone;
    }

    public void setResidentZone(String residentZone)
    {
        this.residentZone = residentZone;
    }

    public boolean hasResidentAdvantage(Route route) {
        // Also stores the result in hasResidentAdvantage. The zone must match exactly, so an empty
        // residentZone matches only an empty route zone.
        this.hasResidentAdvantage = residentZone.equals(route.getZone());
        return hasResidentAdvantage;
    }

    public boolean hasExtendedFamilyAdvantage()
    {
        return hasExtendedFamilyAdvantage;
    }

    public void setHasExtendedFamilyAdvantage(boolean extendedFamilyAdvantage)
    {
        this.hasExtendedFamilyAdvantage = extendedFamilyAdvantage;
    }

    public String getIsBuyer() {
        return isBuyer;
    }

    public void setIsBuyer(String isBuyer) {
        this.isBuyer = isBuyer;
    }

    public FormObject duplicate()
    {
        Passenger p = new Passenger();
        p.getContents(this);
        return p;
    }

    public void getContents(FormObject orig)
    {
        try
        {
            // A FormObject that is not a Passenger is ignored, leaving this object unchanged.
            // isBuyer and hasResidentAdvantage are never copied, so a duplicate keeps their
            // defaults.
            Passenger paxOrig = (Passenger) orig;

            this.type = paxOrig.type;
            this.name = paxOrig.name;
            this.firstSurname = paxOrig.firstSurname;
            this.secondSurname = paxOrig.secondSurname;
            this.hasOnlyFirstName = paxOrig.hasOnlyFirstName;
            // The copy gets a new IDCard built from the original's card, so changes to one
            // passenger's card do not go through the other's reference.
            if (this.identificationCard != null) this.identificationCard = new IDCard(paxOrig.identificationCard);
            this.gender = paxOrig.gender;
            this.birthDate = paxOrig.birthDate;
            this.nationality = paxOrig.nationality;
            this.residentZone = paxOrig.residentZone;
            this.municipality = paxOrig.municipality;
            this.hasExtendedFamilyAdvantage = paxOrig.hasExtendedFamilyAdvantage;
            this.extendedFamilyDocument = paxOrig.extendedFamilyDocument;
            this.formTitle = paxOrig.formTitle;
        }
        catch (ClassCastException e)
        {
            // The passenger can't be duplicated. Discard duplicate data
        }

    }

    public void setFormTitle(String title)
    {
        this.formTitle = title;
    }

    public String getFormTitle()
    {
        String outtitle = formTitle;
        // Until the name fields pass validation, the form keeps the title that was set. After that
        // the full name replaces it. The second surname is needed only when hasOnlyFirstName is
        // false.
        if (hasValidData("name") && hasValidData("firstSurname") &&
                (hasOnlyFirstName || hasValidData("secondSurname")))
            outtitle = this.toString();
        return outtitle;
    }

    public boolean setValue(String field, String value)
    {
        // Always returns true, even for an empty or unknown field; unknown fields are ignored.
        if (StringUtils.isEmpty(field)) return true;
        switch (field)
        {
            case "name":
                this.name = value;
                return true;
            case "firstSurname":
                this.firstSurname = value;
                return true;
            case "secondSurname":
                this.secondSurname = value;
                return true;
            case "documentType":
                this.identificationCard.setDocumentType(value);
                return true;
            case "documentNumber":
                // Upper-cased before storing, so document numbers are checked and compared in one
                // case.
                this.identificationCard.setReferenceNumber(value.toUpperCase());
                return true;
            case "documentExpirationDate":
                // A non-numeric value leaves the expiration at the current moment, which
                // hasValidData then rejects because it is not after a later now.
                Date expiration = new Date();
                try
                {
                    expiration.setTime(Long.valueOf(value));
                } catch (NumberFormatException e){;}
                this.identificationCard.setExpirationDate(expiration);
                return true;
            case "gender":
                this.gender = value;
                return true;
            case "nationality":
                this.nationality = value;
                return true;
            case "municipality":
                this.municipality = value;
                return true;
            case "extendedFamilyDocument":
                this.extendedFamilyDocument = value;
                return true;
            case "birthDate":
                try
                {
                    // Long.valueOf throws NumberFormatException on null as well as on bad text. In
                    // both cases birthDate becomes 0, the epoch.
                    this.birthDate = Long.valueOf(value);
                } catch (NumberFormatException e) {
                    this.birthDate = 0;
                }
                return true;
        }
        return true;
    }

    public boolean setValue(String field, boolean value)
    {
        if (StringUtils.isEmpty(field)) return true;
        if (field.equals("hasOnlyFirstName"))
        {
            this.hasOnlyFirstName = value;
            return true;
        }
        return true;
    }

    public boolean setValue(String field, long value)
    {
        if (StringUtils.isEmpty(field)) return true;
        if (field.equals("documentExpirationDate"))
        {
            this.identificationCard.setExpirationDate(new Date(value));
        }
        else if (field.equals("birthDate"))
            this.birthDate = value;

        // Returns the field's validity. Fields with no case in hasValidData, birthDate included,
        // give false.
        return hasValidData(field);
    }

    public String getValueString(String field)
    {
        // Dates are not served here; read documentExpirationDate and birthDate through
        // getValueLong. Unknown fields give null.
        if (StringUtils.isEmpty(field)) return null;
        switch (field)
        {
            case "name":
                return this.name;
            case "firstSurname":
                return this.firstSurname;
            case "secondSurname":
                return this.secondSurname;
            case "documentType":
                return this.identificationCard.getDocumentType();
            case "documentNumber":
                return this.identificationCard.getReferenceNumber();
            case "gender":
                return this.gender;
            case "nationality":
                return this.nationality;
            case "municipality":
                return this.municipality;
            case "extendedFamilyDocument":
                return this.extendedFamilyDocument;
        }
        return null;
    }

    public boolean getValueBoolean(String field)
    {
        if (StringUtils.isEmpty(field)) return false;
        if (field.equals("hasOnlyFirstName"))
            return this.hasOnlyFirstName;
        return false;
    }

    public long getValueLong(String field)
    {
        if (StringUtils.isEmpty(field)) return 0;
        if (field.equals("documentExpirationDate"))
            return this.identificationCard.getExpirationDate().getTime();
        else if (field.equals("birthDate"))
            return birthDate;

        return 0;
    }

    /**
     * Checks contents of all the information fields of this passenger.
     *
     * @return true if the information form is correctly filled, false otherwise
     */
    public boolean hasValidData()
    {
        // Municipality, extended family document, birth date and the nationality/document
        // cross-checks are not part of this check. The second surname passes when hasOnlyFirstName
        // is set.
        return  hasValidData("name") && hasValidData("firstSurname") && hasValidData("secondSurname") &&
                hasValidData("documentType") && hasValidData("documentNumber") &&
                hasValidData("documentExpirationDate") && hasValidData("gender") && hasValidData("nationality");

    }

    /**
     * Checks if the information set in the given field is correct
     * Checks if the information set in the passenger field represented by the given identifier is
     * correct according to pre-established constraints for each particular information field.
     *
     * @param field Indicates which field to check
     * @return true if the field data is correct according to its constraints, false otherwise.
     */
    public boolean hasValidData(String field)
    {
        boolean isValid = false;

        if (StringUtils.isEmpty(field)) return false;

        switch (field){
            case "name":
                // Both patterns must match: 3 to 30 characters, made of word characters and
                // spaces, with no digits or underscores.
                isValid = !StringUtils.isEmpty(this.name) && this.name.matches("[\\w\\s]{3,30}") && this.name.matches("[^0-9_]{3,30}");
                break;
            case "firstSurname":
                isValid = !StringUtils.isEmpty(this.firstSurname) && this.firstSurname.matches("[\\w\\s]{3,30}") && this.firstSurname.matches("[^0-9_]{3,30}");
                break;
            case "secondSurname":
                isValid = hasOnlyFirstName ||
                        !StringUtils.isEmpty(this.secondSurname) && this.secondSurname.matches("[\\w\\s]{3,30}") && this.secondSurname.matches("[^0-9_]{3,30}");
                break;
            case "documentType":
                isValid = this.identificationCard.getDocumentType() != null;
                break;
            case "documentNumber":
                if(StringUtils.isEmpty(this.identificationCard.getDocumentType()))
                    return false;

                // For a card where checkDNI holds, a positive result from Validador.checkNif
                // counts as valid. Any other document type only needs a non-empty number.
                if (this.identificationCard.checkDNI())
                    isValid = new Validador().checkNif(this.identificationCard.getReferenceNumber()) > 0;
                else
                    isValid = !StringUtils.isEmpty(identificationCard.getReferenceNumber());

                break;
            case "documentExpirationDate":
                // Strictly after the current moment, so a card expiring right now fails.
                isValid = this.identificationCard.getExpirationDate().after(new Date());
                break;
            case "gender":
                isValid = !StringUtils.isEmpty(this.gender);
                break;
            case "nationality":

                isValid = !StringUtils.isEmpty(this.nationality);
                break;

            case "municipality":
                isValid = !StringUtils.isEmpty(municipality);
                break;

            case "extendedFamilyDocument":
                isValid = !StringUtils.isEmpty(extendedFamilyDocument);
                break;

            case "checkSpanishDocument":
                isValid = true;
                // Document types D and P require nationality ESP; any other type passes this
                // check.
                if("D".equalsIgnoreCase(this.identificationCard.getDocumentType()) || "P".equalsIgnoreCase(this.identificationCard.getDocumentType())){
                    isValid = nationality.equalsIgnoreCase("ESP");
                }
                break;
            case "checkForeignDocument":
                isValid = true;
                // Document types I, S and T require a nationality other than ESP; any other type
                // passes this check.
                if("I".equalsIgnoreCase(this.identificationCard.getDocumentType()) || "S".equalsIgnoreCase(this.identificationCard.getDocumentType()) || "T".equalsIgnoreCase(this.identificationCard.getDocumentType())){
                    isValid = !nationality.equalsIgnoreCase("ESP");
                }
                break;
        }
        return isValid;
    }

    /**
     * Check birth date
     *
     * @param birth Date representing the birthdate
     * @return true if the birthdate is acceptable, false otherwise
     */
    public boolean hasValidBirthDate(Date birth)
    {
        return Validation.isOlderThanXYears(birth, this.getBirthDate(), 0);
    }

    public int compareTo(Passenger pax)
    {
        // Order is by name, then first surname, then second surname, using case-sensitive
        // String.compareTo. An empty field sorts after a non-empty one, and two empty fields
        // count as equal.
        int order = StringUtils.compareEmptyLast(name, pax.name);
        if (order == 0)
        {
            order = StringUtils.compareEmptyLast(firstSurname, pax.firstSurname);
            if (order == 0)
                order = StringUtils.compareEmptyLast(secondSurname, pax.secondSurname);
        }
        return order;
    }

    public String toString()
    {
        // For example, "Ana Ruiz Gil", or "Ana Ruiz" when hasOnlyFirstName is set.
        return this.name + " " + this.firstSurname + (hasOnlyFirstName? "":" "+this.secondSurname);
    }

    /**
     * Representation of the different types of Passenger Ages, containing the corresponding age
     * limits for each type
     */
    public enum Type
    {
        /**
         * Limits are mutable state on the shared enum constants, so updateLimits changes them for
         * every passenger at once. Declaration order matters, because getType returns the first
         * type in range.
         */
        ADULT ("A"),CHILD ("M"), BABY ("B");
        private static final int MAX_REASONABLE_AGE = 200;
        private String code;
        /**
         * Until updateLimits runs, every type spans 0 to 200 years, so getType yields ADULT for
         * anyone born in the past.
         */
        private int minLimit=0,  maxLimit = MAX_REASONABLE_AGE;

        Type(String s)
        {
            code = s;
        }

        /**
         * Retrieves the Type element corresponding to the given code
         * Gets the Type element whose code is the same as the given code parameter.
         *
         * @param codeType the code corresponding to the type of passenger in string representation
         * @return the Type element corresponding to given code parameter, or null if none found
         */
        public static Type findCode(String codeType)
        {
            if (StringUtils.isEmpty(codeType)) return null;
            for (Type type: Type.values())
            {
                // Case-sensitive match against "A", "M" or "B".
                if (codeType.equals(type.code))
                    return type;
            }
            return null;
        }

        public String getCode()
        {
            return code;
        }

        @Override
        public String toString()
        {
            return getCode();
        }

        /**
         * Sets the minimum age limit for this passenger representative type.
         * Sets the minimum age limit for this Type, which is the maximum age limit of the previous
         * type.
         *
         * @param limit minimum age limit, in years, to be applied to this type of Passenger
         */
        public void setMinAgeLimit(int limit) {this.setRangeAgeLimits(limit,MAX_REASONABLE_AGE);}
        /**
         * Sets the maximum age limit for this passenger representative type.
         * Sets the maximum age limit for this Type, which is the minimum age limit of the following
         * type
         *
         * @param limit  maximum age limit, in years, to be applied to this type of Passenger
         */
        public void setMaxAgeLimit(int limit) {this.setRangeAgeLimits(0,limit);}
        /**
         * Sets the age limit for this passenger representative type.
         * Sets the minimum age limit for this Type, which is the maximum age limit of the previous
         * type, and sets the maximum age limit for this Type, which is the minimum age limit of the
         * following type
         *
         * @param min minimum age limit, in years, to be applied to this type of Passenger
         * @param max maximum age limit, in years, to be applied to this type of Passenger
         */
        public void setRangeAgeLimits(int min,int max){this.minLimit=min;this.maxLimit=max;}
        public int getMinAgeLimit(){return this.minLimit;}
        public int getMaxAgeLimit(){return this.maxLimit;}

        /**
         * Checks if a given birthdate falls in the corresponding type
         * Checks if a given Date is ok with respect to the age limits of this passenger type,
         *
         * @param birthDate the Date corresponding to the birthdate, which age is going to be checked
         * @return true if the passenger of the given date is considered below the maximum limit for
         *                    this type of Passenger and above the minimum limit; false otherwise
         */
        public boolean isInRange(Date birthDate) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(birthDate);
            cal.add(Calendar.YEAR, minLimit);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(birthDate);
            cal2.add(Calendar.YEAR, maxLimit);
            Date now = new Date();
            // Both bounds are exclusive. A birth date in the future, or older than maxLimit, is in
            // no range.
            return now.after(cal.getTime()) && now.before(cal2.getTime());
        }

        /**
         * Retrieves the Passenger Type corresponding to the given birth date, in regard of the current date.
         * Given a birth date returns the passenger type of the passenger with the corresponding age,
         * according to the age limits for each type
         *
         * @param birthDate birth date of the desired passenger we want to know its type.
         * @return the corresponding Passenger Type to the given age
         */
        public static Type getType(Date birthDate)
        {
            for (Type type: Type.values())
            {
                // Example: with a baby limit of 2 and a child limit of 14, BABY covers ages 0 to
                // 2, CHILD 2 to 14, and ADULT 14 to 200. Dates outside every range fall back to
                // ADULT.
                if (type.isInRange(birthDate)) return type;
            }
            return ADULT;
        }

        /**
         * Updates the age limits for passenger types according to the given route
         * Uses the minimum age limit for child passengers and maximum age limit for baby passengers
         * on the given route to set the age limits to the different passenger types, to accordingly.
         *
         * @param route the route with the desired age limits to be applied to the corresponding passenger
         *              types
         */
        public static void updateLimits(Route route)
        {
            ADULT.setMinAgeLimit(route.getChildAgeLimit());
            CHILD.setRangeAgeLimits(route.getBabyAgeLimit(), route.getChildAgeLimit());
            BABY.setMaxAgeLimit(route.getBabyAgeLimit());
        }
    }
}
