/*
 * Holds the intent extra key strings and builds a 20-byte calibration payload.
 */
package kr.co.dorlavio.alexplus.common;

public class Const {

    public static final String EXTRA_FIRST_DEVICE_REGISTER = "kr.co.dorlavio.alexplus.extra.new_device_registration";
    public static final String EXTRA_REGISTRATION = "kr.co.dorlavio.alexplus.extra.device_registration";

    /**
     * All other bytes stay zero; each int is cast to a byte, so only its low 8 bits are kept, and
     * 300 becomes 44.
     */
    public static byte[] getCalibrationPayload(int poistionId, int value) {
        byte[] array = new byte[20];
        array[0] = (byte) 0xA5;
        array[5] = (byte) poistionId;
        array[19] = (byte) value;
        return array;
    }
}
