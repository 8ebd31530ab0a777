/*
 * Turns a throwable from the DRM key, provisioning and session flow into an
 * ExceptionParser.ParsedException. The result holds a category, a fixed 1, an error code and the
 * throwable to report; anything not recognized gives null. The parse method rethrows its argument
 * so that the catch clauses select by type. Wrapper exceptions from IbisDrmSession are replaced by
 * their getThrowable() value. One shared instance comes from getInstance, because the constructor
 * is private.
 */
package ini.dcm.mediaplayer.ibis;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;

import ini.dcm.mediaplayer.ibis.drm.IbisDrmSession;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;

public class DrmExceptionMapper implements ExceptionParser.Parser {
    private static final ExceptionParser.Parser INSTANCE = new DrmExceptionMapper();

    @Override
    public ExceptionParser.ParsedException parse(Throwable th) {
        // These defaults stay for catches that leave them alone; for instance,
        // DrmKeyRequestIllegalArgumentException reports -2023 in category 2.
        int errorCode = -2023;
        int category = 2;
        try {
            throw th;
        } catch (IbisDrmSession.KeyResponseHttpResponseException e) {
            th = e.getThrowable();
            errorCode = -2024;
        } catch (DocomoServerException e) {
            category = 3;
        } catch (IbisDrmSession.KeyResponseException e) {
            errorCode = -2024;
        } catch (IbisDrmSession.DrmKeyRequestException e) {
            th = e.getThrowable();
            errorCode = -2024;
        } catch (IbisDrmSession.DrmKeyRequestIllegalArgumentException e) {
            th = e.getThrowable();
        } catch (IbisDrmSession.DrmProvisionRequestIllegalStateException e) {
            th = e.getThrowable();
            errorCode = -2025;
        } catch (DeniedByServerException e) {
            errorCode = -2026;
        } catch (IbisDrmSession.KeyResponseIOException e) {
            th = e.getThrowable();
            errorCode = -2024;
        } catch (IbisDrmSession.DrmNotProvisionedException e) {
            th = e.getThrowable();
            errorCode = -2000;
        } catch (IbisDrmSession.DrmOpenSessionException e) {
            th = e.getThrowable();
            errorCode = -2000;
        } catch (MediaDrmException e) {
            errorCode = -2024;
        } catch (MediaCryptoException e) {
            errorCode = -2028;
        } catch (IbisDrmSession.RestoreKeyException e) {
            th = e.getThrowable();
            errorCode = -2027;
        } catch (Throwable e) {
            return null;
        }
        return new ExceptionParser.ParsedException(category, 1, errorCode, th);
    }

    public static ExceptionParser.Parser getInstance() {
        return INSTANCE;
    }

    private DrmExceptionMapper() {
    }
}
