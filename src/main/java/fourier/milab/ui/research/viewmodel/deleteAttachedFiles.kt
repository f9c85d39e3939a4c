/*
 * Deletes the file at each given attachment's path, whatever its attachment type.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment

import java.io.File

suspend  fun deleteAttachedFiles(filesToDelete: List<MiLABXResearchAttachedExperiment>)
{
        filesToDelete.forEach {
            val file = File(it.path)
            // Paths with no file on disk are skipped.
            if(file.exists())
            {
                file.delete()
            }
        }
}
