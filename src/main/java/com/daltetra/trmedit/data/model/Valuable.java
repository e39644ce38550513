/*
 * Contract for priced items: getPrice gives the amount and hasPrice says whether one is defined.
 */
package com.daltetra.trmedit.data.model;

public interface Valuable
{

    /*********************************************************************
     * Public Interface
     ********************************************************************/
    public float getPrice();

    public boolean hasPrice();

}
