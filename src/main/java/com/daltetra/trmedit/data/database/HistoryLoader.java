/*
 * Keeps a history of passengers and vehicles in two SQLite tables reached through DatabaseManager,
 * so earlier entries can be offered again. The store methods flatten a model object into one
 * ContentValues row, writing booleans as 1 or 0 and dates as whole seconds. The get methods read
 * rows back with the same column names and the reverse conversions. Filtering happens in Java
 * after the query: passengers by the requested type's birth-date range, and vehicles by exact
 * length and height within one category. Both result lists are sorted by the models' natural order
 * before being returned.
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;

import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistoryLoader {

	/**
	 * Names of the two history tables; the passenger methods use the first and the vehicle methods
	 * the second.
	 */
	private class Tables {
		private static final String PASSENGERS = "PassengerHistory";
		private static final String VEHICLES = "VehicleHistory";
	}

	/**
	 * Column names shared by reads and writes, so renaming one here changes both sides at once;
	 * the first group is for passenger rows and the second for vehicle rows.
	 */
	private class Fields {
		private static final String NAME = "name";
		private static final String FIRST_SURNAME = "firstSurname";
		private static final String SECOND_SURNAME = "secondSurname";
		private static final String HAS_ONLY_FIRST_NAME = "hasOnlyFirstName";
		private static final String DOCUMENT_TYPE = "documentType";
		private static final String DOCUMENT_NUMBER = "documentNumber";
		private static final String DOCUMENT_LIMIT = "documentLimit";
		private static final String GENDER = "gender";
		private static final String BIRTH_DATE = "birthDate";
		private static final String NATIONALITY = "nationality";
		private static final String RESIDENT_ZONE = "residentZone";
		private static final String MUNICIPALITY = "municipality";
		private static final String HAS_EXTENDED_FAMILY = "hasExtendedFamily";
		private static final String EXTENDED_FAMILY_DOCUMENT = "extendedFamilyDocument";

		private static final String REGISTRATION_NUMBER = "registrationNumber";
		private static final String CATEGORY = "category";
		private static final String BRAND = "brand";
		private static final String MODEL = "model";
		private static final String LENGTH = "length";
		private static final String WEIGHT = "weight";
		private static final String HEIGHT = "height";
	}

	/**
	 * Sets up DatabaseManager with the given context; every other method here reaches the database
	 * through DatabaseManager.manager().
	 */
	public static void initialize(Context context) {
		DatabaseManager.initialize(context);
	}

	/**
	 * Returns each stored passenger whose birth date falls in the given type's range, with that
	 * type set on it, sorted. The whole table is read and filtered in Java, so SQL excludes no
	 * row. An empty table gives an empty list because isAfterLast is already true on an empty
	 * cursor.
	 */
	public static List<Passenger> getPassengers(Passenger.Type type) {
		DatabaseManager manager = DatabaseManager.manager();
		SQLiteCursor cursor = (SQLiteCursor) manager.getReadableDatabase().rawQuery("SELECT * FROM " + Tables.PASSENGERS, null);

		List<Passenger> passengers = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int nameCol = cursor.getColumnIndex(Fields.NAME);
			int firstSurnameCol = cursor.getColumnIndex(Fields.FIRST_SURNAME);
			int secondSurnameCol = cursor.getColumnIndex(Fields.SECOND_SURNAME);
			int hasOnlyFirstNameCol = cursor.getColumnIndex(Fields.HAS_ONLY_FIRST_NAME);
			int documentTypeCol = cursor.getColumnIndex(Fields.DOCUMENT_TYPE);
			int documentNumberCol = cursor.getColumnIndex(Fields.DOCUMENT_NUMBER);
			int documentLimitCol = cursor.getColumnIndex(Fields.DOCUMENT_LIMIT);
			int genderCol = cursor.getColumnIndex(Fields.GENDER);
			int birthDateCol = cursor.getColumnIndex(Fields.BIRTH_DATE);
			int nationalityCol = cursor.getColumnIndex(Fields.NATIONALITY);
			int residentZoneCol = cursor.getColumnIndex(Fields.RESIDENT_ZONE);
			int municipalityCol = cursor.getColumnIndex(Fields.MUNICIPALITY);
			int hasExtendedFamilyCol = cursor.getColumnIndex(Fields.HAS_EXTENDED_FAMILY);
			int extendedFamilyDocumentCol = cursor.getColumnIndex(Fields.EXTENDED_FAMILY_DOCUMENT);

			Passenger passenger = new Passenger();
			passenger.setName(cursor.getString(nameCol));
			passenger.setFirstSurname(cursor.getString(firstSurnameCol));
			passenger.setSecondSurname(cursor.getString(secondSurnameCol));
			// Flags are stored as integers and only 1 reads as true, matching the 1 or 0 written
			// by storePassenger.
			passenger.setHasOnlyFirstName(cursor.getInt(hasOnlyFirstNameCol) == 1);
			passenger.getIdentificationCard().setDocumentType(cursor.getString(documentTypeCol));
			passenger.getIdentificationCard().setReferenceNumber(cursor.getString(documentNumberCol));
			// Dates are stored as seconds since the epoch
			Date expirationDate = new Date();
			// Seconds are scaled to the milliseconds Date expects, so a stored 86400 becomes
			// 86400000 ms.
			expirationDate.setTime(cursor.getLong(documentLimitCol) * 1000L);
			passenger.getIdentificationCard().setExpirationDate(expirationDate);
			passenger.setGender(cursor.getString(genderCol));
			Date birthDate = new Date();
			birthDate.setTime(cursor.getLong(birthDateCol) * 1000L);
			passenger.setBirthDate(birthDate);
			passenger.setNationality(cursor.getString(nationalityCol));
			passenger.setResidentZone(cursor.getString(residentZoneCol));
			passenger.setMunicipality(cursor.getString(municipalityCol));
			passenger.setHasExtendedFamilyAdvantage(cursor.getInt(hasExtendedFamilyCol) == 1);
			passenger.setExtendedFamilyDocument(cursor.getString(extendedFamilyDocumentCol));

			// The type is set only on passengers that pass the range check; the others are
			// dropped, not returned untyped.
			if(type.isInRange(birthDate)) {
				passenger.setType(type);
				passengers.add(passenger);
			}

			cursor.moveToNext();
		}
		cursor.close();

		// Order comes from Passenger's compareTo.
		Collections.sort(passengers);
		return passengers;
	}

	/**
	 * Writes one passenger as a single row, wrapped in a one-element list because storeRecords
	 * takes a list. The expiration date and birth date must be non-null, since getTime is called
	 * on both.
	 */
	public static void storePassenger(Passenger passenger) {
		List<ContentValues> values = new ArrayList<>();
		ContentValues value = new ContentValues();
		value.put(Fields.NAME, passenger.getName());
		value.put(Fields.FIRST_SURNAME, passenger.getFirstSurname());
		value.put(Fields.SECOND_SURNAME, passenger.getSecondSurname());
		value.put(Fields.HAS_ONLY_FIRST_NAME, passenger.hasOnlyFirstName() ? 1 : 0);
		value.put(Fields.DOCUMENT_TYPE, passenger.getIdentificationCard().getDocumentType());
		value.put(Fields.DOCUMENT_NUMBER, passenger.getIdentificationCard().getReferenceNumber());
		// Integer division drops the milliseconds: 1500 ms is stored as 1 and read back by
		// getPassengers as 1000 ms.
		value.put(Fields.DOCUMENT_LIMIT, passenger.getIdentificationCard().getExpirationDate().getTime() / 1000);
		value.put(Fields.GENDER, passenger.getGender());
		value.put(Fields.BIRTH_DATE, passenger.getBirthDate().getTime() / 1000);
		value.put(Fields.NATIONALITY, passenger.getNationality());
		value.put(Fields.RESIDENT_ZONE, passenger.getResidentZone());
		value.put(Fields.MUNICIPALITY, passenger.getMunicipality());
		value.put(Fields.HAS_EXTENDED_FAMILY, passenger.hasExtendedFamilyAdvantage() ? 1 : 0);
		value.put(Fields.EXTENDED_FAMILY_DOCUMENT, passenger.getExtendedFamilyDocument());
		values.add(value);

		DatabaseManager manager = DatabaseManager.manager();
		manager.storeRecords(values, Tables.PASSENGERS);
	}

	/**
	 * Returns stored vehicles of the given category whose length equals length and whose stored
	 * height equals the category's minimum height, sorted. Only the category code is matched in
	 * SQL. The other two checks are exact float comparisons in Java, so 4.5f matches a stored 4.5
	 * but not 4.49.
	 */
	public static List<Vehicle> getVehicles(Vehicle.Category category , float length) {
		DatabaseManager manager = DatabaseManager.manager();
		String query = "SELECT * FROM " + Tables.VEHICLES + " WHERE " + Fields.CATEGORY + "=?";
		SQLiteCursor cursor = (SQLiteCursor) manager.getReadableDatabase().rawQuery(query,
				new String[]{String.valueOf(category.getCode())});

		List<Vehicle> vehicles = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int registrationNumberCol = cursor.getColumnIndex(Fields.REGISTRATION_NUMBER);
			int categoryCol = cursor.getColumnIndex(Fields.CATEGORY);
			int brandCol = cursor.getColumnIndex(Fields.BRAND);
			int modelCol = cursor.getColumnIndex(Fields.MODEL);
			int lengthCol = cursor.getColumnIndex(Fields.LENGTH);
			int weightCol = cursor.getColumnIndex(Fields.WEIGHT);
			int heightCol = cursor.getColumnIndex(Fields.HEIGHT);

			Vehicle vehicle = new Vehicle();
			vehicle.setRegistrationNumber(cursor.getString(registrationNumberCol));
			// Each vehicle gets a Category built from the requested one, and its minimum height is
			// then set from the row's height column.
			vehicle.setCategory(new Vehicle.Category(category));
			vehicle.setBrand(cursor.getString(brandCol));
			vehicle.setModel(cursor.getString(modelCol));
			vehicle.setLength(cursor.getFloat(lengthCol));
			vehicle.setWeight(cursor.getInt(weightCol));
			vehicle.getCategory().setMinHeight(cursor.getFloat(heightCol));
			if(vehicle.getLength() == length && vehicle.getCategory().getMinHeight() == category.getMinHeight()) {
				vehicles.add(vehicle);
			}

			cursor.moveToNext();
		}
		cursor.close();

		Collections.sort(vehicles);
		return vehicles;
	}

	/**
	 * Writes one vehicle as a single row. The category is stored as its code, matching the bound
	 * parameter in getVehicles. The height column holds the category's minimum height, which
	 * getVehicles reads back into the category.
	 */
	public static void storeVehicle(Vehicle vehicle) {
		List<ContentValues> values = new ArrayList<>();
		ContentValues value = new ContentValues();
		value.put(Fields.REGISTRATION_NUMBER, vehicle.getRegistrationNumber());
		value.put(Fields.CATEGORY, vehicle.getCategory().getCode());
		value.put(Fields.BRAND, vehicle.getBrand());
		value.put(Fields.MODEL, vehicle.getModel());
		value.put(Fields.LENGTH, vehicle.getLength());
		value.put(Fields.WEIGHT, vehicle.getWeight());
		value.put(Fields.HEIGHT, vehicle.getCategory().getMinHeight());
		values.add(value);

		DatabaseManager manager = DatabaseManager.manager();
		manager.storeRecords(values, Tables.VEHICLES);
	}

}
