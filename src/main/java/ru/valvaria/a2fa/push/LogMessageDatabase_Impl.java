/*
 * Room database holding the single PushLogMessage table at schema version 2. createOpenHelper
 * wires a RoomOpenHelper delegate that creates, drops, validates and opens the schema and notifies
 * registered callbacks. The configured sqlite helper factory then builds the actual helper from
 * that delegate. The invalidation tracker watches the same table, clearAllTables empties it, and
 * logMessageDao() hands out one lazily built DAO shared by all callers.
 */
package ru.valvaria.a2fa.push;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogMessageDatabase_Impl extends LogMessageDatabase {
  private volatile LogMessageDao _logMessageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version. The first string passed after the delegate is the same identity
    // hash that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL and logId is the AUTOINCREMENT primary key. This is why
        // onValidateSchema marks all seven columns as not null and gives logId primary-key
        // position 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PushLogMessage` (`messageType` TEXT NOT NULL, `mobileMessageLocalTime` TEXT NOT NULL, `tokenUID` TEXT NOT NULL, `sessionID` TEXT NOT NULL, `jasSessionId` TEXT NOT NULL, `address` TEXT NOT NULL, `logId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // room_master_table keeps a single row with id 42, and INSERT OR REPLACE overwrites that
        // row if it already exists.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd19adb04c9326c4552f4037c476460b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table loses every stored log row. Each registered callback is then told
        // through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `PushLogMessage`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker is initialized before any callback's
        // onOpen runs, so callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration runs; onPostMigrate below does nothing
        // afterwards.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives its name, SQL type, not-null flag and primary-key position (0 for
        // none, 1 for logId), with no default value.
        final HashMap<String, TableInfo.Column> _columnsPushLogMessage = new HashMap<String, TableInfo.Column>(7);
        _columnsPushLogMessage.put("messageType", new TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("mobileMessageLocalTime", new TableInfo.Column("mobileMessageLocalTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("tokenUID", new TableInfo.Column("tokenUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("sessionID", new TableInfo.Column("sessionID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("jasSessionId", new TableInfo.Column("jasSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushLogMessage.put("logId", new TableInfo.Column("logId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPushLogMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPushLogMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPushLogMessage = new TableInfo("PushLogMessage", _columnsPushLogMessage, _foreignKeysPushLogMessage, _indicesPushLogMessage);
        // The live table is read from the database and compared as a whole. Any difference in
        // columns, types, keys or indices returns an invalid result whose message shows both
        // Expected and Found.
        final TableInfo _existingPushLogMessage = TableInfo.read(_db, "PushLogMessage");
        if (! _infoPushLogMessage.equals(_existingPushLogMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "PushLogMessage(ru.valvaria.a2fa.push.PushLogMessage).\n"
                  + " Expected:\n" + _infoPushLogMessage + "\n"
                  + " Found:\n" + _existingPushLogMessage);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bd19adb04c9326c4552f4037c476460b", "65f253f330a391138ec16760f4d1e1eb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only PushLogMessage is tracked; the empty maps mean there are no shadow or view tables to
    // resolve.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PushLogMessage");
  }

  @Override
  public void clearAllTables() {
    // The main-thread check runs before any work, since the delete, checkpoint and VACUUM all
    // block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PushLogMessage`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletion into the main file.
      // VACUUM runs only outside any transaction, because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no converters, so the map holds one entry with an empty list.
    _typeConvertersMap.put(LogMessageDao.class, LogMessageDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, matching the empty spec set above.
    return Arrays.asList();
  }

  @Override
  public LogMessageDao logMessageDao() {
    // Double-checked locking. The volatile field lets the unsynchronized first read see a fully
    // built DAO, and the second null check under the lock stops two threads from each building
    // one.
    if (_logMessageDao != null) {
      return _logMessageDao;
    } else {
      synchronized(this) {
        if(_logMessageDao == null) {
          _logMessageDao = new LogMessageDao_Impl(this);
        }
        return _logMessageDao;
      }
    }
  }
}
