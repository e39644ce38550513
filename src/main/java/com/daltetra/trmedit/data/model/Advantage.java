package com.daltetra.trmedit.data.model;

/**
 * A discount a passenger may claim. Its type ("Resident", "Family"...) names the group it belongs
 * to; equality is by code, as for every CodedItem.
 */
public class Advantage extends CodedItem {

    private static final long serialVersionUID = 2870326135519740623L;

    private int id;
    private String type;

    public Advantage(String code) {
        super();
        setCode(code);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
