/*
 * Base form object that holds no values: every getter returns null, 0 or false, both hasValidData
 * checks report false, and every setValue accepts the input by returning true while storing
 * nothing. Subclasses supply getFormTitle, which toString returns.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

/**
 * Objeto que no tiene ningun valor validable
 */
public abstract class SimpleFormObject implements FormObject{

  private static final long serialVersionUID = -8205217576035451895L;

  public SimpleFormObject(){
  }
  
  @Override
  public String toString() {
    return getFormTitle();
  }
  
  @Override
  public String getValueString(String key) {
    return null;
  }
  
  @Override
  public float getValueFloat(String key) {
    return 0;
  }
  
  @Override
  public double getValueDouble(String key) {
    return 0;
  }
  
  @Override
  public long getValueLong(String key) {
    return 0;
  }
  
  @Override
  public int getValueInt(String key) {
    return 0;
  }
  
  @Override
  public boolean getValueBoolean(String key) {
    return false;
  }
  
  @Override
  public Serializable getValueSerializable(String key) {
    return null;
  }
  
  @Override
  public boolean hasValidData(String key) {
    // False for every key, so no field of such a form counts as valid.
    return false;
  }
  
  @Override
  public boolean hasValidData() {
    return false;
  }

  /**
   * Returning true reports success although the value is discarded, so callers see no error for
   * any key.
   */
  @Override
  public boolean setValue(String key, String value) {
    return true;
  }

  @Override
  public boolean setValue(String key, float value) {
    return true;
  }

  @Override
  public boolean setValue(String key, double value) {
    return true;
  }

  @Override
  public boolean setValue(String key, long value) {
    return true;
  }

  @Override
  public boolean setValue(String key, int value) {
    return true;
  }

  @Override
  public boolean setValue(String key, boolean value) {
    return true;
  }

  @Override
  public boolean setValue(String key, Serializable value) {
    return true;
  }

}
