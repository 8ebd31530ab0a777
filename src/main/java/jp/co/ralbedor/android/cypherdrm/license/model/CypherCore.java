/*
 * Holds metadata for a core section: its size, format version, a reserved integer, and a
 * last-update time in epoch milliseconds that resetLastUpdate can stamp with the current time.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import java.util.Date;

public class CypherCore {
    private int coreSize;
    private int formatVersion;
    private long lastUpdate;
    private int reservation;

    public int getCoreSize() {
        return this.coreSize;
    }

    public int getFormatVersion() {
        return this.formatVersion;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public int getReservation() {
        return this.reservation;
    }

    /**
     * Sets lastUpdate to the current system time in milliseconds since the epoch, which is what
     * Date.getTime returns.
     */
    public void resetLastUpdate() {
        this.lastUpdate = new Date().getTime();
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setReservation(int reservation) {
        this.reservation = reservation;
    }
}
