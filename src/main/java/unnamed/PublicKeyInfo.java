/*
 * Carries each field of the key reply as a String, each public and also reachable through a getter
 * and setter.
 */
package unnamed;

/**
 * The licence server's signed public key, as its status reply gives it.
 */
public class PublicKeyInfo extends ResponseStatus implements Response {
    /**
     * All fields are null until set, and no setter checks or normalizes its value.
     */
    public String serialNumber;
    public String issuer;
    public String subject;
    /**
     * The key is kept as text, not as a decoded key object; its algorithm name is a separate
     * field.
     */
    public String publicKey;
    public String algorithm;
    /**
     * The validity bounds stay as the text received, with no parsing, so any comparison with the
     * current time needs them parsed first.
     */
    public String notBefore;
    public String notAfter;
    public String version;
    public String keyUsage;
    public String caName;
    /**
     * The signature is stored as text only; this class never verifies it.
     */
    public String signature;

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Setters return nothing, so fields are filled one statement at a time.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(String keyUsage) {
        this.keyUsage = keyUsage;
    }

    public String getCaName() {
        return caName;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
