/*
 * Holds one ticket's code, its Distribution, its ancillaries, an insurance flag and an ACTIVE or
 * CANCELLED status. Status.get turns stored text back into a status and falls back to ACTIVE.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One ticket of a locator: its code, the accommodations it covers and the ancillaries bought with
 * it.
 */
public class Ticket implements Serializable {

    private static final long serialVersionUID = 7455212330987409127L;

    public enum Status {
        ACTIVE, CANCELLED;

        /**
         * Inverse of toString. Any other text, including null or "", reads as ACTIVE.
         */
        public static Status get(String status) {
            // The enum does not override toString, so each value compares as its name, "ACTIVE" or
            // "CANCELLED", and the match is case-sensitive: "cancelled" reads as ACTIVE.
            for (Status value : values()) {
                if (value.toString().equals(status))
                    return value;
            }
            return ACTIVE;
        }
    }

    private String code;
    private Distribution distribution;
    /**
     * The list starts empty rather than null, but setAncillaries can replace it with any list,
     * null included.
     */
    private List<Ancillary> ancillaries = new ArrayList<>();
    private boolean insurance;
    /**
     * A ticket built here counts as active until setStatus says otherwise.
     */
    private Status status = Status.ACTIVE;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public void setDistribution(Distribution distribution) {
        this.distribution = distribution;
    }

    public List<Ancillary> getAncillaries() {
        return ancillaries;
    }

    public void setAncillaries(List<Ancillary> ancillaries) {
        this.ancillaries = ancillaries;
    }

    public boolean hasInsurance() {
        return insurance;
    }

    public void setInsurance(boolean insurance) {
        this.insurance = insurance;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
