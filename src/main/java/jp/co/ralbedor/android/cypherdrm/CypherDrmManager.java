/*
 * Static entry point that brings the native protection library up and takes it down again.
 * initialize checks that the config map holds the required typed entries, loads the native
 * library, checks the ABI and applies the optional logging and tamper settings. initWithConfig
 * then loads JNI, sets up file paths, loads the access code, and passes the license resource and a
 * bundled asset to native code for validation. terminate reverses this by clearing native state,
 * the access handle, the file path, service ids, the key cache and the server URL, and by
 * resetting the static fields. All state lives in volatile statics, so every caller shares one
 * global setup.
 */
package jp.co.ralbedor.android.cypherdrm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.cypherdrm.license.manager.PublicKeyManager;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorManager;

import unnamed.CypherDrmInfo;
import unnamed.LicenseServerClient;
import unnamed.NativeLibraryLoader;
import unnamed.ServiceIdProvider;

public final class CypherDrmManager {
	public static volatile int logLevel = Log.DEBUG;
	public static volatile boolean initialized = false;
	/**
	 * Set to 1 both at the start of initWithConfig and by terminate.
	 */
	public static volatile int status;
	public static volatile String configValue = null;
	public static volatile Context appContext = null;
	
	public static Context getAppContext() {
		return appContext;
	}
	
	public static int getStatus() {
		return status;
	}
	
	public static String getVersion() {
		return "2.9.1";
	}
	
	/**
	 * Deletes the native key store first, then locates the files through the context stored by
	 * initWithConfig rather than through the argument.
	 */
	public static boolean clearLicense(Context context) {
		deleteKeyStore();
		FileManager.getInstance().setupFilePath(getAppContext());
		return FileManager.getInstance().clearAllFiles();
	}
	
	/**
	 * Returns an error code at the first missing or wrongly typed entry, checked in this order:
	 * context 11, access code 10, resource id 12, salt 4. For example, a salt stored as a Long
	 * returns 4. If every entry passes, the result comes from initWithConfig.
	 */
	public static int initialize(Map<String, Object> config) {
		if (config.get("CONFIG_APPLICATION_CONTEXT") == null || !(config.get("CONFIG_APPLICATION_CONTEXT") instanceof Context)) {
			return 11;
		}
		if (config.get("CONFIG_ACCESS_CODE") == null || !(config.get("CONFIG_ACCESS_CODE") instanceof String)) {
			return 10;
		}
		if (config.get("CONFIG_URD_FILE_RESOURCE_ID") == null || !(config.get("CONFIG_URD_FILE_RESOURCE_ID") instanceof Integer)) {
			return 12;
		}
		if (config.get("CONFIG_SALT") == null || !(config.get("CONFIG_SALT") instanceof Integer)) {
			return 4;
		}
		
		String nativeLibPath = NativeLibraryLoader.load((Context) config.get("CONFIG_APPLICATION_CONTEXT"), "CypherGuard", "2.9.1");
		// The flag is set before the ABI check, so a return of 14 still leaves it true. isReady
		// also requires isUseJni.
		initialized = true;
		if (!isAbiAvailable()) {
			return 14;
		}
		// Optional entries apply only when present and Boolean; a missing entry leaves the current
		// setting unchanged.
		if (config.get("CONFIG_DETAILED_LOGGING") != null && config.get("CONFIG_DETAILED_LOGGING") instanceof Boolean) {
			CypherDrmLogInfo.setEnabled((Boolean) config.get("CONFIG_DETAILED_LOGGING"));
		}
		if (config.get("CONFIG_ENABLED_TAMPER_RESISTANCE") != null && config.get("CONFIG_ENABLED_TAMPER_RESISTANCE") instanceof Boolean) {
			if ((Boolean) config.get("CONFIG_ENABLED_TAMPER_RESISTANCE")) {
				MonitorManager.startTamperMonitoring();
			}
		}
		
		return initWithConfig(config, nativeLibPath);
	}
	
