/*
 * Reads every experiment row from the database cursor into (id, name) pairs and returns them in
 * reverse cursor order.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler

suspend fun fetchSavedExperimentList(): List<Pair<Int, String?>> {
    val result = mutableListOf<Pair<Int, String?>>()

    // A null cursor yields an empty list, and use closes the cursor afterwards.
    MiLABXDataHandler.Database.getAllExperiments()?.use { cursor ->
        if (cursor.moveToFirst()) {
            val idIndex = cursor.getColumnIndex("_id")
            val nameIndex = cursor.getColumnIndex("_NAME")

            // If either column is missing, no rows are read and the list stays empty.
            if (idIndex != -1 && nameIndex != -1) {
                do {
                    val id = cursor.getInt(idIndex)
                    val name = cursor.getString(nameIndex)
                    result.add(Pair(id, name))
                } while (cursor.moveToNext())
            }
        }
    }

    // A reversed view over the list, not a copy.
    return result.asReversed()
}
