/*
 * Checks through Robolectric that DatabaseHelper creates version 38 on a fresh install and brings
 * older installs to the same schema. Each upgrade test first opens a fresh database. It then uses
 * older() to insert chat rows, strip the tables and columns an earlier version lacked, and lower
 * the stored version, so the next open runs the upgrade. Results are compared as pipe-joined
 * strings built by query().
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Each entry is a table name and its expected column count, in the order the fresh-install
	 * test rebuilds them.
	 */
	private static final String TABLES="chat_list=11 cars_list=20 hotlines_list=5 hotline_helper=4 service_history_db=8 user_details=23 locatios_db=9 psf_table=2 service_booking_table=4";
	/**
	 * Removes the two chat_list columns the upgrade should add back, including the stamp it fills
	 * in.
	 */
	private static final String CHAT_COLUMNS="ALTER TABLE chat_list DROP COLUMN city_name;ALTER TABLE chat_list DROP COLUMN sending_started_at;";
	/**
	 * Versions 30 and 34 keep only chat_list, so the upgrade must create every other table.
	 */
	private static final String V34="DROP TABLE cars_list;DROP TABLE hotlines_list;DROP TABLE hotline_helper;DROP TABLE service_history_db;DROP TABLE user_details;DROP TABLE locatios_db;DROP TABLE psf_table;DROP TABLE service_booking_table;";
	private static final String V37="ALTER TABLE user_details DROP COLUMN payment_changeset;ALTER TABLE locatios_db DROP COLUMN loc_id;";
	/**
	 * Each earlier version repeats the later versions' removals and adds its own, so V35 strips
	 * the most.
	 */
	private static final String V36=V37+"ALTER TABLE hotline_helper DROP COLUMN log_count;DROP TABLE service_booking_table;";
	private static final String V35=V36+"ALTER TABLE user_details DROP COLUMN last_pos;ALTER TABLE user_details DROP COLUMN car_change_set;";
	/**
	 * Earlier than any real run, so a row stamped after the test started must have been restamped.
	 */
	private static final String OLD_STAMP="2000-01-01 00:00:00";
	private final Context context=RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallCreatesNineTablesAtVersion38(){
		SQLiteDatabase db=open();
		assertEquals(38, db.getVersion());
		List<String> tables=new ArrayList<>();
		for(String table : TABLES.split(" ")){
			String name=table.split("=")[0];
			tables.add(name+"="+query(db, "SELECT name FROM pragma_table_info(?)", name).size());
		}
		assertEquals(TABLES, String.join(" ", tables));
	}

	@Test
	public void upgradeKeepsChatRowsAndStampsThemWithUpgradeTime(){
		String before=ChatDataSource.getCurrentServerTime();
		older(35, CHAT_COLUMNS+V35, "hello", "bye");
		SQLiteDatabase db=open();
		String after=ChatDataSource.getCurrentServerTime();
		assertEquals(38, db.getVersion());
		List<String> rows=query(db, "SELECT message, sending_started_at FROM chat_list ORDER BY _id");
		assertEquals(2, rows.size());
		for(int i=0; i<2; i++){
			String[] row=rows.get(i).split("\\|");
			assertEquals(i==0 ? "hello" : "bye", row[0]);
			// String comparison works because both stamps share the fixed-width form; for example
			// 2000-01-01 00:00:00 sorts before any current stamp.
			assertTrue(row[1], row[1].compareTo(before)>=0 && row[1].compareTo(after)<=0);
		}
	}

	@Test
	public void olderVersionsEndWithTheColumnsOfAFreshInstall(){
		SQLiteDatabase db=open();
		String fresh=columns(db);
		db.close();
		// Deleting the file makes each older() call start from a fresh create.
		context.deleteDatabase("chat_database");
		int[] versions={30, 34, 35, 36, 37};
		String[] schemas={V34, V34, V35, V36, V37};
		for(int i=0; i<versions.length; i++){
			int version=versions[i];
			older(version, CHAT_COLUMNS+schemas[i], "hi");
			db=open();
			assertEquals("from "+version, fresh, columns(db));
			db.close();
			context.deleteDatabase("chat_database");
		}
	}

	@Test
	public void existingChatColumnIsLoggedAndTheUpgradeGoesOn(){
		String before=ChatDataSource.getCurrentServerTime();
		// Only city_name is dropped, so sending_started_at already exists when the upgrade tries
		// to add it.
		older(37, V37+"ALTER TABLE chat_list DROP COLUMN city_name;", "kept");
		SQLiteDatabase db=open();
		// The added city_name is NULL, which query() prints as empty, and the row is still
		// restamped.
		assertEquals("[kept|]", query(db, "SELECT message, city_name FROM chat_list WHERE sending_started_at>=?", before).toString());
		boolean logged=false;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("DatabaseHelper")){
			logged|=item.type==Log.ERROR && item.msg.contains("sending_started_at");
		}
		assertTrue(logged);
	}

	private SQLiteDatabase open(){
		return new DatabaseHelper(context).getWritableDatabase();
	}

	/**
	 * Leaves the database as an install at the given version would: fresh tables with chat rows
	 * stamped long ago, then the given SQL.
	 */
	private void older(int version, String sql, String... messages){
		SQLiteDatabase db=open();
		for(String message : messages){
			db.execSQL("INSERT INTO chat_list (message, sending_started_at) VALUES (?, ?)", new Object[]{message, OLD_STAMP});
		}
		for(String statement : sql.split(";")){
			db.execSQL(statement);
		}
		db.setVersion(version);
		db.close();
	}

	private static String columns(SQLiteDatabase db){
		// A sorted set makes the result independent of creation order, and type, default and key
		// flag catch differences a name would miss.
		TreeSet<String> columns=new TreeSet<>();
		for(String table : query(db, "SELECT name FROM sqlite_master WHERE type=?", "table")){
			for(String column : query(db, "SELECT name, type, dflt_value, pk FROM pragma_table_info(?)", table)){
				columns.add(table+"."+column);
			}
		}
		return columns.toString();
	}

	private static List<String> query(SQLiteDatabase db, String sql, String... args){
		List<String> rows=new ArrayList<>();
		try(Cursor cursor=db.rawQuery(sql, args)){
			while(cursor.moveToNext()){
				List<String> values=new ArrayList<>();
				for(int i=0; i<cursor.getColumnCount(); i++){
					// NULL becomes an empty string, so it cannot be told apart from empty text.
					values.add(cursor.getType(i)==Cursor.FIELD_TYPE_NULL ? "" : cursor.getString(i));
				}
				rows.add(String.join("|", values));
			}
		}
		return rows;
	}
}
