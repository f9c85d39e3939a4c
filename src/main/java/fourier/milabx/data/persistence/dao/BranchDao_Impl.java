/*
 * Implements the Branches table access on one RoomDatabase by pairing each interface method with
 * prepared SQL. Writes go through two insertion adapters, an update adapter and a shared delete
 * statement, each run in its own transaction that commits only if the statement completes without
 * throwing. Reads acquire a RoomSQLiteQuery, walk the cursor and copy every column into a new
 * Branch through its setters. The two list reads return LiveData that reruns its query on an IO
 * thread whenever the invalidation tracker reports a change to Branches. The column order in each
 * INSERT and UPDATE string must match the bind indices used by its adapter.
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

import fourier.milabx.data.persistence.entity.Branch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class BranchDao_Impl implements BranchDao {
  /**
   * Database that every statement and query runs against; it also supplies the transaction calls
   * and the invalidation tracker used by the LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insertAll: INSERT OR REPLACE, so a row whose key already exists is deleted and
   * written again instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfBranch;

  /**
   * Used only by insert: INSERT OR ABORT, so a key clash throws and the surrounding transaction is
   * rolled back.
   */
  private final EntityInsertionAdapter __insertionAdapterOfBranch_1;

  /**
   * Used only by update; binds every column and then the id a second time for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBranch;

  /**
   * Delete statement for deleteById, acquired and released around each call so the compiled
   * statement can be reused; it needs only the id, not a whole Branch.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public BranchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBranch = new EntityInsertionAdapter<Branch>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity never given an id lets SQLite
        // choose one when _id is the rowid key; id 7 is written as 7, id 0 as NULL. The column
        // order here fixes the bind indices 1 to 19 below.
        return "INSERT OR REPLACE INTO `Branches`(`_id`,`owner_id`,`labmate_id`,`measurement`,`view`,`channel`,`name`,`nick`,`color`,`base_unit_prefix`,`base_unit_prefix_value`,`default_unit_prefix`,`default_unit_prefix_value`,`branch_unit`,`data_origen`,`global_id`,`legend_reccord_enabled`,`branch_rate`,`prediction_points`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Branch value) {
        // Indices follow the column list in createQuery; moving a column there without moving its
        // bind here writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getLabmateId());
        stmt.bindLong(4, value.getMeasurementIndex());
        stmt.bindLong(5, value.getViewIndex());
        stmt.bindLong(6, value.getChannel());
        // Nullable text fields bind NULL explicitly, because the Android statement binder rejects
        // a null passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNickName());
        }
        stmt.bindLong(9, value.getColor());
        // Float getters are widened to double for binding; the readers narrow them back with
        // getFloat, so values round-trip at float precision.
        stmt.bindDouble(10, value.getBaseUnitPrefix());
        stmt.bindDouble(11, value.getBaseUnitPrefixValue());
        stmt.bindLong(12, value.getDefaultUnitPrefix());
        stmt.bindDouble(13, value.getDefaultUnitPrefixValue());
        if (value.getBranchUnit() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBranchUnit());
        }
        stmt.bindLong(15, value.getBranchOrigen());
        stmt.bindLong(16, value.getGlobalId());
        final int _tmp;
        // The boolean is stored as 1 or 0; the readers below treat any non-zero value as true.
        _tmp = value.getLegendRecordEnabled() ? 1 : 0;
        stmt.bindLong(17, _tmp);
        stmt.bindLong(18, value.getBranchRate());
        if (value.getBranchPredictionPoints() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBranchPredictionPoints());
        }
      }
    };
    this.__insertionAdapterOfBranch_1 = new EntityInsertionAdapter<Branch>(__db) {
      @Override
      public String createQuery() {
        // Same column list and nullif id handling as the REPLACE adapter; only the conflict clause
        // differs.
        return "INSERT OR ABORT INTO `Branches`(`_id`,`owner_id`,`labmate_id`,`measurement`,`view`,`channel`,`name`,`nick`,`color`,`base_unit_prefix`,`base_unit_prefix_value`,`default_unit_prefix`,`default_unit_prefix_value`,`branch_unit`,`data_origen`,`global_id`,`legend_reccord_enabled`,`branch_rate`,`prediction_points`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Branch value) {
        // Binding matches the REPLACE adapter field for field; a change to one column mapping has
        // to be repeated here, there and in the update adapter.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getLabmateId());
        stmt.bindLong(4, value.getMeasurementIndex());
        stmt.bindLong(5, value.getViewIndex());
        stmt.bindLong(6, value.getChannel());
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNickName());
        }
        stmt.bindLong(9, value.getColor());
        stmt.bindDouble(10, value.getBaseUnitPrefix());
        stmt.bindDouble(11, value.getBaseUnitPrefixValue());
        stmt.bindLong(12, value.getDefaultUnitPrefix());
        stmt.bindDouble(13, value.getDefaultUnitPrefixValue());
        if (value.getBranchUnit() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBranchUnit());
        }
        stmt.bindLong(15, value.getBranchOrigen());
        stmt.bindLong(16, value.getGlobalId());
        final int _tmp;
        _tmp = value.getLegendRecordEnabled() ? 1 : 0;
        stmt.bindLong(17, _tmp);
        stmt.bindLong(18, value.getBranchRate());
        if (value.getBranchPredictionPoints() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBranchPredictionPoints());
        }
      }
    };
    this.__updateAdapterOfBranch = new EntityDeletionOrUpdateAdapter<Branch>(__db) {
      @Override
      public String createQuery() {
        // Every column, _id included, is overwritten; the row is chosen by the 20th parameter,
        // which is the entity's current id.
        return "UPDATE OR ABORT `Branches` SET `_id` = ?,`owner_id` = ?,`labmate_id` = ?,`measurement` = ?,`view` = ?,`channel` = ?,`name` = ?,`nick` = ?,`color` = ?,`base_unit_prefix` = ?,`base_unit_prefix_value` = ?,`default_unit_prefix` = ?,`default_unit_prefix_value` = ?,`branch_unit` = ?,`data_origen` = ?,`global_id` = ?,`legend_reccord_enabled` = ?,`branch_rate` = ?,`prediction_points` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Branch value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOwnerId());
        stmt.bindLong(3, value.getLabmateId());
        stmt.bindLong(4, value.getMeasurementIndex());
        stmt.bindLong(5, value.getViewIndex());
        stmt.bindLong(6, value.getChannel());
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNickName());
        }
        stmt.bindLong(9, value.getColor());
        stmt.bindDouble(10, value.getBaseUnitPrefix());
        stmt.bindDouble(11, value.getBaseUnitPrefixValue());
        stmt.bindLong(12, value.getDefaultUnitPrefix());
        stmt.bindDouble(13, value.getDefaultUnitPrefixValue());
        if (value.getBranchUnit() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBranchUnit());
        }
        stmt.bindLong(15, value.getBranchOrigen());
        stmt.bindLong(16, value.getGlobalId());
        final int _tmp;
        _tmp = value.getLegendRecordEnabled() ? 1 : 0;
        stmt.bindLong(17, _tmp);
        stmt.bindLong(18, value.getBranchRate());
        if (value.getBranchPredictionPoints() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBranchPredictionPoints());
        }
        // Second binding of the id, for the WHERE clause: a branch with id 7 runs SET _id = 7 ...
        // WHERE _id = 7, touching at most that one row.
        stmt.bindLong(20, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Branches WHERE _id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Branch> repos) {
    // The whole list is written in one transaction, so if any row throws, none of the batch is
    // kept; an empty list commits with nothing written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBranch.insert(repos);
      // Reached only if no insert threw; without this call endTransaction rolls the batch back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(Branch repo) {
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned or was given; a key conflict throws instead, skipping
      // setTransactionSuccessful so endTransaction rolls back.
      long _result = __insertionAdapterOfBranch_1.insertAndReturnId(repo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Branch branch) {
    // Count of rows changed; with one entity it ends as 1 when a row with that id exists and 0
    // when none does.
    int total = 0;
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE, returning the affected-row count.
      total += __updateAdapterOfBranch.handle(branch);
      __db.setTransactionSuccessful();
      return total;
    } finally {
      // Commits if setTransactionSuccessful ran, otherwise rolls the update back.
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(long id) {
    // Taken from the shared statement before the transaction starts and handed back in finally
    // after it ends, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // Rows removed: 1 for an existing id, 0 when nothing matches.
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
    final String _sql = "SELECT COUNT(*) FROM Branches";
    // No arguments, so the query is acquired with zero bind slots; it is released in finally
    // together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the caller's thread and blocks until the count is read.
    final Cursor _cursor = __db.query(_statement);
    final int __cursorIndexOffset = 0;
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table, holding 0; the else branch applies only
      // if the cursor has no row at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0 + __cursorIndexOffset);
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
  public LiveData<List<Branch>> loadAllBranches() {
    final String _sql = "SELECT * FROM Branches";
    // Acquired once per returned LiveData and reused by every recomputation; it is released only
    // in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute() on the IO executor when the LiveData becomes active and
    // again after each invalidate().
    return new ComputableLiveData<List<Branch>>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Branch> compute() {
        // Created and registered on the first computation only, so later recomputations do not add
        // further listeners.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Branches") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to Branches, including those made through this DAO's own methods, marks
              // the list stale and queues another compute() run.
              invalidate();
            }
          };
          // The tracker keeps only a weak reference; the _observer field is what keeps the
          // observer reachable while this computing object lives.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // A fresh cursor is opened for each computation and closed in finally before the list is
        // handed on.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name once per query rather than per row;
          // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, for
          // example after one is renamed or dropped.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
          final int _cursorIndexOfLabmateId = _cursor.getColumnIndexOrThrow("labmate_id");
          final int _cursorIndexOfMeasurementIndex = _cursor.getColumnIndexOrThrow("measurement");
          final int _cursorIndexOfViewIndex = _cursor.getColumnIndexOrThrow("view");
          final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("channel");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfBaseUnitPrefix = _cursor.getColumnIndexOrThrow("base_unit_prefix");
          final int _cursorIndexOfBaseUnitPrefixValue = _cursor.getColumnIndexOrThrow("base_unit_prefix_value");
          final int _cursorIndexOfDefaultUnitPrefix = _cursor.getColumnIndexOrThrow("default_unit_prefix");
          final int _cursorIndexOfDefaultUnitPrefixValue = _cursor.getColumnIndexOrThrow("default_unit_prefix_value");
          final int _cursorIndexOfBranchUnit = _cursor.getColumnIndexOrThrow("branch_unit");
          final int _cursorIndexOfBranchOrigen = _cursor.getColumnIndexOrThrow("data_origen");
          final int _cursorIndexOfGlobalId = _cursor.getColumnIndexOrThrow("global_id");
          final int _cursorIndexOfLegendRecordEnabled = _cursor.getColumnIndexOrThrow("legend_reccord_enabled");
          final int _cursorIndexOfBranchRate = _cursor.getColumnIndexOrThrow("branch_rate");
          final int _cursorIndexOfBranchPredictionPoints = _cursor.getColumnIndexOrThrow("prediction_points");
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<Branch> _result = new ArrayList<Branch>(_cursor.getCount());
          // Each row becomes a new Branch filled through setters, so Branch needs a no-argument
          // constructor and one setter per column.
          while(_cursor.moveToNext()) {
            final Branch _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final int _tmpLabmateId;
            _tmpLabmateId = _cursor.getInt(_cursorIndexOfLabmateId);
            final int _tmpMeasurementIndex;
            _tmpMeasurementIndex = _cursor.getInt(_cursorIndexOfMeasurementIndex);
            final int _tmpViewIndex;
            _tmpViewIndex = _cursor.getInt(_cursorIndexOfViewIndex);
            final int _tmpChannel;
            _tmpChannel = _cursor.getInt(_cursorIndexOfChannel);
            final String _tmpName;
            // getString returns null for a NULL column, matching the null binds on write.
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNickName;
            _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final float _tmpBaseUnitPrefix;
            // The stored double is narrowed to float here.
            _tmpBaseUnitPrefix = _cursor.getFloat(_cursorIndexOfBaseUnitPrefix);
            final float _tmpBaseUnitPrefixValue;
            _tmpBaseUnitPrefixValue = _cursor.getFloat(_cursorIndexOfBaseUnitPrefixValue);
            final int _tmpDefaultUnitPrefix;
            _tmpDefaultUnitPrefix = _cursor.getInt(_cursorIndexOfDefaultUnitPrefix);
            final float _tmpDefaultUnitPrefixValue;
            _tmpDefaultUnitPrefixValue = _cursor.getFloat(_cursorIndexOfDefaultUnitPrefixValue);
            final String _tmpBranchUnit;
            _tmpBranchUnit = _cursor.getString(_cursorIndexOfBranchUnit);
            final int _tmpBranchOrigen;
            _tmpBranchOrigen = _cursor.getInt(_cursorIndexOfBranchOrigen);
            final int _tmpGlobalId;
            _tmpGlobalId = _cursor.getInt(_cursorIndexOfGlobalId);
            final boolean _tmpLegendRecordEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLegendRecordEnabled);
            // 0 maps to false and any other integer to true, so both 1 and 2 read as true.
            _tmpLegendRecordEnabled = _tmp != 0;
            final int _tmpBranchRate;
            _tmpBranchRate = _cursor.getInt(_cursorIndexOfBranchRate);
            final String _tmpBranchPredictionPoints;
            _tmpBranchPredictionPoints = _cursor.getString(_cursorIndexOfBranchPredictionPoints);
            _item = new Branch();
            _item.setId(_tmpId);
            _item.setOwnerId(_tmpOwnerId);
            _item.setLabmateId(_tmpLabmateId);
            _item.setMeasurementIndex(_tmpMeasurementIndex);
            _item.setViewIndex(_tmpViewIndex);
            _item.setChannel(_tmpChannel);
            _item.setName(_tmpName);
            _item.setNickName(_tmpNickName);
            _item.setColor(_tmpColor);
            _item.setBaseUnitPrefix(_tmpBaseUnitPrefix);
            _item.setBaseUnitPrefixValue(_tmpBaseUnitPrefixValue);
            _item.setDefaultUnitPrefix(_tmpDefaultUnitPrefix);
            _item.setDefaultUnitPrefixValue(_tmpDefaultUnitPrefixValue);
            _item.setBranchUnit(_tmpBranchUnit);
            _item.setBranchOrigen(_tmpBranchOrigen);
            _item.setGlobalId(_tmpGlobalId);
            _item.setLegendRecordEnabled(_tmpLegendRecordEnabled);
            _item.setBranchRate(_tmpBranchRate);
            _item.setBranchPredictionPoints(_tmpBranchPredictionPoints);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the query object to Room's pool only once this computing object is garbage
      // collected, since the LiveData may recompute at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<Branch>> loadBranches(long folderId) {
    final String _sql = "SELECT * FROM Branches WHERE owner_id=?";
    // One bind slot, filled with folderId below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // folderId is bound once; every recomputation reuses the same value, so another folder needs
    // another call.
    _statement.bindLong(_argIndex, folderId);
    return new ComputableLiveData<List<Branch>>(ArchTaskExecutor.getIOThreadExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Branch> compute() {
        if (_observer == null) {
          // The observer watches the whole Branches table, so a change to a branch of a different
          // owner also reruns this query.
          _observer = new InvalidationTracker.Observer("Branches") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
          final int _cursorIndexOfLabmateId = _cursor.getColumnIndexOrThrow("labmate_id");
          final int _cursorIndexOfMeasurementIndex = _cursor.getColumnIndexOrThrow("measurement");
          final int _cursorIndexOfViewIndex = _cursor.getColumnIndexOrThrow("view");
          final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("channel");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfBaseUnitPrefix = _cursor.getColumnIndexOrThrow("base_unit_prefix");
          final int _cursorIndexOfBaseUnitPrefixValue = _cursor.getColumnIndexOrThrow("base_unit_prefix_value");
          final int _cursorIndexOfDefaultUnitPrefix = _cursor.getColumnIndexOrThrow("default_unit_prefix");
          final int _cursorIndexOfDefaultUnitPrefixValue = _cursor.getColumnIndexOrThrow("default_unit_prefix_value");
          final int _cursorIndexOfBranchUnit = _cursor.getColumnIndexOrThrow("branch_unit");
          final int _cursorIndexOfBranchOrigen = _cursor.getColumnIndexOrThrow("data_origen");
          final int _cursorIndexOfGlobalId = _cursor.getColumnIndexOrThrow("global_id");
          final int _cursorIndexOfLegendRecordEnabled = _cursor.getColumnIndexOrThrow("legend_reccord_enabled");
          final int _cursorIndexOfBranchRate = _cursor.getColumnIndexOrThrow("branch_rate");
          final int _cursorIndexOfBranchPredictionPoints = _cursor.getColumnIndexOrThrow("prediction_points");
          // An owner with no branches yields an empty list rather than null.
          final List<Branch> _result = new ArrayList<Branch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Branch _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final int _tmpLabmateId;
            _tmpLabmateId = _cursor.getInt(_cursorIndexOfLabmateId);
            final int _tmpMeasurementIndex;
            _tmpMeasurementIndex = _cursor.getInt(_cursorIndexOfMeasurementIndex);
            final int _tmpViewIndex;
            _tmpViewIndex = _cursor.getInt(_cursorIndexOfViewIndex);
            final int _tmpChannel;
            _tmpChannel = _cursor.getInt(_cursorIndexOfChannel);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNickName;
            _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final float _tmpBaseUnitPrefix;
            _tmpBaseUnitPrefix = _cursor.getFloat(_cursorIndexOfBaseUnitPrefix);
            final float _tmpBaseUnitPrefixValue;
            _tmpBaseUnitPrefixValue = _cursor.getFloat(_cursorIndexOfBaseUnitPrefixValue);
            final int _tmpDefaultUnitPrefix;
            _tmpDefaultUnitPrefix = _cursor.getInt(_cursorIndexOfDefaultUnitPrefix);
            final float _tmpDefaultUnitPrefixValue;
            _tmpDefaultUnitPrefixValue = _cursor.getFloat(_cursorIndexOfDefaultUnitPrefixValue);
            final String _tmpBranchUnit;
            _tmpBranchUnit = _cursor.getString(_cursorIndexOfBranchUnit);
            final int _tmpBranchOrigen;
            _tmpBranchOrigen = _cursor.getInt(_cursorIndexOfBranchOrigen);
            final int _tmpGlobalId;
            _tmpGlobalId = _cursor.getInt(_cursorIndexOfGlobalId);
            final boolean _tmpLegendRecordEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLegendRecordEnabled);
            _tmpLegendRecordEnabled = _tmp != 0;
            final int _tmpBranchRate;
            _tmpBranchRate = _cursor.getInt(_cursorIndexOfBranchRate);
            final String _tmpBranchPredictionPoints;
            _tmpBranchPredictionPoints = _cursor.getString(_cursorIndexOfBranchPredictionPoints);
            _item = new Branch();
            _item.setId(_tmpId);
            _item.setOwnerId(_tmpOwnerId);
            _item.setLabmateId(_tmpLabmateId);
            _item.setMeasurementIndex(_tmpMeasurementIndex);
            _item.setViewIndex(_tmpViewIndex);
            _item.setChannel(_tmpChannel);
            _item.setName(_tmpName);
            _item.setNickName(_tmpNickName);
            _item.setColor(_tmpColor);
            _item.setBaseUnitPrefix(_tmpBaseUnitPrefix);
            _item.setBaseUnitPrefixValue(_tmpBaseUnitPrefixValue);
            _item.setDefaultUnitPrefix(_tmpDefaultUnitPrefix);
            _item.setDefaultUnitPrefixValue(_tmpDefaultUnitPrefixValue);
            _item.setBranchUnit(_tmpBranchUnit);
            _item.setBranchOrigen(_tmpBranchOrigen);
            _item.setGlobalId(_tmpGlobalId);
            _item.setLegendRecordEnabled(_tmpLegendRecordEnabled);
            _item.setBranchRate(_tmpBranchRate);
            _item.setBranchPredictionPoints(_tmpBranchPredictionPoints);
            _result.add(_item);
          }
          return _result;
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

  @Override
  public Branch loadBranch(int branchId) {
    // Single synchronous lookup on the caller's thread, unlike the LiveData reads.
    final String _sql = "SELECT * FROM Branches WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int branchId is widened to long for binding.
    _statement.bindLong(_argIndex, branchId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
      final int _cursorIndexOfLabmateId = _cursor.getColumnIndexOrThrow("labmate_id");
      final int _cursorIndexOfMeasurementIndex = _cursor.getColumnIndexOrThrow("measurement");
      final int _cursorIndexOfViewIndex = _cursor.getColumnIndexOrThrow("view");
      final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("channel");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNickName = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfBaseUnitPrefix = _cursor.getColumnIndexOrThrow("base_unit_prefix");
      final int _cursorIndexOfBaseUnitPrefixValue = _cursor.getColumnIndexOrThrow("base_unit_prefix_value");
      final int _cursorIndexOfDefaultUnitPrefix = _cursor.getColumnIndexOrThrow("default_unit_prefix");
      final int _cursorIndexOfDefaultUnitPrefixValue = _cursor.getColumnIndexOrThrow("default_unit_prefix_value");
      final int _cursorIndexOfBranchUnit = _cursor.getColumnIndexOrThrow("branch_unit");
      final int _cursorIndexOfBranchOrigen = _cursor.getColumnIndexOrThrow("data_origen");
      final int _cursorIndexOfGlobalId = _cursor.getColumnIndexOrThrow("global_id");
      final int _cursorIndexOfLegendRecordEnabled = _cursor.getColumnIndexOrThrow("legend_reccord_enabled");
      final int _cursorIndexOfBranchRate = _cursor.getColumnIndexOrThrow("branch_rate");
      final int _cursorIndexOfBranchPredictionPoints = _cursor.getColumnIndexOrThrow("prediction_points");
      final Branch _result;
      // Only the first row is read; _id selects by key, so at most one row is expected.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpOwnerId;
        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
        final int _tmpLabmateId;
        _tmpLabmateId = _cursor.getInt(_cursorIndexOfLabmateId);
        final int _tmpMeasurementIndex;
        _tmpMeasurementIndex = _cursor.getInt(_cursorIndexOfMeasurementIndex);
        final int _tmpViewIndex;
        _tmpViewIndex = _cursor.getInt(_cursorIndexOfViewIndex);
        final int _tmpChannel;
        _tmpChannel = _cursor.getInt(_cursorIndexOfChannel);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNickName;
        _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final float _tmpBaseUnitPrefix;
        _tmpBaseUnitPrefix = _cursor.getFloat(_cursorIndexOfBaseUnitPrefix);
        final float _tmpBaseUnitPrefixValue;
        _tmpBaseUnitPrefixValue = _cursor.getFloat(_cursorIndexOfBaseUnitPrefixValue);
        final int _tmpDefaultUnitPrefix;
        _tmpDefaultUnitPrefix = _cursor.getInt(_cursorIndexOfDefaultUnitPrefix);
        final float _tmpDefaultUnitPrefixValue;
        _tmpDefaultUnitPrefixValue = _cursor.getFloat(_cursorIndexOfDefaultUnitPrefixValue);
        final String _tmpBranchUnit;
        _tmpBranchUnit = _cursor.getString(_cursorIndexOfBranchUnit);
        final int _tmpBranchOrigen;
        _tmpBranchOrigen = _cursor.getInt(_cursorIndexOfBranchOrigen);
        final int _tmpGlobalId;
        _tmpGlobalId = _cursor.getInt(_cursorIndexOfGlobalId);
        final boolean _tmpLegendRecordEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLegendRecordEnabled);
        _tmpLegendRecordEnabled = _tmp != 0;
        final int _tmpBranchRate;
        _tmpBranchRate = _cursor.getInt(_cursorIndexOfBranchRate);
        final String _tmpBranchPredictionPoints;
        _tmpBranchPredictionPoints = _cursor.getString(_cursorIndexOfBranchPredictionPoints);
        _result = new Branch();
        _result.setId(_tmpId);
        _result.setOwnerId(_tmpOwnerId);
        _result.setLabmateId(_tmpLabmateId);
        _result.setMeasurementIndex(_tmpMeasurementIndex);
        _result.setViewIndex(_tmpViewIndex);
        _result.setChannel(_tmpChannel);
        _result.setName(_tmpName);
        _result.setNickName(_tmpNickName);
        _result.setColor(_tmpColor);
        _result.setBaseUnitPrefix(_tmpBaseUnitPrefix);
        _result.setBaseUnitPrefixValue(_tmpBaseUnitPrefixValue);
        _result.setDefaultUnitPrefix(_tmpDefaultUnitPrefix);
        _result.setDefaultUnitPrefixValue(_tmpDefaultUnitPrefixValue);
        _result.setBranchUnit(_tmpBranchUnit);
        _result.setBranchOrigen(_tmpBranchOrigen);
        _result.setGlobalId(_tmpGlobalId);
        _result.setLegendRecordEnabled(_tmpLegendRecordEnabled);
        _result.setBranchRate(_tmpBranchRate);
        _result.setBranchPredictionPoints(_tmpBranchPredictionPoints);
      } else {
        // No branch with that id gives null, so callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query object are both released in finally, so they are freed even when a column
      // lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
