/*
 * Holds one test report for a logger unit: serial number, hardware, boot and application firmware
 * versions, a bootloader flag, pass flags for four com ports and four digital lines, four sensor
 * readings, a result code, eight analog ADC values, a 12-byte UID and 12 spare bytes. Each value
 * is filled by its own setter and read back unchanged, with these exceptions: the serial number is
 * widened to an unsigned 32-bit range, each version pair is shown as major plus minor/100, and the
 * UID can also be printed as hex. areComPortsOk is the only method that combines flags.
 */
package com.talvatra.lab_mate;

public class TestLoggerIIResult {
    private long mSerialNumber; // uint32_t (0-4294967295)
    /**
     * Version bytes are signed, so a raw value above 127 such as 200 is held as -56 and comes out
     * negative in the version getters.
     */
    private byte mHwVersionMajor;
    private byte mHwVersionMinor;
    private byte mBootFwVersionMajor;
    private byte mBootFwVersionMinor;
    private byte mAppFwVersionMajor;
    private byte mAppFwVersionMinor;
    private boolean mIsInBootloader;
    private boolean mIsComPort_1_Ok;
    private boolean mIsComPort_2_Ok;
    private boolean mIsComPort_3_Ok;
    private boolean mIsComPort_4_Ok;
    private boolean mIsDigital_1_Ok;
    private boolean mIsDigital_2_Ok;
    private boolean mIsDigital_3_Ok;
    private boolean mIsDigital_4_Ok;
    /**
     * Sensor readings and the result code are kept as plain ints, with no scaling or units applied
     * here.
     */
    private int mTemperature;
    private int mHumidity;
    private int mLight;
    private int mPressure;
    private int mResult;

    private int mPort_1_Analog_1_ADC;
    private int mPort_1_Analog_2_ADC;
    private int mPort_2_Analog_1_ADC;
    private int mPort_2_Analog_2_ADC;
    private int mPort_3_Analog_1_ADC;
    private int mPort_3_Analog_2_ADC;
    private int mPort_4_Analog_1_ADC;
    private int mPort_4_Analog_2_ADC;

    /**
     * Both arrays start as 12 zero bytes. The setters replace the array reference, so after setUID
     * or setSpare the length is whatever the caller passed.
     */
    private byte[] mUID = new byte[12];
    private byte[] mSpare = new byte[12];

    public TestLoggerIIResult()
    {
    }

    /**
     * True only when all four com port flags and all four digital flags are set. Every flag
     * defaults to false, so a fresh object reports false until each one is set.
     */
    public boolean areComPortsOk()
    {
        return mIsComPort_1_Ok && mIsComPort_2_Ok && mIsComPort_3_Ok && mIsComPort_4_Ok &&
                mIsDigital_1_Ok && mIsDigital_2_Ok && mIsDigital_3_Ok && mIsDigital_4_Ok;
    }

    public void setIsInBootloader( boolean isInBootloader)
    {
        mIsInBootloader = isInBootloader;
    }

    public boolean isInBootloader()
    {
        return mIsInBootloader;
    }

    public void setAppFwVersion(byte major, byte minor)
    {
        mAppFwVersionMajor = major;
        mAppFwVersionMinor = minor;
    }

    /**
     * Text form of the double below via String.valueOf, so trailing zeros are dropped: major 2,
     * minor 50 gives "2.5".
     */
    public String getAppFirmwareVersion()
    {
        return String.valueOf( getAppFirmWareVersion_double() );
    }

    public double getAppFirmWareVersion_double()
    {
        // Minor is divided by 100 and added to major, so major 1, minor 50 gives 1.5. A minor of
        // 100 to 127 spills into the integer part. The boot and hardware versions below use the
        // same scheme.
        return (double) mAppFwVersionMajor+ ((double) mAppFwVersionMinor / 100.0 );
    }

    public void setBootFwVersion(byte major, byte minor)
    {
        mBootFwVersionMajor = major;
        mBootFwVersionMinor = minor;
    }

    public String getBootFwVersion()
    {
        return String.valueOf( getBootFwVersion_double() );
    }

    public double getBootFwVersion_double()
    {
        return (double) mBootFwVersionMajor+ ((double) mBootFwVersionMinor / 100.0 );
    }

    public void setHwVersion(byte major, byte minor)
    {
        mHwVersionMajor = major;
        mHwVersionMinor = minor;
    }

    public String getHwVersion()
    {
        return String.valueOf( getHwVersion_double() );
    }

    public double getHwVersion_double()
    {
        return (double) mHwVersionMajor+ ((double) mHwVersionMinor / 100.0 );
    }

    public void setSerialNumber(int serialNumber)
    {
        // The int is sign-extended to long and then masked to its low 32 bits, so a value read as
        // -1 is stored as 4294967295 rather than as a negative number.
        mSerialNumber = serialNumber & 0xFFFFFFFFL;
    }

    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    public boolean isComPort_1_Ok() {
        return mIsComPort_1_Ok;
    }

    public void setIsComPort_1_Ok(boolean IsComPort_1_Ok) {
        this.mIsComPort_1_Ok = IsComPort_1_Ok;
    }

    public boolean isComPort_2_Ok() {
        return mIsComPort_2_Ok;
    }

