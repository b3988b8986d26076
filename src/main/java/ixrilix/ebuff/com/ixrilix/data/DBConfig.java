/*
 * Holds the shared names for the SQLite database file, its tables and the notes columns.
 */
package ixrilix.ebuff.com.ixrilix.data;

public class DBConfig {
    public static final String DB_NAME ="IxriLix.db";
    public static final String NOTES_TABLE = "notes";
    public static final String NOTES_TITLE = "title";
    public static final String NOTES_CONTENT = "content";
    public static final String USERS_TABLE = "users";
}
