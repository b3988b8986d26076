/*
 * Manages note storage in a single SQLite database at version 1, and creates, lists, looks up,
 * deletes and updates rows of the notes table. Each method opens the database itself. insertNote
 * and updateNote close it afterwards, while the query methods close only their cursors. Rows are
 * read by position (0 id, 1 title, 2 content), which matches the create statement. Ids are
 * returned as strings built from the integer id.
 */
package ixrilix.ebuff.com.ixrilix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Res extends SQLiteOpenHelper {

    public Res(Context context){
        // Raising this version number makes existing installs run onUpgrade when the database is
        // next opened.
        super(context, DBConfig.DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The title is unique. SQLiteDatabase.insert returns -1 for a duplicate title instead of
        // throwing, so no row is added and insertNote returns false.
        String table = "create table " + DBConfig.NOTES_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT,title text unique,content text);";
        db.execSQL(table);
    }

    public boolean insertNote(Note note){
        String content = note.getContent();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DBConfig.NOTES_TITLE, note.getTitle());
        // A null content is stored as an empty string, so every row inserted here has text in the
        // content column.
        if(content==null){
            content="";
        }
        cv.put(DBConfig.NOTES_CONTENT, content);
        long row = db.insert(DBConfig.NOTES_TABLE, null, cv);
        Log.d("IxriLix", row == -1 ? "Note not inserted" : "Notes Inserted");
        db.close();
        return row != -1;

    }

    public ArrayList<Note> getAllNotes(){
        ArrayList<Note> notes=new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // Newest notes come first: with AUTOINCREMENT, a higher id means a later insert. An empty
        // table gives an empty list, not null.
        Cursor res = db.rawQuery("select * from " + DBConfig.NOTES_TABLE+" order by id desc",null);
        if(res.moveToFirst()){
            do{
                Note n = new Note();
                n.setId(res.getString(0));
                n.setTitle(res.getString(1));
                n.setContent(res.getString(2));
                notes.add(n);
            }while(res.moveToNext());
        }
        res.close();
        return notes;

    }

    public HashMap<String, String> getAllNoteTitles(){
        HashMap<String, String> titleMap = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor res = db.rawQuery("select id,title from " + DBConfig.NOTES_TABLE, null);
        if(res.moveToFirst()){
            do{
                // Keys are the id as a decimal string, so id 7 becomes "7". The HashMap keeps no
                // order.
                titleMap.put(""+res.getInt(0), res.getString(1));
            }while(res.moveToNext());
            Log.d("IxriLix", titleMap.toString());
        }
        res.close();
        return titleMap;

    }

    public Note getNoteById(String id){
        SQLiteDatabase db = getReadableDatabase();
        Note n=null;
        if(id==null){
            return n;
        }
        // The id is bound as a parameter. A string that matches no row leaves n as null.
        Cursor res = db.rawQuery("select * from "+DBConfig.NOTES_TABLE+ " where id=?", new String[]{id});
        if(res.moveToFirst()){
             n = new Note(""+res.getInt(0), res.getString(1));
            n.setContent(res.getString(2));
        }
        res.close();
        return n;
    }

    public Note getLatest(){
        SQLiteDatabase db = getWritableDatabase();
        // The subquery picks the largest id, so this returns the most recently inserted note that
        // still exists, or null when the table is empty.
        Cursor res = db.rawQuery("select * from "+DBConfig.NOTES_TABLE+ " where id in (select max(id) from "+DBConfig.NOTES_TABLE+");",null);
        Note n=null;
        if(res.moveToFirst()){
            n = new Note(""+res.getInt(0), res.getString(1));
            n.setContent(res.getString(2));
        }
        res.close();
        return n;
    }

    public String[] getTopNLatestIds(int n){
        String[] ids=null;
        SQLiteDatabase db = getWritableDatabase();
        // n is joined into the LIMIT clause. For n = 3 and ids 1 to 5, the result is
        // {"5","4","3"}. When there are no rows, the method returns null rather than an empty
        // array.
        Cursor res = db.rawQuery("select id from "+DBConfig.NOTES_TABLE+ " order by id desc limit "+n,null);
        if(res.moveToFirst()){
            ids = new String[res.getCount()];
            int i=0;
            do{
                ids[i++] = ""+res.getInt(0);
            }while(res.moveToNext());
        }
        res.close();
        return ids;
    }

    public boolean deleteNoteWithTitle(String title){
        SQLiteDatabase db = getWritableDatabase();
        // A null title returns false before any delete runs. Otherwise the result is true only
        // when a row matched, and since titles are unique, at most one row is removed.
        if(title==null){
            return false;
        }
        int count = db.delete(DBConfig.NOTES_TABLE, DBConfig.NOTES_TITLE + "=?", new String[]{title});
        return count > 0;
    }

    public boolean deleteNoteWithId(String id){
        SQLiteDatabase db = getWritableDatabase();
        if(id==null){
            return false;
        }
        // Returns true only when a row with this id existed and was removed.
        int count = db.delete(DBConfig.NOTES_TABLE, "id" + "=?", new String[]{id});
        return count > 0;
    }

    /**
     * Matches by the unique title and replaces only the content. The row count from update is not
     * returned, so an unknown title changes nothing and the caller is not told.
     */
    public void updateNote(String title, final String content) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DBConfig.NOTES_CONTENT, content);
        db.update(DBConfig.NOTES_TABLE, cv, DBConfig.NOTES_TITLE+"=?", new String[]{title});
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both the notes and the users table when the version number changes.
        db.execSQL("drop table if exists " + DBConfig.NOTES_TABLE);
        db.execSQL("drop table if exists " + DBConfig.USERS_TABLE);
    }
}
