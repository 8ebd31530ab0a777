/*
 * Holds one device identifier as a kind tag plus its string value. A new instance has kind NONE
 * and a null value, and the nested enum pairs each kind with a fixed integer code.
 */
package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

public class DeviceIdentifier {
    public IdentifierType type = IdentifierType.NONE;
    public String value = null;

    public enum IdentifierType {
        NONE(0),
        ANDROID_ID(8),
        MAC_ADRESS(1),
        SERIAL_NUMBER(4);
        
        /**
         * The integer code for each kind, for example 8 for ANDROID_ID. HardwareUniqueKey passes
         * this code to native file creation.
         */
        private final int value;

        IdentifierType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(IdentifierType identifierType) {
        this.type = identifierType;
    }

    public IdentifierType getType() {
        return this.type;
    }
}
