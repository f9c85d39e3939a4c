/*
 * Exports an experiment to CSV by having its running folder build the CSV content.
 */
package fourier.milab.ui.export.csv;

import fourier.milab.ui.common.data.experiment.MiLABXExperiment;

public class CSVFilePersister {

    public static void exportCSV(MiLABXExperiment exp){
        exp.getRunningFolder().buildCSVContent(exp);
    }
}
