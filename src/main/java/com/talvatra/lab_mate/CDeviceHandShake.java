/*
 * Holds what the device reports during the handshake: firmware, hardware and boot versions, serial
 * number, two error words, lock, running and bootloader flags, and whether a firmware update is
 * needed. Package-private setters fill it in, and the public getters format the versions; -1 marks
 * a value not yet set.
 */
package com.talvatra.lab_mate;

import java.util.Locale;

public class CDeviceHandShake {
	

	private boolean m_bUpdateFirmwareRequired;
	private boolean m_isInBootLoaderMode;
	private short firmwareVersion_major;
	private short firmwareVersion_minor;
	private String string_hardwareVersion;
	private double hardwareVersion;
	private short bootVersion_major;
	private short bootVersion_minor;
	private int m_SerialNumber;
	private int m_ErrorHigh;
	private int m_ErrorLow;
	private boolean m_isLocked;
	private boolean m_isRunning;
	/**
	 * When both parts are set this prints major plus minor/1000 to three places in US locale, so 2
	 * and 15 give "2.015". Otherwise it prints the major alone, which is "-1" before any set.
	 */
	public String getFirmWareVersion() {
		if (firmwareVersion_major != -1 && firmwareVersion_minor != -1) {
			return String.format(Locale.US,"%.3f",getFirmWareVersion_double());
		}
		
		return String.valueOf(firmwareVersion_major);
	}
	
	/**
	 * Minor counts thousandths, so 1 and 5 give about 1.005; the sum is computed in float before
	 * being widened to double.
	 */
	public double getFirmWareVersion_double()
	{
		if (firmwareVersion_minor/10 == 0) {
			int lastDigit = firmwareVersion_minor % 10;
		}
		return  firmwareVersion_major + (float) firmwareVersion_minor/1000;
	}

	public String getHardWareVersion_string() {
		return string_hardwareVersion;
	}
	
	public double getHardWareVersion_double() {
		return hardwareVersion;
	}
	
	/**
	 * Minor counts hundredths here, so 3 and 7 give "3.07"; before any set, -1 and -1 give
	 * "-1.01".
	 */
	public String getBootVersion() {
		return String.valueOf((double)bootVersion_major + (double)bootVersion_minor/100.d);
	}
	
	public int getSerialNumber() {
		return m_SerialNumber;
	}
	
	public int getErrorHigh() {
		return m_ErrorHigh;
	}
	
	public int getErrorLow() {
		return m_ErrorLow;
	}

	/**
	 * Update required starts true and the serial number and error words start at -1; init then
	 * marks all four version parts as unset.
	 */
	CDeviceHandShake() {
		super();
		m_bUpdateFirmwareRequired = true;
		m_isInBootLoaderMode = false;
		string_hardwareVersion = "0.0";
		hardwareVersion = 0;
		m_SerialNumber = -1;
		m_ErrorHigh = -1;
		m_ErrorLow = -1;
		m_isLocked = false;
		m_isRunning = false;
		init();
	}

	boolean isInBootLoaderMode() {
		return m_isInBootLoaderMode;
	};
	
	void setIsInBootloaderMode(boolean isInBootloader) {
		m_isInBootLoaderMode = isInBootloader;
	}
	
	void setIsFirmwareUpdateRequired(boolean isRequired) {
		m_bUpdateFirmwareRequired = isRequired;
	}
	
	void setSerialNumber(int Serial) {
		m_SerialNumber = Serial;
	}
	

	void setFirmWareVersion(short firmwarebootVersion_major, short firmwareVersion_minor){
		this.firmwareVersion_major = firmwarebootVersion_major;
		this.firmwareVersion_minor = firmwareVersion_minor;
	}

	
	/**
	 * Despite the parameter names, this sets the hardware version, with minor in hundredths: 2 and
	 * 5 give 2.05 and the string "2.05".
	 */
	void setHardWareVersion(short firmwarebootVersion_major, short firmwareVersion_minor){
		this.hardwareVersion = firmwarebootVersion_major + (firmwareVersion_minor/100.0);
		this.string_hardwareVersion = String.valueOf(hardwareVersion);
	}
	
	void setErrorValue(int Error_High, int Error_Low) {
		this.m_ErrorHigh = Error_High;
		this.m_ErrorLow = Error_Low;
	}
	
	void setIsLocked(boolean locked) {
		this.m_isLocked = locked;
	}
	
	void setIsRunning(boolean running) {
		this.m_isRunning = running;
	}
	public boolean isRunning() {
		return this.m_isRunning;
	}
	boolean isLocked() {
		return this.m_isLocked;
	}
	
	void setBootVersion(short firmwarebootVersion_major, short firmwareVersion_minor){
		this.bootVersion_major = firmwarebootVersion_major;
		this.bootVersion_minor = firmwareVersion_minor;
	}

	boolean isUpdateFirmwareRequired() {
		return 	m_bUpdateFirmwareRequired;
	}
	
	private void init() {
		firmwareVersion_major = -1;
		firmwareVersion_minor = -1;
		bootVersion_major = -1;
		bootVersion_minor = -1;
	}

}