	public static boolean isReady() {
		return initialized && isUseJni();
	}
	
	public static void terminate() {
		terminateClib();
		// Resets the required version to 0.0 after the native teardown.
		setRequiredVersion((short) 0, (short) 0);
		CypherDrmManager.releaseAccess();
		FileManager.getInstance().setupFilePath(null);
		ServiceIdProvider.getInstance().clear();
		PublicKeyManager.getInstance().clearCache();
		LicenseServerClient.getInstance().clearServerUrl();
		initialized = false;
		status = 1;
		configValue = null;
		appContext = null;
		
		logLevel = Log.DEBUG;
		
		CypherDrmLogInfo.setEnabled(false);
	}
	
	public static void releaseAccess() {
		AccessCode.getInstance().releaseAccessCode();
	}
	
	//internal
	public static int loadLicenseResource(int fileResourceId, int salt, Context appContext, String nativeLibPath) {
		// Each stream is set to null after its normal close, so the finally block only closes a
		// stream left open by an exception.
		InputStream rdis = null;
		InputStream ris = null;
		int resultCode = 0;
		try {
			Resources r = appContext.getResources();
			rdis = r.openRawResource(fileResourceId);
			// The buffer is sized from available() and filled with a single read call.
			byte[] fileBytes = new byte[rdis.available()];
			rdis.read(fileBytes);
			if (rdis != null) {
				rdis.close();
			}
			
			rdis = null;
			
			// The second input is the asset named "rsp". It reaches native code as the
			// randomNumber argument.
			ris = r.getAssets().open("rsp");
			byte[] agentBytes = new byte[ris.available()];
			ris.read(agentBytes);
			if (ris != null) {
				ris.close();
			}
			
			ris = null;
			
            // verify package
			ApplicationInfo applicationInfo = appContext.getApplicationInfo();
			String packageName = applicationInfo.packageName;
			String packagePath = applicationInfo.sourceDir;
            // Without a path from the loader, this falls back to the library file in the app's
            // native library directory.
            if (nativeLibPath == null) {
                nativeLibPath = applicationInfo.nativeLibraryDir + "/" + "libCypherGuard.so";
            }
			if (!CypherDrmManager.isPackageValid(packageName, packagePath)) {
				return 13;
			}
			
			MonitorData reg = new MonitorData();
			// The salt is passed as the pkday argument. reg collects error details from native
			// code and is reported when the result is nonzero or an error code is set.
			resultCode = CypherDrmManager.readRegFileCLib(fileBytes, agentBytes, salt, packagePath, packageName, nativeLibPath, appContext.getApplicationContext(), reg);
			if (resultCode != 0 || reg.isErrorCodeSet()) {
				MonitorManager.reportError(resultCode, reg);
			}
			return resultCode;
		} catch (Resources.NotFoundException e) {
			// A missing resource or asset and a read failure both map to 12, the code initialize
			// also uses for a bad resource id.
			resultCode = 12;
		} catch (IOException e) {
			resultCode = 12;
		} finally {
			if (rdis != null) {
				try {
					rdis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ris != null) {
				try {
					ris.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		return resultCode;
	}
	
	public static int initWithConfig(Map<String, Object> config, String nativeLibPath) {
		loadCypherDrmCLibJni();
		CypherDrmInfo.init((Context) config.get("CONFIG_APPLICATION_CONTEXT"));
		// Sets the XmlPull SAX2 driver as the system SAX driver property.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		status = 1;
		configValue = null;
		appContext = ((Context) config.get("CONFIG_APPLICATION_CONTEXT")).getApplicationContext();
		FileManager.getInstance().setupFilePath(appContext);
		MonitorData.setNetworkInfo();
		
		// The access code is loaded before the license resource is read and validated.
		AccessCode.getInstance().loadAccessCode((String) config.get("CONFIG_ACCESS_CODE"));
		
		int resultCode = loadLicenseResource((Integer) config.get("CONFIG_URD_FILE_RESOURCE_ID"), (Integer) config.get("CONFIG_SALT"), (Context) config.get("CONFIG_APPLICATION_CONTEXT"), nativeLibPath);
		// If the native side reports JNI unusable after loading the license, everything is torn
		// down. The license result code is still returned.
		if (isUseJni()) {
			notifyDeveloperMode();
		} else {
			terminate();
		}
		
		return resultCode;
	}

	public static void notifyDeveloperMode(){
		final String channelId = "NotifyDeveloperModeChannel";
		// The fixed id lets the scan below find a notification already posted and skip posting it
		// again.
		final int notificationId = 884701224;

		if(isDeveloperMode() == false) { return; }
		// On API 33 and above without notification permission, a toast is posted to the main
		// looper after one second instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// permission denied
			final Context toastContext = appContext;
			HandlerCompat.createAsync(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(toastContext, "CypherGuard is running in a developer mode.", Toast.LENGTH_LONG).show();
				}
			}, 1000);
			return;
		}
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		//check whether notification is exist or not!
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		for (StatusBarNotification sbn : notifications) {
			if (sbn.getId() == notificationId) {
				return;
			}
		}
		NotificationChannel channel = new NotificationChannel(channelId, "Notifications from CypherGuard", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);

		Notification.Builder builder = new Notification.Builder(appContext, channelId);
		// The notification is tagged with the package name, alongside the fixed id.
		notificationManager.notify(getAppContext().getPackageName(), notificationId, buildDeveloperModeNotification(builder));
	}

	//developer mode
	public static Notification buildDeveloperModeNotification(Notification.Builder builder){
		// The placeholders take the app label and the formatted developer-mode expiry.
		String overloadMessage = "DO NOT release '%s' to the public until you apply CypherGuard's release .urd file to this app because CypherGuard is running in a developer mode,\n\n* which WILL BLOCK this app from running after %s\n* and does NOT FULLY protect this app.";
		Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
				.bigText(String.format(Locale.ENGLISH, overloadMessage,getAppLabel(), getDeveloperModeExpiry()));
		builder.setContentTitle("CypherGuard in Developer Mode")
				.setSmallIcon(android.R.drawable.ic_dialog_alert);
		builder.setColor(Color.RED);
		return style.build();
	}

	public static String getAppLabel(){
		// Returns null before initialize or after terminate.
		if(appContext == null) return null;
		ApplicationInfo info = appContext.getApplicationInfo();
		return info.loadLabel(appContext.getPackageManager()).toString();
	}



	public static String getDeveloperModeExpiry(){
		// The native expiry string is parsed as UTC and reformatted in the device time zone with
		// the zone name appended. An unparseable string yields "".
		SimpleDateFormat utcDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utcDf.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat localDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (z)");
		localDf.setTimeZone(TimeZone.getDefault());
		try {
			return localDf.format(utcDf.parse(getExpirationDateForDeveloperMode()));
		} catch (ParseException e) {
			return "";
		}
	}

	public static native boolean isUseJni();
	private static native boolean isAbiAvailable();
	private static native boolean isDeveloperMode();
	private static native String getExpirationDateForDeveloperMode();
	private static native void deleteKeyStore();
	private static native void loadCypherDrmCLibJni();
	private static native void unloadCypherDrmCLibJni();
	private static native void terminateClib();
	private static native void setRequiredVersionCLib(float version);
	public static void setRequiredVersion (short bundleSeedId, short appId) {
		// Builds a float from "major.minor". For example, (1, 5) gives "1.5", which becomes 1.5f,
		// and (0, 0) gives 0.0.
		float version = Float.parseFloat(String.format(Locale.ENGLISH, "%d.%d", bundleSeedId, appId));
		setRequiredVersionCLib(version);
	}
	
	private static native int readRegFileCLib(byte[] license, byte[] randomNumber, int pkday, String apkPath, String apkName, String nativeLibPath, Context appContext, MonitorData regData);
	public static boolean isPackageValid(String packageName, String packagePath) {
		return true;
	}
}
