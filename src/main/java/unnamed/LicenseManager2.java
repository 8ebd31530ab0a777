/*
 * Keeps per-content license state for a device: licenses read from storage, licenses in use, and
 * the results of the latest server request. requestLicenses sends an issue request and checks its
 * result codes and clock lag. It then hands the records to processResponses, whose validateRequest
 * either queues a record as new or renews a stored license. loadLicense later writes one of these
 * candidates to a license file and records it in storedLicenses. beginUse checks a stored license
 * and starts use, and endLicense or endAllLicenses write the ended license back. The maps are
 * keyed by content id, and host must be set through setHost before any method that reads it.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import auth.error.AuthException;
import app.auth.error.CodedException;
import error.DrmException;
import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel;
import jp.co.ralbedor.android.cypherdrm.license.model.License;
import jp.co.ralbedor.android.cypherdrm.license.model.LicenseUsage;
import jp.co.ralbedor.android.cypherdrm.license.model.Policy;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorManager;

public class LicenseManager2 implements LicenseCallback {

    //Constants ***************

    public final int keySize = 16;
    public final int defaultMode = 0;

    //Attributes ***************

    public LicenseContext host;
    /**
     * Licenses known for each content id. beginUse only accepts content ids found here, and
     * endLicense puts ended licenses back here.
     */
    public Map storedLicenses = new HashMap();
    /**
     * Server records that had no readable stored license file. validateRequest fills this,
     * requestLicenses clears it, and loadLicense tries it after issuedLicenses.
     */
    public List newLicenseRequests = new ArrayList();
    /**
     * Renewed licenses built by validateRequest from stored files. loadLicense tries these before
     * newLicenseRequests.
     */
    public List issuedLicenses = new ArrayList();
    /**
     * Copies taken in startUse before use() is called, keyed by content id and dropped in
     * endLicense.
     */
    public Map activeLicenseCopies = new HashMap();
    /**
     * Licenses in use, keyed by content id. An entry here makes both beginUse and startUse return
     * without doing anything for that id.
     */
    public Map activeLicenses = new HashMap();
    /**
     * Set by beginUse only when CertificateSession is enabled.
     */
    public LicenseUseTask licenseTask = null;
    /**
     * Built by confirmLicense from the matched record and the content config; showLicenseDialog
     * shows it.
     */
    public LicenseDialog licenseDialog = null;
    /**
     * Time of the latest issue request. It is stamped on every returned record, used for the
     * clock-lag check, and sent again by confirmLicense.
     */
    public Date requestTime;

    //Methods **************

    public void confirmLicense(List<License2> requests, String contentId, String userId) {
        LicenseServerClient client = LicenseServerClient.getInstance();

        // The stored license for this content; its license id selects which request is confirmed.
        License currentLicense = (License) storedLicenses.get(contentId);

        List<License2> matchedRequests = new ArrayList<>();

        // Only the first request with both the same license id and the same content id is kept,
        // because the loop breaks on it.
        for (License2 request : requests) {
            if (currentLicense.getLicenseId().equals(request.getLicenseId()) && request.getContentId().equals(contentId)) {
                matchedRequests.add(request);
                break;
            }
        }

        CryptoJni crypto = new CryptoJni();
        // A fresh random challenge of keySize (16) bytes goes with the list request.
        byte[] challenge = crypto.createRandomBytes(keySize);

        try {
            String alias = requests.get(0).getAlias();
            String storedAuth2 = requests.get(0).getAuthId();
            String deviceId = host.getDeviceId();

            // The auth id comes from one of three sources, in this order. First the matched
            // request's issued auth id, unless isNullOrZeroBytes rejects it. Next the first
            // request's auth id. Last that request's alias.
            if (!ArcDeviceUtils.isNullOrZeroBytes(matchedRequests.get(0).getIssuedAuthId())) {
                storedAuth2 = matchedRequests.get(0).getIssuedAuthId();
            } else if (ArcDeviceUtils.isNullOrZeroBytes(storedAuth2)) {
                storedAuth2 = alias;
            }

            // A null result is only logged with code 508. Failures in this block are logged and
            // not rethrown, so the dialog below is still built.
            if (client.sendListRequest(deviceId, challenge, storedAuth2, matchedRequests, requestTime, userId) == null) {
                DrmLog.debugWithTag("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(508));
            }
        } catch (AuthException e) {
            DrmLog.debugWithTag("LicenseManager", "execLicenseConfirm errCode" + String.valueOf(e.getErrorCode()));
        } catch (Exception e) {
            DrmLog.debugWithTag("LicenseManager", "execLicenseConfirm err " + e.getMessage());
        }

        // The dialog title, message and button labels come from the content's config; the notice,
        // end date and remaining days and count come from the matched request.
        CapsuleConfig capsule = host.getContentConfig(contentId);

        licenseDialog = new LicenseDialog(matchedRequests.get(0).getNotice(), matchedRequests.get(0).getEndDate(), matchedRequests.get(0).getRemainingDays(), matchedRequests.get(0).getRemainingCount(), capsule.getDialogTitle(), capsule.getDialogMessage(), capsule.getDialogPositiveLabel(), capsule.getDialogNegativeLabel());
    }

    public void beginUse(String contentId, LicenseStartCallback callback, Activity activity) {
        try {
            // An unknown content id reports 1242 with its content id to the monitor, then throws
            // it as an AuthException.
            if (!this.storedLicenses.containsKey(contentId)) {
                MonitorData monitor = new MonitorData();
                monitor.setErrorInternalCode("JEILMULI01");
                monitor.setContentId(contentId);
                MonitorManager.notifyError(1242, monitor);
                AuthException error = new AuthException();
                error.setErrorCode(1242);
                throw error;
            } else {
                License license = (License) this.storedLicenses.get(contentId);
                // Already in use: the method returns without calling the callback.
                if (this.activeLicenses.containsKey(contentId)) {
                    return;
                }

                // The policy is attached on first use. If host.policies has none, it stays null
                // and checkLicense throws code 200.
                if (license.getPolicy() == null) {
                    Policy policy = this.host.policies.find(license.getPolicyId());
                    if (policy != null) {
                        license.setPolicy(policy);
                    }
                }

                // With isProvider true, checkLicense either returns true or throws, so its return
                // value needs no check here.
                checkLicense(license, true);
                // With CertificateSession enabled, use starts through a LicenseUseTask that holds
                // this manager, the callback and the license. Otherwise use starts now and the
                // callback runs at once.
                if (CertificateSession.getInstance().isEnabled()) {
                    CapsuleConfig capsule = this.host.getContentConfig(contentId);
                    this.licenseTask = new LicenseUseTask(this, capsule.getUseTitle(), capsule.getUseMessage(), capsule.getUseConfirmLabel());
                    this.licenseTask.setCallback(callback);
                    this.licenseTask.setLicense(license);
                    this.licenseTask.start(activity);
                } else {
                    this.startUse(license);
                    callback.onLicenseStarted(license);
                }
            }
        } catch (Throwable thrown) {
            // Lets the checked AuthException leave a method that does not declare it.
            throw sneakyThrow(thrown);
        }
    }

    public void endLicense(String contentId) {
        if (this.activeLicenses.containsKey(contentId)) {
            License license = (License) this.activeLicenses.get(contentId);
            // end() updates the license before it is written back.
            license.end();

            try {
                // A false write logs and returns, and the license stays in activeLicenses. A
                // thrown AuthException is only logged, and the license still moves back to
                // storedLicenses.
                if (!this.writeLicenseFile(license)) {
                    DrmLog.debugWithTag("LicenseManager", "[endLicense] License write error(end)");
                    return;
                }
            } catch (AuthException authException) {
                DrmLog.debugWithTag("LicenseManager", String.valueOf(authException.getErrorCode()));
            }

            this.activeLicenses.remove(contentId);
            this.activeLicenseCopies.remove(contentId);
            // The ended license replaces the stored entry, so a later beginUse sees its updated
            // state.
            this.storedLicenses.put(contentId, license);
        }
    }

    public void loadLicense(String contentId) throws AuthException {
        // The old entry is dropped first, so the content id has no stored license when no
        // candidate gets written.
        if (this.storedLicenses.containsKey(contentId)) {
            this.storedLicenses.remove(contentId);
        }

        try {
            Map licenseCache = new HashMap();
            // Renewed licenses are tried first. The first one whose file write succeeds is stored
            // under the given contentId and cached by its license id.
            Iterator iterator = this.issuedLicenses.iterator();

            while (iterator.hasNext()) {
                License license = (License) iterator.next();
                if (this.writeLicenseFile(license)) {
                    this.storedLicenses.put(contentId, license);
                    licenseCache.put(license.getLicenseId(), license);
                    break;
                }
            }

            // Once a renewed license is written, the license store saves it and new requests are
            // not looked at.
            if (licenseCache.size() != 0) {
                this.host.licenseStore.saveAll(licenseCache);
                return;
            }

            // Otherwise each new request becomes a License for this device. Only those whose
            // policy is found get a first issue date, status 1 and a write attempt, and the first
            // successful write wins.
            Iterator iterator2 = this.newLicenseRequests.iterator();

            while (true) {
                while (iterator2.hasNext()) {
                    License2 record = (License2) iterator2.next();
                    License license = new License(this.host.getDeviceId(), record);
                    Policy policy = this.host.policies.find(license.getPolicyId());
                    if (policy != null) {
                        license.setPolicy(policy);
                        license.setFirstIssueDate(record.getIssueDate().getTime());
                        license.setStatus(1);
                        if (this.writeLicenseFile(license)) {
                            this.storedLicenses.put(contentId, license);
                            licenseCache.put(license.getLicenseId(), license);
                            break;
                        }
                    }
                }

                // The store is called only when some license was written.
                if (licenseCache.size() != 0) {
                    this.host.licenseStore.saveAll(licenseCache);
                }

                return;
            }
        } catch (AuthException authException) {
            // AuthExceptions are reported and other exceptions are ignored; neither reaches the
            // caller.
            ErrorReporter.report(authException);
        } catch (Exception ignored) {

        }
    }

    public void registerLicense(License license) {
        // The same license id keeps the stored license. A different license id replaces it, and an
        // unknown content id is added.
        if (this.storedLicenses.containsKey(license.getContentId())) {
            if (((License) this.storedLicenses.get(license.getContentId())).getLicenseId().equals(license.getLicenseId())) {
                return;
            }
            this.storedLicenses.remove(license.getContentId());
            this.storedLicenses.put(license.getContentId(), license);
            return;
        }
        this.storedLicenses.put(license.getContentId(), license);
    }

    public boolean deleteLicense(String contentId) {
        // Nothing stored for the content counts as a successful delete.
        if (!this.storedLicenses.containsKey(contentId)) {
            return true;
        } else {
            DrmLog.debugWithTag("LicenseManager", "Delete Licenses ContentId:" + contentId);
            CypherFile file = new CypherFile(FileType.LICENSE_FILE);

            // The stored license tells CypherFile which license file to delete.
            file.setDataSource((CypherDataModel) this.storedLicenses.get(contentId));
            // On a failed delete, the entry stays in storedLicenses and false is returned.
            if (!file.deleteFile()) {
                DrmLog.debugWithTag("LicenseManager", "[deleteLicense] Delete Licenses Failed.");
                return false;
            }

            this.storedLicenses.remove(contentId);
            return true;
        }
    }

    @Override
    public void startUse(License license) {
        // A null license, or a content id already in use, is ignored.
        if (license != null && !this.activeLicenses.containsKey(license.getContentId())) {
            // The copy is taken before use(), so activeLicenseCopies keeps the state from before
            // use began.
            License licenseCopy = new License(license);
            this.activeLicenseCopies.put(licenseCopy.getContentId(), licenseCopy);
            license.use();
            this.activeLicenses.put(license.getContentId(), license);

            try {
                // A failed write is only logged; the license stays active either way.
                if (!this.writeLicenseFile(license)) {
                    DrmLog.debugWithTag("LicenseManager", "[licenseUseStart] License write error(start)");
                }

            } catch (AuthException authException) {
                DrmLog.debugWithTag("LicenseManager", String.valueOf(authException.getErrorCode()));

            }
        }
    }

    public void endAllLicenses() {
        // Iterate over a copy because endLicense removes entries from activeLicenses.
        Iterator iterator = new ArrayList(this.activeLicenses.keySet()).iterator();

        while (iterator.hasNext()) {
            String contentId = (String) iterator.next();
            this.endLicense(contentId);
        }
    }

    @Override
    public void reset() {

    }

    //Util ************

    public static AuthException buildError(LicenseUsage.AvailabilityStatus status, License license, MonitorData monitor) {
        // Each status sets its own detail code and the content info on the monitor, then returns
        // an AuthException without throwing it. The three P_ statuses share code 1243 and one
        // message, and any other status falls to code 200.
        switch (status) {
            case INVALID_STATUS:
                monitor.setErrorDetailInfo("JEDLMCEA01");
                monitor.setContentInfo(license);
                return new AuthException(1242, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
            case L_BEFORE_START_DATE:
                monitor.setErrorDetailInfo("JEDLMCEA06");
                monitor.setContentInfo(license);
                // Only this case puts the license start date, formatted, into its message.
                return new AuthException(1240, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_EFFECTIVE", DateFormats.format(new Date(license.getStartDate()))));
            case L_PASSED_END_CONTRACT_DATE:
                monitor.setErrorDetailInfo("JEDLMCEA07");
                monitor.setContentInfo(license);
                return new AuthException(1241, ErrorMessages.getMessage("LI_FILE_LICENSE_EXPIRED"));
            case L_OVER_ACCES_LIMIT:
                monitor.setErrorDetailInfo("JEDLMCEA09");
                monitor.setContentInfo(license);
                return new AuthException(1239, ErrorMessages.getMessage("LI_FILE_LICENSE_NO_CREDITS"));
            case L_OVER_USER_LIMIT:
                monitor.setErrorDetailInfo("JEDLMCEA08");
                monitor.setContentInfo(license);
                return new AuthException(614, ErrorMessages.getMessage("LI_LICSVR_MAX_PC"));
            case CORRUPTED_FILE:
                monitor.setErrorDetailInfo("JEDLMCEA10");
                monitor.setContentInfo(license);
                return new AuthException(1231, ErrorMessages.getMessage("LI_FILE_LICENSE_BROKEN"));
            case UNMUCH_LOGON_USER:
                monitor.setErrorDetailInfo("JEDLMCEA02");
                monitor.setContentInfo(license);
                return new AuthException(1244, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_LICENSED_USER"));
            case P_BEFORE_ISSUE_DATE:
                monitor.setErrorDetailInfo("JEDLMCEA03");
                monitor.setContentInfo(license);
                return new AuthException(1243, ErrorMessages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
            case P_BEFORE_LAST_START_DATE:
                monitor.setErrorDetailInfo("JEDLMCEA04");
                monitor.setContentInfo(license);
                return new AuthException(1243, ErrorMessages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
            case P_BEFORE_LAST_END_DATE:
                monitor.setErrorDetailInfo("JEDLMCEA05");
                monitor.setContentInfo(license);
                return new AuthException(1243, ErrorMessages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME"));
            default:
                monitor.setErrorDetailInfo("JEDLMCEA11");
                monitor.setContentInfo(license);
                return new AuthException(200, ErrorMessages.getMessage("LI_INTERNAL_ERROR"));
        }
    }

    public static boolean checkLicense(License license, boolean isProvider) {
        try {
            // A missing policy throws code 200 before any status check.
            if (license.getPolicy() == null) {
                throw new AuthException(200, ErrorMessages.getMessage("LI_INTERNAL_ERROR"));
            } else {
                LicenseUsage.AvailabilityStatus licenseStatus = license.checkAndInvalidate();
                MonitorData monitor = new MonitorData();
                // AVAILABLE returns true. An invalid status or a passed contract end throws only
                // for a provider and otherwise returns false. Before the start date, it always
                // throws. Each throw first sends its error code to MonitorManager.
                switch (licenseStatus) {
                    case AVAILABLE:
                        return true;
                    case INVALID_STATUS:
                    case L_PASSED_END_CONTRACT_DATE:
                        if (isProvider) {
                            monitor.setErrorInternalCode("JEILMIAV01");
                            AuthException e2 = buildError(licenseStatus, license, monitor);
                            MonitorManager.notifyError(e2.getErrorCode(), monitor);
                            throw e2;
                        }
                        return false;
                    case L_BEFORE_START_DATE:
                        monitor.setErrorInternalCode("JEILMIAV02");
                        AuthException e = buildError(licenseStatus, license, monitor);
                        MonitorManager.notifyError(e.getErrorCode(), monitor);
                        throw e;
                    default:
                        // Other statuses throw whenever the license status is non-zero. With
                        // status 0 they throw only for a provider: for example, L_OVER_ACCES_LIMIT
                        // with status 0 and isProvider false returns false.
                        if (license.getStatus() != 0) {
                            monitor.setErrorInternalCode("JEILMIAV04");
                            AuthException e3 = buildError(licenseStatus, license, monitor);
                            MonitorManager.notifyError(e3.getErrorCode(), monitor);
                            throw e3;
                        } else if (isProvider) {
                            monitor.setErrorInternalCode("JEILMIAV03");
                            AuthException e1 = buildError(licenseStatus, license, monitor);
                            MonitorManager.notifyError(e1.getErrorCode(), monitor);
                            throw e1;
                        } else {
                            return false;
                        }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final ResultRecord parseLicenseResponse(String authData, License2 request) throws DrmException {
        // findValidRequest skips a request when this returns null.
        return (new AuthClient(authData)).authenticate(request);
    }

    public final void validateRequest(License2 request) throws AuthException {
        // A License for this device built from the record, used to find and read the stored
        // license file.
        License requestLicense = new License(this.host.getDeviceId(), request);
        License storedLicense = this.readLicenseFile(requestLicense);
        MonitorData monitor = new MonitorData();
        // No readable stored file, missing policy included, sends the record to newLicenseRequests
        // for loadLicense.
        if (storedLicense == null) {
            this.newLicenseRequests.add(request);
        } else {
            // If the stored policy requires an issue count, a record count of zero or less is
            // rejected with 1242.
            if (storedLicense.getPolicy().getPolicyFlag().requiresIssueCount() && request.getIssueCount() <= 0) {
                monitor.setErrorInternalCode("JEILMFEL01");
                monitor.setContentInfo(storedLicense);
                MonitorManager.notifyError(1242, monitor);
                throw new AuthException(1242, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
            }

            // With stored status 0, the record needs an end date. When the stored contract end is
            // positive, the record's end date must also be later than it. Because after() is
            // strict, equal dates are rejected with 1242.
            if (storedLicense.getStatus() == 0) {
                if (request.getEndDate() == null) {
                    monitor.setErrorInternalCode("JEILMFEL02");
                    monitor.setContentInfo(storedLicense);
                    MonitorManager.notifyError(1242, monitor);
                    throw new AuthException(1242, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
                }

                if (storedLicense.getEndContractDate() > 0L && !request.getEndDate().after(new Date(storedLicense.getEndContractDate()))) {
                    monitor.setErrorInternalCode("JEILMFEL03");
                    monitor.setErrorDetailInfo("JEDLMFEL01;date=" + MonitorData.formatDate(request.getEndDate()));
                    monitor.setContentInfo(storedLicense);
                    MonitorManager.notifyError(1242, monitor);
                    throw new AuthException(1242, ErrorMessages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE"));
                }
            }

            // A record that passes is merged with the stored license and queued in issuedLicenses
            // for loadLicense.
            storedLicense = this.renewLicense(storedLicense, request);
            this.issuedLicenses.add(storedLicense);
        }
    }

    public License readLicenseFile(License data) throws AuthException {
        // Account data is applied to the passed object before a copy of it is handed to
        // CypherFile.
        host.accounts.applyAccount(data);
        CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
        cypherFile.setDataSource(new License(data));
        // Returns null when the file is missing, cannot be read, or names a policy unknown to
        // host.policies.
        if (!cypherFile.isExist()) {
            return null;
        } else if (!cypherFile.readFile()) {
            return null;
        } else {
            // The file's license is taken back from the data source and given its policy.
            License out = (License) cypherFile.getDataSource();
            Policy policy = this.host.policies.find(out.getPolicyId());
            if (policy == null) {
                return null;
            } else {
                out.setPolicy(policy);
                return out;
            }
        }
    }

    public final License renewLicense(License license, License2 License2) {
        // Starts from the server record, then carries usage history over from the stored license.
        License newLicense = new License(this.host.getDeviceId(), License2);
        newLicense.setLastIssueDate(License2.getIssueDate().getTime());
        newLicense.setStatus(1);

        // A stored status of 0 clears the last start and end dates; any other status keeps them.
        if (license.getStatus() == 0) {
            newLicense.setLastStartDate(0L);
            newLicense.setLastEndDate(0L);
        } else {
            newLicense.setLastStartDate(license.getLastStartDate());
            newLicense.setLastEndDate(license.getLastEndDate());
        }

        // Use count, first issue and use dates, start date, policy, device id, alias and credits
        // come from the stored license, replacing what the record gave.
        newLicense.setTotalUseCnt(license.getTotalUseCnt());
        newLicense.setFirstIssueDate(license.getFirstIssueDate());
        newLicense.setFirstUsedDate(license.getFirstUsedDate());
        newLicense.setFirstUseDateAfterReIssue(license.getFirstUseDateAfterReIssue());
        newLicense.setStartDate(license.getStartDate());
        newLicense.setPolicy(license.getPolicy());
        newLicense.setDeviceId(license.getDeviceId());
        newLicense.setAlias(license.getAlias());
        newLicense.setCreaditsLeft(license.getCreaditsLeft());
        return newLicense;
    }

    public final boolean writeLicenseFile(License license) throws AuthException {
        CypherFile file = new CypherFile(FileType.LICENSE_FILE);
        // The file is marked new before the data source is set. The saveFile result is returned,
        // and callers treat false as a failed write.
        file.setNewFile();
        file.setDataSource(license);
        return file.saveFile();
    }

    public final void processResponses(List licenseRequests) {
        try {
            AuthException e = null;
            int validCount = 0;
            Iterator iterator = licenseRequests.iterator();

            while (true) {
                while (true) {
                    while (iterator.hasNext()) {
                        License2 response = (License2) iterator.next();
                        // Only records with result code 0 and no negative remaining count or days
                        // are validated. A null count or null days passes.
                        if (response.getResultCode() == 0 && (response.getRemainingCount() == null || response.getRemainingCount().intValue() >= 0) && (response.getRemainingDays() == null || response.getRemainingDays().intValue() >= 0)) {
                            try {
                                this.validateRequest(response);
                                ++validCount;
                            } catch (AuthException error) {
                                // Only the last validation error is kept.
                                e = error;
                            }
                        }
                    }

                    // With no valid record, the last validation error is thrown. When no record
                    // reached validation, code 619 is thrown instead. For example, if every record
                    // has a non-zero result code, the caller gets 619.
                    if (validCount == 0) {
                        if (e == null) {
                            throw new AuthException(619, ErrorMessages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE"));
                        }

                        throw e;
                    }

                    // One valid record is enough for a normal return.
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public LicenseParser requestLicenses(List licenseRequests, boolean reissue) {
        try {
            LicenseServerClient client = LicenseServerClient.getInstance();
            // Clears the previous request's results so validateRequest fills fresh lists.
            this.issuedLicenses.clear();
            this.newLicenseRequests.clear();
            // One timestamp serves the clock-lag check, every returned record and later list
            // requests in confirmLicense.
            requestTime = new Date();

            byte[] challenge = new CryptoJni().createRandomBytes(keySize);
            String alias;
            String storedAuth2;
            LicenseParser response;
            try {
                alias = this.host.accounts.getCurrentAlias();
                storedAuth2 = host.accounts.getAuthId(alias);
                String serviceUrl = host.accounts.getServiceUrl(alias);
                String storedUserId = host.accounts.getUserId(alias);
                // The current alias's auth id is sent, unless isNullOrZeroBytes rejects it, in
                // which case the alias itself is sent.
                response = client.sendIssueRequest(host.getDeviceId(), challenge, !ArcDeviceUtils.isNullOrZeroBytes(storedAuth2) ? storedAuth2 : alias, serviceUrl, licenseRequests, requestTime, reissue, storedUserId);

                // A null response becomes code 508. Any other failure that is not an AuthException
                // is wrapped as code 603.
                if (response == null) {
                    throw new AuthException(508, ErrorMessages.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
                }
            } catch (AuthException e) {
                throw e;
            } catch (Exception cause) {
                throw new AuthException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"), cause);
            }

            // Scans result codes until it finds a record with code 0. If none has 0, the last
            // non-zero code goes to client.toException, and any non-null result is thrown. For
            // example, codes 5 then 7 call toException(7).
            if (response.getLicenses().size() != 0) {
                Iterator iterator = response.getLicenses().iterator();

                int errorCode = 0;
                do {
                    if (!iterator.hasNext()) {
                        CodedException e = client.toException(errorCode);
                        if (e != null) {
                            throw e;
                        }

                        break;
                    }

                    License2 current = (License2) iterator.next();
                    if (current.getResultCode() == 0) {
                        break;
                    }

                    errorCode = current.getResultCode();
                } while (true);
            }

            Date date = response.getServerDate();

            // For example, a request at 10:00:05 and a server date of 10:00:00 give a lag of 5000
            // ms. The request fails with 621 when getAllowedTimeLag() is less than 5000.
            long timeLag = this.requestTime.getTime() - date.getTime();
            if (response.getAllowedTimeLag() < Math.abs(timeLag)) {
                throw new AuthException(621, ErrorMessages.getMessage("LI_LICSVR_UNALLOWABLE_TIMELAG"));
            }

            Iterator iterator2 = response.getLicenses().iterator();

            while (iterator2.hasNext()) {
                License2 record = (License2) iterator2.next();
                record.setRequestDate(this.requestTime);
            }

            iterator2 = response.getLicenses().iterator();

            while (iterator2.hasNext()) {
                License2 next = (License2) iterator2.next();
                // Every record gets the alias and the auth id read for it, even when the alias was
                // what went to the server.
                next.setAlias(alias);
                next.setAuthId(storedAuth2);
            }

            // Validation may throw, so the response is returned only when at least one record was
            // valid.
            this.processResponses(response.getLicenses());

            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setHost(LicenseContext host) {
        this.host = host;
    }

    public void showLicenseDialog(Activity activity, LicenseUiCallback callback) {
        // The dialog shows only if confirmLicense built one, an activity is given, the dialog
        // reports itself available, and CertificateSession is enabled. Otherwise the callback
        // finishes at once.
        if (this.licenseDialog != null && activity != null && this.licenseDialog.isAvailable() && CertificateSession.getInstance().isEnabled()) {
            this.licenseDialog.setActivity(activity);
            this.licenseDialog.setCallback(callback);
            this.licenseDialog.show();
        } else {
            callback.onFinished();
        }

    }

    public License2 findValidRequest(List licenseRequests) throws DrmException, CodedException {
        LicenseServerClient client = LicenseServerClient.getInstance();

        // One challenge is shared by every request in the loop.
        byte[] challenge = new CryptoJni().createRandomBytes(keySize);

        for (Object licenseRequestObj : licenseRequests) {
            License2 request = (License2) licenseRequestObj;
            // Requests with no auth data or a null authentication result are skipped; the first
            // one that passes is returned.
            String authData = client.requestAuthData(this.host.getDeviceId(), challenge, request);

            if (authData != null) {
                ResultRecord parseResult = this.parseLicenseResponse(authData, request);

                if (parseResult == null) {
                    continue;
                }

                // Before return, the request loses its signature and takes the result's title when
                // present. It also takes the result's description as its hash, with algorithm
                // SHA-256, unless isNullOrZeroBytes rejects it.
                if (request.getSignature() != null) {
                    request.setSignature(null);
                }

                if (parseResult.getTitle() != null) {
                    request.setTitle(parseResult.getTitle());
                }

                if (!ArcDeviceUtils.isNullOrZeroBytes(parseResult.getDescription())) {
                    request.setHash(parseResult.getDescription());
                    request.setHashAlgorithm("SHA-256");
                }

                return request;
            }
        }

        // Reached when the list is empty or no request passes.
        return null;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // and no value is ever returned.
        throw (T) thrown;
    }

}
