/*
 * Models a vehicle entered in a form, with its category, size, brand, model, registration number
 * and weight. Form code reads and writes fields by name through the setValue and getValue
 * overloads, and hasValidData checks each field before the form counts as complete. Identity and
 * ordering rest only on the registration number, while the nested Category is matched by id and
 * classified by its code. A static map caches brand lists parsed from JSON, and
 * getCategoryDescription turns category codes into text from the application's resources.
 */
package com.daltetra.trmedit.data.model;

import android.content.Context;

import com.google.gson.Gson;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.TrasmediterraneaApplication;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle data class, expand from formObject to allow form validation
 */
public class Vehicle extends SimpleFormObject implements Serializable, Comparable<Vehicle>
{

    private static final long serialVersionUID = -6067275701703591478L;

    private Category category;
    private float length = 0;
    private float height = 0;
    private String brand = "";
    private String model = "";
    private String registrationNumber = "";
    private int weight = 0;
    /**
     * Form display flags. duplicate() and getContents do not carry them over, so copies start from
     * these defaults.
     */
    private boolean hasNormalLength = true;
    private boolean hasAdditionalSize = false;
    private boolean showLengthSelector = false;
    private boolean showHeightCheckbox = false;
    private boolean isNewCar = false;

    /**
     * Shared by all vehicles and filled by generateBrandList with one brand list per key; Gson
     * leaves this static field out of toString output.
     */
    public static HashMap<String, List<String>> vehiclesBrand = new HashMap<>();

    /**
     * Category codes; the height rule in hasValidData, the Category type checks and
     * getCategoryDescription compare against these values.
     */
    public static final String CAR = "CAR";
    public static final String CRV = "CRV";
    public static final String BUS = "BUS";
    public static final String MHO = "MHO";
    public static final String FUR = "FUR";
    public static final String REM = "REM";
    public static final String M1 = "M1";
    public static final String M2 = "M2";
    public static final String M3 = "M3";
    public static final String M4 = "M4";



    /**
     * Constructor
     */
    public Vehicle()
    {
        super();
        // Every new vehicle gets a placeholder category with empty code and description, because
        // setHeight and the height check in hasValidData call methods on the category without a
        // null check.
        Category category = new Category();
        category.setCode("");
        category.setDescription("");

        this.setCategory(category);
    }

