/*
 * Fetches one research by the given id, or null when the database returns none.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.research.data.MiLABXResearch

suspend fun loadResearch(experimentId: Int): MiLABXResearch? {
    return MiLABXDataHandler.Database.getResearch(experimentId)
}
