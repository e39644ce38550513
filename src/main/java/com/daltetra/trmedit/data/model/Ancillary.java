/*
 * Represents a priced extra identified by a code, with separate web and board prices, a tax value
 * and an icon resource, and it serves as its own supplement value. A single shared empty instance,
 * created on first request with zero prices, stands for no ancillary and is recognised by identity
 * in isNull.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

public class Ancillary extends CodedItem implements Supplement, Valuable, Serializable {

    private static final long serialVersionUID = -557603523364467795L;

    /**
     * Until nullAncillary() first runs this field is null, so isNull returns true only for a null
     * argument.
     */
    private static Ancillary nullAncillary = null;

    private String groupCode;
    private String subtitle;
    private int resourceId;
    private float iva;
    private float webPrice;
    private float boardPrice;

    public static Ancillary nullAncillary() {
        if (nullAncillary == null) {
            nullAncillary = new Ancillary();
            nullAncillary.setCode("");
            nullAncillary.setDescription("");
            nullAncillary.webPrice = 0;
            nullAncillary.boardPrice = 0;
            nullAncillary.iva = 0;
        }
        return nullAncillary;
    }

    public static boolean isNull(Ancillary an) {
        boolean isNull;
        try {
            // Compares by reference, so an Ancillary with an empty code and zero prices is not
            // treated as null unless it is the shared instance.
            isNull = an == nullAncillary;
        } catch (Exception e) {
            isNull = false;
        }
        return isNull;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public float getWebPrice() {
        // Rounds to two decimals on read: 12.346 becomes Math.round(1234.6) = 1235, then 12.35.
        return Math.round(webPrice * 100) / 100f;
    }

    public void setWebPrice(float webPrice) {
        this.webPrice = webPrice;
    }

    public float getBoardPrice() {
        return Math.round(boardPrice * 100) / 100f;
    }

    public void setBoardPrice(float boardPrice) {
        this.boardPrice = boardPrice;
    }

    public void setPrice(float price) {
        // Board and web prices are set to the same value; getPrice reads only the web one.
        setBoardPrice(price);
        setWebPrice(price);
    }

    public float getIva() {
        return iva;
    }

    public void setIva(float iva) {
        this.iva = iva;
    }

    @Override
    public String getSupplementTitle() {
        return getDescription();
    }

    @Override
    public String getSupplementSubtitle() {
        return "";
    }

    @Override
    public int getSupplementIcon() {
        return getResourceId();
    }

    @Override
    public float getPrice() {
        // The Valuable price is the rounded web price, the same value getWebPrice returns.
        return Math.round(webPrice * 100) / 100f;
    }

    @Override
    public boolean hasPrice() {
        return true;
    }

    @Override
    public Valuable getSupplementValue() {
        return this;
    }
}
