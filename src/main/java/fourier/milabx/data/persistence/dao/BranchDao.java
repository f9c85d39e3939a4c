/*
 * Declares the reads and writes run against the Branches table: observable lists of every row or
 * of one owner_id, plus synchronous count, lookup by id, batch and single insert, update and
 * delete by id.
 */
package fourier.milabx.data.persistence.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import fourier.milabx.data.persistence.entity.Branch;

import java.util.List;

@Dao
public interface BranchDao {

    @Query("SELECT * FROM Branches")
    LiveData<List<Branch>> loadAllBranches();

    @Query("SELECT * FROM Branches WHERE owner_id=:folderId")
    LiveData<List<Branch>> loadBranches(long folderId);

    @Query("SELECT COUNT(*) FROM Branches")
    int count();

    @Query("SELECT * FROM Branches WHERE _id=:branchId")
    Branch loadBranch(int branchId);

    /**
     * REPLACE lets a batch overwrite rows whose key already exists, while the single insert below
     * keeps the default conflict handling.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Branch> repos);

    @Insert
    long insert(Branch repo);

    @Update
    int update(Branch branch);

    @Query("DELETE FROM Branches WHERE _id = :id")
    int deleteById(long id);

}
