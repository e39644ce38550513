/*
 * Models a contact person as a form object whose fields are read, written and validated by string
 * field id, with an identity document held in an IDCard. The JSON constructor fills part of the
 * fields from a nested "contact" object. The typed setValue and getValue overloads map ids to
 * fields, and only the string overloads fall back to the superclass for unknown ids. duplicate
 * builds a fresh instance and fills it through getContents. The hasOnlyFirstName flag ties several
 * methods together: setting it clears the second surname, makes that surname pass validation and
 * drops it from the title.
 */
package com.daltetra.trmedit.data.model;

import com.aeat.valida.Validador;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPerson extends SimpleFormObject implements
        Serializable {

    private static final long serialVersionUID = 6536936328006394605L;
    /**
     * The name parts start as empty strings, so a fresh instance builds its title from blanks
     * instead of the text "null".
     */
    protected String name = "";
    protected String firstSurname = "";
    protected String secondSurname = "";
    /**
     * When true, the second surname counts as absent: hasValidData("secondSurname") passes and
     * getFormTitle and toString leave it out.
     */
    protected boolean hasOnlyFirstName = false;

    /**
     * Unlike the name parts, these four start as null, so getValueString returns null for them
     * until they are set.
     */
    private String email;
    private String prefix;
    private String mobilePhone;
    private String postCode;
    /**
     * Starts at 0, which fails hasValidData("marketing"), because only values above 0 pass.
     */
    private int marketing = 0;
    /**
     * Stored as a string and copied by getContents, but no id in setValue or getValueString
     * reaches it; it changes only through its own getter and setter.
     */
    private String isBuyer = "0";
    /**
     * Cleared by setValue("email", ...) when an existing email is replaced by a different one.
     */
    private boolean isProfile = false;

    /**
     * Created eagerly so the document-related branches of setValue, getValueString and
     * hasValidData can use it without a null check; setIdentificationCard can still replace it.
     */
    protected IDCard identificationCard = new IDCard();
    ////////////////////////////////////////////////////////////////////////////
    public ContactPerson() {
        super();
    }

    /**
     * Requires a "contact" object with string keys name, prefix, telephone, documentType and
     * documentNumber, and getString throws JSONException when any of them is missing. The
     * "telephone" key fills mobilePhone. Surnames, email and post code are not read and keep their
     * defaults.
     */
    public ContactPerson(JSONObject json) throws JSONException {
        super();

        JSONObject contactJson = json.getJSONObject("contact");
        name = contactJson.getString("name");
        prefix = contactJson.getString("prefix");
        mobilePhone = contactJson.getString("telephone");
        identificationCard.setDocumentType(contactJson.getString("documentType"));
        identificationCard.setReferenceNumber(contactJson.getString("documentNumber"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public int getMarketing() {
        return marketing;
    }

    public void setMarketing(int marketing) {
        this.marketing = marketing;
    }

    public boolean isProfile() {
        return isProfile;
    }

    public void setProfile(boolean profile) {
        isProfile = profile;
    }

    public IDCard getIdentificationCard() {
        return identificationCard;
    }

    public void setIdentificationCard(IDCard identificationCard) {
        this.identificationCard = identificationCard;
    }

    public String getIsBuyer() {
        return isBuyer;
    }

    public void setIsBuyer(String buyer) {
        this.isBuyer = buyer;
    }

    @Override
    public FormObject duplicate() {
        // Copying goes through getContents, so any new field has to be added there for duplicates
        // to carry it.
        ContactPerson person = new ContactPerson();
        person.getContents(this);
        return person;
    }

    @Override
    public void getContents(final FormObject object) {
        try {
            ContactPerson contactPerson = (ContactPerson)object;
            name = contactPerson.name;
            firstSurname = contactPerson.firstSurname;
            secondSurname = contactPerson.secondSurname;
            hasOnlyFirstName = contactPerson.hasOnlyFirstName;

            email = contactPerson.email;
            prefix = contactPerson.prefix;
            mobilePhone = contactPerson.mobilePhone;
            postCode = contactPerson.postCode;
            marketing = contactPerson.marketing;
            isBuyer = contactPerson.isBuyer;

            isProfile = contactPerson.isProfile;
            // Builds a new IDCard from the source card, so the two persons do not share one card
            // object. The copy only happens when this instance already has a card.
            if (identificationCard != null) identificationCard = new IDCard(contactPerson.identificationCard);
        }
        catch (ClassCastException cce) {}
    }

    @Override
    public boolean setValue(final String id, final String value) {
        // Returns true for each id handled here; unknown ids go to the superclass, which decides
        // the result. The document number is stored in upper case, so "12345678z" is kept as
        // "12345678Z".
        if(StringUtils.isEmpty(id)) return false;

        if(id.equals("name"))
            name = value;
        else if(id.equals("firstSurname"))
            firstSurname = value;
        else if(id.equals("secondSurname"))
            secondSurname = value;
        else if(id.equals("documentType"))
            identificationCard.setDocumentType(value);
        else if(id.equals("documentNumber"))
            identificationCard.setReferenceNumber(value.toUpperCase());
        else if(id.equals("email")) {
            if(this.email != null && !this.email.equals(value)){
                //Si cambio el email por uno distinto deja de ser el perfil
                this.isProfile = false;
            }
            email = value;
        }
        else if(id.equals("prefix"))
            prefix = value;
        else if(id.equals("mobilePhone"))
            mobilePhone = value;
        else if(id.equals("postCode"))
            postCode = value;
        else
            return super.setValue(id, value);

        return true;
    }

    @Override
    public String getValueString(String id) {
        // Reads the same ids that the string setValue writes; the document fields come from the
        // IDCard and unknown ids go to the superclass. An empty id gives null.
        if (StringUtils.isEmpty(id)) return null;

        if (id.equals("name"))
            return name;
        else if (id.equals("firstSurname"))
            return firstSurname;
        else if (id.equals("secondSurname"))
            return  secondSurname;
        else if (id.equals("documentType"))
            return identificationCard.getDocumentType();
        else if (id.equals("documentNumber"))
            return identificationCard.getReferenceNumber();
        else if (id.equals("email"))
            return email;
        else if (id.equals("prefix"))
            return prefix;
        else if (id.equals("mobilePhone"))
            return mobilePhone;
        else if (id.equals("postCode"))
            return postCode;
        else
            return super.getValueString(id);
    }

    @Override
    public boolean setValue(final String id, boolean value) {
        // Only "hasOnlyFirstName" is handled. Any other id, including an empty one, returns true
        // without any change and without calling the superclass.
        if(StringUtils.isEmpty(id)) return true;

        if(id.equals("hasOnlyFirstName")){
            hasOnlyFirstName = value;
            // Clearing the stored second surname keeps the data in line with validation and
            // titles, which ignore it. Turning the flag off again does not bring the old value
            // back.
            if(hasOnlyFirstName) this.setSecondSurname("");
        }
        return true;
    }

    @Override
    public boolean setValue(String id, int value) {
        // Only "marketing" is handled, and the method returns true for every id.
        if(id.equals("marketing"))
            marketing = value;
        return true;
    }

    @Override
    public boolean getValueBoolean(String id) {
        // Only "hasOnlyFirstName" is known here; every other id gives false without asking the
        // superclass.
        if(StringUtils.isEmpty(id)) return false;

        if(id.equals("hasOnlyFirstName")) return  hasOnlyFirstName;

        return false;
    }

    @Override
    public boolean hasValidData() {
        // The && chain stops at the first field that fails. The prefix is not part of this check.
        return
                hasValidData("name") &&
                        hasValidData("firstSurname") &&
                        hasValidData("secondSurname") &&
                        hasValidData("documentType") &&
                        hasValidData("documentNumber") &&
                        hasValidData("email") &&
                        hasValidData("mobilePhone") &&
                        hasValidData("postCode") &&
                        hasValidData("marketing");
    }

    public boolean hasValidContactData() {
        // Same checks as hasValidData() except the marketing value, for cases where consent does
        // not matter.
        return
                hasValidData("name") &&
                        hasValidData("firstSurname") &&
                        hasValidData("secondSurname") &&
                        hasValidData("documentType") &&
                        hasValidData("documentNumber") &&
                        hasValidData("email") &&
                        hasValidData("mobilePhone") &&
                        hasValidData("postCode");
    }

    @Override
    public boolean hasValidData(String id) {
        if(StringUtils.isEmpty(id)) return false;

        if(id.equals("name")) {
            // Names must have 3 to 30 word characters or spaces. Without a Unicode flag, Java's \w
            // covers only ASCII letters, digits and underscore, so "Ana" passes, "Al" is too short
            // and "José" fails.
            return !StringUtils.isEmpty(name)&&(name.matches("[\\w\\s]{3,30}"));
        }
        else if(id.equals("firstSurname")) {
            return !StringUtils.isEmpty(firstSurname)&&(firstSurname.matches("[\\w\\s]{3,30}"));
        }
        else if(id.equals("secondSurname")) {
            // With hasOnlyFirstName set, this passes whatever the second surname holds.
            return hasOnlyFirstName || (!StringUtils.isEmpty(secondSurname)&&(secondSurname.matches("[\\w\\s]{3,30}")));
        }
        else if(id.equals("email"))
            return !StringUtils.isEmpty(email) && email.matches("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}");
        else if(id.equals("mobilePhone"))
            return !StringUtils.isEmpty(mobilePhone) && mobilePhone.matches("^\\+?[0-9]+")&& mobilePhone.length()<12;
        else if(id.equals("postCode"))
            return !StringUtils.isEmpty(postCode);
        else if(id.equals("marketing"))
            return marketing>0;
        else if (id.equals("prefix"))
            return prefix != null && !prefix.isEmpty();
        else if(id.equals("documentType")) {
            // Only non-null is checked here; an empty type still fails the documentNumber check
            // below.
            return identificationCard.getDocumentType()!=null;
        }
        else if(id.equals("documentNumber")) {
            if(StringUtils.isEmpty(identificationCard.getDocumentType())) return false;

            // For cards that checkDNI accepts, the number goes to Validador.checkNif and only a
            // result above 0 counts as valid. Other document types only need a non-empty number.
            if (identificationCard.checkDNI()) {
                return new Validador().checkNif(identificationCard.getReferenceNumber())>0;
            }
            else
                return !StringUtils.isEmpty(identificationCard.getReferenceNumber());
        }

        // Reached only for ids that none of the branches above handle, such as "isBuyer".
        return super.hasValidData(id);
    }

    @Override
    public String getFormTitle() {
        // Example: "Ana", "Ruiz", "Gil" gives "Ana Ruiz Gil"; with hasOnlyFirstName set it gives
        // "Ana Ruiz".
        return name + " " + firstSurname + (hasOnlyFirstName ? "" : " " + secondSurname);
    }

    /**
     * The title is always derived from the name fields, so this setter ignores its argument.
     */
    @Override
    public void setFormTitle(String s) {

    }

    @Override
    public String toString() {
        // Builds the same text as getFormTitle.
        return name + " " + firstSurname + (hasOnlyFirstName ? "" : " " + secondSurname);
    }
}
