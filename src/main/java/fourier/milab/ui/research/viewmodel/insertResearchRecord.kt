/*
 * Inserts the view model's current research state and returns the database's Long result.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler

suspend fun insertResearchRecord(model: MiLABXResearchViewModel): Long {
    return MiLABXDataHandler.Database.insertResearch(model.researchState)
}
