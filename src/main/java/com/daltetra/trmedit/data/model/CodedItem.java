/*
 * Base for items identified by a code and shown by a description: equality and hashing use only
 * the code, while natural ordering and toString use the description.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

public class CodedItem implements Serializable, Comparable<CodedItem> {

    private static final long serialVersionUID = 620378948890925589L;

    private String code = "";
    private String description = "";

    public CodedItem() {
    }

    public CodedItem(CodedItem item) {
        // Copy constructor; a null source leaves both fields as empty strings.
        if (item != null) {
            code = item.code;
            description = item.description;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public boolean equals(Object other) {
        // A null code equals nothing, not even itself; an argument that is null or not a CodedItem
        // gives false through the caught exceptions.
        if (code == null)
            return false;
        try {
            return code.equals(((CodedItem) other).code);
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public int compareTo(CodedItem another) {
        // A null description on this object sorts after any other; one on the other object sorts
        // first.
        return description == null ? 1 : another.description == null ? -1 : description.compareTo(another.description);
    }
}
