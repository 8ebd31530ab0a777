/*
 * Carries the licence server's service reply as public fields, each with a matching getter and
 * setter; it extends ResponseStatus and implements Response, and nothing here checks or converts
 * the values.
 */
package unnamed;

/**
 * Reply of the licence server to a service request.
 */
public class ServiceInfoResponse extends ResponseStatus implements Response {
    public String serviceId;
    public String serviceName;
    /**
     * serviceKey, like the other String fields, stays null until its setter or a direct write
     * fills it.
     */
    public String serviceKey;
    /**
     * serviceFlags and hardwareInfo are plain ints, so they read 0 when the reply never sets them.
     */
    public int serviceFlags;
    public int hardwareInfo;
    public String algorithm;
    public String mode;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public int getServiceFlags() {
        return serviceFlags;
    }

    public void setServiceFlags(int serviceFlags) {
        this.serviceFlags = serviceFlags;
    }

    public int getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(int hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}
