/*
 * Reads and writes the app's reference data in a local SQLite database reached through
 * DatabaseManager.manager(): vehicle categories, advantages, document types, phone prefixes,
 * countries, genders, ships, ports, municipalities, tariffs, accommodations and tariff
 * restrictions. Most readers join an entity table with the shared Descriptions table on id,
 * filtered by table_name and language, and turn each cursor row into a model object. Each writer
 * deletes the old rows of its table and inserts the new ones, often with ids equal to their list
 * position plus a matching Descriptions row. Each writer then records the given md5 under the
 * given code through storeCacheEntry, which getMD5Cache reads back. Overloads without a language
 * argument take it from Settings.getLanguageCode().
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Prefix;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonDataLoader
{
    /**
     * Hands the application context to DatabaseManager; every query and write below goes through
     * DatabaseManager.manager().
     */
    public static void initialize( Context applicationContext )
    { DatabaseManager.initialize( applicationContext ); }
    
    /**
     * Uses the current language from Settings; every overload below that omits languageCode
     * follows the same pattern.
     */
    public static List< Vehicle.Category > getVehicleCategories()
    { return getVehicleCategories( Settings.getLanguageCode() ); }
    
    /**
     * Builds the Vehicles/Descriptions join with getQuery and binds languageCode to its single
     * placeholder. String.valueOf turns a null language into the text "null", which then matches
     * only rows stored with that text. Rows come back in the database's order.
     */
    public static List< Vehicle.Category > getVehicleCategories( String languageCode )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	// The id column is qualified because both Vehicles and Descriptions have an id, which SQLite
	// would reject as ambiguous; the loop reads it back by the plain name id.
	String query = getQuery( new String[]{ "Vehicles.id", Fields.CODE, Fields.MIN_LENGTH, Fields.MAX_LENGTH, Fields.MIN_HEIGHT, Fields.DESCRIPTION },
				 Tables.VEHICLES );
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( query, new String[]{ String.valueOf( languageCode ) } );
	List< Vehicle.Category > result = new ArrayList<>();
	// On an empty result isAfterLast is true at once, so the loop is skipped and an empty list is
	// returned; the readers below rely on the same behaviour.
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int idColumn = cursor.getColumnIndex( "id" );
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int minLengthCol = cursor.getColumnIndex( Fields.MIN_LENGTH );
	    int maxLengthCol = cursor.getColumnIndex( Fields.MAX_LENGTH );
	    int minHeightCol = cursor.getColumnIndex( Fields.MIN_HEIGHT );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    Vehicle.Category category = new Vehicle.Category();
	    category.setId( cursor.getInt( idColumn ) );
	    category.setCode( cursor.getString( codeColumn ) );
	    category.setDescription( cursor.getString( descriptionColumn ) );
	    category.setMinLength( cursor.getFloat( minLengthCol ) );
	    category.setMaxLength( cursor.getFloat( maxLengthCol ) );
	    category.setMinHeight( cursor.getFloat( minHeightCol ) );
	    // M4 and BUS categories are left out of the list.
	    if( !category.getCode().equals( "M4" ) && !category.getCode().equals( "BUS" ) )
	    { result.add( category ); }
	    cursor.moveToNext();
	}
	// Every reader in this class closes its cursor like this before returning normally.
	cursor.close();
	return result;
    }
    
    public static Vehicle.Category getVehicleCategory( String code, float minHeight )
    { return getVehicleCategory( Settings.getLanguageCode(), code, minHeight ); }
    
    /**
     * Narrows by language and code in SQL, then keeps only rows whose minHeight equals the given
     * value, so the height test picks among rows that share the code. Returns null when no row
     * matches; when several match, the last one's values overwrite the earlier ones. Example: for
     * rows with minHeight 0.0 and 1.9, a request for 1.9 keeps only the second.
     */
    public static Vehicle.Category getVehicleCategory( String languageCode, String code, float minHeight )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	String query = "SELECT Vehicles.id,code,minLength,minHeight,maxLength," + Fields.DESCRIPTION +
		       " FROM Vehicles INNER JOIN Descriptions ON Vehicles.id=Descriptions.id" +
		       " WHERE Descriptions.table_name=\"Vehicles\" AND Descriptions.language=? AND " +
		       "Vehicles.code=?";
	// Two placeholders, bound in order: language first, then code.
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( query, new String[]{ String.valueOf( languageCode ), String.valueOf( code ) } );
	Vehicle.Category category = null;
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int idColumn = cursor.getColumnIndex( "id" );
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    int lengthColumn = cursor.getColumnIndex( Fields.MIN_LENGTH );
	    int maxLengthColumn = cursor.getColumnIndex( Fields.MAX_LENGTH );
	    int heightColumn = cursor.getColumnIndex( Fields.MIN_HEIGHT );
	    // The comparison is exact, so a caller must pass the same float that getFloat reads back
	    // for the row, such as the minHeight of a Category obtained from getVehicleCategories.
	    if( cursor.getFloat( heightColumn ) == minHeight )
	    {
		// category stays null until a row passes the height test, so null is the result when
		// nothing matches.
		if( category == null )
		{ category = new Vehicle.Category(); }
		category.setId( cursor.getInt( idColumn ) );
		category.setCode( cursor.getString( codeColumn ) );
		category.setDescription( cursor.getString( descriptionColumn ) );
		category.setMinLength( cursor.getFloat( lengthColumn ) );
		category.setMaxLength( cursor.getFloat( maxLengthColumn ) );
		category.setMinHeight( cursor.getFloat( heightColumn ) );
	    }
	    cursor.moveToNext();
	}
	cursor.close();
	return category;
    }
    
    public static Map< String, Group< Advantage > > getAdvantages( Route route )
    { return CommonDataLoader.getAdvantages( Settings.getLanguageCode(), route ); }
    
    /**
     * Loads every advantage in languageCode, then keeps those whose code appears in
     * route.getAdvantages() and groups them by type into a map keyed by type, with each Group
     * named after its key. route must not be null, since its list is read directly. Example: route
     * codes ["A","B"] with A and B both of type "Resident" give one entry "Resident" whose group
     * holds both, in the order the advantages came from the database.
     */
    public static Map< String, Group< Advantage > > getAdvantages( String languageCode, Route route )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT Advantages.id,type,code," +
							  Fields.DESCRIPTION +
							  " FROM Advantages INNER JOIN Descriptions ON" +
							  " Advantages.id=Descriptions.id WHERE" +
							  " Descriptions.table_name=\"Advantages\" AND " +
							  "Descriptions.language=?",
							  new String[]{ String.valueOf( languageCode ) } );
	List< Advantage > advantages = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int idColumn = cursor.getColumnIndex( "id" );
	    int typeColumn = cursor.getColumnIndex( Fields.TYPE );
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    Advantage advantage = new Advantage( cursor.getString( codeColumn ) );
	    advantage.setId( cursor.getInt( idColumn ) );
	    advantage.setType( cursor.getString( typeColumn ) );
	    advantage.setDescription( cursor.getString( descriptionColumn ) );
	    advantages.add( advantage );
	    cursor.moveToNext();
	}
	cursor.close();
	Map< String, Group< Advantage > > groups = new HashMap<>();
	// A route without an advantage list yields an empty map, not null.
	if( route.getAdvantages() != null )
	{
	    for( Advantage advantage : advantages )
	    {
		// A code listed twice in the route adds the same advantage to its group twice, because
		// every match is added.
		for( String code : route.getAdvantages() )
		{
		    if( advantage.getCode().equals( code ) )
		    {
			// The group is fetched or created for each match; put writes the same object back, so
			// repeating it for an existing type changes nothing.
			Group< Advantage > group = groups.get( advantage.getType() );
			if( group == null )
			{
			    group = new Group<>();
			    group.setName( advantage.getType() );
			}
			group.add( advantage );
			groups.put( advantage.getType(), group );
		    }
		}
	    }
	}
	return groups;
    }
    
    /**
     * Unlike the route overload, this one filters in SQL to type "Resident"; that value is what
     * storeAdvantages saved in the type column.
     */
    public static List< Advantage > getAdvantages( String languageCode )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT Advantages.id,type,code," +
							  Fields.DESCRIPTION + " FROM Advantages INNER " +
							  "JOIN Descriptions ON Advantages.id=Descriptions" +
							  ".id WHERE Descriptions.table_name=\"Advantages\" " +
							  "AND Descriptions.language=?" +
							  "  AND Advantages.type=\"Resident\"",
							  new String[]{ String.valueOf( languageCode ) } );
	List< Advantage > advantages = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int idColumn = cursor.getColumnIndex( "id" );
	    int typeColumn = cursor.getColumnIndex( Fields.TYPE );
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    Advantage advantage = new Advantage( cursor.getString( codeColumn ) );
	    advantage.setId( cursor.getInt( idColumn ) );
	    advantage.setType( cursor.getString( typeColumn ) );
	    advantage.setDescription( cursor.getString( descriptionColumn ) );
	    advantages.add( advantage );
	    cursor.moveToNext();
	}
	cursor.close();
	return advantages;
    }
    
    public static List< CodedItem > getDocumentTypes()
    { return getDocumentTypes( Settings.getLanguageCode() ); }
    
    /**
     * Goes through getItems, so the list is deduplicated and sorted by CodedItem's own ordering.
     */
    public static List< CodedItem > getDocumentTypes( String languageCode )
    { return getItems( Tables.DOC_TYPES, languageCode ); }
    
    
    public static List< Prefix > getPrefixs()
    { return getPrefixs( Settings.getLanguageCode() ); }
    
    /**
     * Reads every row of Prefixs with no Descriptions join, since storePrefixs writes all display
     * fields inline, including each row's own language column. Rows keep the database's order.
     */
    public static List< Prefix > getPrefixs( String languageCode )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT * FROM " + Tables.PREFIXS,
							  null );
	List< Prefix > prefixs = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int idColumn = cursor.getColumnIndex( "id" );
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int countryColumn = cursor.getColumnIndex( PrefixFields.COUNTRY_CODE );
	    int countryNCol = cursor.getColumnIndex( PrefixFields.COUNTRY_NAME );
	    int prefixColumn = cursor.getColumnIndex( PrefixFields.PREFIX );
	    int shortFormatColumn = cursor.getColumnIndex( PrefixFields.SHORT_FORMAT );
	    int displayNameColumn = cursor.getColumnIndex( PrefixFields.DISPLAY_NAME );
	    int languageColumn = cursor.getColumnIndex( PrefixFields.LANGUAGE );
	    int orderfieldColumn = cursor.getColumnIndex( PrefixFields.ORDER );
			
			/*
			 * fill the prefix object with the pulled data
			 */
	    Prefix prefix = new Prefix();
	    prefix.setId( cursor.getInt( idColumn ) );
	    prefix.setCode( cursor.getString( codeColumn ) );
	    prefix.setCountryCode( cursor.getString( countryColumn ) );
	    prefix.setCountryName( cursor.getString( countryNCol ) );
	    prefix.setPrefix( cursor.getString( prefixColumn ) );
	    prefix.setShortFormat( cursor.getString( shortFormatColumn ) );
	    prefix.setDisplayName( cursor.getString( displayNameColumn ) );
	    prefix.setLanguage( cursor.getString( languageColumn ) );
	    prefix.setOrder( cursor.getString( orderfieldColumn ) );
	    prefixs.add( prefix );
	    
	    cursor.moveToNext();
	}
	cursor.close();
	return prefixs;
    }
    
    public static List< CodedItem > getResidentZones()
    { return getResidentZones( Settings.getLanguageCode() ); }
    
    /**
     * Wraps each resident-type advantage from getAdvantages(languageCode) as a CodedItem with the
     * same code and description, keeping query order; no sorting or deduplication is applied.
     */
    public static List< CodedItem > getResidentZones( String languageCode )
    {
	List< Advantage > advantages = getAdvantages( languageCode );
	List< CodedItem > zones = new ArrayList<>();
	for( Advantage advantage : advantages )
	{
	    CodedItem zone = new CodedItem();
	    zone.setCode( advantage.getCode() );
	    zone.setDescription( advantage.getDescription() );
	    zones.add( zone );
	}
	return zones;
    }
    
    public static List< CodedItem > getCountries()
    { return getCountries( Settings.getLanguageCode() ); }
    
    /**
     * Uses getItemsUnsorted, so countries keep the order the query returns while duplicates are
     * still dropped.
     */
    public static List< CodedItem > getCountries( String languageCode )
    { return getItemsUnsorted( Tables.COUNTRIES, languageCode ); }
    
    public static List< CodedItem > getGenders()
    { return getGenders( Settings.getLanguageCode() ); }
    
    /**
     * Sorted and deduplicated through getItems.
     */
    public static List< CodedItem > getGenders( String languageCode )
    { return getItems( Tables.GENDERS, languageCode ); }
    
    /**
     * Returns a Ship carrying the upper-cased code. Name and ferry type are set only if a matching
     * row exists, and the last matching row wins. A null code throws NullPointerException at
     * toUpperCase.
     */
    public static Ship getShip( String code )
    {
	Ship ship = new Ship();
	// Upper-casing matches storeShips, which stores codes upper-cased, so lookups ignore the
	// caller's case.
	code = code.toUpperCase();
	ship.setCode( code );
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	// There is no language condition: storeShips files ship names under the language "xx", so they
	// are found whatever the current language is.
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT Ships.id,Ships.type," + Fields.DESCRIPTION +
							  " FROM Ships INNER JOIN Descriptions ON Ships.id=Descriptions" +
							  ".id WHERE Ships.code=? AND " +
							  "Descriptions.table_name=\"Ships\"", new String[]{ code } );
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    int typeColumn = cursor.getColumnIndex( Fields.TYPE );
	    ship.setName( cursor.getString( descriptionColumn ) );
	    ship.setFerryType( cursor.getString( typeColumn ) );
	    cursor.moveToNext();
	}
	cursor.close();
	return ship;
    }
    
    /**
     * A fixed list, not read from the database: codes ES, CA, EN and FR in that order, each with a
     * fixed label.
     */
    public static List< CodedItem > getMotherTongues()
    {
	List< CodedItem > values = new ArrayList<>();
	CodedItem spanish = new CodedItem();
	spanish.setCode( "ES" );
	spanish.setDescription( "Español" );
	values.add( spanish );
	CodedItem catalan = new CodedItem();
	catalan.setCode( "CA" );
	catalan.setDescription( "Català" );
	values.add( catalan );
	CodedItem english = new CodedItem();
	english.setCode( "EN" );
	english.setDescription( "English" );
	values.add( english );
	CodedItem french = new CodedItem();
	french.setCode( "FR" );
	french.setDescription( "French" );
	values.add( french );
	return values;
    }
    
    /**
     * Reads every ship code, then runs getShip once per code, so n ships cost n+1 queries. The
     * list is sorted with Ship's natural ordering, which Collections.sort requires Ship to
     * provide.
     */
    public static List< Ship > getShipList()
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	// With no selection, grouping or limit, this returns the code of every Ships row.
	SQLiteCursor cursor = (SQLiteCursor) db.query( Tables.SHIPS, new String[]{ Fields.CODE }, null, null,
						       null, null, null, null );
	List< Ship > result = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    String code = cursor.getString( cursor.getColumnIndex( Fields.CODE ) );
	    Ship ship = getShip( code );
	    if( ship != null )
	    { result.add( ship ); }
	    cursor.moveToNext();
	}
	cursor.close();
	Collections.sort( result );
	return result;
    }
    
    /**
     * Returns "" when no port has the code; with several matches, the last row's name is returned.
     */
    public static String getPortName( String code )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT name FROM Ports WHERE code=?",
							  new String[]{ String.valueOf( code ) } );
	String name = "";
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int nameColumn = cursor.getColumnIndex( "name" );
	    name = cursor.getString( nameColumn );
	    cursor.moveToNext();
	}
	cursor.close();
	return name;
    }
    
    /**
     * Returns 0 when no port has the code, which cannot be told apart from a port stored with
     * offset 0. Stored values are whole numbers because storePorts truncates them to int.
     */
    public static int getPortGMT( String code )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT gmt FROM Ports WHERE code=?",
							  new String[]{ String.valueOf( code ) } );
	int gmt = 0;
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int gmtCol = cursor.getColumnIndex( "gmt" );
	    gmt = cursor.getInt( gmtCol );
	    cursor.moveToNext();
	}
	cursor.close();
	return gmt;
    }
    
    public static List< CodedItem > getMunicipalities( String zone )
    { return getMunicipalities( zone, null ); }
    
    /**
     * Zone is always required; a non-null, non-empty code adds a second condition. Results use the
     * name column as description and are sorted by CodedItem's ordering.
     */
    public static List< CodedItem > getMunicipalities( String zone, String code )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	String query = "SELECT code,name FROM Municipalities WHERE zone=?";
	String[] args = new String[]{ String.valueOf( zone ) };
	// The argument array is rebuilt so it holds exactly one value per placeholder: zone alone
	// gives one "?", and zone plus code gives two, e.g. args {"Z1","042"} for "zone=? AND code=?".
	if( code != null && !code.isEmpty() )
	{
	    query += " AND code=?";
	    args = new String[]{ String.valueOf( zone ), code };
	}
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( query, args );
	List< CodedItem > items = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int codeCol = cursor.getColumnIndex( "code" );
	    int nameCol = cursor.getColumnIndex( "name" );
	    CodedItem item = new CodedItem();
	    item.setCode( cursor.getString( codeCol ) );
	    item.setDescription( cursor.getString( nameCol ) );
	    items.add( item );
	    cursor.moveToNext();
	}
	cursor.close();
	Collections.sort( items );
	return items;
    }
    
    /**
     * A fixed two-entry list with codes "1" and "2", not read from the database.
     */
    public static List< CodedItem > fetchLargeFamily()
    {
	List< CodedItem > values = new ArrayList<>();
	CodedItem general = new CodedItem();
	general.setCode( "1" );
	general.setDescription( "General" );
	values.add( general );
	CodedItem special = new CodedItem();
	special.setCode( "2" );
	special.setDescription( "Especial" );
	values.add( special );
	return values;
    }
    
    public static Tariff getTariff( String code )
    { return getTariff( Settings.getLanguageCode(), code ); }
    
    /**
     * Never returns null. A null code gives an empty Tariff with no code. Otherwise the code is
     * set even if no description exists for it in languageCode, and the last matching row wins.
     */
    public static Tariff getTariff( String languageCode, String code )
    {
	Tariff tariff = new Tariff();
	if( code != null )
	{
	    tariff.setCode( code );
	    SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	    SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT Tariffs.id," + Fields
		    .DESCRIPTION + " FROM Tariffs INNER JOIN Descriptions ON Tariffs.id=Descriptions" +
							      ".id WHERE Tariffs.code=? " +
							      "AND Descriptions" +
							      ".table_name=\"Tariffs\" AND " +
							      "Descriptions.language=?",
						      new String[]{ code, String.valueOf( languageCode ) } );
	    cursor.moveToFirst();
	    while( !cursor.isAfterLast() )
	    {
		int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
		tariff.setDescription( cursor.getString( descriptionColumn ) );
		cursor.moveToNext();
	    }
	    cursor.close();
	}
	return tariff;
    }
    
    public static String getAccommodationName( String code )
    { return getAccommodationName( Settings.getLanguageCode(), code ); }
    
    /**
     * Does two lookups. The first finds the AccommodationDetails id for the code (the last match,
     * or -1 if none). The second reads every AccommodationDetails description in languageCode and
     * keeps the one with that id. Returns "" for a null code or when nothing matches.
     */
    public static String getAccommodationName( String languageCode, String code )
    {
	String name = "";
	if( code != null )
	{
	    SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	    SQLiteCursor cursor = (SQLiteCursor) db.query( Tables.ACCOMMODATION_DETAILS, new
						       String[]{ "id" }, "code=?", new String[]{ code }, null, null, null );
	    cursor.moveToFirst();
	    // -1 cannot equal a stored id because storeAccommodationDetails numbers rows from 0, so a
	    // code with no detail row leaves name as "".
	    int detailId = -1;
	    while( !cursor.isAfterLast() )
	    {
		int idColumn = cursor.getColumnIndex( "id" );
		detailId = cursor.getInt( idColumn );
		cursor.moveToNext();
	    }
	    cursor.close();
	    // The id match is done in Java over all descriptions of this table and language, not in
	    // the WHERE clause.
	    cursor = (SQLiteCursor) db.query( Tables.DESCRIPTIONS, new String[]{ "id", Fields.DESCRIPTION },
					      Fields.TABLE + "=? AND " + Fields.LANGUAGE + "=?",
					      new String[]{ Tables.ACCOMMODATION_DETAILS, languageCode },
					      null, null, null );
	    cursor.moveToFirst();
	    while( !cursor.isAfterLast() )
	    {
		int idColumn = cursor.getColumnIndex( "id" );
		int id = cursor.getInt( idColumn );
		if( id == detailId )
		{
		    int nameColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
		    name = cursor.getString( nameColumn );
		}
		cursor.moveToNext();
	    }
	    cursor.close();
	}
	return name;
    }
    
    public static Tariff.Restriction getRestriction( String code )
    { return getRestriction( Settings.getLanguageCode(), code ); }
    
    /**
     * Reads name and description straight from TariffRestrictions, where storeRestrictions saves
     * them inline with their language, so no Descriptions join is needed. Codes are compared as
     * text in the form storeRestrictions saved them: a source code "007" is stored as "7", so
     * callers must pass "7". A null code gives an empty Restriction.
     */
    public static Tariff.Restriction getRestriction( String languageCode, String code )
    {
	Tariff.Restriction restriction = new Tariff.Restriction();
	if( code != null )
	{
	    restriction.setCode( code );
	    SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	    SQLiteCursor cursor = (SQLiteCursor) db.query( Tables.RESTRICTIONS, new
						       String[]{ Fields.DESCRIPTION, Fields.NAME }, Fields
								   .LANGUAGE + "=? AND " + Fields.CODE + "=?", new String[]{ languageCode, code },
						   null, null, null );
	    cursor.moveToFirst();
	    while( !cursor.isAfterLast() )
	    {
		int nameColumn = cursor.getColumnIndex( Fields.NAME );
		restriction.setName( cursor.getString( nameColumn ) );
		int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
		restriction.setDescription( cursor.getString( descriptionColumn ) );
		cursor.moveToNext();
	    }
	    cursor.close();
	}
	return restriction;
    }
    
    
    public static Map< String, String > getMD5Cache()
    { return getMD5Cache( Settings.getLanguageCode() ); }
    
    /**
     * Builds a map from each cache entry's code, held in table_name, to its md5 for one language.
     * If two rows share a code, the later row from the cursor replaces the earlier one in the map.
     * The map is empty when nothing was cached for the language.
     */
    public static Map< String, String > getMD5Cache( String language )
    {
	Map< String, String > values = new HashMap<>();
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( "SELECT table_name,md5 FROM CacheMD5 WHERE " +
							  "language=?", new String[]{ String.valueOf( language ) } );
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int tableColumn = cursor.getColumnIndex( "table_name" );
	    int md5Column = cursor.getColumnIndex( "md5" );
	    
	    String table = cursor.getString( tableColumn );
	    String md5 = cursor.getString( md5Column );
	    values.put( table, md5 );
	    cursor.moveToNext();
	}
	cursor.close();
	return values;
    }
    
    /**
     * These overloads only fill in Settings.getLanguageCode(); in each one, code becomes the cache
     * key and md5 its value.
     */
    public static void storeGenders( String code, String md5, List< JSONObject > genders )
    { storeGenders( Settings.getLanguageCode(), code, md5, genders ); }
    
    public static void storeDocumentTypes( String code, String md5, List< JSONObject > types )
    { storeDocumentTypes( Settings.getLanguageCode(), code, md5, types ); }
    
    public static void storePrefixs( String code, String md5, List< Prefix > prefixs )
    { storePrefixs( Settings.getLanguageCode(), code, md5, prefixs ); }
    
    public static void storeVehicles( String code, String md5, List< JSONObject > vehicles )
    { storeVehicles( Settings.getLanguageCode(), code, md5, vehicles ); }
    
    public static void storeCountries( String code, String md5, List< JSONObject > countries )
    { storeCountries( Settings.getLanguageCode(), code, md5, countries ); }
    
    public static void storeTariffs( String code, String md5, List< JSONObject > tariffs )
    { storeTariffs( Settings.getLanguageCode(), code, md5, tariffs ); }
    
    public static void storePayments( String code, String md5, List< JSONObject > payments )
    { storePayments( Settings.getLanguageCode(), code, md5, payments ); }
    
    public static void storePorts( String code, String md5, List< JSONObject > ports )
    { storePorts( Settings.getLanguageCode(), code, md5, ports ); }
    
    public static void storeShips( String code, String md5, List< JSONObject > ships )
    { storeShips( Settings.getLanguageCode(), code, md5, ships ); }
    
    public static void storeRoutes( String code, String md5, List< Route > routes )
    { storeRoutes( Settings.getLanguageCode(), code, md5, routes ); }
    
    public static void storeAdvantages( String code, String md5, List< JSONObject > advantages )
    { storeAdvantages( Settings.getLanguageCode(), code, md5, advantages ); }
    
    public static void storeAccommodations( String code, String md5, List< JSONObject > accommodations )
    { storeAccommodations( Settings.getLanguageCode(), code, md5, accommodations ); }
    
    public static void storeMunicipalities( String code, String md5, List< JSONObject > municipalities )
    { storeMunicipalities( Settings.getLanguageCode(), code, md5, municipalities ); }
    
    public static void storeAccommodationDetails( String code, String md5, List< JSONObject > details )
    { storeAccommodationDetails( Settings.getLanguageCode(), code, md5, details ); }
    
    public static void storeRestrictions( String code, String md5, List< JSONObject > restrictions )
    { storeRestrictions( Settings.getLanguageCode(), code, md5, restrictions ); }
    
    public static void storeGenders( String languageCode, String code, String md5, List< JSONObject > genders )
    { storeMap( Tables.GENDERS, languageCode, code, md5, genders ); }
    
    public static void storeDocumentTypes( String languageCode, String code, String md5, List< JSONObject > types )
    { storeMap( Tables.DOC_TYPES, languageCode, code, md5, types ); }
    
    /**
     * Clears all Vehicles rows and every Vehicles description in every language, then rewrites
     * them for languageCode only, so descriptions stored earlier for other languages are gone
     * after this call. Input item i gets id i in both Vehicles and Descriptions, which is how
     * getQuery's join reconnects them.
     */
    public static void storeVehicles( String languageCode, String code, String md5, List< JSONObject > vehicles )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.VEHICLES );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=" +
		    "\"" + Tables.VEHICLES + "\"" );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < vehicles.size(); i++ )
	{
	    JSONObject jsonObject = vehicles.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    // optDouble yields NaN when the key is missing or not numeric, while minHeight below goes
	    // through StringUtils.toFloat on the string form.
	    contentValues.put( Fields.MIN_LENGTH, jsonObject.optDouble( Json.MIN_LENGTH ) );
	    contentValues.put( Fields.MAX_LENGTH, jsonObject.optDouble( Json.MAX_LENGTH ) );
	    contentValues.put( Fields.MIN_HEIGHT, StringUtils.toFloat( jsonObject.optString( Json.MIN_HEIGHT ) ) );
	    values.add( contentValues );
	    storeDescription( Tables.VEHICLES, languageCode, i, jsonObject.optString( Json.DESCRIPTION ) );
	}
	// Vehicle rows are inserted together after the loop; their descriptions were already written
	// one by one by storeDescription.
	DatabaseManager.manager().storeRecords( values, Tables.VEHICLES );
	// Written last, so an exception earlier in the method leaves no new cache entry for this md5.
	storeCacheEntry( code, md5, languageCode );
    }

    /**
     * Replaces all prefixes. An entry that repeats an earlier country code and prefix pair is
     * skipped, so the first one is kept. Ids stay equal to input positions, so skipped entries
     * leave gaps: inputs ES/+34, ES/+34, FR/+33 are stored with ids 0 and 2.
     */
    public static void storePrefixs( String languageCode, String code, String md5, List< Prefix > prefixs )
    {
	/*
	 * Fill the table with the corresponding data.
	 */
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.PREFIXS );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < prefixs.size(); i++ )
	{
	    Prefix p = prefixs.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, p.getCode() );
	    contentValues.put( PrefixFields.COUNTRY_CODE, p.getCountryCode() );
	    contentValues.put( PrefixFields.COUNTRY_NAME, p.getCountryName() );
	    contentValues.put( PrefixFields.PREFIX, p.getPrefix() );
	    contentValues.put( PrefixFields.SHORT_FORMAT, p.getShortFormat() );
	    contentValues.put( PrefixFields.DISPLAY_NAME, p.getDisplayName() );
	    contentValues.put( PrefixFields.LANGUAGE, p.getLanguage() );
	    contentValues.put( PrefixFields.ORDER, p.getOrder() );
	    // Duplicates are checked only against rows already accepted in this call, since the table
	    // was emptied above.
	    if( !containsPrefix( values, p.getCountryCode(), p.getPrefix() ) )
	    { values.add( contentValues ); }
	}
	DatabaseManager.manager().storeRecords( values, Tables.PREFIXS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Searches the rows collected so far, comparing country code and then prefix with equals. A
     * collected row with a null country code, or with a matching country and a null prefix, makes
     * that equals call throw NullPointerException.
     */
    public static boolean containsPrefix( List< ContentValues > prefixs, String country, String prefix )
    {
	for( ContentValues values : prefixs )
	{
	    if( values.get( PrefixFields.COUNTRY_CODE ).equals( country ) &&
		values.get( PrefixFields.PREFIX ).equals( prefix ) )
	    { return true; }
	}
	return false;
    }
    
    /**
     * Countries use the generic storeMap layout: the code in the table and the description in
     * Descriptions.
     */
    public static void storeCountries( String languageCode, String code, String md5, List< JSONObject >
			       tariffs )
    { storeMap( Tables.COUNTRIES, languageCode, code, md5, tariffs ); }
    
    public static void storeTariffs( String languageCode, String code, String md5, List< JSONObject > tariffs )
    { storeMap( Tables.TARIFFS, languageCode, code, md5, tariffs ); }
    
    public static void storePayments( String languageCode, String code, String md5, List< JSONObject >
			      payments )
    { storeMap( Tables.PAYMENTS, languageCode, code, md5, payments ); }
    
    /**
     * Ports have no Descriptions rows; the name is stored inline, and the whole table is cleared
     * regardless of language.
     */
    public static void storePorts( String languageCode, String code, String md5, List< JSONObject > ports )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.PORTS );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < ports.size(); i++ )
	{
	    JSONObject jsonObject = ports.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    contentValues.put( Fields.NAME, jsonObject.optString( Json.NAME ) );
	    // GMT is parsed as a float, then cast to int, which truncates toward zero: "5.5" becomes 5
	    // and "-3.5" becomes -3.
	    contentValues.put( Fields.GMT, (int) StringUtils.toFloat( jsonObject.optString( Json.GMT ) ) );
	    values.add( contentValues );
	}
	DatabaseManager.manager().storeRecords( values, Tables.PORTS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Replaces all ships. Codes are upper-cased to match getShip, and names go to Descriptions
     * under the fixed language "xx", which getShip does not filter on. The cache entry still uses
     * languageCode.
     */
    public static void storeShips( String languageCode, String code, String md5, List< JSONObject > ships )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.SHIPS );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=\"" +
		    Tables.SHIPS + "\"" );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < ships.size(); i++ )
	{
	    JSONObject jsonObject = ships.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ).toUpperCase() );
	    contentValues.put( Fields.TYPE, jsonObject.optString( Json.TYPE ) );
	    values.add( contentValues );
	    storeDescription( Tables.SHIPS, "xx", i, jsonObject.optString( Json.DESCRIPTION ) );
	}
	DatabaseManager.manager().storeRecords( values, Tables.SHIPS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Replaces all routes and route advantages. Each route becomes one JourneyRoutes row with no
     * id column set, and each of its advantage codes becomes a JourneyAdvantages row keyed by
     * origin and destination. Example: a route with advantages ["A","B"] gives one route row and
     * two advantage rows; a null list gives none.
     */
    public static void storeRoutes( String languageCode, String code, String md5, List< Route >
			    routes )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.JOURNEY_ROUTES );
	db.execSQL( "DELETE FROM " + Tables.JOURNEY_ADVANTAGES );
	List< ContentValues > routeValues = new ArrayList<>();
	List< ContentValues > advantageValues = new ArrayList<>();
	for( int i = 0; i < routes.size(); i++ )
	{
	    Route route = routes.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ORIGIN, route.getOrigin() );
	    contentValues.put( Fields.DESTINATION, route.getDestination() );
	    contentValues.put( Fields.ZONE, route.getZone() );
	    contentValues.put( Fields.MIN_AGE, route.getBabyAgeLimit() );
	    contentValues.put( Fields.MAX_AGE, route.getChildAgeLimit() );
	    contentValues.put( Fields.DESCRIPTION, route.getDescription() );
	    contentValues.put( Fields.MIGRATION_DATE, route.getMigrationDate() );
	    contentValues.put( Fields.TITLE_MIGRATION_MESSAGE, route.getTitleMigrationMessage() );
	    contentValues.put( Fields.MIGRATION_MESSAGE, route.getMigrationMessage() );
	    contentValues.put( Fields.MIGRATION_MESSAGE_LINK, route.getMigrationMessageLink() );
	    contentValues.put( Fields.BUTTON_ACEPT, route.getButtonAcept() );
	    contentValues.put( Fields.BUTTON_CANCEL, route.getButtonCancel() );
	    routeValues.add( contentValues );
	    List< String > advantages = route.getAdvantages();
	    if( advantages != null )
	    {
		for( String advantage : advantages )
		{
		    ContentValues values = new ContentValues();
		    values.put( Fields.ORIGIN, route.getOrigin() );
		    values.put( Fields.DESTINATION, route.getDestination() );
		    values.put( Fields.ADVANTAGE, advantage );
		    advantageValues.add( values );
		}
	    }
	}
	DatabaseManager.manager().storeRecords( routeValues, Tables.JOURNEY_ROUTES );
	DatabaseManager.manager().storeRecords( advantageValues, Tables.JOURNEY_ADVANTAGES );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Clears Advantages and all their descriptions, then writes code and type per row with id
     * equal to position; the getAdvantages readers use that type to group or filter.
     */
    public static void storeAdvantages( String languageCode, String code, String md5, List< JSONObject >
				advantages )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.ADVANTAGES );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=" +
		    "\"" + Tables.ADVANTAGES + "\"" );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < advantages.size(); i++ )
	{
	    JSONObject jsonObject = advantages.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    contentValues.put( Fields.TYPE, jsonObject.optString( Json.SOURCE ) );
	    values.add( contentValues );
	    storeDescription( Tables.ADVANTAGES, languageCode, i, jsonObject.optString( Json.DESCRIPTION ) );
	}
	DatabaseManager.manager().storeRecords( values, Tables.ADVANTAGES );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Uses the same clear-and-rewrite pattern, with code, category, type, profile and use per row
     * and the description in Descriptions under the row's position.
     */
    public static void storeAccommodations( String languageCode, String code, String md5, List< JSONObject >
				    accommodations )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.ACCOMMODATIONS );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=" +
		    "\"" + Tables.ACCOMMODATIONS + "\"" );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < accommodations.size(); i++ )
	{
	    JSONObject jsonObject = accommodations.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    contentValues.put( Fields.CATEGORY, jsonObject.optString( Json.CATEGORY ) );
	    contentValues.put( Fields.TYPE, jsonObject.optString( Json.TYPE ) );
	    contentValues.put( Fields.PROFILE, jsonObject.optString( Json.PROFILE ) );
	    contentValues.put( Fields.USE, jsonObject.optString( Json.USE ) );
	    values.add( contentValues );
	    storeDescription( Tables.ACCOMMODATIONS, languageCode, i, jsonObject.optString( Json.DESCRIPTION ) );
	}
	DatabaseManager.manager().storeRecords( values, Tables.ACCOMMODATIONS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Municipalities have no Descriptions rows: the JSON description is stored in the name column,
     * which getMunicipalities returns as each item's description.
     */
    public static void storeMunicipalities( String languageCode, String code, String md5, List< JSONObject >
				    municipalities )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.MUNICIPALITIES );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < municipalities.size(); i++ )
	{
	    JSONObject jsonObject = municipalities.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    contentValues.put( Fields.NAME, jsonObject.optString( Json.DESCRIPTION ) );
	    contentValues.put( Fields.ZONE, jsonObject.optString( Json.ZONE ) );
	    values.add( contentValues );
	}
	DatabaseManager.manager().storeRecords( values, Tables.MUNICIPALITIES );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Only the code is stored in AccommodationDetails; the JSON name goes to Descriptions under
     * the row's position, which is the id getAccommodationName matches.
     */
    public static void storeAccommodationDetails( String languageCode, String code, String md5, List< JSONObject >
					  details )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.ACCOMMODATION_DETAILS );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=" +
		    "\"" + Tables.ACCOMMODATION_DETAILS + "\"" );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < details.size(); i++ )
	{
	    JSONObject jsonObject = details.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.ID, i );
	    contentValues.put( Fields.CODE, jsonObject.optString( Json.CODE ) );
	    values.add( contentValues );
	    storeDescription( Tables.ACCOMMODATION_DETAILS, languageCode, i, jsonObject.optString( Json.NAME )
	    );
	}
	DatabaseManager.manager().storeRecords( values, Tables.ACCOMMODATION_DETAILS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Clears restrictions for every language, then stores this language's rows with name and
     * description inline and no id. Each code is normalised through Integer, so "007" is stored as
     * "7". A missing or non-numeric code throws NumberFormatException after the delete has already
     * run.
     */
    public static void storeRestrictions( String languageCode, String code, String md5, List< JSONObject >
				  restrictions )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	db.execSQL( "DELETE FROM " + Tables.RESTRICTIONS );
	List< ContentValues > values = new ArrayList<>();
	for( int i = 0; i < restrictions.size(); i++ )
	{
	    JSONObject jsonObject = restrictions.get( i );
	    ContentValues contentValues = new ContentValues();
	    contentValues.put( Fields.LANGUAGE, languageCode );
	    contentValues.put( Fields.CODE, Integer.valueOf( jsonObject.optString( Json.CODE ) ).toString() );
	    contentValues.put( Fields.NAME, jsonObject.optString( Json.NAME ) );
	    contentValues.put( Fields.DESCRIPTION, jsonObject.optString( Json.DESCRIPTION ) );
	    values.add( contentValues );
	}
	DatabaseManager.manager().storeRecords( values, Tables.RESTRICTIONS );
	storeCacheEntry( code, md5, languageCode );
    }
    
    // The language is left as a "?" placeholder to be bound by the caller.
    private static String getQuery( String[] fields, String table )
    {
	// Fields are joined with commas, or "*" is used when fields is null. Example:
	// {"code","description"} with "Genders" gives SELECT code,description FROM Genders INNER JOIN
	// Descriptions ON Genders.id=Descriptions.id WHERE Descriptions.table_name="Genders" AND
	// Descriptions.language=?.
	String fieldsQuery = "*";
	if( fields != null )
	{
	    fieldsQuery = "";
	    String separator = "";
	    for( String field : fields )
	    {
		fieldsQuery += separator + field;
		separator = ",";
	    }
	}
	// The table name is concatenated, not bound, and serves both as the joined table and as the
	// table_name literal, so it must be one of the Tables constants.
	return "SELECT " + fieldsQuery + " FROM " + table + " INNER JOIN " + Tables
		.DESCRIPTIONS + " ON " + table + ".id=" + Tables.DESCRIPTIONS + ".id WHERE " + Tables
		.DESCRIPTIONS + ".table_name=\"" + table + "\" AND " + Tables
		.DESCRIPTIONS + ".language=?";
    }
    
    /**
     * Deduplicates with indexOf, which relies on CodedItem.equals, so a row equal to an earlier
     * one is dropped. Then it sorts by CodedItem's natural ordering.
     */
    private static List< CodedItem > getItems( String table, String languageCode )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	String query = getQuery( new String[]{ Fields.CODE, Fields.DESCRIPTION },
				 table );
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( query, new String[]{ String.valueOf( languageCode ) } );
	List< CodedItem > result = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    CodedItem item = new CodedItem();
	    item.setCode( cursor.getString( codeColumn ) );
	    item.setDescription( cursor.getString( descriptionColumn ) );
	    if( result.indexOf( item ) == -1 )
	    { result.add( item ); }
	    cursor.moveToNext();
	}
	cursor.close();
	Collections.sort( result );
	return result;
    }
    
    /**
     * Works like getItems but without the sort, so the query's row order is kept; contains applies
     * the same equals test as indexOf.
     */
    private static List< CodedItem > getItemsUnsorted( String table, String languageCode )
    {
	SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
	SQLiteCursor cursor = (SQLiteCursor) db.rawQuery( getQuery( new String[]{ Fields.CODE,
					       Fields.DESCRIPTION }, table ), new String[]{ String.valueOf( languageCode ) } );
	List< CodedItem > result = new ArrayList<>();
	cursor.moveToFirst();
	while( !cursor.isAfterLast() )
	{
	    int codeColumn = cursor.getColumnIndex( Fields.CODE );
	    int descriptionColumn = cursor.getColumnIndex( Fields.DESCRIPTION );
	    CodedItem item = new CodedItem();
	    item.setCode( cursor.getString( codeColumn ) );
	    item.setDescription( cursor.getString( descriptionColumn ) );
	    if( !result.contains( item ) )
	    { result.add( item ); }
	    cursor.moveToNext();
	}
	cursor.close();
	return result;
    }
    
    /**
     * Generic writer for tables that hold only an id and a code. It clears the table and its
     * descriptions in every language, then gives item n id n in both the table and Descriptions.
     * Example: two items become ids 0 and 1, each with its description in languageCode.
     */
    private static void storeMap( String table, String languageCode, String code, String md5, List<
							  JSONObject > values )
    {
	SQLiteDatabase db = DatabaseManager.manager().getWritableDatabase();
	// The deletes run before any insert, so if a later step throws, the old rows are already gone
	// and no new cache entry is written.
	db.execSQL( "DELETE FROM " + table );
	db.execSQL( "DELETE FROM " + Tables.DESCRIPTIONS + " WHERE " + Fields.TABLE + "=" +
		    "\"" + table + "\"" );
	List< ContentValues > records = new ArrayList<>();
	for( int position = 0; position < values.size(); position++ )
	{
	    JSONObject item = values.get( position );
	    ContentValues record = new ContentValues();
	    // position doubles as the id, so storeDescription below can use the same number.
	    record.put( Fields.ID, position );
	    record.put( Fields.CODE, item.optString( Json.CODE ) );
	    records.add( record );
	    
	    storeDescription( table, languageCode, position, item.optString( Json.DESCRIPTION ) );
	}
	DatabaseManager.manager().storeRecords( records, table );
	storeCacheEntry( code, md5, languageCode );
    }
    
    /**
     * Inserts one CacheMD5 row per call holding code in table_name, md5 and language; getMD5Cache
     * reads these back keyed by code.
     */
    private static void storeCacheEntry( String code, String md5, String languageCode )
    {
	ContentValues contentValues = new ContentValues();
	contentValues.put( Fields.TABLE, code );
	contentValues.put( Fields.MD5, md5 );
	contentValues.put( Fields.LANGUAGE, languageCode );
	DatabaseManager.manager().storeRecord( contentValues, Tables.CACHE );
    }
    
    /**
     * id must equal the position of the entity row, because the readers join Descriptions on id
     * together with table_name and language.
     */
    private static void storeDescription( String table, String languageCode, int id, String descriptionText )
    {
	ContentValues description = new ContentValues();
	description.put( Fields.TABLE, table );
	description.put( Fields.LANGUAGE, languageCode );
	description.put( Fields.ID, id );
	description.put( Fields.DESCRIPTION, descriptionText );
	DatabaseManager.manager().storeRecord( description, Tables.DESCRIPTIONS );
    }

    
    /**
     * Table names, also used as the table_name value in Descriptions, so each constant serves both
     * as the SQL table and as the description key.
     */
    private class Tables
    {
	private static final String CACHE = "CacheMD5";
	private static final String USER = "User";
	private static final String DESCRIPTIONS = "Descriptions";
	private static final String DOC_TYPES = "DocTypes";
	private static final String GENDERS = "Genders";
	private static final String COUNTRIES = "Countries";
	private static final String TARIFFS = "Tariffs";
	private static final String PAYMENTS = "Payments";
	private static final String VEHICLES = "Vehicles";
	private static final String ACCOMMODATIONS = "Accommodations";
	private static final String ACCOMMODATION_DETAILS = "AccommodationDetails";
	private static final String ADVANTAGES = "Advantages";
	private static final String SHIPS = "Ships";
	private static final String PORTS = "Ports";
	private static final String MUNICIPALITIES = "Municipalities";
	private static final String JOURNEY_ROUTES = "JourneyRoutes";
	private static final String JOURNEY_ADVANTAGES = "JourneyAdvantages";
	private static final String RESTRICTIONS = "TariffRestrictions";
	private static final String PREFIXS = "Prefixs";
    }
    
    /**
     * Column names shared across tables, including the table_name, language and md5 columns of
     * Descriptions and CacheMD5.
     */
    private class Fields
    {
	private static final String LANGUAGE = "language";
	private static final String TABLE = "table_name";
	private static final String MD5 = "md5";
	private static final String ID = "id";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String MIN_LENGTH = "minLength";
	private static final String MAX_LENGTH = "maxLength";
	private static final String MIN_HEIGHT = "minHeight";
	private static final String NAME = "name";
	private static final String CATEGORY = "category";
	private static final String TYPE = "type";
	private static final String USE = "use";
	private static final String PROFILE = "profile";
	private static final String ZONE = "zone";
	private static final String GMT = "gmt";
	private static final String ORIGIN = "origin";
	private static final String DESTINATION = "destination";
	private static final String ADVANTAGE = "advantage";
	/**
	 * Holds the route's baby age limit; MAX_AGE below holds its child age limit.
	 */
	private static final String MIN_AGE = "min_age";
	private static final String MAX_AGE = "max_age";
	private static final String MIGRATION_DATE = "migration_date";
	private static final String TITLE_MIGRATION_MESSAGE = "title_migration_message";
	private static final String MIGRATION_MESSAGE = "migration_message";
	private static final String MIGRATION_MESSAGE_LINK = "migration_message_link";
	private static final String BUTTON_ACEPT = "button_acept";
	private static final String BUTTON_CANCEL = "button_cancel";
    }
    
    private class PrefixFields
    {
	/*
	 * Column names of the Prefixs table
	 */
	private static final String COUNTRY_CODE = "countryCode";
	private static final String COUNTRY_NAME = "countryName";
	private static final String PREFIX = "prefix";
	private static final String SHORT_FORMAT = "shortFormat";
	private static final String DISPLAY_NAME = "displayName";
	/**
	 * The same column name as Fields.LANGUAGE.
	 */
	private static final String LANGUAGE = "language";
	private static final String ORDER = "orderfield";
    }
    
    /**
     * Keys read from the incoming JSON objects with optString and optDouble, which return "" or
     * NaN for a missing key instead of throwing.
     */
    private class Json
    {
	// For advantages, "sourceField" holds the advantage type.
	private static final String ZONE = "zoneField";
	private static final String SOURCE = "sourceField";
	private static final String TYPE = "typeField";
	private static final String NAME = "nameField";
	private static final String CODE = "codeField";
	private static final String DESCRIPTION = "descriptionField";
	private static final String MIN_LENGTH = "minLength";
	private static final String MAX_LENGTH = "maxLength";
	private static final String MIN_HEIGHT = "minHeightField";
	private static final String GMT = "GMT";
	private static final String CATEGORY = "categoryField";
	private static final String USE = "useField";
	private static final String PROFILE = "profileField";
    }
}
