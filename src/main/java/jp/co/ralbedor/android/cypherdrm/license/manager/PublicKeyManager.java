package jp.co.ralbedor.android.cypherdrm.license.manager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

import app.auth.error.CodedException;

import unnamed.ArcDeviceUtils;
import unnamed.ErrorMessages;
import unnamed.LicenseServerClient;
import unnamed.PublicKeyInfo;

public class PublicKeyManager {
    public static PublicKeyManager instance = new PublicKeyManager();
    public Map cache = new HashMap();

    private static native int verifyRsaSha256SignatureJni(byte[] data, byte[] signature);

    public static void verifySignature(PublicKeyInfo keyInfo) throws CodedException {
        if (!"megalodon".equalsIgnoreCase(keyInfo.getCaName())) {
            throw new CodedException(212, ErrorMessages.getMessage("CA_ERROR", CypherDrmManager.getAppLabel(), String.valueOf(212)));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(keyInfo.getSerialNumber());
        sb.append('\u0000');
        sb.append(keyInfo.getIssuer());
        sb.append('\u0000');
        sb.append(keyInfo.getSubject());
        sb.append('\u0000');
        sb.append(keyInfo.getPublicKey());
        sb.append('\u0000');
        sb.append(keyInfo.getAlgorithm());
        sb.append('\u0000');
        sb.append(keyInfo.getNotBefore());
        sb.append('\u0000');
        sb.append(keyInfo.getNotAfter());
        sb.append('\u0000');
        sb.append(keyInfo.getVersion());
        sb.append('\u0000');
        sb.append(keyInfo.getKeyUsage());
        sb.append('\u0000');
        sb.append(keyInfo.getCaName());
        try {
            byte[] hexToBytes = ArcDeviceUtils.hexToBytes(keyInfo.getSignature());
            if (verifyRsaSha256SignatureJni(sb.toString().getBytes("UTF-8"), hexToBytes) != 1) {
                throw new CodedException(213, ErrorMessages.getMessage("CA_ERROR", CypherDrmManager.getAppLabel(), String.valueOf(213)));
            }
        } catch (UnsupportedEncodingException e) {
            throw new CodedException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"), e);
        }
    }

    public static PublicKeyManager getInstance() {
        return instance;
    }

    public void clearCache() {
        synchronized (this.cache) {
            this.cache.clear();
        }
    }

    public byte[] getPublicKey() throws CodedException {
        LicenseServerClient licenseServerClient = LicenseServerClient.getInstance();
        String serverUrl = licenseServerClient.getServerUrl();
        if (serverUrl == null) {
            return null;
        }
        synchronized (this.cache) {
            if (this.cache.containsKey(serverUrl)) {
                return ArcDeviceUtils.hexToBytes(((PublicKeyInfo) this.cache.get(serverUrl)).getPublicKey());
            }
        }
        PublicKeyInfo requestStatus = licenseServerClient.requestStatus();
        if (requestStatus != null && requestStatus.getPublicKey() != null) {
            verifySignature(requestStatus);
            synchronized (this.cache) {
                this.cache.put(serverUrl, requestStatus);
            }
            return ArcDeviceUtils.hexToBytes(requestStatus.getPublicKey());
        }
        return null;
    }
}
