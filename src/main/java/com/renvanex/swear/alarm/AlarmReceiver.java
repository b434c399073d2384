package com.renvanex.swear.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * At an alarm's time shows the alert screen for each swear due then and sets the next alarm;
 * after boot it only sets the next alarm again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Alarms.ALARM_ALERT_ACTION.equals(intent.getAction())) {
			long time = intent.getLongExtra(Alarms.ALARM_TIME_EXTRA, -1);
			for (Alarm alarm : Alarms.getAlarmsAt(context, time)) {
				Intent alert = new Intent(context, AlarmAlertFullScreen.class);
				alert.putExtra(AlarmAlertFullScreen.SWEAR_ID_EXTRA, alarm.swearId);
				alert.putExtra(AlarmAlertFullScreen.CONTENT_EXTRA, alarm.content);
				alert.putExtra(AlarmAlertFullScreen.PUNCH_EXTRA, alarm.punch);
				alert.putExtra(Alarms.ALARM_TIME_EXTRA, time);
				alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				context.startActivity(alert);
			}
		}
		Alarms.setNextAlert(context);
	}
}
