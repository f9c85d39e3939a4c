/*
 * Keeps per-channel sensor settings in a lazily created singleton. A static SparseArray maps
 * channel numbers to AllUserDefinitionForChannel holders. Each holder maps sensor id values to an
 * AllUserDefinitionForSensor, which carries a sensor instance and calibration data. Lookups create
 * missing sensor entries on demand. A channel with no registered holder falls back to one default
 * holder owned by the instance, so getAllChannelData hands back an entry even for unknown
 * channels. The channel map is static, while the default holder, the sample count and the
 * connected list belong to the singleton instance.
 */
package com.talvatra.lab_mate;

import android.util.SparseArray;

import java.util.ArrayList;

final class ChannelsPreferences
{
    /**
     * Per-channel holder whose sensor entries are keyed by EnumSensors.getVal(), so two enums with
     * the same value share one entry.
     */
    static class AllUserDefinitionForChannel
    {

        private int Channel;

        private SparseArray<AllUserDefinitionForSensor> defaultSensorSparseArray;

        private AllUserDefinitionForChannel()
        {
            defaultSensorSparseArray = new SparseArray<>();
        }

        /**
         * Replaces any entry already stored under key and returns true in every case.
         */
        private boolean putAllUserDefinitionForSensor(int key, AllUserDefinitionForSensor data)
        {
            defaultSensorSparseArray.put(key, data);
            return true;
        }

        /**
         * Get-or-create: a missing entry is built, stamped with sensorId and stored. The result is
         * never null, and a plain lookup can add an entry as a side effect.
         */
        private AllUserDefinitionForSensor getAllUserDefinitionForSensor(EnumSensors sensorId)
        {
            AllUserDefinitionForSensor val = defaultSensorSparseArray.get(sensorId.getVal());
            if (val == null)
            {
                val = new AllUserDefinitionForSensor();
                val.sensorId = sensorId;
                defaultSensorSparseArray.put(sensorId.getVal(), val);
            }
            return val;
        }

        /**
         * Stays 0 for the default holder, because only addChannelPreference assigns Channel.
         */
        int getChannel()
        {
            return Channel;
        }
    }

    private static ChannelsPreferences m_instance = null;

    private String TAG = getClass().getSimpleName();

    /**
     * Static, so registered channels are shared by every caller that goes through getInstance.
     */
    private static final SparseArray<AllUserDefinitionForChannel> map_channelsPreferences = new SparseArray<>();

    private ArrayList<ConnectedSensorParameters> m_connectedList;

    static class AllUserDefinitionForSensor
    {
        private Sensor_ComplexFamily sensorForChannel;
        private EnumSensors sensorId;
        private CalibrationData m_calibrationData;

        private AllUserDefinitionForSensor()
        {
        }

        /**
         * Drops only the calibration reference; the sensor entry itself stays in its channel
         * holder.
         */
        private void removeCalibrationData()
        {
            m_calibrationData = null;
        }

        void setSensorInstance(Sensor_ComplexFamily sensor)
        {
            this.sensorForChannel = sensor;
        }

        Sensor_ComplexFamily getSensorComplex()
        {
            return this.sensorForChannel;
        }

        EnumSensors getSensorId()
        {
            return sensorId;
        }
    }

    /**
     * Fallback for channels missing from map_channelsPreferences. Sensor entries looked up through
     * it accumulate here and are shared by all such channels.
     */
    private AllUserDefinitionForChannel defaultSensorSparseArray;

    private int m_ExpirementSamplesNum;

    private ChannelsPreferences()
    {
        defaultSensorSparseArray = new AllUserDefinitionForChannel();

    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    static synchronized ChannelsPreferences getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ChannelsPreferences();
        }
        return m_instance;
    }

    void setExpirementSamplesNum(int samplesNum)
    {
        this.m_ExpirementSamplesNum = samplesNum;
    }

    int getExpirementSamplesNum()
    {
        return this.m_ExpirementSamplesNum;
    }

    /**
     * Registers a channel only if it is absent. The new holder gets an entry for sensorType
     * through the get-or-create lookup. If the channel already exists, nothing changes and
     * sensorType is not added to it.
     */
    synchronized void addChannelPreference(int channelNumber, EnumSensors sensorType)
    {
        AllUserDefinitionForChannel channelDef;

        channelDef = map_channelsPreferences.get(channelNumber);
        if (channelDef == null)
        {
            channelDef = new AllUserDefinitionForChannel();// AddNew
            channelDef.Channel = channelNumber;
            AllUserDefinitionForSensor sensorDef = channelDef.getAllUserDefinitionForSensor(sensorType);
            if(sensorDef == null)
            {
                sensorDef = new AllUserDefinitionForSensor();
            }
            map_channelsPreferences.put(channelNumber, channelDef);
        }
    }

    /**
     * An unregistered channel resolves to the shared default holder. The lookup then creates the
     * sensor entry if needed, so the returned entry is always one stored in a holder.
     */
    synchronized AllUserDefinitionForSensor getAllChannelData(int channel, EnumSensors sensorId)
    {
        AllUserDefinitionForChannel chDef = map_channelsPreferences.get(channel);
        if(chDef == null)
        {
            chDef = defaultSensorSparseArray;
        }
        AllUserDefinitionForSensor sensorDef = chDef.getAllUserDefinitionForSensor(sensorId);
        if(sensorDef == null)
        {
            sensorDef = new AllUserDefinitionForSensor();
        }
        return sensorDef;

    }

    /**
     * Returns false only when the channel was never registered. For a registered channel, the
     * lookup creates a missing sensor entry, so the call reaches the clear and returns true even
     * when no calibration existed.
     */
    boolean removeCalibrationDataForSensor(int selectedChannel, EnumSensors selectedSensorId)
    {
        AllUserDefinitionForChannel chData = map_channelsPreferences.get(selectedChannel);
        if (chData == null)
        {
            return false;
        }
        AllUserDefinitionForSensor sensorData = chData.getAllUserDefinitionForSensor(selectedSensorId);
        if (sensorData == null)
        {
            return false;
        }
        sensorData.removeCalibrationData();
        return true;
    }

    /**
     * Same lookup as getAllChannelData, including the fallback to the default holder.
     */
    AllUserDefinitionForSensor changePreferenceToOneView(int channel, EnumSensors sensorID)
    {
        return getAllChannelData(channel,sensorID);
    }

    void setConnectedSensorsList(ArrayList<ConnectedSensorParameters> connectedList)
    {
        m_connectedList = connectedList;
    }
}
