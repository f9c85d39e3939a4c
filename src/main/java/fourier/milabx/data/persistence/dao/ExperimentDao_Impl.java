/*
 * Implements Room data access for the Experiments table: insert, update, delete by id, count, and
 * two LiveData queries. Each write runs in its own transaction on the given database. Both
 * LiveData queries turn cursor rows into Experiment objects through readExperiments. On its first
 * compute, each LiveData registers an observer of the Experiments table, so a later change to that
 * table recomputes it on Room's IO executor. The INSERT and UPDATE strings bind their first four
 * slots through bindExperiment, so their column order must match it.
 */
package fourier.milabx.data.persistence.dao;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import android.database.Cursor;
import androidx.annotation.NonNull;

import fourier.milabx.data.persistence.entity.Experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ExperimentDao_Impl implements ExperimentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfExperiment;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfExperiment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public ExperimentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExperiment = new EntityInsertionAdapter<Experiment>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL instead of 0, while an id such as 7 is written as
        // 7; OR ABORT makes a conflicting insert fail.
        return "INSERT OR ABORT INTO `Experiments`(`_id`,`name`,`filepath`,`nick`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Experiment value) {
        bindExperiment(stmt, value);
      }
    };
    this.__updateAdapterOfExperiment = new EntityDeletionOrUpdateAdapter<Experiment>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Experiments` SET `_id` = ?,`name` = ?,`filepath` = ?,`nick` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Experiment value) {
        bindExperiment(stmt, value);
        // Slots 1 to 4 are the SET values shared with insert; slot 5 is the WHERE key, so the row
        // is matched by the entity's current id.
        stmt.bindLong(5, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Experiments WHERE _id = ?";
        return _query;
      }
    };
  }

  /**
   * Binds _id, name, filepath and nick to slots 1 to 4 in that order; a null string is bound as
   * SQL NULL explicitly.
   */
  private static void bindExperiment(SupportSQLiteStatement stmt, Experiment value) {
    stmt.bindLong(1, value.getId());
    if (value.getExperimentName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getExperimentName());
    }
    if (value.getExperimentFilePath() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getExperimentFilePath());
    }
    if (value.getExperimentNick() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getExperimentNick());
    }
  }

  /**
   * Looks up column indexes by name once, failing if any column is absent, then builds one
   * Experiment per row; an empty cursor gives an empty list.
   */
  private static List<Experiment> readExperiments(Cursor _cursor) {
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
    final int _cursorIndexOfFilepath = _cursor.getColumnIndexOrThrow("filepath");
    final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
    final List<Experiment> _result = new ArrayList<Experiment>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final Experiment _item;
      _item = new Experiment();
      _item.setId(_cursor.getLong(_cursorIndexOfId));
      _item.setExperimentName(_cursor.getString(_cursorIndexOfName));
      _item.setExperimentFilePath(_cursor.getString(_cursorIndexOfFilepath));
      _item.setExperimentNick(_cursor.getString(_cursorIndexOfNick));
      _result.add(_item);
    }
    return _result;
  }

  @Override
  public long insert(final Experiment experiment) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfExperiment.insertAndReturnId(experiment);
      // Marking success before endTransaction commits the insert; if insertAndReturnId throws,
      // this is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final Experiment experiment) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, 0 when no row has that id.
      _total += __updateAdapterOfExperiment.handle(experiment);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(final long id) {
    // The shared statement is released in finally after endTransaction, so it can be reused even
    // after a failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // Gives the number of rows deleted, 0 when no row has that id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM Experiments";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) returns one row; the else branch only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Experiment>> loadAllExperiments() {
    final String _sql = "SELECT * FROM Experiments";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on the IO executor when the LiveData becomes active, and again after each
    // invalidate.
    return new ComputableLiveData<List<Experiment>>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Experiment> compute() {
        // Registers the observer only once, on the first compute; the tracker holds it weakly, so
        // the _observer field keeps it alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Experiments") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Schedules a new compute, which delivers a fresh result to observers.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          return readExperiments(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is reused by every compute, so it is released only when this object is
        // finalized.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Experiment> loadExperiment(final long experimentId) {
    final String _sql = "SELECT * FROM Experiments WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here, so every recompute queries the same row.
    _statement.bindLong(_argIndex, experimentId);
    return new ComputableLiveData<Experiment>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Experiment compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Experiments") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final List<Experiment> _rows = readExperiments(_cursor);
          // Uses only the first row; when no row matches, observers receive null.
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