    public static void generateBrandList(String key,JSONObject json){
        List<String> brands = new ArrayList<>();
        try {
            // Each element of the vehiclesBrandsField array contributes its nameField as one
            // brand, in array order.
            JSONArray brandList = json.getJSONArray("vehiclesBrandsField");
            for(int i=0;i<brandList.length();i++){
                brands.add(brandList.getJSONObject(i).getString("nameField"));
            }
            // The list is stored only after the whole array has been read, replacing any earlier
            // list for the key. A JSONException at any point leaves the map as it was.
            vehiclesBrand.put(key, brands);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Vehicle(Category category)
    {
        // this() first installs the placeholder category, which the given one then replaces.
        this();
        this.setCategory(category);
    }

    public Category getCategory()
    {
        return category;
    }

    public void setCategory(Category category)
    {
        this.category = category;
    }

    public boolean hasCategory(Category category)
    {
        // Matches through Category.equals, which compares ids only; a null category on this
        // vehicle never matches.
        return this.category != null && this.category.equals(category);
    }

    public float getLength()
    {
        return length;
    }

    public void setLength(float length)
    {
        this.length = length;
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = height;
        // Also writes the height into the current category as its minimum height, so a Category
        // object shared with other vehicles changes too. setValue("height", ...) does not do this.
        this.getCategory().setMinHeight(height);

    }

    public boolean hasLength(float length)
    {
        // Exact float comparison: a stored 4.5f matches only 4.5f, not a computed 4.4999998f.
        return this.length == length;
    }

    public boolean hasHeight(float height)
    {
        return this.height == height;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getRegistrationNumber()
    {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber)
    {
        this.registrationNumber = registrationNumber;
    }

    /**
     * @return the weight
     */
    public int getWeight()
    {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    /**
     * @return the hasNormalSize
     */
    public boolean getHasNormalLength()
    {
        return hasNormalLength;
    }

    /**
     * @param hasNormalSize the hasNormalSize to set
     */
    public void setHasNormalLength(boolean hasNormalSize)
    {
        this.hasNormalLength = hasNormalSize;
    }

    /**
     * @return the hasAdditionalSize
     */
    public boolean getHasAdditionalSize()
    {
        return hasAdditionalSize;
    }

    /**
     * @param hasAdditionalSize the hasAdditionalSize to set
     */
    public void setHasAdditionalSize(boolean hasAdditionalSize)
    {
        this.hasAdditionalSize = hasAdditionalSize;
    }

    /*********************************************************************
     * Interface implementation (FormObject)
     ********************************************************************/
    @Override
    public FormObject duplicate()
    {
        // Built through getContents, which gives the copy its own Category, so the copy can be
        // changed without affecting this vehicle.
        Vehicle newVehicle = new Vehicle();
        newVehicle.getContents(this);
        return newVehicle;
    }

    @Override
    public void getContents(FormObject src)
    {
        try
        {
            // A source that is not a Vehicle throws ClassCastException here, which is caught below
            // and leaves this object unchanged.
            Vehicle source = (Vehicle) src;

            // The category is copied with the Category copy constructor rather than shared.
            this.category = new Category(source.category);
            this.length = source.length;
            this.height = source.height;
            this.brand = source.brand;
            this.model = source.model;
            this.registrationNumber = source.registrationNumber;
            this.weight = source.weight;
            this.formTitle = source.formTitle;
        }
        catch (ClassCastException e)
        {
            return; // Invalid FormObject
        }
    }

    /*********************************************************************
     * Interface implementation (SimpleFormObject)
     ********************************************************************/
    protected String formTitle;

    @Override
    public void setFormTitle(String title)
    {
        this.formTitle = title;
    }

    @Override
    public String getFormTitle()
    {
        // A vehicle with both a registration number and a brand gets a derived title, e.g. brand X
        // and registration 1234ABC give "X (1234ABC)". Otherwise the stored formTitle is returned,
        // and that may be null.
        String title = formTitle;

        if (this.hasValidData("registrationNumber") && this.hasValidData("brand"))
        {
            title = brand + " (" + registrationNumber + ")";
        }

        return title;
    }

    @Override
    public boolean setValue(String field, String value)
    {
        // An empty field name returns false. Every other name returns true, including names that
        // none of the cases below handle, which change nothing.
        if (StringUtils.isEmpty(field))
        {
            return false;
        }

        switch (field)
        {
            case "brand":
            {
                this.brand = value;
                break;
            }
            case "model":
            {
                this.model = value;
                break;
            }

            case "registrationNumber":
            {
                this.registrationNumber = value;
                break;
            }

            case "weight":
            {
                try
                {
                    // Non-numeric text and null both give weight 0, e.g. "1500" sets 1500 while
                    // "15 kg" sets 0. A weight of 0 then fails hasValidData("weight").
                    this.weight = Integer.valueOf(value);
                }
                catch (NumberFormatException e)
                {
                    this.weight = 0;
                }
            }
            default:
            {
                break;
            }
        }

        return true;
    }

    @Override
    public boolean setValue(String field, int value)
    {
        // Only weight is set from an int; other names are ignored but still return true.
        if (StringUtils.isEmpty(field))
        {
            return false;
        }

        if (field.equals("weight"))
        {
            this.weight = value;
        }

        return true;
    }

    @Override
    public boolean setValue(String field, float value)
    {
        if (StringUtils.isEmpty(field))
        {
            return false;
        }

        // Only length and height are set from a float; other names are ignored but still return
        // true.
        if (field.equals("length"))
        {
            this.length = value;
        }
        else if (field.equals("height"))
        {
            this.height = value;
        }

        return true;
    }

    @Override
    public boolean setValue(String field, Serializable src)
    {
        if (StringUtils.isEmpty(field))
        {
            return false;
        }

        try
        {
            // Only category is accepted. A value of another type fails the cast and returns false,
            // while null is stored and leaves the vehicle with no category.
            if (field.equals("category"))
            {

                this.category = (Category) src;

            }

            return true;
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }

    @Override
    public String getValueString(String field)
    {
        if (StringUtils.isEmpty(field))
        {
            return null;
        }

        switch (field)
        {
            case "brand":
            {
                return this.brand;
            }
            case "model":
            {
                return this.model;
            }

            case "registrationNumber":
            {
                return this.registrationNumber;
            }

            case "weight":
            {
                return String.valueOf(this.weight);
            }
            default:
            {
                // Fields not handled here are delegated to SimpleFormObject.
                return super.getValueString(field);
            }
        }
    }

    @Override
    public int getValueInt(String field)
    {
        if (StringUtils.isEmpty(field))
        {
            return 0;
        }

        if (field.equals("weight"))
        {
            return this.weight;
        }

        return super.getValueInt(field);
    }

    @Override
    public float getValueFloat(String field)
    {
        if (StringUtils.isEmpty(field))
        {
            return 0;
        }

        if (field.equals("length"))
        {
            return this.length;
        }
        else if (field.equals("height"))
        {
            return this.height;
        }

        return super.getValueFloat(field);
    }

    @Override
    public Serializable getValueSerializable(String field)
    {
        if (StringUtils.isEmpty(field))
        {
            return null;
        }

        if (field.equals("category"))
        {
            return category;
        }

        return super.getValueSerializable(field);
    }

    @Override
    public boolean hasValidData()
    {
        // The form is valid only when all seven named fields pass their individual checks.
        return (
            this.hasValidData("category") && this.hasValidData("length") && this.hasValidData("height") && this.hasValidData("brand")
                && this.hasValidData("model") && this.hasValidData("registrationNumber") && this.hasValidData("weight"));
    }

    @Override
    public boolean hasValidData(String field)
    {
        if (StringUtils.isEmpty(field))
        {
            return false;
        }
        switch (field)
        {
            case "length":
            {
                // The default length of 0 passes, since only negative lengths fail.
                return this.length >= 0;
            }
            case "height":
            {
                // Height must be non-negative only for the CAR and REM categories; e.g. height -1
                // passes for M1 but fails for CAR. The category must be non-null here.
                return this.height >= 0 || (!CAR.equals(this.getCategory().getCode()) && !REM.equals(this.getCategory().getCode()));
            }
            case "brand":
            {
                return !StringUtils.isEmpty(this.brand);
            }
            case "model":
            {
                return !StringUtils.isEmpty(this.model);
            }
            case "registrationNumber":
            {

                return !StringUtils.isEmpty(this.registrationNumber);
            }
            case "weight":
            {

                // The default weight of 0 fails, so a weight must be set before the form is valid.
                return this.weight > 0;
            }
            case "category":
            {
                return category != null;
            }
        }

        // Field names not listed above are never valid.
        return false;
    }

    @Override
    public int compareTo(Vehicle another)
    {
        // Vehicles without a registration number sort after those with one and tie with each
        // other. Otherwise plain case-sensitive String ordering applies, so "1234ABC" sorts before
        // "5678XYZ".
        if (StringUtils.isEmpty(this.registrationNumber))
        {
            return StringUtils.isEmpty(another.registrationNumber) ? 0 : 1;
        }
        else if (StringUtils.isEmpty(another.registrationNumber))
        {
            return -1;
        }
        else
        {
            return this.registrationNumber.compareTo(another.registrationNumber);
        }
    }

    @Override
    public boolean equals(Object vehicle)
    {
        if (!(vehicle instanceof Vehicle))
        {
            return false;
        }

        Vehicle v = (Vehicle) vehicle;

        // Equality uses only the registration number, so two vehicles that both lack one are equal
        // whatever their other data. This agrees with compareTo returning 0 in the same cases.
        if (StringUtils.isEmpty(this.registrationNumber))
        {
            return StringUtils.isEmpty(v.registrationNumber);
        }
        else
        {
            return this.registrationNumber.equals(v.registrationNumber);
        }
    }

    /*********************************************************************
     * Static methods
     ********************************************************************/

    public static String getCategoryDescription(String category, Context context)
    {
        // Motorbike descriptions are lowercased and the others are used as stored; BUS, M4 and any
        // other code give an empty string.
        switch (category)
        {
            case M1:
                return TrasmediterraneaApplication.resources.getString(R.string.vehicle_form_motorbike_less_250).toLowerCase();
            case M2:
                return TrasmediterraneaApplication.resources.getString(R.string.vehicle_form_motorbike_250_500).toLowerCase();
            case M3:
                return TrasmediterraneaApplication.resources.getString(R.string.vehicle_form_motorbike_over_500).toLowerCase();
            case CAR:
                return TrasmediterraneaApplication.resources.getString(R.string.form_vehicle_tourism);
            case REM:
                return TrasmediterraneaApplication.resources.getString(R.string.form_vehicle_trailer);
            case CRV:
                return TrasmediterraneaApplication.resources.getString(R.string.form_vehicle_caravan);
            case FUR:
                return TrasmediterraneaApplication.resources.getString(R.string.form_vehicle_wagon);
            case MHO:
                return TrasmediterraneaApplication.resources.getString(R.string.form_vehicle_autocaravan);
        }
        return "";
    }

    /*********************************************************************
     * Inner classes
     ********************************************************************/
    public static class Category extends CodedItem implements Serializable
    {
        /**
         * Serial version UID
         */
        private static final long serialVersionUID = 7139170535722221788L;

        /*********************************************************************
         * Attributes
         ********************************************************************/
        private int id;
        /**
         * Length limits of the category; hasDifferentLengths compares the two.
         */
        private float minLength = 0;
        private float maxLength = 0;
        /**
         * Vehicle.setHeight overwrites this with the vehicle's height.
         */
        private float minHeight = 0;

        /*********************************************************************
         * Constructors
         ********************************************************************/
        public Category()
        {
        }

        /**
         * Copies the id, code, description and all limits; Vehicle.getContents uses this so that
         * copies do not share a category.
         */
        public Category(Category category)
        {
            this.id = category.id;
            this.setCode(category.getCode());
            this.setDescription(category.getDescription());
            this.minLength = category.minLength;
            this.maxLength = category.maxLength;
            this.minHeight = category.minHeight;
        }

        /*********************************************************************
         * Getters & setters
         ********************************************************************/
        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        /*********************************************************************
         * Public interface
         ********************************************************************/
        @Override
        public boolean equals(Object vehicle)
        {
            if (!(vehicle instanceof Category))
            {
                return false;
            }
            // Two categories are equal when their ids match, regardless of code and limits; two
            // categories whose id was never set both have id 0 and are equal.
            return ((Category) vehicle).id == id;
        }

        public boolean isCar()
        {
            String code = this.getCode();
            // CAR is matched as a substring, so any code containing CAR counts, while BUS, FUR and
            // MHO must match exactly. A CRV code counts as a trailer, not a car.
            return (code.contains("CAR") || code.equals("BUS") || code.equals("FUR") || code.equals("MHO"));
        }

        public boolean isMotorbike()
        {
            String code = this.getCode();
            return (code.equals("M1") || code.equals("M2") || code.equals("M3") || code.equals("M4"));
        }

        public boolean isTrailer()
        {
            String code = this.getCode();
            return (code.equals("REM") || code.equals("CRV"));
        }

        public float getMinLength()
        {
            return minLength;
        }

        public void setMinLength(float minLength)
        {
            this.minLength = minLength;
        }

        public float getMaxLength()
        {
            return maxLength;
        }

        public void setMaxLength(float maxLength)
        {
            this.maxLength = maxLength;
        }

        public float getMinHeight()
        {
            return minHeight;
        }

        public void setMinHeight(float minHeight)
        {
            this.minHeight = minHeight;
        }

        public boolean hasDifferentLengths()
        {
            // False for the default limits of 0 and 0; e.g. minLength 4.0 and maxLength 6.0 give
            // true.
            return minLength != maxLength;
        }
    }

    public boolean isShowLengthSelector()
    {
        return showLengthSelector;
    }

    public void setShowLengthSelector(boolean showLengthSelector)
    {
        this.showLengthSelector = showLengthSelector;
    }

    public boolean isShowHeightCheckbox()
    {
        return showHeightCheckbox;
    }

    public void setShowHeightCheckbox(boolean showHeightCheckbox)
    {
        this.showHeightCheckbox = showHeightCheckbox;
    }

    @Override
    public String toString()
    {
        // Serializes the vehicle's instance fields, the category included, to JSON; Gson skips
        // static fields such as vehiclesBrand.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public boolean isNewCar()
    {
        return isNewCar;
    }

    public void setIsNewCar(boolean newCar)
    {
        isNewCar = newCar;
    }
}
