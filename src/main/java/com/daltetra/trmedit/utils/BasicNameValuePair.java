package com.daltetra.trmedit.utils;

/**
 * A name and value pair, as sent in a form or a query string.
 */
public class BasicNameValuePair {

    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * "name=value", or just the name when there is no value.
     */
    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }
}
