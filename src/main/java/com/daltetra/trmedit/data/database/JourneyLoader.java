/*
 * Loads routes and their advantages from two SQLite tables through DatabaseManager and keeps lists
 * of them in a static in-memory cache. getRoute builds one Route from the row for an origin and
 * destination pair, adding port names and the time difference from CommonDataLoader and advantages
 * from a second query. getRoutesInArea lists a zone's pairs and builds each one through getRoute.
 * storeReturnRoutesInArea builds routes from JSON pairs and caches those in the requested zone for
 * getReturnRoutesInArea to return. initialize must run first, since the cache is created there.
 */
package com.daltetra.trmedit.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JourneyLoader {

	private class Tables {
		private static final String JOURNEY_ROUTES = "JourneyRoutes";
		private static final String JOURNEY_ADVANTAGES = "JourneyAdvantages";
	}

	/**
	 * Zone codes compared with the zone column; callers pass them as the area argument of the area
	 * methods.
	 */
	public class Areas {
		public static final String SOUTHERN_STRAIT = "ZOESTREC";
		public static final String MEDITERRANEAN = "ZOMEDITE";
		public static final String CANARY_ISLANDS = "ZOCANARI";
	}

	private class Fields {
		private static final String ORIGIN = "origin";
		private static final String DESTINATION = "destination";
		private static final String ZONE = "zone";
		private static final String MIN_AGE = "min_age";
		private static final String MAX_AGE = "max_age";
		private static final String DESCRIPTION = "description";
		private static final String TITLE_MIGRATION_MESSAGE = "title_migration_message";
		private static final String MIGRATION_MESSAGE = "migration_message";
		private static final String MIGRATION_MESSAGE_LINK = "migration_message_link";
		private static final String MIGRATION_DATE = "migration_date";
		private static final String BUTTON_ACEPT = "button_acept";
		private static final String BUTTON_CANCEL = "button_cancel";
		private static final String ADVANTAGE = "advantage";
	}

	/**
	 * Holds route lists keyed either by an area code or by a description, a dash and an area; both
	 * kinds of key share one map.
	 */
	private static class Cache {
		public Map<String, List<Route>> routes = new HashMap<>();
	}

	/**
	 * Null until initialize runs, so the cache-reading methods throw NullPointerException if
	 * called before it.
	 */
	private static Cache cache;

	public static void initialize(Context context) {
		DatabaseManager.initialize(context);
		cache = new Cache();
	}

	/**
	 * Returns the route for the pair, or null when no row matches; if several rows match, each
	 * builds a new Route and the last one is returned. Each matching row costs a second query for
	 * advantages.
	 */
	public static Route getRoute(String origin, String destination) {
		DatabaseManager manager = DatabaseManager.manager();
		SQLiteDatabase db = manager.getReadableDatabase();
		SQLiteCursor cursor = (SQLiteCursor) db.query(Tables.JOURNEY_ROUTES, null, Fields.ORIGIN + "=? AND " + Fields.DESTINATION + "=?",
				new String[] {origin, destination}, null, null, null);

		Route route = null;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int originCol = cursor.getColumnIndex(Fields.ORIGIN);
			int destinationCol = cursor.getColumnIndex(Fields.DESTINATION);
			int zoneCol = cursor.getColumnIndex(Fields.ZONE);
			int minAgeCol 	= cursor.getColumnIndex(Fields.MIN_AGE);
			int maxAgeCol 	= cursor.getColumnIndex(Fields.MAX_AGE);
			int descriptionCol = cursor.getColumnIndex(Fields.DESCRIPTION);
			int titlemigrationMessageCol = cursor.getColumnIndex(Fields.TITLE_MIGRATION_MESSAGE);
			int migrationMessageCol = cursor.getColumnIndex(Fields.MIGRATION_MESSAGE);
			int migrationMessageLinkCol = cursor.getColumnIndex(Fields.MIGRATION_MESSAGE_LINK);
			int migrationDateCol = cursor.getColumnIndex(Fields.MIGRATION_DATE);
			int buttonAceptCol = cursor.getColumnIndex(Fields.BUTTON_ACEPT);
			int buttonCancelCol = cursor.getColumnIndex(Fields.BUTTON_CANCEL);

			route = new Route(cursor.getString(originCol), cursor.getString(destinationCol));
			route.setZone(cursor.getString(zoneCol));
			route.setBabyAgeLimit(cursor.getInt(minAgeCol));
			route.setChildAgeLimit(cursor.getInt(maxAgeCol));
			route.setDescription(cursor.getString(descriptionCol));
			route.setOriginName(CommonDataLoader.getPortName(route.getOrigin()));
			route.setDestinationName(CommonDataLoader.getPortName(route.getDestination()));
			route.setTitleMigrationMessage(cursor.getString(titlemigrationMessageCol));
			route.setMigrationMessage(cursor.getString(migrationMessageCol));
			route.setMigrationMessageLink(cursor.getString(migrationMessageLinkCol));
			route.setMigrationDate(cursor.getString(migrationDateCol));
			route.setButtonAcept(cursor.getString(buttonAceptCol));
			route.setButtonCancel(cursor.getString(buttonCancelCol));


			// The difference is origin GMT minus destination GMT, so ports at 1 and 0 give 1 and
			// the reverse pair gives -1.
			route.setGMTDifference(CommonDataLoader.getPortGMT(route.getOrigin()) - CommonDataLoader.getPortGMT(route.getDestination()));

			// Advantages are matched by the pair read from the row, and each matching advantage
			// row adds one entry.
			SQLiteCursor advantageCursor = (SQLiteCursor) db.query(Tables.JOURNEY_ADVANTAGES, new String[] { Fields.ADVANTAGE},
					Fields.ORIGIN + "=? AND " + Fields.DESTINATION + "=?", new String[]{route.getOrigin(), route.getDestination()}, null, null, null);
			advantageCursor.moveToFirst();
			while (!advantageCursor.isAfterLast()) {
				int advantageCol = advantageCursor.getColumnIndex(Fields.ADVANTAGE);
				route.addAdvantage(advantageCursor.getString(advantageCol));
				advantageCursor.moveToNext();
			}
			advantageCursor.close();

			cursor.moveToNext();
		}
		cursor.close();

		return route;
	}

	/**
	 * Returns the sorted routes of a zone, querying the database only on the first call for that
	 * zone. Empty results are not cached, so a zone with no routes is queried again on every call.
	 * The cached list itself is returned, so changes a caller makes to it show up in later calls.
	 */
	public static List<Route> getRoutesInArea(String area) {
		List<Route> routes = cache.routes.get(area);

		if (routes == null) {
			routes = new ArrayList<>();
			DatabaseManager manager = DatabaseManager.manager();
			SQLiteCursor cursor = (SQLiteCursor) manager.getReadableDatabase().query(Tables.JOURNEY_ROUTES,
					new String[]{Fields.ORIGIN, Fields.DESTINATION}, Fields.ZONE + "=?", new String[]{area}, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int originCol = cursor.getColumnIndex(Fields.ORIGIN);
				int destinationCol = cursor.getColumnIndex(Fields.DESTINATION);

				// Each pair triggers a full getRoute lookup, including its advantages query.
				routes.add(getRoute(cursor.getString(originCol), cursor.getString(destinationCol)));

				cursor.moveToNext();
			}
			cursor.close();

			Collections.sort(routes);

			if (!CollectionUtils.isEmpty(routes)) {
				cache.routes.put(area, routes);
			}
		}
		return routes;
	}


	/**
	 * Returns only what storeReturnRoutesInArea cached for the same description and area, or null
	 * when nothing was stored under that key.
	 */
	public static List<Route> getReturnRoutesInArea(Route originalRoute, String area) {
		String cacheKey = originalRoute.getDescription() + "-" + area;
		return cache.routes.get(cacheKey);
	}

	/**
	 * Builds a route for each JSON pair, keeps the ones found whose zone equals area, sorts them
	 * and caches the list under the description-area key. An empty result leaves any earlier entry
	 * for that key in place.
	 */
	public static void storeReturnRoutesInArea(Route originalRoute, String area, List<JSONObject> returnRoutes) {
		String cacheKey = originalRoute.getDescription() + "-" + area;
		List<Route> routes = new ArrayList<>();

		for (JSONObject routeObject : returnRoutes) {
			Route route = JourneyLoader.getRoute(routeObject.optString("originField"),
					routeObject.optString("destinationField"));
			if (route != null && route.getZone().equals(area))
				routes.add(route);
		}

		Collections.sort(routes);

		if (!CollectionUtils.isEmpty(routes)) {
			cache.routes.put(cacheKey, routes);
		}
	}

}
