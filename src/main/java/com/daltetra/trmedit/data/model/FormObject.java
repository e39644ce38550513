/*
 * Defines the contract for editable form models: typed setValue and getValue overloads keyed by a
 * string field id, whole-object or per-field validation, copying through duplicate and
 * getContents, and a form title. In ContactPerson, getContents copies from its argument into the
 * receiver, and duplicate combines a new instance with that copy.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

public interface FormObject extends Serializable{

    public FormObject duplicate();
    public void getContents(final FormObject object);

    public boolean setValue(final String id, double value);
    public boolean setValue(final String id, float value);
    public boolean setValue(final String id, int value);
    public boolean setValue(final String id, long value);
    public boolean setValue(final String id, final String value);
    public boolean setValue(String id, boolean value);
    public boolean setValue(String id, Serializable value);

    public double getValueDouble(String id);
    public float getValueFloat(String id);
    public int getValueInt(String id);
    public long getValueLong(String id);
    public String getValueString(String id);
    public boolean getValueBoolean(String id);
    public Serializable getValueSerializable(String id);

    public boolean hasValidData();
    public boolean hasValidData(final String id);

    public String getFormTitle();
    public void setFormTitle(String title);

}
