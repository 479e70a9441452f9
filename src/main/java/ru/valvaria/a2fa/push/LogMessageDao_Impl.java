/*
 * Implements LogMessageDao over the PushLogMessage table with Room. Inserts and by-id deletes go
 * through adapters built once in the constructor, deleteByAddress reuses one shared prepared
 * statement, and getAll maps every row back to a PushLogMessage. Each write runs in its own
 * transaction, so a failure rolls back the whole call. Instances come from
 * LogMessageDatabase_Impl.logMessageDao(), which passes in the owning database.
 */
package ru.valvaria.a2fa.push;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogMessageDao_Impl implements LogMessageDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<PushLogMessage> __insertionAdapterOfPushLogMessage;

  private final EntityDeletionOrUpdateAdapter<PushLogMessage> __deletionAdapterOfPushLogMessage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAddress;

  public LogMessageDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfPushLogMessage = new EntityInsertionAdapter<PushLogMessage>(__db) {
      @Override
      public String createQuery() {
        // Parameters bind in column order, 1 to 7. nullif(?, 0) turns a logId of 0 into NULL, so
        // AUTOINCREMENT assigns a new id. A nonzero logId is inserted as given, and INSERT OR
        // ABORT fails the statement if that id already exists.
        return "INSERT OR ABORT INTO `PushLogMessage` (`messageType`,`mobileMessageLocalTime`,`tokenUID`,`sessionID`,`jasSessionId`,`address`,`logId`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PushLogMessage value) {
        if (value.getMessageType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageType());
        }
        if (value.getMobileMessageLocalTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMobileMessageLocalTime());
        }
        if (value.getTokenUID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTokenUID());
        }
        if (value.getSessionID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSessionID());
        }
        if (value.getJasSessionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJasSessionId());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        stmt.bindLong(7, value.getLogId());
      }
    };
    this.__deletionAdapterOfPushLogMessage = new EntityDeletionOrUpdateAdapter<PushLogMessage>(__db) {
      @Override
      public String createQuery() {
        // Matches on the primary key alone. A logId of 0 matches no row, since AUTOINCREMENT ids
        // begin at 1.
        return "DELETE FROM `PushLogMessage` WHERE `logId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PushLogMessage value) {
        stmt.bindLong(1, value.getLogId());
      }
    };
    this.__preparedStmtOfDeleteByAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lower-case table name still targets PushLogMessage, because SQLite table names are
        // case-insensitive.
        final String _query = "DELETE FROM pushLogMessage WHERE address = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final PushLogMessage... logMessage) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All messages are inserted in one transaction. If any insert aborts, endTransaction runs
      // without setTransactionSuccessful and undoes the inserts made before it.
      __insertionAdapterOfPushLogMessage.insert(logMessage);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final PushLogMessage pushLogMessage) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __deletionAdapterOfPushLogMessage.handle(pushLogMessage);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteByAddress(final String address) {
    db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and released in the finally block even if
    // the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAddress.acquire();
    int _argIndex = 1;
    // A null address binds NULL, and address = NULL is never true in SQL, so that call deletes
    // nothing.
    if (address == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, address);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteByAddress.release(_stmt);
    }
  }

  @Override
  public List<PushLogMessage> getAll() {
    final String _sql = "SELECT * FROM pushLogMessage";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // Column indexes are looked up by name, so the column order of SELECT * does not matter. A
    // missing column throws.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfMobileMessageLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileMessageLocalTime");
      final int _cursorIndexOfTokenUID = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenUID");
      final int _cursorIndexOfSessionID = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionID");
      final int _cursorIndexOfJasSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "jasSessionId");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "logId");
      // The list is sized from the row count. An empty table gives an empty list, never null.
      final List<PushLogMessage> _result = new ArrayList<PushLogMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PushLogMessage _item;
        final String _tmpMessageType;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmpMessageType = null;
        } else {
          _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
        }
        final String _tmpMobileMessageLocalTime;
        if (_cursor.isNull(_cursorIndexOfMobileMessageLocalTime)) {
          _tmpMobileMessageLocalTime = null;
        } else {
          _tmpMobileMessageLocalTime = _cursor.getString(_cursorIndexOfMobileMessageLocalTime);
        }
        final String _tmpTokenUID;
        if (_cursor.isNull(_cursorIndexOfTokenUID)) {
          _tmpTokenUID = null;
        } else {
          _tmpTokenUID = _cursor.getString(_cursorIndexOfTokenUID);
        }
        final String _tmpSessionID;
        if (_cursor.isNull(_cursorIndexOfSessionID)) {
          _tmpSessionID = null;
        } else {
          _tmpSessionID = _cursor.getString(_cursorIndexOfSessionID);
        }
        final String _tmpJasSessionId;
        if (_cursor.isNull(_cursorIndexOfJasSessionId)) {
          _tmpJasSessionId = null;
        } else {
          _tmpJasSessionId = _cursor.getString(_cursorIndexOfJasSessionId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        // The constructor takes only the six text fields, so logId is read separately and set
        // afterwards.
        _item = new PushLogMessage(_tmpMessageType,_tmpMobileMessageLocalTime,_tmpTokenUID,_tmpSessionID,_tmpJasSessionId,_tmpAddress);
        final int _tmpLogId;
        _tmpLogId = _cursor.getInt(_cursorIndexOfLogId);
        _item.setLogId(_tmpLogId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, since every column is TEXT or INTEGER.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
