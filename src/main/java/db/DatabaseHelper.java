/*
 * Defines the SQLite schema for a local store of chat messages, cars, service history, hotlines,
 * user settings, locations, ratings and bookings, and brings older stored databases up to version
 * 38. SQLiteOpenHelper calls onCreate when no database file exists, running each CREATE TABLE
 * string, and calls onUpgrade when the stored version is lower than DB_VERSION. The upgrade path
 * reuses the same CREATE strings, so each table's definition lives in one field for both routes.
 * Changes to chat_list are applied after the switch, whatever the old version.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DB_NAME="chat_database";
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version as
	 * oldVersion, so databases already at 38 get a new change only if a case for 38 is added to
	 * the switch.
	 */
	private static final int DB_VERSION=38;
	private SQLiteDatabase database;
	/**
	 * The two columns that onUpgrade adds after the switch, sending_started_at and city_name, are
	 * already in this string, so fresh and upgraded databases end with the same chat_list columns.
	 */
	private static final String createChatTable="CREATE TABLE chat_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_msg_id INTEGER DEFAULT -1, message TEXT, sender INTEGER, receiver INTEGER, type INTEGER, city_name VARCHAR(100) DEFAULT '', read_flag INTEGER DEFAULT 0, delivery_flag INTEGER DEFAULT -2, sending_started_at TIMESTAMP, timestamp VARCHAR(20) DEFAULT '00:00, 00 Xxx 0000');";
	private static final String queryCarData="CREATE TABLE cars_list (car_id INTEGER PRIMARY KEY DEFAULT 0, reg_num TEXT DEFAULT '', model TEXT DEFAULT '', next_service_date TEXT DEFAULT '', service_provider TEXT DEFAULT '', insurance_expiry TEXT DEFAULT '', insurance_provider TEXT DEFAULT '', puc_expiry TEXT DEFAULT '', alarm_service TEXT DEFAULT '', alarm_insurance TEXT DEFAULT '', alarm_puc TEXT DEFAULT '', service_reminder_check TEXT DEFAULT '', puc_reminder_check TEXT DEFAULT '', insurance_reminder_check TEXT DEFAULT '', data_verified TEXT DEFAULT 'true', car_photo_path TEXT DEFAULT '', car_photo_attempt_path TEXT DEFAULT '', insurance_document_name TEXT DEFAULT '', owner TEXT DEFAULT '', puc_document_name TEXT DEFAULT '');";
	private static final String  createHotlineTable= "CREATE TABLE hotlines_list (hotline_id INTEGER DEFAULT 0, department_name TEXT DEFAULT '', label TEXT DEFAULT '', number TEXT DEFAULT '', change_set INTEGER DEFAULT 0 );";
	private static final String  createHotlineHelperTable = "CREATE TABLE hotline_helper (helper_hotline_id INTEGER DEFAULT 0, helper_flag INTEGER DEFAULT 0, log_count INTEGER DEFAULT 0, helper_department_name TEXT DEFAULT '');";
	private static final String  queryCarservicehistory = "CREATE TABLE service_history_db (service_car_id INTEGER DEFAULT 0, service_date TEXT DEFAULT '', work_type TEXT DEFAULT '', mileage TEXT DEFAULT '', advisor TEXT DEFAULT '', technician TEXT DEFAULT '', amount TEXT DEFAULT '', outlet TEXT DEFAULT '');";
	/**
	 * Cases 35 to 37 add some of these columns with ALTER, so a column appended here for a new
	 * version also needs an ALTER in the upgrade cases for databases created earlier.
	 */
	private static final String createOwnTable = "CREATE TABLE user_details (own_num INTEGER PRIMARY KEY DEFAULT -1, one_time_password TEXT DEFAULT '', error TEXT DEFAULT '', text TEXT DEFAULT '', last_api_check TEXT DEFAULT '', random_hour INTEGER DEFAULT 0, last_reminder_message_id INTEGER DEFAULT 0, second_check TEXT DEFAULT '', tooltips_changeset INTEGER DEFAULT 0, offers_changeset INTEGER DEFAULT 0, latest_version INTEGER DEFAULT 0, last_pos INTEGER DEFAULT 0, car_change_set INTEGER DEFAULT -1, app_update_reminded_for TEXT DEFAULT '', own_advisor_chat_city_name TEXT DEFAULT '', own_ceo_chat_city_name TEXT DEFAULT '', own_referral_code TEXT DEFAULT '', own_registration_number TEXT DEFAULT '', reward_points_total TEXT DEFAULT '', reward_changeset INTEGER DEFAULT 0, emg_name TEXT DEFAULT '', payment_changeset INTEGER DEFAULT 0, emg_number INTEGER DEFAULT 0);";
	/**
	 * The upgrade ALTERs refer to this table as locatios_db, so the name here and in those
	 * statements must stay identical.
	 */
	private static final String createLocationsTable = "CREATE TABLE locatios_db (loc_name TEXT DEFAULT '', loc_id INTEGER DEFAULT 0, loc_chat_advisor INTEGER DEFAULT 0, loc_chat_ceo INTEGER DEFAULT 0, loc_enquiry INTEGER DEFAULT 0, loc_payment INTEGER DEFAULT 0, loc_service INTEGER DEFAULT 0, loc_test_drive INTEGER DEFAULT 0, loc_change_set INTEGER DEFAULT 0 );";
	/**
	 * psf_msg_id is the primary key, so each message id can hold one rating row.
	 */
	private static final String psfQuery= "CREATE TABLE psf_table (psf_msg_id INTEGER PRIMARY KEY, psf_rate REAL DEFAULT 0);";
	/**
	 * booking_msg_id is the text primary key, so there is at most one booking row per message id.
	 */
	private static final String serviceBookingQuery= "CREATE TABLE service_booking_table (service_booking_id TEXT DEFAULT '', car_id_booked INTEGER DEFAULT 0, cancelled_flag INTEGER DEFAULT 0, booking_msg_id TEXT PRIMARY KEY DEFAULT '');";

	public DatabaseHelper(Context context){
		super(context,DB_NAME,null,DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// None of the CREATE strings declares a foreign key, so the order of these statements does
		// not matter; if one throws, the framework's transaction around onCreate leaves no tables
		// behind.
		db.execSQL(createChatTable);
		db.execSQL(queryCarData);
		db.execSQL(createHotlineTable);
		db.execSQL(createHotlineHelperTable);
		db.execSQL(queryCarservicehistory);
		db.execSQL(createOwnTable);
		db.execSQL(createLocationsTable);
		db.execSQL(psfQuery);
		db.execSQL(serviceBookingQuery);
		// System.out output goes to logcat on Android, so this only echoes the hotline statement
		// there.
		System.out.println("HOTLINE QUERY:"+createHotlineTable);
	}

	/**
	 * Old versions with no case (below 34, when only chat_list existed) take the case 34 block, then
	 * the chat_list steps below the switch.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
// The numbers are just the db_versions from which we are upgrading
		switch(oldVersion){
			// Each case ends in break, so only the block for the exact old version runs; older versions
			// with no case run this one, which creates every table except chat_list with its current
			// schema, so those tables need none of the ALTERs in the later cases.
			default:
			case 34:
				// If a statement here throws, for example because the table already exists, every
				// statement after it in this block is skipped and only the message is logged.
				try {
					db.execSQL(queryCarData);
					db.execSQL(createHotlineTable);
					db.execSQL(createHotlineHelperTable);
					db.execSQL(queryCarservicehistory);
					db.execSQL(createOwnTable);
					db.execSQL(createLocationsTable);
					db.execSQL(psfQuery);
					db.execSQL(serviceBookingQuery);
				}catch(SQLException sql){
					Log.e(TAG,sql.getMessage());
				}
			break;
			// A database stored at version 35 gets these columns and the booking table here; as in
			// the other cases, the first statement that throws ends the block.
			case 35:
				try{
					db.execSQL("ALTER TABLE user_details ADD COLUMN last_pos INTEGER DEFAULT 0 ");
					db.execSQL("ALTER TABLE user_details ADD COLUMN car_change_set INTEGER DEFAULT -1 ");
					db.execSQL("ALTER TABLE hotline_helper ADD COLUMN log_count INTEGER DEFAULT 0 ");
					db.execSQL("ALTER TABLE user_details ADD COLUMN payment_changeset INTEGER DEFAULT 0 ");
					db.execSQL("ALTER TABLE locatios_db ADD COLUMN loc_id INTEGER DEFAULT 0 ");
					db.execSQL(serviceBookingQuery);
				}catch(SQLException e){
					e.printStackTrace();
				}
			break;
			// Because every case ends in break, each one lists every change from its own version
			// up to 38; that is why cases 36 and 37 repeat a subset of case 35's statements.
			case 36:
				try{
					db.execSQL("ALTER TABLE hotline_helper ADD COLUMN log_count INTEGER DEFAULT 0 ");
					db.execSQL(serviceBookingQuery);
					db.execSQL("ALTER TABLE user_details ADD COLUMN payment_changeset INTEGER DEFAULT 0 ");
					db.execSQL("ALTER TABLE locatios_db ADD COLUMN loc_id INTEGER DEFAULT 0 ");
				}catch(SQLException e){
					e.printStackTrace();
				}
			break;
			case 37:
				try{
					db.execSQL("ALTER TABLE user_details ADD COLUMN payment_changeset INTEGER DEFAULT 0 ");
					db.execSQL("ALTER TABLE locatios_db ADD COLUMN loc_id INTEGER DEFAULT 0 ");
				}catch(SQLException e){
					e.printStackTrace();
				}
			break;
		}
		// Adds the sending_started_at column to the chat list table; fails harmlessly if it already exists
		try{
			db.execSQL("ALTER TABLE chat_list ADD COLUMN sending_started_at TIMESTAMP ");
		}catch(SQLException e){
			Log.e(TAG, "sending_started_at column exists already, I guess!\n"+e.getMessage());
		}
		// Fill sending_started_at for all existing chat rows
		ContentValues cv = new ContentValues();
		// The update has no where clause, so every existing row receives the same value on every
		// upgrade; for example, 50 stored messages all get the one time read when the upgrade
		// runs.
		cv.put("sending_started_at", ChatDataSource.getCurrentServerTime());
		db.update("chat_list", cv, null, null);
		// Adds the city_name column to the chat list table; fails harmlessly if it already exists
		try{
			// Existing rows take the empty-string default, matching the city_name default in
			// createChatTable.
			db.execSQL("ALTER TABLE chat_list ADD COLUMN city_name VARCHAR(100) DEFAULT '' ");
		}catch(SQLException e){
			Log.e(TAG, "city_name column exists already, I guess!\n"+e.getMessage());
		}
	}

}