    public void setIsComPort_2_Ok(boolean IsComPort_2_Ok) {
        this.mIsComPort_2_Ok = IsComPort_2_Ok;
    }

    public boolean isComPort_3_Ok() {
        return mIsComPort_3_Ok;
    }

    public void setIsComPort_3_Ok(boolean IsComPort_3_Ok) {
        this.mIsComPort_3_Ok = IsComPort_3_Ok;
    }

    public boolean isComPort_4_Ok() {
        return mIsComPort_4_Ok;
    }

    public void setIsComPort_4_Ok(boolean IsComPort_4_Ok) {
        this.mIsComPort_4_Ok = IsComPort_4_Ok;
    }

    public boolean isDigital_1_Ok() {
        return mIsDigital_1_Ok;
    }

    public void setIsDigital_1_Ok(boolean IsDigital_1_Ok) {
        this.mIsDigital_1_Ok = IsDigital_1_Ok;
    }

    public boolean isDigital_2_Ok() {
        return mIsDigital_2_Ok;
    }

    public void setIsDigital_2_Ok(boolean IsDigital_2_Ok) {
        this.mIsDigital_2_Ok = IsDigital_2_Ok;
    }

    public boolean isDigital_3_Ok() {
        return mIsDigital_3_Ok;
    }

    public void setIsDigital_3_Ok(boolean IsDigital_3_Ok) {
        this.mIsDigital_3_Ok = IsDigital_3_Ok;
    }

    public boolean isDigital_4_Ok() {
        return mIsDigital_4_Ok;
    }

    public void setIsDigital_4_Ok(boolean IsDigital_4_Ok) {
        this.mIsDigital_4_Ok = IsDigital_4_Ok;
    }

    public int getPort_1_Analog_1_ADC() {
        return mPort_1_Analog_1_ADC;
    }

    public void setPort_1_Analog_1_ADC(int Port_1_Analog_1_ADC) {
        this.mPort_1_Analog_1_ADC = Port_1_Analog_1_ADC;
    }

    public int getPort_1_Analog_2_ADC() {
        return mPort_1_Analog_2_ADC;
    }

    public void setPort_1_Analog_2_ADC(int Port_1_Analog_2_ADC) {
        this.mPort_1_Analog_2_ADC = Port_1_Analog_2_ADC;
    }

    public int getPort_2_Analog_1_ADC() {
        return mPort_2_Analog_1_ADC;
    }

    public void setPort_2_Analog_1_ADC(int Port_2_Analog_1_ADC) {
        this.mPort_2_Analog_1_ADC = Port_2_Analog_1_ADC;
    }

    public int getPort_2_Analog_2_ADC() {
        return mPort_2_Analog_2_ADC;
    }

    public void setPort_2_Analog_2_ADC(int Port_2_Analog_2_ADC) {
        this.mPort_2_Analog_2_ADC = Port_2_Analog_2_ADC;
    }

    public int getPort_3_Analog_1_ADC() {
        return mPort_3_Analog_1_ADC;
    }

    public void setPort_3_Analog_1_ADC(int Port_3_Analog_1_ADC) {
        this.mPort_3_Analog_1_ADC = Port_3_Analog_1_ADC;
    }

    public int getPort_3_Analog_2_ADC() {
        return mPort_3_Analog_2_ADC;
    }

    public void setPort_3_Analog_2_ADC(int Port_3_Analog_2_ADC) {
        this.mPort_3_Analog_2_ADC = Port_3_Analog_2_ADC;
    }

    public int getPort_4_Analog_1_ADC() {
        return mPort_4_Analog_1_ADC;
    }

    public void setPort_4_Analog_1_ADC(int Port_4_Analog_1_ADC) {
        this.mPort_4_Analog_1_ADC = Port_4_Analog_1_ADC;
    }

    public int getPort_4_Analog_2_ADC() {
        return mPort_4_Analog_2_ADC;
    }

    public void setPort_4_Analog_2_ADC(int Port_4_Analog_2_ADC) {
        this.mPort_4_Analog_2_ADC = Port_4_Analog_2_ADC;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int Temperature) {
        this.mTemperature = Temperature;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int Humidity) {
        this.mHumidity = Humidity;
    }

    public void setLight(int mLight) {
        this.mLight = mLight;
    }

    public int getLight() {
        return mLight;
    }

    public int getPressure()
    {
        return mPressure;
    }

    public void setPressure(int Pressure) {
        this.mPressure = Pressure;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int Result) {
        this.mResult = Result;
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes this object's
     * UID.
     */
    public byte[] getUID() {
        return mUID;
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, and the trailing space is kept.
     * Formatter treats a negative byte as unsigned, so -1 prints as "FF", and the default UID
     * yields "00 " twelve times.
     */
    public String getUIDFormat()
    {
        final StringBuilder sb = new StringBuilder();
        for( byte b : mUID)
        {
            sb.append( String.format("%02X ", b));
        }

        return sb.toString();
    }

    /**
     * Keeps the caller's array reference. A null here makes getUIDFormat throw
     * NullPointerException when it loops.
     */
    public void setUID(byte[] UID) {
        this.mUID = UID;
    }

    public byte[] getSpare() {
        return mSpare;
    }

    public void setSpare(byte[] Spare) {
        this.mSpare = Spare;
    }
}
