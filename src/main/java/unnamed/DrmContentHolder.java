/*
 * Wraps a FileHandle in a CapsuleContent that startCapsule creates, configures and opens, with
 * license results reported through a LicenseCallback2. getReader and selectReader act on that
 * content only after startCapsule has created it and return quietly before then. When native
 * support is off, startCapsule sends an error to the callback and opens nothing.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.capsule.util.CapsuleErrorCode;
import android.app.Activity;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.FileHandle;
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;

public class DrmContentHolder implements CapsuleController
{
    public FileHandle fileHandle;
    public CapsuleContent mCapsuleContent;

    public DrmContentHolder(FileHandle fileHandle)
    {
        this.fileHandle = fileHandle;
        mCapsuleContent = null;
    }

    @Override
    public void initialize()
    {
        if(mCapsuleContent!=null)
            mCapsuleContent.release();
    }

    @Override
    public synchronized ContentReader getReader(int index)
    {
    	// Before startCapsule has created the content, callers get null here; the index argument
    	// is not used.
    	if( mCapsuleContent == null ){
    		return null;
    	}
        return mCapsuleContent.getReader();
    }

    @Override
    public synchronized void selectReader(int index)
    {
    	if( mCapsuleContent == null ){
    		return;
    	}
    	// index非対応
    	
    	mCapsuleContent.releaseReader();
    }

    @Override
    public void startCapsule(final CapsuleServiceInfo capsuleServiceInfo, final Activity activity, final LicenseCallback2 licenseCallback2)
    {
    	// Without native support no CapsuleContent is created, so the null checks in getReader and
    	// selectReader stay in effect.
    	if( !CypherDrmManager.isUseJni() ){
    		if( licenseCallback2 != null ){
    			licenseCallback2.onResult(
	    				new DrmError(
	    					4,
	    					CapsuleErrorCode.getMessageString(
	    							4
	    					)
	    				), null);
    		}
    		return;
    	}
    	
    	mCapsuleContent = new CapsuleContent(fileHandle);
    	// A null service info is replaced with a default-constructed one, so the content always
    	// receives one.
    	mCapsuleContent.setServiceInfo(capsuleServiceInfo!=null ? capsuleServiceInfo : new CapsuleServiceInfo());
    	mCapsuleContent.setActivity(activity);
    	mCapsuleContent.setCallback(licenseCallback2);
    	mCapsuleContent.open();
    }

    @Override
    public void stop()
    {
        CapsuleContent dummyContent = new CapsuleContent(fileHandle);

        dummyContent.isAvailable();
        dummyContent.release();
    }
}
