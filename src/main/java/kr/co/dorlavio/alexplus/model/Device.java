/*
 * Mutable holder for one Bluetooth device's state: the platform device handle, address, battery
 * level, firmware version code and a pcm flag with its start date. The pcm pair has an order rule:
 * setPcmEnabled wipes pcmStartDate, so a date must be set after the flag or it is lost.
 */
package kr.co.dorlavio.alexplus.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import java.util.Date;

import kr.co.dorlavio.alexplus.common.L;

/**
 * type class for device information
 */
public class Device {

    private static final String TAG = "Device";
    private BluetoothDevice genericDevice;
    private int batteryLevel;
    private int fwVersionCode;
    private String deviceAddress;
    private boolean pcmEnabled;
    /**
     * Null until setPcmStartDate is called, and reset to null by every setPcmEnabled call, whether
     * or not the flag changes.
     */
    private Date pcmStartDate;

    public BluetoothDevice getGenericDevice() {
        return genericDevice;
    }

    public void setGenericDevice(BluetoothDevice genericDevice) {
        this.genericDevice = genericDevice;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getFwVersionCode() {
        return fwVersionCode;
    }

    @SuppressLint("DefaultLocale")
    public String getFwVersionName() {
        // Treats the code as hundredths and formats it with two decimals, e.g. 123 becomes "1.23"
        // and 5 becomes "0.05". The default locale picks the decimal separator, so some locales
        // give "1,23".
        return String.format("%.2f", ((double) fwVersionCode * 0.01));
    }

    public void setFwVersionCode(int fwVersionCode) {
        this.fwVersionCode = fwVersionCode;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        // Leaves out genericDevice and pcmStartDate.
        return "Device{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", fwVersionCode=" + fwVersionCode +
                ", batteryLevel=" + batteryLevel +
                ", pcmEnabled=" + pcmEnabled
                + '}';
    }

    public boolean isPcmEnabled() {
        return pcmEnabled;
    }

    public void setPcmEnabled(boolean pcmEnabled) {
        L.v(TAG, "setPcmEnabled() called with: pcmEnabled = [" + pcmEnabled + "]");
        this.pcmEnabled = pcmEnabled;
        // Because of this reset, a caller that records a start time must call setPcmStartDate
        // after this method.
        pcmStartDate = null;
    }

    public Date getPcmStartDate() {
        return pcmStartDate;
    }

    public void setPcmStartDate(Date pcmStartDate) {
        this.pcmStartDate = pcmStartDate;
    }
}
