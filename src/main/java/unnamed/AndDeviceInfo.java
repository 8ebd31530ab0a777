/*
 * Copies seven attributes of an AndroidDevice into public string fields, each readable directly or
 * through its getter, after the base class has taken the device.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.license.model.device.AndroidDevice;

/**
 * Device info of the "AND" scheme: the Android attributes AND01 to AND08 (no AND05).
 */
public class AndDeviceInfo extends BaseDeviceInfo {
    public String and01 = "";
    public String and02 = "";
    public String and03 = "";
    public String and04 = "";
    public String and06 = "";
    public String and07 = "";
    public String and08 = "";

    /**
     * Each field's empty default is replaced here by whatever the device getter returns, null
     * included.
     */
    public AndDeviceInfo(AndroidDevice device) {
        super(device);
        and01 = device.getAndroidId();
        and02 = device.getImei();
        and03 = device.getSerial();
        and04 = device.getEmmc();
        and06 = device.getBuild();
        and07 = device.getModel();
        and08 = device.getCpu();
    }

    /**
     * The getters return the fields as they are now; the fields are public and not final, so a
     * caller may have changed them since construction.
     */
    public String getAnd01() {
        return and01;
    }

    public String getAnd02() {
        return and02;
    }

    public String getAnd03() {
        return and03;
    }

    public String getAnd04() {
        return and04;
    }

    public String getAnd06() {
        return and06;
    }

    public String getAnd07() {
        return and07;
    }

    public String getAnd08() {
        return and08;
    }
}
