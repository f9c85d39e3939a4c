/*
 * Base for connection logic that keeps a single connection-events listener, which subclasses read
 * through the getter or replace through the setter.
 */
package com.talvatra.lab_mate;

//logic concept that can listens to the connection events directly!

abstract class ConnectionInitLogic extends MinimalLabmateLoggerProtocolEvents {

    /**
     * Clears the handler's reconnection logic and drops the listener, so later events reach no
     * listener held here.
     */
    protected final void stopListening() {
        LabmatesHandler.getInstance().setReconnectionLogic(null);
        mListener = null;
    }

    protected ConnectionInitLogic(I_ConnectionEvents listener) {
        mListener = listener;
    }

    protected I_ConnectionEvents getLoggerConnectionEventsListener() { return mListener; }

    protected void setEventsListener(I_ConnectionEvents connectionEventsListener) {
        mListener = connectionEventsListener;
    }

    private I_ConnectionEvents mListener;
}
