/*
 * Carries one blood-pressure result: systolic, diastolic, BPM and MAP values plus a result status.
 * Its getters are public, while its setters are package-private, so only code in this package can
 * fill it in.
 */
package com.talvatra.lab_mate;

public class ResultsFromBloodPressure extends SensorValues {
    /**
     * Returned by getResult; it stays null until setResult is called, and the four doubles stay
     * 0.0 until they are set.
     */
    private EnumSensorResult m_EnMassage;
    private double m_SystolicValue;
    private double m_DiastolicValue;
    private double m_BPMValue;
    private double m_MAPValue;

    public double getSystolic() {
        return this.m_SystolicValue;
    }

    public double getDiastolic() {
        return this.m_DiastolicValue;
    }

    public double getBPM() {
        return this.m_BPMValue;
    }

    public double getMAP() {
        return this.m_MAPValue;
    }

    public EnumSensorResult getResult() {
        return this.m_EnMassage;
    }

    void setDiastolic(double m_DiastolicValue) {
        this.m_DiastolicValue = m_DiastolicValue;
    }

    void setSystolic(double m_SystolicValue) {
        this.m_SystolicValue = m_SystolicValue;
    }

    void setBPM(double m_BPMValue) {
        this.m_BPMValue = m_BPMValue;
    }

    void setMAP(double m_MAPValue) {
        this.m_MAPValue = m_MAPValue;
    }

    void setResult(EnumSensorResult m_EnMassage) {
        this.m_EnMassage = m_EnMassage;
    }
}
