/*
 * Adds a generatedCode string to CodedItem; neither constructor sets it, so it stays null until
 * setGeneratedCode is called, while the copy constructor passes its argument to CodedItem's.
 */
package com.daltetra.trmedit.data.model;

public class PromotionCode extends CodedItem {
    private static final long serialVersionUID = -2991440037520097075L;
    private String generatedCode;

    public PromotionCode()
    {
    }

    public PromotionCode(CodedItem codedItem)
    {
        super(codedItem);
    }

    public String getGeneratedCode() {
        return generatedCode;
    }

    public void setGeneratedCode(String generatedCode) {
        this.generatedCode = generatedCode;
    }
}
