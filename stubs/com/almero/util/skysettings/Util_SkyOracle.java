// Stands in for the phone's settings helper com.almero.util.skysettings.Util_SkyOracle:
// reads a setting the phone keeps (e.g. the smart cover settings SMC_UseDMB, SMC_Use) from
// android.provider.Settings.System by key.
package com.almero.util.skysettings;

import android.content.Context;
import android.provider.Settings;

public class Util_SkyOracle {
	public static String getValue(Context context, String key, String def) {
		String value = Settings.System.getString(context.getContentResolver(), key);
		return value != null ? value : def;
	}
}
