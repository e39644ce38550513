/*
 * Holds a port as three values set together by the constructor: a code name, an identifier and a
 * flag telling whether the port has PDF417 support, each of which can later be replaced through
 * its setter.
 */
package com.daltetra.trmedit.data.model;

/**
 * DataModel Port
 */
public class Ports {

    private String codeName;
    private boolean hasPDF417;
    private String id;

    public Ports(String codeName, boolean hasPDF417, String id){
        this.codeName = codeName;
        this.hasPDF417 = hasPDF417;
        this.id = id;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public boolean isHasPDF417() {
        return hasPDF417;
    }

    public void setHasPDF417(boolean hasPDF417) {
        this.hasPDF417 = hasPDF417;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
