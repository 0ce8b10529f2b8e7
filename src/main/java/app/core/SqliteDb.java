/*
 * Implements ScriptDb's storage on Android SQLite through one SQLiteDatabase handle kept in
 * database. The constructor builds a DbOpenHelper, which makes sure a usable file exists and
 * copies the bundled one from assets on a new installation. The helper then opens that file
 * writable at version 2, running any upgrade, and turns foreign keys on; only after that does
 * initialise run. Queries return lists of column-name maps, and writes take values converted to
 * ContentValues. SQL errors in query and execute are logged with the statement and then rethrown.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.script.FentavexUtil;
import app.script.ScriptDb;
import app.script.SpeechSynthesizer;
import app.script.UIScript;

import com.fentavex.fentavex3.AppHelper;
import com.fentavex.fentavex3.MyApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SqliteDb extends ScriptDb
{

  //region Public functions
  public SqliteDb() throws IOException
  {
    new DbOpenHelper();
    initialise();
  }
  //endregion

  //region Protected functions
  @Override
  protected boolean replace(String table, Values values)
  {
    // SQLiteDatabase.replace returns -1 on failure, which becomes false here.
    return database.replace(table, null, toContentValues(values)) != -1;
  }
  @Override
  protected RowList query(String sql)
  {
    RowList result;
    try
    {
      Cursor cursor = database.rawQuery(sql, null);
      // readRows also closes the cursor once every row has been read.
      result = readRows(cursor);
    }
    catch (SQLiteException ex)
    {
      FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "DbAndriod.select SQLiteException sql:" + sql + " message:" + ex.getMessage(), null);
      // Pause briefly before rethrowing
      try { Thread.sleep(500); } catch (InterruptedException ie) { }
      throw ex;
    }
    return result;
  }
  @Override
  protected int update(String table, Values values, String whereClause)
  {
    // The where clause has no argument array, so any values must already be in the clause text;
    // the result is the count of rows changed.
    return database.update(table, toContentValues(values), whereClause, null);
  }
  @Override
  public void beginTransaction()
  {
    database.beginTransaction();
  }
  @Override
  public void commitTransaction()
  {
    // Marking the transaction successful before ending it makes endTransaction commit; each call
    // must follow a matching beginTransaction.
    database.setTransactionSuccessful();
    database.endTransaction();
  }
  @Override
  protected int delete(String table, String whereClause)
  {
    return database.delete(table, whereClause, null);
  }
  @Override
  protected void execute(String sql)
  {
    try
    {
      database.execSQL(sql);
    }
    catch (SQLiteException ex)
    {
      FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "DbAndriod.execSql SQLiteException sql:" + sql + " message:" + ex.getMessage(), null);
      // Pause briefly before rethrowing
      try { Thread.sleep(500); } catch (InterruptedException ie) { }
      throw ex;
    }
  }
  @Override
  protected void insert(String table, String nullColumnHack, Values values)
  {
    // insertOrThrow throws an SQLException on failure instead of returning -1.
    database.insertOrThrow(table, nullColumnHack, toContentValues(values));
  }
  //endregion

  //region Private functions
  private RowList readRows(Cursor cursor)
  {
    RowList allRows = new RowList();
    while (cursor.moveToNext())
    {
      Row map = new Row();
      // Each column becomes an entry keyed by its name, so if two result columns share a name, the
      // later one's value wins.
      for (int i = 0; i < cursor.getColumnCount(); ++i)
      {
        Object value = null;
        switch (cursor.getType(i))
        {
          case Cursor.FIELD_TYPE_NULL: break;
          case Cursor.FIELD_TYPE_INTEGER: value = cursor.getInt(i); break;
          case Cursor.FIELD_TYPE_FLOAT: value = cursor.getFloat(i); break;
          case Cursor.FIELD_TYPE_STRING: value = cursor.getString(i); break;
          case Cursor.FIELD_TYPE_BLOB: value = cursor.getBlob(i); break;
          default: FentavexUtil.instance.require(false, "Invalid field type returned from SQL:" + cursor.getType(i)); break;
        }
        map.put(cursor.getColumnName(i), value);
      }
      allRows.add(map);
    }
    cursor.close();
    return allRows;
  }
  private ContentValues toContentValues(HashMap<String, Object> values)
  {
    ContentValues contentValues = new ContentValues();
    for (Map.Entry<String, Object> entry : values.entrySet())
    {
      Object o = entry.getValue();
      // Only Integer, String and byte[] are accepted; a null value or any other type, such as Long
      // or Double, fails the require check.
      if (o instanceof Integer)
        contentValues.put(entry.getKey(), (Integer)o);
      else if (o instanceof String)
        contentValues.put(entry.getKey(), (String)o);
      else if (o instanceof byte[])
        contentValues.put(entry.getKey(), (byte[])o);
      else
        FentavexUtil.instance.require(false, "Invalid value type in hashmap");
    }
    return contentValues;
  }
  //endregion

  //region Private classes
  private class DbOpenHelper extends SQLiteOpenHelper
  {
    DbOpenHelper() throws IOException
    {
      // checkAndCreate must run before getWritableDatabase, so that a copied asset file is what
      // gets opened and versioned.
      super(MyApp.instance, "fentavex.sqlite.mp3", null, 2);
      checkAndCreate();
      database = getWritableDatabase();
      database.execSQL("PRAGMA foreign_keys=ON;");

    }
    /**
     * An empty onDowngrade replaces the default, which throws, so a newer file is opened as it is.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    /**
     * Nothing is created here because the schema comes from the copied asset database.
     */
    @Override public void onCreate(SQLiteDatabase db) {  }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // This can run inside the getReadableDatabase or getWritableDatabase call, before the
      // constructor has set database, so the handle and instance are set here before getScripts
      // runs.
      database = db;
      instance = SqliteDb.this;
      switch(oldVersion)
      {
        case 1:
          // For a version 1 file, each script gains characters 996 and 997 if they are absent.
          // Then every character except 996, a new 997 included, is disabled and marked dirty
          // before the script is saved.
          for (UIScript.ScriptInfo info : instance.getScripts())
          {
            UIScript script = new UIScript(info);
            if (script.getChr(996) == null)
            {
              UIScript.ScriptCharacter c = script.new ScriptCharacter(
                  996,
                  ScriptDb.DEFAULT_NAME_996,
                  FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_996),
                  false,
                  null,
                  SpeechSynthesizer.randomPitch(),
                  SpeechSynthesizer.defaultSpeed(),
                  true,
                  true);
              c.dirty = true;
              script.chars.add(c);
            }
            if (script.getChr(997) == null)
            {
              UIScript.ScriptCharacter c = script.new ScriptCharacter(
                  997,
                  ScriptDb.DEFAULT_NAME_997,
                  FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_997),
                  false,
                  null,
                  SpeechSynthesizer.randomPitch(),
                  SpeechSynthesizer.defaultSpeed(),
                  false,
                  true);
              c.dirty = true;
              script.chars.add(c);
            }
            for (UIScript.ScriptCharacter c : script.chars)
            {
              if (c.chrId != 996)
              {
                c.enabled = false;
                c.dirty = true;
              }
            }
            script.saveToDatabase();
          }
          break;
        // Only an upgrade from version 1 is handled; any other old version throws.
        default: throw new IllegalStateException("ReheaserDb.onUpgrade() with unknown oldVersion " + oldVersion);
      }
    }

    /** If this is a new installation, copies database from assets. */
    void checkAndCreate() throws IOException
    {
      FentavexUtil.instance.writeTrace("entered");
      SQLiteDatabase db;
      try
      {
        if (testFailGetReadable)
          throw new SQLiteException("testDbCheckAndCreateGetReadableDatabaseException");
        // On a new installation this open creates an empty file, since onCreate adds nothing, so
        // the query below is what tells a new installation from an existing one.
        db = getReadableDatabase();
      }
      catch (SQLiteException ex1)
      {
        throw new IOException("Unable to open database|" + ex1.getMessage());
      }
      try
      {
        try
        {
          if (testFailReadTable)
            throw new SQLiteException("testDbCheckAndCreateReadTableScriptException");
          // A readable tblScript means an existing installation; on an empty new file this query
          // throws SQLiteException and the asset copy runs.
          Cursor cu = db.query("tblScript", null, null, null, null, null, null);
          cu.close();
          db.close();
        }
        catch (SQLiteException ex2) // New installation.
        {
          db.close();
          FentavexUtil.instance.writeTrace("New installation - copying database");
          if (testFailCopy)
            throw new IOException("testDbCheckAndCreateCopyDatabaseException");
          AppHelper.copyDatabase("fentavex.sqlite.mp3");
        }
      }
      catch (IOException ex) // Database does not exist and cannot be copied from Assets.
      {
        throw new IOException("Unable to copy database from Asset to internal storage|" + ex.getMessage());
      }
    }

  }
  //endregion

  //region Fields
  private SQLiteDatabase database;
  /**
   * Each flag makes checkAndCreate simulate one failure path.
   */
  public static boolean testFailGetReadable, testFailReadTable, testFailCopy;
  //endregion
}
