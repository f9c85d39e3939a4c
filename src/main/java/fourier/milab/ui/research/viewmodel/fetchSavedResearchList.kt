/*
 * Returns the saved research list straight from the database handler, unfiltered.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.research.data.MiLABXResearch

suspend fun fetchSavedResearchList(): List<MiLABXResearch> {
    return MiLABXDataHandler.Database.getAllResearch()
}
