/*
 * Writes, removes and reads Cert rows of the roots table. The constructor builds one insert
 * adapter and one delete adapter. They bind a Cert's two distinguished names, and the insert
 * adapter also binds its certificate text. insertAll and delete each wrap their adapter in a
 * transaction of their own. The two queries read every matching row column by column into new Cert
 * objects, and CertConverters turns the stored text back into an X509Certificate.
 */
package ru.valvaria.a2fa.http;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for Cert rows (table roots). The X509Certificate column goes through CertConverters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CertDao_Impl implements CertDao {
  private final RoomDatabase db;

  // Binds each Cert into the INSERT statement below; it is built once and reused by every
  // insertAll.
  private final EntityInsertionAdapter<Cert> __insertionAdapterOfCert;

  // Shared by the insert binding and both queries.
  private final CertConverters __certConverters = new CertConverters();

  // Binds only the two distinguished names; the certificate column plays no part in a delete.
  private final EntityDeletionOrUpdateAdapter<Cert> __deletionAdapterOfCert;

  public CertDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfCert = new EntityInsertionAdapter<Cert>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: if a stored row has the same issuerDN and subjectDN, the table's primary
        // key, the new Cert replaces it instead of failing. Adding a certificate again therefore
        // updates it.
        return "INSERT OR REPLACE INTO `roots` (`issuerDN`,`subjectDN`,`x509Cert`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cert value) {
        // Positions 1 to 3 follow the column list of the query above; a null value binds SQL NULL.
        if (value.getIssuerDN() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getIssuerDN());
        }
        if (value.getSubjectDN() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubjectDN());
        }
        final String _tmp = __certConverters.fromX509Certificate(value.getX509Cert());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
    this.__deletionAdapterOfCert = new EntityDeletionOrUpdateAdapter<Cert>(__db) {
      @Override
      public String createQuery() {
        // A null DN bound here compares with = to NULL, which SQL never treats as true, so such a
        // Cert deletes nothing.
        return "DELETE FROM `roots` WHERE `issuerDN` = ? AND `subjectDN` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cert value) {
        if (value.getIssuerDN() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getIssuerDN());
        }
        if (value.getSubjectDN() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubjectDN());
        }
      }
    };
  }

  @Override
  public void insertAll(final Cert... certs) {
    db.assertNotSuspendingTransaction();
    // All certificates of one call go in together. setTransactionSuccessful is reached only after
    // every insert, so an exception skips it and endTransaction rolls the whole batch back.
    db.beginTransaction();
    try {
      __insertionAdapterOfCert.insert(certs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final Cert cert) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // A Cert that is not stored leaves the table unchanged, without error.
      __deletionAdapterOfCert.handle(cert);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<Cert> getAllCerts() {
    final String _sql = "SELECT * FROM roots";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The cursor and the pooled statement are both released in the finally block, also when
    // reading a row throws.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Indexes are looked up by name once, so the column order of SELECT * does not matter; a
      // missing column throws.
      final int _cursorIndexOfIssuerDN = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerDN");
      final int _cursorIndexOfSubjectDN = CursorUtil.getColumnIndexOrThrow(_cursor, "subjectDN");
      final int _cursorIndexOfX509Cert = CursorUtil.getColumnIndexOrThrow(_cursor, "x509Cert");
      final List<Cert> _result = new ArrayList<Cert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Cert _item;
        final String _tmpIssuerDN;
        if (_cursor.isNull(_cursorIndexOfIssuerDN)) {
          _tmpIssuerDN = null;
        } else {
          _tmpIssuerDN = _cursor.getString(_cursorIndexOfIssuerDN);
        }
        final String _tmpSubjectDN;
        if (_cursor.isNull(_cursorIndexOfSubjectDN)) {
          _tmpSubjectDN = null;
        } else {
          _tmpSubjectDN = _cursor.getString(_cursorIndexOfSubjectDN);
        }
        final X509Certificate _tmpX509Cert;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfX509Cert)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfX509Cert);
        }
        _tmpX509Cert = __certConverters.toX509Certificate(_tmp);
        _item = new Cert(_tmpIssuerDN,_tmpSubjectDN,_tmpX509Cert);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Cert> getCertsBySubjectDN(final String subjectDN) {
    // subjectDN is a LIKE pattern, not an exact name. % and _ act as wildcards, so "CN=Test%"
    // returns every subject starting with CN=Test, and SQLite's LIKE ignores the case of ASCII
    // letters by default.
    final String _sql = "SELECT * FROM roots WHERE subjectDN LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // LIKE against NULL never matches, so a null argument returns an empty list.
    if (subjectDN == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subjectDN);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIssuerDN = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerDN");
      final int _cursorIndexOfSubjectDN = CursorUtil.getColumnIndexOrThrow(_cursor, "subjectDN");
      final int _cursorIndexOfX509Cert = CursorUtil.getColumnIndexOrThrow(_cursor, "x509Cert");
      final List<Cert> _result = new ArrayList<Cert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Cert _item;
        final String _tmpIssuerDN;
        if (_cursor.isNull(_cursorIndexOfIssuerDN)) {
          _tmpIssuerDN = null;
        } else {
          _tmpIssuerDN = _cursor.getString(_cursorIndexOfIssuerDN);
        }
        final String _tmpSubjectDN;
        if (_cursor.isNull(_cursorIndexOfSubjectDN)) {
          _tmpSubjectDN = null;
        } else {
          _tmpSubjectDN = _cursor.getString(_cursorIndexOfSubjectDN);
        }
        final X509Certificate _tmpX509Cert;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfX509Cert)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfX509Cert);
        }
        _tmpX509Cert = __certConverters.toX509Certificate(_tmp);
        _item = new Cert(_tmpIssuerDN,_tmpSubjectDN,_tmpX509Cert);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty: the DAO creates its CertConverters itself, so none has to be supplied to the database
  // builder.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
