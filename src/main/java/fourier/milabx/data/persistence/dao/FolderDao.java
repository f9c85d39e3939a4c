package fourier.milabx.data.persistence.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import fourier.milabx.data.persistence.entity.Folder;

import java.util.List;

/**
 * Room data access for the Folders table; the query strings here must stay in step with the bound
 * statements and cursor reads in FolderDao_Impl.
 */
@Dao
public interface FolderDao {

    @Query("SELECT * FROM Folders")
    LiveData<List<Folder>> loadAllFolders();

    @Query("SELECT * FROM Folders WHERE owner_id=:ownerId")
    LiveData<List<Folder>> loadFolders(long ownerId);

    @Query("SELECT COUNT(*) FROM Folders")
    int count();

    /**
     * A new folder that clashes with an existing row on a key replaces that row instead of failing
     * the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Folder> folders);

    /**
     * Keeps Room's default conflict rule, so a clash fails the insert; returns the new row id.
     */
    @Insert
    long insert(Folder folder);

    /**
     * Returns the number of rows changed, 0 when no row has this folder's key.
     */
    @Update
    int update(Folder folder);

    @Query("DELETE FROM Folders WHERE _id = :id")
    int deleteById(long id);
}
