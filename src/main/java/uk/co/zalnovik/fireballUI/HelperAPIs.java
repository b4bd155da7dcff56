package uk.co.zalnovik.fireballUI;

import android.os.Build;

public class HelperAPIs
{
	// the API level of the device
	public static int getAndroidVersion()
	{
		// For example, 21 on Android 5.0.
		return Build.VERSION.SDK_INT;
	}
}
