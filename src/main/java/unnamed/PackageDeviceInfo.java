/*
 * Supplies the package name used in device records. An explicit name wins; otherwise the app
 * context's package name is used, with one specific name mapped to another. Returns null when
 * neither is available.
 */
package unnamed;

import android.content.Context;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

public class PackageDeviceInfo extends DeviceInfo
{

	public String packageName = null;

	public PackageDeviceInfo()
	{
		this.packageName = null;
	}

	public PackageDeviceInfo(String packageName)
	{
		this.packageName = packageName;
	}

	@Override
	public String getPackageName()
	{

		Context context = CypherDrmManager.getAppContext();
		String pckgName = null;
		if (context != null) {
			pckgName = context.getPackageName();
		}

		if (this.packageName != null) {
			return this.packageName;
		}
		else if ("com.example.reader_google_play".equals(pckgName)) {
			return "com.example.reader";
		}

		return pckgName;
	}
}
