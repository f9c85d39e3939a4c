/*
 * Wraps one event for hand-off as a pair: an event kind and an untyped payload. Both are final and
 * are set only in the constructor, so a message cannot change once it is built.
 */
package com.talvatra.lab_mate;

class ThreadCallbackerMessage {

    enum en_CallBackState {
        onHandShakeArrived,
        onStatusArrived,
        onsetSensorRangeArrived,
        onSetSensorIdArrived,
        onDownloadHeaderArrived,
        onDataArrived,
        onDownloadEnded,
        onKeepAliveArrived,
        onShuttingDownArrived,
        onRunStarted,
        onSnapShotStarted,
        onRunEnded,
        onOfflineRunEnded,
        onStopAck,
        onComFailed,
        onGoodByeSent,
        onFirmwareUpdateStarted,
        onFirmwareUpdateProgress,
        onFirmwareUpdateFinished,
        onFirmwareUpdateError,
        onBooladerUpdateStarted,
        onBooladerUpdateProgress,
        onBooladerUpdateFinished,
        onEnterDfuAck,
        onJumpFromBootToAppAck,
        onTimingPacketArrived,
        onTimingRunAck,
        onSensorDataReady,
        onMateButtonPressed,
        onMateButtonReleased,
        onTestLoggerIIEnded,
        onSetCalibrationAck,
        onBatteryStatusArrived
    }

    private final en_CallBackState m_MessageType;
    /**
     * Typed as Object, so a reader must cast it to suit the message kind. It is null if the
     * builder passed null.
     */
    private final Object m_MessageData;

    ThreadCallbackerMessage( en_CallBackState messageType , Object messageData)
    {
        m_MessageType = messageType;
        m_MessageData = messageData;
    }

    Object getMessageData()
    {
        return m_MessageData;
    }

    en_CallBackState getMessageType()
    {
        return m_MessageType;
    }
}
