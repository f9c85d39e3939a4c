/*
 * Builds a PDF from the view model's research state and clears the model's loading flag. It then
 * either opens the PDF externally through the activity's original context or posts a print-failed
 * notification.
 */
package fourier.milab.ui.research.viewmodel

import android.content.Context

import fourier.milab.ui.MiLABXBaseComposeActivity
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.common.data.experiment.MiLABXDataManager
import fourier.milab.ui.utils.Print.PrintHandler
import fourier.milab.ui.utils.Print.PrintPDFGenerator

import kotlinx.coroutines.delay

suspend fun printResearch(
    context: Context,
    model: MiLABXResearchViewModel,
    activity: MiLABXBaseComposeActivity
) {
    delay(100)
    val pdfFile = PrintPDFGenerator.createResearchPdfFile(
        context,
        model.researchState
    )
    // The loading flag is cleared on both paths, before success or failure is handled.
    model._isDataLoading.value = false
    if (pdfFile != null)
    {
        PrintHandler.openPdfExternally(activity.originalActivityContext, pdfFile)
    }
   else
    {
        //Notify user with error to print
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(
            MiLABXDataManager.Notifications.PrintExperimentFailed.toString(),
            null
        )
    }
}
