/*
 * Models a route between an origin and a destination code, with description, passenger age limits,
 * zone, a list of advantages and an optional migration notice. Instances are filled by Gson
 * through the SerializedName keys, by the JSONObject constructor, which reads other keys, or by
 * setters. equals and hashCode use only origin and destination, while compareTo and toString use
 * description, so two equal routes can still sort apart. checkMigration reads the migration fields
 * and reduces them to a code of 0, 1 or 2.
 */
package com.daltetra.trmedit.data.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Serializable, Comparable<Route> {

	/**
	 * Fixed so serialized Route objects stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -5462997745314648375L;

	/**
	 * Gson maps each JSON key named in SerializedName to the field below; the JSONObject
	 * constructor does not use these keys.
	 */
	@SerializedName("originField")
	private String origin;

	@SerializedName("destinationField")
	private String destination;

	@SerializedName("descriptionField")
	private String description;

	@SerializedName("minAgeField")
	private int babyAgeLimit;

	@SerializedName("maxAgeField")
	private int childAgeLimit;

	@SerializedName("zoneField")
	private String zone;

	@SerializedName("advantagesField")
	private List<String> advantages;
	
	/**
	 * The migration fields stay null unless the JSON supplies them; checkMigration needs message,
	 * title and link all set to report a migration.
	 */
	@SerializedName("migrationMessage")
	private String migrationMessage;
	
	@SerializedName("migrationMessageTitle")
	private String titleMigrationMessage;
	
	/**
	 * Expected as yyyyMMdd text; checkMigration parses it and treats an unparsable value as no
	 * migration.
	 */
	@SerializedName("migrationDate")
	private String migrationDate;
	
	@SerializedName("migrationLink")
	private String migrationMessageLink;
	
	@SerializedName("migrationButtonAcept")
	private String buttonAcept;
	
	@SerializedName("migrationButtonCancel")
	private String buttonCancel;

	/**
	 * Starts at 0 and changes only through setGMTDifference; within this class only its getter and
	 * toFullString read it.
	 */
	private int gmtDifference = 0;

	/**
	 * originName and destinationName carry no SerializedName, so Gson would match them by their
	 * own field names.
	 */
	private String originName;

	private String destinationName;

	public Route() {
	}

	public Route(String origin, String destination) {
		super();
		setOrigin(origin);
		setDestination(destination);
	}

	/**
	 * Reads origin from fromField and destination from toField with optString, so missing keys do
	 * not throw. accommodationsField is optional, but each entry in it must hold an
	 * advantagesField array or getJSONArray throws JSONException. Advantages of all accommodations
	 * are appended in order into one list, duplicates kept: two accommodations with 2 and 3
	 * advantages give 5 entries.
	 */
	public Route(JSONObject json) throws JSONException {
		super();

		setOrigin(json.optString("fromField"));
		setDestination(json.optString("toField"));

		JSONArray accommodations = json
				.optJSONArray("accommodationsField");
		if (accommodations != null) {
			for (int i = 0; i < accommodations.length(); ++i) {
				JSONObject accommodation = accommodations.getJSONObject(i);
				JSONArray advantagesArray = accommodation
						.getJSONArray("advantagesField");
				for (int j = 0; j < advantagesArray.length(); ++j) {
					addAdvantage(advantagesArray.getString(j));
				}
			}
		}
	}

	public String getMigrationMessage() {
		return migrationMessage;
	}
	
	public void setMigrationMessage(String migrationMessage) {
		this.migrationMessage = migrationMessage;
	}
	
	public String getTitleMigrationMessage() {
		return titleMigrationMessage;
	}
	
	public void setTitleMigrationMessage(String titleMigrationMessage) {
		this.titleMigrationMessage = titleMigrationMessage;
	}
	
	public String getMigrationDate() {
		return migrationDate;
	}
	
	public void setMigrationDate(String migrationDate) {
		this.migrationDate = migrationDate;
	}
	
	public String getMigrationMessageLink() {
		return migrationMessageLink;
	}
	
	public void setMigrationMessageLink(String migrationMessageLink) {
		this.migrationMessageLink = migrationMessageLink;
	}
	
	public String getButtonAcept() {
		return buttonAcept;
	}
	
	public void setButtonAcept(String buttonAcept) {
		this.buttonAcept = buttonAcept;
	}
	
	public String getButtonCancel() {
		return buttonCancel;
	}
	
	public void setButtonCancel(String buttonCancel) {
		this.buttonCancel = buttonCancel;
	}
	
	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getBabyAgeLimit() {
		return babyAgeLimit;
	}

	public void setBabyAgeLimit(int babyAgeLimit) {
		this.babyAgeLimit = babyAgeLimit;
	}

	public int getChildAgeLimit() {
		return childAgeLimit;
	}

	public void setChildAgeLimit(int childAgeLimit) {
		this.childAgeLimit = childAgeLimit;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public List<String> getAdvantages() {
		return advantages;
	}

	/**
	 * Creates the list lazily, so getAdvantages returns null until the first add or setAdvantages
	 * call.
	 */
	public void addAdvantage(String advantage) {
		if (advantages == null) {
			advantages = new ArrayList<String>();
		}
		advantages.add(advantage);
	}

	public void setAdvantages(List<String> advantages) {
		this.advantages = advantages;
	}

	public int getGMTDifference() {
		return gmtDifference;
	}

	public void setGMTDifference(int gmtDifference) {
		this.gmtDifference = gmtDifference;
	}

	@Override
	public boolean equals(Object o) {
		// Routes are equal when origin and destination match, ignoring description and every other
		// field; other objects fall back to Object identity.
		if (o != null && o.getClass().isAssignableFrom(Route.class)) {
			Route r = (Route) o;
			return (origin.equals(r.origin) && destination.equals(r.destination));
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Null-safe mix of the same two fields equals compares, so routes that are equal hash
		// alike.
		int result = origin == null ? 0 : origin.hashCode();
		return 31 * result + (destination == null ? 0 : destination.hashCode());
	}
	
	@Override
	public String toString() {

		// Shows the description alone, which is null when none was set.
		return description;
	}
	
	public String toFullString() {
		
		return "Route{" +
				"origin='" + origin + '\'' +
				", destination='" + destination + '\'' +
				", description='" + description + '\'' +
				", babyAgeLimit=" + babyAgeLimit +
				", childAgeLimit=" + childAgeLimit +
				", zone='" + zone + '\'' +
				", advantages=" + advantages +
				", migrationMessage='" + migrationMessage + '\'' +
				", titleMigrationMessage='" + titleMigrationMessage + '\'' +
				", migrationDate='" + migrationDate + '\'' +
				", migrationMessageLink='" + migrationMessageLink + '\'' +
				", buttonAcept='" + buttonAcept + '\'' +
				", buttonCancel='" + buttonCancel + '\'' +
				", originName='" + originName + '\'' +
				", destinationName='" + destinationName + '\'' +
				", gmtDifference=" + gmtDifference +
				'}';
	}

	@Override
	public int compareTo(Route another) {

		// Orders by description, with routes lacking one placed after those that have one. When
		// the other route is null or has no description, the result is 0 only if the other exists
		// and this description is also null, otherwise -1: description "A" against a route without
		// one gives -1.
		if (another != null && another.description != null) {
			if (description == null) {
				return 1;
			}
			return description.compareTo(another.description);
		} else {
			return (another != null && description == null) ? 0 : -1;
		}
	}
	
	public int checkMigration() {
		// Logs every field via toFullString on each call.
		Log.d("checkMigration", "check migration on" + toFullString());
		// 0 means no migration notice: a missing message, title or link cancels it before the date
		// is looked at.
		if (migrationMessage == null || titleMigrationMessage == null || migrationMessageLink == null) {
			return 0; // no hay migracion
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		
        try {
        	// A notice without a date counts as already in force (2).
        	if (migrationDate == null) {
        		return 2;
        	}
        	// The parsed date is midnight of that day in the device time zone, so a date naming
        	// today lies before the current instant and yields 2; only future days give 1.
        	Date migrationDateFormat = formatter.parse(migrationDate);
        	Date today = new Date();
            if (migrationDateFormat.before(today) ||migrationDateFormat.equals(today)){
            	return 2;
            } else {
            	return 1;
            }
        } catch (ParseException e) {
            // A date not matching yyyyMMdd is reported as no migration, the same 0 as missing
            // fields.
            e.printStackTrace();
            return 0; // no hay migracion por formato
        } 
	}
}
