/*
 * Stores and reads Folder rows in the Folders table through a RoomDatabase. The constructor builds
 * one statement object for each kind of write. Each write method runs its statement inside a
 * transaction that is marked successful only after the statement returns, so an exception rolls
 * the write back. count runs a single cursor query. The two list queries return LiveData whose
 * compute step runs on the IO executor, registers a weak invalidation observer on Folders, and
 * maps every row into a new Folder each time the table changes. The parameter order in the three
 * bind methods must match their SQL column lists, and the reader column names must match the same
 * schema.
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

import fourier.milabx.data.persistence.entity.Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class FolderDao_Impl implements FolderDao {
  /**
   * The shared database that every statement, cursor and transaction in this class goes through.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insert. Under INSERT OR ABORT, a constraint conflict such as a duplicate _id
   * aborts the statement with an exception instead of overwriting the existing row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFolder;

  /**
   * Used only by insertAll. Under INSERT OR REPLACE, a row whose _id already exists is replaced
   * rather than rejected.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFolder_1;

  /**
   * Used only by update. It rewrites every column of the row matched by _id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFolder;

  /**
   * A reusable DELETE statement that deleteById takes with acquire and must hand back with
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolder = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. A Folder with id 0 therefore binds NULL for
        // _id, while a Folder with id 7 is inserted with _id 7.
        return "INSERT OR ABORT INTO `Folders`(`_id`,`owner_id`,`index`,`nick`,`duration`,`sample_rate`,`sample_type`,`has_video`,`prediction_on`,`x_axis_plot_label`,`x_axis_plot_unit`,`notes`,`sampling_rate_unit`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        // Parameters 1 to 13 follow the column list of the INSERT exactly, so adding or reordering
        // a column means changing both the SQL and these indices.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getIndex());
        // nick, label, unit and notes may be null, and they are written as SQL NULL through
        // bindNull.
        if (value.getNick() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNick());
        }
        // Duration is bound as a double, but both readers fetch it back with getFloat, so a stored
        // value returns at float precision.
        stmt.bindDouble(5, value.getDuration());
        stmt.bindLong(6, value.getSampleRate());
        stmt.bindLong(7, value.getSampleType());
        final int _tmp;
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
        _tmp = value.getHasVideo() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getPredictionOn() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getXAxisLabel() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getXAxisLabel());
        }
        if (value.getXAxisUnit() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXAxisUnit());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNotes());
        }
        stmt.bindLong(13, value.getSampleRateUnit());
      }
    };
    this.__insertionAdapterOfFolder_1 = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // Same column list and id handling as the insert above, but with REPLACE as the conflict
        // policy.
        return "INSERT OR REPLACE INTO `Folders`(`_id`,`owner_id`,`index`,`nick`,`duration`,`sample_rate`,`sample_type`,`has_video`,`prediction_on`,`x_axis_plot_label`,`x_axis_plot_unit`,`notes`,`sampling_rate_unit`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        // This binding duplicates the insert adapter's binding position for position, so a change
        // to one must be copied to the other.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getIndex());
        if (value.getNick() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNick());
        }
        stmt.bindDouble(5, value.getDuration());
        stmt.bindLong(6, value.getSampleRate());
        stmt.bindLong(7, value.getSampleType());
        final int _tmp;
        _tmp = value.getHasVideo() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getPredictionOn() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getXAxisLabel() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getXAxisLabel());
        }
        if (value.getXAxisUnit() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXAxisUnit());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNotes());
        }
        stmt.bindLong(13, value.getSampleRateUnit());
      }
    };
    this.__updateAdapterOfFolder = new EntityDeletionOrUpdateAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // All columns are set, _id included, and the WHERE clause matches on the same id, so the
        // key of the row stays the same.
        return "UPDATE OR ABORT `Folders` SET `_id` = ?,`owner_id` = ?,`index` = ?,`nick` = ?,`duration` = ?,`sample_rate` = ?,`sample_type` = ?,`has_video` = ?,`prediction_on` = ?,`x_axis_plot_label` = ?,`x_axis_plot_unit` = ?,`notes` = ?,`sampling_rate_unit` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getIndex());
        if (value.getNick() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNick());
        }
        stmt.bindDouble(5, value.getDuration());
        stmt.bindLong(6, value.getSampleRate());
        stmt.bindLong(7, value.getSampleType());
        final int _tmp;
        _tmp = value.getHasVideo() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getPredictionOn() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getXAxisLabel() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getXAxisLabel());
        }
        if (value.getXAxisUnit() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXAxisUnit());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNotes());
        }
        stmt.bindLong(13, value.getSampleRateUnit());
        // Parameter 14 is the WHERE key. It comes from the same getId as parameter 1, so an update
        // can only rewrite an existing row and cannot move it to another id.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // One positional parameter, which deleteById binds to the id to remove.
        final String _query = "DELETE FROM Folders WHERE _id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Folder folder) {
    // insertAndReturnId hands back the row id SQLite reports for the new row. A conflict under
    // ABORT throws, and endTransaction in the finally block then rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFolder.insertAndReturnId(folder);
      // Marking the transaction successful before the return is what makes endTransaction commit.
      // Without this call the insert would be discarded.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Folder> folders) {
    // The whole list is written in one transaction, so any exception part way through rolls back
    // the rows already written. An empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFolder_1.insert(folders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final Folder folder) {
    // handle returns the number of rows changed: 1 when a row with the Folder's id exists, 0 when
    // none does.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfFolder.handle(folder);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(final long id) {
    // The statement is acquired before the transaction starts. It is released in the finally block
    // after endTransaction, so it goes back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // Returns the number of rows SQLite deleted. For example, it is 0 when no row has the given
      // id.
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
    final String _sql = "SELECT COUNT(*) FROM Folders";
    // The query has no parameters, so the acquired statement is created with 0 arguments. It is
    // released in the finally block together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields one row. The fallback to 0 covers a cursor that is empty anyway.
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
  public LiveData<List<Folder>> loadAllFolders() {
    final String _sql = "SELECT * FROM Folders";
    // The statement is acquired once for each LiveData and reused on every recompute. It is
    // released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on the IO executor rather than the caller's thread. After invalidate it runs
    // again and posts a fresh list.
    return new ComputableLiveData<List<Folder>>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Folder> compute() {
        // The observer is created on the first compute and kept in a field, so it is registered
        // only once. The registration is weak, so this field is what holds the observer.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Folders") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // The set of tables is not inspected. Any change to Folders triggers a full re-read
              // of the list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws when a column is missing. A renamed column therefore
          // fails on the first load instead of silently returning defaults.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
          final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
          final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSampleRate = _cursor.getColumnIndexOrThrow("sample_rate");
          final int _cursorIndexOfSampleType = _cursor.getColumnIndexOrThrow("sample_type");
          final int _cursorIndexOfHasVideo = _cursor.getColumnIndexOrThrow("has_video");
          final int _cursorIndexOfPredictionOn = _cursor.getColumnIndexOrThrow("prediction_on");
          final int _cursorIndexOfXAxisLabel = _cursor.getColumnIndexOrThrow("x_axis_plot_label");
          final int _cursorIndexOfXAxisUnit = _cursor.getColumnIndexOrThrow("x_axis_plot_unit");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
          final int _cursorIndexOfSampleRateUnit = _cursor.getColumnIndexOrThrow("sampling_rate_unit");
          // The list is presized to the cursor's row count so it does not grow while rows are
          // added.
          final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Folder _item;
            _item = new Folder();
            final long _tmpId;
            // Each row becomes a new Folder filled in through its setters. Text columns that are
            // NULL arrive as null through getString.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            _item.setOwnerId(_tmpOwnerId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            _item.setIndex(_tmpIndex);
            final String _tmpNick;
            _tmpNick = _cursor.getString(_cursorIndexOfNick);
            _item.setNick(_tmpNick);
            final float _tmpDuration;
            _tmpDuration = _cursor.getFloat(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final int _tmpSampleRate;
            _tmpSampleRate = _cursor.getInt(_cursorIndexOfSampleRate);
            _item.setSampleRate(_tmpSampleRate);
            final int _tmpSampleType;
            _tmpSampleType = _cursor.getInt(_cursorIndexOfSampleType);
            _item.setSampleType(_tmpSampleType);
            final boolean _tmpHasVideo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasVideo);
            // Any nonzero value reads as true. For example, both 1 and 2 give true, and only 0
            // gives false.
            _tmpHasVideo = _tmp != 0;
            _item.setHasVideo(_tmpHasVideo);
            final boolean _tmpPredictionOn;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPredictionOn);
            _tmpPredictionOn = _tmp_1 != 0;
            _item.setPredictionOn(_tmpPredictionOn);
            final String _tmpXAxisLabel;
            _tmpXAxisLabel = _cursor.getString(_cursorIndexOfXAxisLabel);
            _item.setXAxisLabel(_tmpXAxisLabel);
            final String _tmpXAxisUnit;
            _tmpXAxisUnit = _cursor.getString(_cursorIndexOfXAxisUnit);
            _item.setXAxisUnit(_tmpXAxisUnit);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _item.setNotes(_tmpNotes);
            final int _tmpSampleRateUnit;
            _tmpSampleRateUnit = _cursor.getInt(_cursorIndexOfSampleRateUnit);
            _item.setSampleRateUnit(_tmpSampleRateUnit);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every compute, but the statement stays open for the next
          // recompute.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query statement once the ComputableLiveData object is
        // garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<Folder>> loadFolders(final long ownerId) {
    // The filter by owner_id is the only difference from loadAllFolders. The row mapping below is
    // the same and must be kept in step with it.
    final String _sql = "SELECT * FROM Folders WHERE owner_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The ownerId is bound once, when the LiveData is created. Each returned LiveData therefore
    // stays tied to one owner, and every recompute reruns the same bound query.
    _statement.bindLong(_argIndex, ownerId);
    return new ComputableLiveData<List<Folder>>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Folder> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Folders") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // A change to any Folders row triggers invalidation, even a row of another owner,
              // and this owner's whole list is then re-read.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // These column names must match the ones in loadAllFolders and the column lists of the
          // write statements.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
          final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
          final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSampleRate = _cursor.getColumnIndexOrThrow("sample_rate");
          final int _cursorIndexOfSampleType = _cursor.getColumnIndexOrThrow("sample_type");
          final int _cursorIndexOfHasVideo = _cursor.getColumnIndexOrThrow("has_video");
          final int _cursorIndexOfPredictionOn = _cursor.getColumnIndexOrThrow("prediction_on");
          final int _cursorIndexOfXAxisLabel = _cursor.getColumnIndexOrThrow("x_axis_plot_label");
          final int _cursorIndexOfXAxisUnit = _cursor.getColumnIndexOrThrow("x_axis_plot_unit");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
          final int _cursorIndexOfSampleRateUnit = _cursor.getColumnIndexOrThrow("sampling_rate_unit");
          final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Folder _item;
            _item = new Folder();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            _item.setOwnerId(_tmpOwnerId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            _item.setIndex(_tmpIndex);
            final String _tmpNick;
            _tmpNick = _cursor.getString(_cursorIndexOfNick);
            _item.setNick(_tmpNick);
            final float _tmpDuration;
            _tmpDuration = _cursor.getFloat(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final int _tmpSampleRate;
            _tmpSampleRate = _cursor.getInt(_cursorIndexOfSampleRate);
            _item.setSampleRate(_tmpSampleRate);
            final int _tmpSampleType;
            _tmpSampleType = _cursor.getInt(_cursorIndexOfSampleType);
            _item.setSampleType(_tmpSampleType);
            final boolean _tmpHasVideo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasVideo);
            // Uses the same nonzero-means-true rule as the other reader, so the two readers agree
            // on what the stored 1 or 0 means.
            _tmpHasVideo = _tmp != 0;
            _item.setHasVideo(_tmpHasVideo);
            final boolean _tmpPredictionOn;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPredictionOn);
            _tmpPredictionOn = _tmp_1 != 0;
            _item.setPredictionOn(_tmpPredictionOn);
            final String _tmpXAxisLabel;
            _tmpXAxisLabel = _cursor.getString(_cursorIndexOfXAxisLabel);
            _item.setXAxisLabel(_tmpXAxisLabel);
            final String _tmpXAxisUnit;
            _tmpXAxisUnit = _cursor.getString(_cursorIndexOfXAxisUnit);
            _item.setXAxisUnit(_tmpXAxisUnit);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _item.setNotes(_tmpNotes);
            final int _tmpSampleRateUnit;
            _tmpSampleRateUnit = _cursor.getInt(_cursorIndexOfSampleRateUnit);
            _item.setSampleRateUnit(_tmpSampleRateUnit);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here frees the cursor of each recompute, while the bound statement is kept for
          // reuse.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the statement with its bound owner id only when the ComputableLiveData object
        // is collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
