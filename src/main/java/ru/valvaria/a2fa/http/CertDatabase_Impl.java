/*
 * Creates, opens and checks the SQLite database that holds the roots table. On first creation it
 * makes the table and records an identity hash in room_master_table. Every open compares the table
 * found on disk with the expected columns and key, and fails showing both layouts when they
 * differ. It also empties the table on request and hands out one CertDao shared by all callers.
 */
package ru.valvaria.a2fa.http;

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

/**
 * Room database holding only the Cert table (roots), at schema version 2.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CertDatabase_Impl extends CertDatabase {
  // volatile lets certDao's unlocked first check see a DAO only once it is fully built.
  private volatile CertDao _certDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version. The first hash string passed after the delegate must equal the one
    // inserted in createAllTables, because RoomOpenHelper compares it with the value stored in
    // room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // issuerDN and subjectDN together form the primary key, and all columns are NOT NULL. The
        // key is what makes CertDao_Impl's INSERT OR REPLACE overwrite a certificate with the same
        // two names.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `roots` (`issuerDN` TEXT NOT NULL, `subjectDN` TEXT NOT NULL, `x509Cert` TEXT NOT NULL, PRIMARY KEY(`issuerDN`, `subjectDN`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '95f6daefdbc2fa8d0865961379ac30a0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only roots is dropped; room_master_table stays, and registered callbacks are told of the
        // destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `roots`");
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
        // mDatabase and the invalidation tracker are set up before the callbacks run, so a
        // callback already sees an open, tracked database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRoots = new HashMap<String, TableInfo.Column>(3);
        // Arguments: name, type, NOT NULL, position in the primary key (0 for a column outside
        // it), default value, origin.
        _columnsRoots.put("issuerDN", new TableInfo.Column("issuerDN", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoots.put("subjectDN", new TableInfo.Column("subjectDN", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoots.put("x509Cert", new TableInfo.Column("x509Cert", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoots = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoots = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoots = new TableInfo("roots", _columnsRoots, _foreignKeysRoots, _indicesRoots);
        final TableInfo _existingRoots = TableInfo.read(_db, "roots");
        // Any difference in column type, nullability, key position, foreign key or index fails
        // validation; the message lists the expected table and the one found.
        if (! _infoRoots.equals(_existingRoots)) {
          return new RoomOpenHelper.ValidationResult(false, "roots(ru.valvaria.a2fa.http.Cert).\n"
                  + " Expected:\n" + _infoRoots + "\n"
                  + " Found:\n" + _existingRoots);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "95f6daefdbc2fa8d0865961379ac30a0", "fc6a57979395701b6c8137861136dc7f");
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
    // Only roots is watched for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "roots");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `roots`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and a VACUUM give the freed space back.
      // VACUUM is skipped while an outer transaction is still open, because SQLite refuses to
      // vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // CertDao needs no converter from outside; see CertDao_Impl.getRequiredConverters.
    _typeConvertersMap.put(CertDao.class, CertDao_Impl.getRequiredConverters());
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
    return Arrays.asList();
  }

  @Override
  public CertDao certDao() {
    // Double-checked locking: the lock is taken only while no DAO exists yet, and the second check
    // stops two threads from each building one.
    if (_certDao != null) {
      return _certDao;
    } else {
      synchronized(this) {
        if(_certDao == null) {
          _certDao = new CertDao_Impl(this);
        }
        return _certDao;
      }
    }
  }
}
