/*
 * Repairs step data at boot, then restarts the step service. Without the correctShutdown flag that
 * ShutdownRecevier writes, the last saved sensor count was never stored, so it is added to the
 * latest entry; the saved count then resets to 0 because the sensor starts counting over, and the
 * flag is removed so the next boot checks again.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.jalrolin.tool.toolsbox.pedometer.util.ForegroundServiceUtils;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
		StepDatabase database = StepDatabase.getInstance(context);

		if (!sp.getBoolean("correctShutdown", false)) {
			// no correct shutdown event -> add the current steps to the last entry
			database.addToLastEntry(Math.max(0, database.getCurrentSteps()));
		}

		database.cleanUpEntries();
		database.saveCurrentSteps(0);
		database.close();
		sp.edit().remove("correctShutdown").apply();

		// restart service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ForegroundServiceUtils.startForegroundService(context,
					new Intent(context, SensorListener.class));
		} else {
			context.startService(new Intent(context, SensorListener.class));
		}
	}
}
