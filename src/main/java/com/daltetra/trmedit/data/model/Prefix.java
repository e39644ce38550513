/*
 * Describes one country's telephone prefix together with its country code and name, short format,
 * language and order. The prefix doubles as the CodedItem code and the display name is kept as the
 * CodedItem description. getPrefixFromList finds an entry in a loaded list by its prefix text.
 */
package com.daltetra.trmedit.data.model;

import java.util.List;

/**
 * A telephone prefix of a country. Its code is the prefix a phone number is stored with (e.g.
 * "0034") and its description the name shown in the prefix spinner.
 */
public class Prefix extends CodedItem {

    private static final long serialVersionUID = -1287364069911540234L;

    private int id;
    private String countryCode;
    private String countryName;
    private String prefix;
    private String shortFormat;
    private String language;
    private String order;

    /**
     * Leaves every field null, so the setters must fill it.
     */
    public Prefix() {
        super();
    }

    public Prefix(String countryCode, String countryName, String prefix, String shortFormat, String displayName, String language, String order) {
        super();
        // Code and prefix start out equal here, but setPrefix later changes only the prefix field
        // and leaves the code as it was.
        setCode(prefix);
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.prefix = prefix;
        this.shortFormat = shortFormat;
        // The display name is not a field of its own: it is stored as the CodedItem description,
        // and getDisplayName reads it back from there.
        setDisplayName(displayName);
        this.language = language;
        this.order = order;
    }

    /**
     * The first prefix in the list whose prefix equals the given one, or null.
     */
    public static Prefix getPrefixFromList(List<Prefix> prefixes, String prefix) {
        // This is a linear scan in list order, so when two entries share a prefix the earlier one
        // wins. For example, with entries holding "0033" and "0034", a lookup of "0034" returns
        // the second entry.
        for (Prefix item : prefixes) {
            // Entries whose prefix is null are skipped. A null argument matches no entry, because
            // equals(null) is false.
            if (item.getPrefix() != null && item.getPrefix().equals(prefix))
                return item;
        }
        // This is also reached for an empty list.
        return null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getShortFormat() {
        return shortFormat;
    }

    public void setShortFormat(String shortFormat) {
        this.shortFormat = shortFormat;
    }

    public String getDisplayName() {
        return getDescription();
    }

    public void setDisplayName(String displayName) {
        setDescription(displayName);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
