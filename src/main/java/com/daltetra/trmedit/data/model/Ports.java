package com.daltetra.trmedit.data.model;

/**
 * DataModel Port
 */
public class Ports {

    /**
     * No value is checked; nulls for codeName and id are kept as given.
     */
    private String codeName;
    private boolean hasPDF147;
    private String id;

    public Ports(String codeName, boolean hasPDF147, String id){
        this.codeName = codeName;
        this.hasPDF147 = hasPDF147;
        this.id = id;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public boolean isHasPDF147() {
        return hasPDF147;
    }

    public void setHasPDF147(boolean hasPDF147) {
        this.hasPDF147 = hasPDF147;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
