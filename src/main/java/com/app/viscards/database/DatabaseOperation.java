/*
 * Reads and writes a SQLite database file named "viscards" that ships in the app's assets. The
 * constructor copies the asset into the app's database directory when no such file exists yet, and
 * the query methods then work on user_tbl and country_code_tbl. Every public method takes the
 * instance lock, opens a writable database through AppDb, runs one statement and closes both the
 * database and AppDb in its finally block, so no connection stays open between calls. Errors are
 * printed or dropped and the method returns normally, with whatever list it had built so far.
 */
package com.app.viscards.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.viscards.model.CodeBean;
import com.app.viscards.model.UserBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class DatabaseOperation
{
    Context context;
    AppDb appDb;
    /**
     * Guards every database method; it belongs to this instance, so it only serializes calls made
     * through the same DatabaseOperation object.
     */
    Object lock = new Object();
    public final static String COUNTRY_CODE_TBL = "country_code_tbl";

    public DatabaseOperation(Context c) {
        context = c;
        appDb = AppDb.getInstance(context);
        // Copying here means the database file is in place before any query method of this object
        // can run.
        copyDbFromAsset();
    }

    public void copyDbFromAsset() {
        File dbFile = context.getDatabasePath("viscards");
        // An existing file is never replaced, so an updated asset does not reach a device that
        // already has the database.
        if (!dbFile.exists())
            createDb(dbFile);
    }

    // this method copy db from asset
    private void createDb(File dbFile) {

        synchronized (lock) {
            // The writable database is obtained before the copy and is closed in the finally block
            // whether or not the copy succeeded.
            SQLiteDatabase db = appDb.getWritableDatabase();
            byte[] buffer = new byte[1024];
            OutputStream outStream;
            InputStream in;

            try {
                in = context.getAssets().open("viscards");
                outStream = new FileOutputStream(dbFile);

                int count;
                // Copies in 1024-byte chunks and stops as soon as read returns no bytes (-1 at end
                // of stream).
                while ((count = in.read(buffer)) > 0) {
                    outStream.write(buffer, 0, count);
                }
                in.close();
                outStream.flush();
                outStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                db.close();
                appDb.closeDB();
            }
        }
    }

    public ArrayList<CodeBean> getAllCountryCodes() {
        ArrayList<CodeBean> dobj = new ArrayList<CodeBean>();
        String selectQuery = "SELECT  * FROM " + COUNTRY_CODE_TBL;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        synchronized (lock) {
            try {
                db = appDb.getWritableDatabase();
                cursor = db.rawQuery(selectQuery, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            CodeBean dataObject = new CodeBean();
                            // Columns are read by position, name from column 0 and code from
                            // column 1, so the table's column order must stay that way.
                            dataObject.setCountryName(cursor.getString(0));
                            dataObject.setCountryCode(cursor.getString(1));
                            dobj.add(dataObject);
                        } while (cursor.moveToNext());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Rows added before the failure are kept, so an error mid-scan yields a partial
                // list rather than an empty one.
                return dobj;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                appDb.closeDB();
            }
            return dobj;
        }
    }

    public void updateImageUrl(String id,String url) {
        SQLiteDatabase db = null;
        synchronized (lock) {
            try {
                db = appDb.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("image_path",url);
                // Setting a new image also overwrites the row's creation time with the current
                // time in milliseconds; when no row has this uid nothing changes.
                values.put("_creted_d",System.currentTimeMillis());
                db.update("user_tbl", values, "uid=?", new String[]{String.valueOf(id)});
            } catch (Exception e) {
                e.printStackTrace();
                return ;

            } finally {
                db.close();
                appDb.closeDB();
            }
        }
    }

    public void updateOrInsertUser(UserBean userBean) {
        String selectQuery = "SELECT  * FROM user_tbl WHERE uid=?";
        String[] whereArgs = new String[]{String.valueOf(userBean.getUserId())};
        SQLiteDatabase db = null;
        Cursor cursor = null;
        synchronized (lock) {
            try {
                db = appDb.getWritableDatabase();
                cursor = db.rawQuery(selectQuery, whereArgs);

                // An existing row only gets its last-modified time refreshed, leaving creation
                // time and image path untouched; a new row is inserted without an image path.
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("_lastmodify_d", userBean.lastModified);
                    db.update("user_tbl", values, "uid=?", whereArgs);
                } else {

                    ContentValues values = new ContentValues();
                    values.put("uid", userBean.getUserId());
                    values.put("_creted_d", userBean.createdTime);
                    values.put("_lastmodify_d", userBean.lastModified);
                    db.insert("user_tbl", null, values);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return ;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                appDb.closeDB();
            }
        }
    }

    public Vector<UserBean> getPreviousUsers() {
        Vector<UserBean> dobj = new Vector<UserBean>();
        String selectQuery = "SELECT  * FROM user_tbl";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        synchronized (lock) {
            try {
                db = appDb.getWritableDatabase();
                cursor = db.rawQuery(selectQuery, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            UserBean dataObject = new UserBean();
                            // Columns are looked up by name here, so column order does not matter,
                            // unlike in getAllCountryCodes.
                            dataObject.setUserId(cursor.getString(cursor.getColumnIndex("uid")));
                            dataObject.createdTime=cursor.getLong(cursor.getColumnIndex("_creted_d"));
                            dataObject.lastModified = cursor.getLong(cursor.getColumnIndex("_lastmodify_d"));
                            dataObject.templateImage = cursor.getString(cursor.getColumnIndex("image_path"));
                            dobj.add(dataObject);
                        } while (cursor.moveToNext());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return dobj;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                appDb.closeDB();
            }
            return dobj;
        }
    }

    public void deleteUser(String  user_id) {
        SQLiteDatabase database = null;
        synchronized (lock) {
            try {
                database = appDb.getWritableDatabase();
                // Removes every row with this uid; the method returns normally whether a row
                // matched or an exception occurred.
                database.delete("user_tbl", "uid=?", new String[]{String.valueOf(user_id)});

            } catch (Exception e) {
                return ;
            } finally {
                database.close();
                appDb.closeDB();
            }
        }
    }
}
