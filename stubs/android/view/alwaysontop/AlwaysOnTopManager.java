// Stands in for the phone's always-on-top manager android.view.alwaysontop.AlwaysOnTopManager,
// the system service named "alwaysontop": startAlwaysOnTop starts the always-on-top service that
// the flattened component name ("package/.Class") names.
package android.view.alwaysontop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AlwaysOnTopManager {
	private final Context mContext;

	public AlwaysOnTopManager(Context context) {
		mContext = context;
	}

	public void startAlwaysOnTop(String flattenedComponent) {
		Intent intent = new Intent();
		intent.setComponent(ComponentName.unflattenFromString(flattenedComponent));
		mContext.startService(intent);
	}
}
