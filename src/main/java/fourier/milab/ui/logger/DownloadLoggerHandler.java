/*
 * Loads a logger's stored recording into an experiment. startDownload registers this handler with
 * the shared LoggerEventHandler for the header, data-packet and end events and then sends the
 * download command. The header sets the rate and time multiplier of the experiment's last folder
 * and opens one branch per selected sensor view. Each data packet is passed to the experiment and
 * the running sample count goes to the registered listeners. At the end, the sensor selection is
 * copied into the LoggerEventHandler, the running folder is marked used, and the handler
 * unregisters and notifies the listeners.
 */
package fourier.milab.ui.logger;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.ExperimentDownloadHeader;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class DownloadLoggerHandler
        implements  LoggerEventHandler.onDownloadHeaderArrived_Listener,
        LoggerEventHandler.onDownloadEnded_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener
{

    /**
     * The same array is used to register in startDownload and to unregister in onDownloadEnded, so
     * both cover exactly these three events.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents =
            {   LoggerEventHandler.LoggerEvent.LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT,
                    LoggerEventHandler.LoggerEvent.LOGGER_DOWNLOAD_ENDED_EVENT,
                    LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT
            };

    /**
     * Created lazily by sharedInstance, which always passes true, so the shared instance downloads
     * into the active experiment.
     */
    private static DownloadLoggerHandler sInstance;
    private static Object mutex = new Object();
    private boolean downloadToActiveExperiment = true;
    /**
     * Progress denominator, set from the header's theoretical samples per channel; it holds 1
     * until a header arrives.
     */
    private int totalPacket = 1;
    /**
     * Cumulative samples of the current download, reported to listeners; reset at start and at
     * end.
     */
    private int totalDownloadedSamples = 0;
    private MiLABXExperiment downloadExperiment;
    /**
     * Sensor list from the last header. updateSelectedSensors iterates it, so a header must arrive
     * before the end event.
     */
    private ArrayList<ConnectedSensorParameters> mConnectedSensorParameters;

    /**
     * Kept so that updateSetup can derive the rate after the header callback has returned.
     */
    private ExperimentDownloadHeader downloadHeader;
    public static synchronized DownloadLoggerHandler sharedInstance() {
        if (sInstance == null) {
            synchronized (mutex) {
                if (sInstance == null)
                    sInstance = new DownloadLoggerHandler(true);
            }
        }
        return sInstance;
    }


    /**
     * Callbacks for the download: onDownloadLoggerStart on the header,
     * updateDownloadLoggerProgress after each packet and onDownloadLoggerEnd at the end.
     */
    public interface DownloadLogger_listener

    {

        void updateDownloadLoggerProgress(int downloadSamplesSoFar, int totalPacketSize);

        void onDownloadLoggerPacketsArrived(ArrayList<float[]> samplesList, int samplesNumber);

        void onDownloadLoggerStart();

        void onDownloadLoggerEnd();

    }

    /**
     * Filled only through registerDownloadLoggerListener, which rejects null and duplicates.
     */
    private LinkedList<DownloadLogger_listener> downloadListeners =new LinkedList<>();


    /**
     * The target experiment is fixed here: the experiment active at construction time, or a fresh
     * MiLABXExperiment when the flag is false.
     */
    public DownloadLoggerHandler(boolean downloadToActiveExperiment)
    {
        this.downloadToActiveExperiment = downloadToActiveExperiment;
        if(downloadToActiveExperiment){
            downloadExperiment=MiLABXDataHandler.AppData.getActiveExperiment();
        }else {
            downloadExperiment=new MiLABXExperiment();
        }

    }

    /**
     * The counter is reset and the listener registered before the command is sent, so the header
     * event the command leads to already has a receiver.
     */
    public void startDownload(){

        totalDownloadedSamples = 0;
        LoggerEventHandler.sharedInstance().
                registerCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().sendDownloadCmd(false);

    }

    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader downloadHeader) {
        this.downloadHeader = downloadHeader;

        //Notify all listeners:
        for (DownloadLogger_listener listener : downloadListeners)
            listener.onDownloadLoggerStart();
        //Prepare the new MIB folder:
        MiLABXExperiment downExperiment = this.downloadExperiment;
        // Data goes into the last folder, so the experiment needs at least one folder; with none
        // the index would be -1.
        MiLABXDataFolder container = downExperiment.getFolderAtIndex(downExperiment.getFoldersCount() - 1);
        //Set experiment parameters:
        EnumExperimentRate expRate = rateFrom(downloadHeader.mSamplingRate);
        container.setSamplingRate(expRate);
        container.setSamplingRateUnit(downloadHeader.getSamplingRateUnit());
        // The time multiplier comes from the interval entry for the same derived rate, keeping it
        // consistent with the rate set above.
        container.timeMultiplier =
                (float) AppUtils.getExperimentInterval(expRate).TimeMultiplier;

        mConnectedSensorParameters = downloadHeader.getConnectedSensorList();
        //Set sensor parameters:
        for (ConnectedSensorParameters sensorParams : downloadHeader.getConnectedSensorList()) {
            // A sensor qualifies if it has selected views or is virtual, but branches are only
            // opened for selected views: one per view id, starting at 0 and marked as an external
            // sensor. A virtual sensor without views adds nothing.
            if (sensorParams.getSelectedViews() != null && !sensorParams.getSelectedViews().isEmpty() ||
                    sensorParams.getSensorInfoClone(false).isVirtual()) {
                    // open branches:
                    if (sensorParams.getSelectedViews() != null)
                    for (Short dataViewId : sensorParams.getSelectedViews())
                        container.addBranch(
                                new MiLABXDataBranch(container, sensorParams, dataViewId,0,
                                        MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR));
            }
        }
        // change the local total per packet
        LoggerEventHandler.sharedInstance().totalDownloadSample = downloadHeader.mTheoreticalTotalNumOfSamplesPerChannel;
        // The event handler's total and the local progress denominator get the same per-channel
        // sample count.
        totalPacket = downloadHeader.mTheoreticalTotalNumOfSamplesPerChannel;
    }
    /**
     * For each connected sensor, finds the header entries with the same user sensor id and stores
     * it once per selected view under the key id#channel#view#0. For example, sensor id 5 on
     * channel 2 with view 3 gives "5#2#3#0". Afterwards the selection cache is rebuilt from the
     * list, and only then is the selection rebuilt from the cache.
     */
    private void updateSelectedSensors(){
        for(ConnectedSensorParameters currentParam :LoggerEventHandler.sharedInstance().getConnectedSensorsList()) {
            for (ConnectedSensorParameters parms : mConnectedSensorParameters) {
                if (parms.getSelectedViews() != null && !parms.getSelectedViews().isEmpty()) {
                    if (parms.getUserSensorId().getVal() == currentParam.getUserSensorId().getVal()) {
                        for (Short viewId : parms.getSelectedViews()) {
                            int viewIdShort = viewId;
                            String sensorKey = currentParam.getUserSensorId().getVal() + "#" + currentParam.getChannelNumber() + "#" + viewIdShort + "#0";
                            LoggerEventHandler.sharedInstance().getSelectedSensorsList().put(sensorKey, currentParam);
                        }
                    }
                }
            }
        }
        LoggerEventHandler.sharedInstance().updateSensorSelectionCacheFromSelectionList();
        LoggerEventHandler.sharedInstance().updateSensorSelectionFromSelectionCache();
    }

    /**
     * Writes a rate derived from the stored header, and a duration from the last device status,
     * into the shared experiment preferences; it needs downloadHeader to be set.
     */
    private void updateSetup(){
        CDeviceStatus status = LoggerEventHandler.sharedInstance().
                mCommunicationBroker.lastRecievedStatus;
        //Prepare new experiment setup from sharedPreferences:
        ExperimentSharedPreferences setup = ExperimentSharedPreferences.sharedInstance();
        EnumExperimentRate rate = rateFrom( downloadHeader.mSamplingRate);
        setup.setRate(rate);
        // Duration is the total samples divided by the samples per second of the status rate, cast
        // to int: 1000 samples at 10 per second give 100.
        int duration = calculateDuration(status.getM_TotalAmountOfSamples(), status.getSamplingRate());
        setup.setDuration(duration);
    }

    public void registerDownloadLoggerListener(DownloadLogger_listener listener){

        if( listener==null)
            return;
        // The contains check keeps a listener from receiving each callback twice.
        if( !downloadListeners.contains(listener))
                downloadListeners.add(listener);

    }
    public void unregisterDownloadLoggerListener(DownloadLogger_listener listener){

        if( listener==null)
            return;
        downloadListeners.remove(listener);

    }

    private void unregisterAllListener(){
        downloadListeners.clear();
    }

    @Override
    public void onDownloadEnded() {
        // The selection is updated from the header's sensor list first, then the folder is marked
        // used, and only after unregistering are listeners told the download ended.
        updateSelectedSensors();
        downloadExperiment.getRunningFolder().setIsUsed(true);

        //Unregister reciver:
        LoggerEventHandler.sharedInstance().
                unregisterCommunicationListener(DownloadLoggerHandler.this, communicationEvents);
        for (DownloadLogger_listener listener : downloadListeners)
            listener.onDownloadLoggerEnd();
        //Reset samples counter:
        totalDownloadedSamples = 0;
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> samples, int samplesNumber) {

        ArrayList<float[]> samplesList = new ArrayList<>();

        totalDownloadedSamples += samplesNumber;
        // Packets go to the experiment unchanged. Listeners get the cumulative count against
        // totalPacket: with 100-sample packets and a total of 1000 they see 100/1000, then
        // 200/1000, and so on.
        downloadExperiment.handleExperimentData(samples, samplesNumber);


        for (DownloadLogger_listener listener : downloadListeners)
        {listener.updateDownloadLoggerProgress(totalDownloadedSamples, totalPacket);
        }

    }
    /**
     * Maps the header's unit and count to a rate code. Per hour: 1 gives every hour, 2 gives every
     * 30 minutes, and any other count gives every 10 minutes. Per minute: 1 gives every minute and
     * any other count gives every 10 seconds, so 6 per minute maps to every 10 seconds. Per second
     * uses the exact counts listed, with 100000 mapped to the max rate and unlisted counts to 25
     * per second. Any other unit maps to manual.
     */
    private EnumExperimentRate rateFrom(ExperimentDownloadHeader.SamplingRate samplingRate)
    {
        EnumExperimentRate expRate;

        if(samplingRate.unit==EnumSamplingRateUnit.samplesPerHour)
        {
            if(samplingRate.AmountOfSamplesPerUnit==1)
            expRate= EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
            else if(samplingRate.AmountOfSamplesPerUnit==2)
            expRate= EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES;
            else
            expRate= EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES;

        }
        else if(samplingRate.unit==EnumSamplingRateUnit.samplesPerMinute)
        {
            if(samplingRate.AmountOfSamplesPerUnit==1)
            expRate= EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
            else
            expRate= EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS;
        }
        else if(samplingRate.unit==EnumSamplingRateUnit.samplesPerSecond)
        {
            if(samplingRate.AmountOfSamplesPerUnit==1)
                expRate= EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
            else
            if(samplingRate.AmountOfSamplesPerUnit==10)
                expRate= EnumExperimentRate.RATE_CODE_10_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==25)
                expRate= EnumExperimentRate.RATE_CODE_25_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==50)
                expRate= EnumExperimentRate.RATE_CODE_50_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==100)
                expRate= EnumExperimentRate.RATE_CODE_100_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==500)
                expRate= EnumExperimentRate.RATE_CODE_500_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==1000)
                expRate= EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==10000)
                expRate= EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==50000)
                expRate= EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
            else if(samplingRate.AmountOfSamplesPerUnit==100000)
                expRate= EnumExperimentRate.RATE_CODE_MAX_RATE;
            else // fallback for any other rate
                expRate= EnumExperimentRate.RATE_CODE_25_PER_SECOND;

        }
        else if(samplingRate.unit==EnumSamplingRateUnit.samplesPerMinute)
            expRate= EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
        else     // manual
            expRate= EnumExperimentRate.RATE_CODE_MANUAL;
        return expRate;

    }
    /**
     * Total samples divided by the samples per second of the rate, with any fraction dropped by
     * the int cast.
     */
    private int calculateDuration(int totalAmountOfSamples, EnumExperimentRate rateId){
        return  (int) (totalAmountOfSamples/
                ExperimentSharedPreferences.rateInSamplesPerSecond(rateId));
    }
}
