/*
 * Wraps a DRM license held as a plain Object and reads its properties through reflection instead
 * of direct calls. The constructor resolves public no-argument methods of the imported
 * MediaLicense class once, and each getter invokes its stored Method on license and casts the
 * result. Every getter turns reflection failures into IllegalStateException. It also unwraps
 * exceptions thrown inside the license method, passing an IllegalStateException through unchanged
 * and wrapping any other cause.
 */
package unnamed;

import com.inisoft.playready.android.MediaLicense;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class MediaLicenseProxy {
	/**
	 * Target of every invoke; a null value surfaces from each getter as IllegalStateException
	 * through the NullPointerException catch. Being public and non-final, it can be replaced after
	 * construction without reloading the methods.
	 */
	public Object license;
	
	/**
	 * Resolved from MediaLicense.class, so they can be invoked on any instance of that class or a
	 * subclass.
	 */
	public Method statusMethod;
    public Method usableMethod;
    public Method persistentMethod;
    public Method expirationDateMethod;
    public Method expirationBeginDateMethod;
    public Method expirationEndDateMethod;
    public Method firstPlayExpirationSecondsMethod;
    public Method firstPlayExpirationEndDateMethod;
    public Method toStringMethod;
    public Method errorMessageMethod;
	
	public MediaLicenseProxy(Object license) throws NoSuchMethodException {
		super();
		// Methods are looked up before license is assigned, and a missing one aborts construction
		// with NoSuchMethodException.
		loadMethods();
		this.license = license;
	}
	
	/**
	 * getMethod sees only public members, inherited ones included, and invoking a Method still
	 * dispatches on the runtime class of license. Being final, this method cannot be overridden,
	 * so the constructor's call always runs this code.
	 */
	public final void loadMethods() throws NoSuchMethodException {
		int statusNotFound = MediaLicense.STATUS_NOT_FOUND;
		statusMethod = MediaLicense.class.getMethod("getStatus");
		usableMethod = MediaLicense.class.getMethod("isUsable");
		persistentMethod = MediaLicense.class.getMethod("isPersistent");
		expirationDateMethod = MediaLicense.class.getMethod("getExpirationDate");
		expirationBeginDateMethod = MediaLicense.class.getMethod("getExpirationBeginDate");
		expirationEndDateMethod = MediaLicense.class.getMethod("getExpirationEndDate");
		firstPlayExpirationSecondsMethod = MediaLicense.class.getMethod("getFirstPlayExpirationSeconds");
		firstPlayExpirationEndDateMethod = MediaLicense.class.getMethod("getFirstPlayExpirationEndDate");
		toStringMethod = MediaLicense.class.getMethod("toString");
		errorMessageMethod = MediaLicense.class.getMethod("getErrorMessage");
	}
	
	public Date getExpirationBeginDate() {
        try {
            // A cast of null succeeds, so a license that returns no date yields null here rather
            // than an exception.
            return (Date)expirationBeginDateMethod.invoke(license);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            // getTargetException gives the exception thrown inside the license method; an
            // IllegalStateException keeps its own type and message, and anything else is wrapped
            // with it as the cause.
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }
	
	public Date getExpirationEndDate() {
        try {
            // Same handling as getExpirationBeginDate, with a null result passed through as null.
            return (Date)expirationEndDateMethod.invoke(license);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }
	
	public int getFirstPlayExpirationSeconds() {
        try {
            // Unboxing happens inside the try, so a null Integer result raises
            // NullPointerException, which the first catch turns into IllegalStateException.
            return ((Integer)firstPlayExpirationSecondsMethod.invoke(license));
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }
	
	public boolean isPersistent() {
        try {
            // A result that is not a Boolean raises ClassCastException, which is also rethrown as
            // IllegalStateException.
            return ((Boolean)persistentMethod.invoke(license));
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }

    public int getStatus() {
        try {
            return ((Integer)statusMethod.invoke(license));
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }
	
	@Override
    public String toString() {
        try {
            return (String)toStringMethod.invoke(license);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            if (realException instanceof IllegalStateException) {
                throw (IllegalStateException)realException;
            }
            throw new IllegalStateException("Unhandled exception " + realException, realException);
        }
    }
}
