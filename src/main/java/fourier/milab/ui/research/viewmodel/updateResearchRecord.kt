/*
 * Writes the view model's current research state back to the database, returning an Int.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler

suspend fun updateResearchRecord(model: MiLABXResearchViewModel): Int {
    return  MiLABXDataHandler.Database.updateResearch(model.researchState)
}
