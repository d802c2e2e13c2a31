package com.welneren.pro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * Downloads a file or folder from the computer in the background and shows its progress in a
 * notification (DownloadFiles mode 3). Extras: "0" host, "1" int_OPEN or int_SAVE, "2" full remote
 * path, "3" displayed name. OPEN downloads into "Droid Manager Pro/Temp" on external storage, SAVE
 * into "Droid Manager Pro". The service stops itself when the last started download ends.
 */
public class SecurityService extends Service {

	private static final String CHANNEL_ID = "downloads";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Bundle b = intent.getExtras();
		String folder = Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro";
		if (b.getInt(GlobalVars.str_OPENSAVEFLAG) == GlobalVars.int_OPEN)
			folder += File.separator + "Temp";

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getResources().getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getResources().getText(R.string.str_warning))
				.setContentText(b.getString(GlobalVars.str_FILENAME))
				.setOngoing(true);

		new DownloadFiles(builder, notificationManager, this) {
			@Override
			protected void onPostExecute(String Result) {
				super.onPostExecute(Result);
				stopSelf(startId);
			}
		}.execute(b.getString(GlobalVars.str_DESTINATION_IP), folder, b.getString(GlobalVars.str_REQUESTED_FILE));
		return START_NOT_STICKY;
	}
}
