/*
 * Copies a given database file over the app's database path and opens it through DatabaseHelper so
 * any upgrade runs. It then prints the resulting version, each table's CREATE statement and every
 * chat_list row. Without the property it opens whatever database exists, or creates a fresh one.
 */
package example;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import db.DatabaseHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the app's database as the app does: run by the README's start command, with -Ddb=FILE for
 * an older install's database file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseExample {
	@Test
	public void open() throws Exception {
		Context context=RuntimeEnvironment.getApplication();
		String file=System.getProperty("db");
		if(file!=null && !file.isEmpty()){
			File target=context.getDatabasePath("chat_database");
			// The databases directory may not exist before the first open, and the copy needs it.
			target.getParentFile().mkdirs();
			Files.copy(new File(file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase db=new DatabaseHelper(context).getWritableDatabase();
		System.out.println("version: "+db.getVersion());
		// android_metadata and sqlite_sequence are SQLite and Android bookkeeping, not app tables.
		try(Cursor tables=db.rawQuery("SELECT sql FROM sqlite_master WHERE type=? AND name NOT IN (?, ?) ORDER BY name", new String[]{"table", "android_metadata", "sqlite_sequence"})){
			while(tables.moveToNext()){
				System.out.println(tables.getString(0));
			}
		}
		// Ordering by _id keeps the printed rows in a stable order.
		try(Cursor rows=db.query("chat_list", null, null, null, null, null, "_id")){
			while(rows.moveToNext()){
				StringBuilder row=new StringBuilder("chat_list row:");
				for(int i=0; i<rows.getColumnCount(); i++){
					row.append(' ').append(rows.getColumnName(i)).append('=').append(rows.getString(i));
				}
				System.out.println(row);
			}
		}
		db.close();
	}
}
