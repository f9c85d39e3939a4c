/*
 * Deletes a research's attachment files from disk, then its database record, returning the
 * database call's Int result.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.MiLABXResearch

import java.io.File

suspend fun removeResearch(research: MiLABXResearch): Int {

    research.attachedExperiments?.forEach {
        // FROM_DB attachments are left untouched, and only other types have their files deleted.
        if(it.type!= EnumExperimentAttachmentType.FROM_DB)
        {
            val file = File(it.path)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    return MiLABXDataHandler.Database.deleteResearch(research.recordId)
}
