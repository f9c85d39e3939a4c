package fourier.milabx.data.persistence.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import fourier.milabx.data.persistence.entity.Experiment;

import java.util.List;

/**
 * Room data access for the Experiments table; the query strings here must stay in step with the
 * bound statements and cursor reads in ExperimentDao_Impl.
 */
@Dao
public interface ExperimentDao {

    @Query("SELECT * FROM Experiments")
    LiveData<List<Experiment>> loadAllExperiments();

    @Query("SELECT * FROM Experiments WHERE _id=:experimentId")
    LiveData<Experiment> loadExperiment(long experimentId);

    @Query("SELECT COUNT(*) FROM Experiments")
    int count();

    /**
     * Returns the new row id; an id of 0 is written as NULL, leaving the key to the database.
     */
    @Insert
    long insert(Experiment experiment);

    /**
     * Matches the row by id and returns how many rows changed, 0 when none has that id.
     */
    @Update
    int update(Experiment experiment);

    /**
     * Returns the number of rows deleted, 0 when the id is not there.
     */
    @Query("DELETE FROM Experiments WHERE _id = :id")
    int deleteById(long id);
}
