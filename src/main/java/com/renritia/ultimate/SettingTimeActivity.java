package com.renritia.ultimate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Sets the camera's clock: shows the camera's time for picking and sends the picked one.
 */
public class SettingTimeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_time);

		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		Calendar c = Calendar.getInstance();
		// timeDiff -99999 means the camera's offset to the phone is not known
		if (-99999 != app.timeDiff) {
			c.setTimeInMillis(c.getTimeInMillis() + app.timeDiff);
		}
		DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

		((Button) findViewById(R.id.saveButton)).setText(app.getString("OK"));
	}

	public void saveClick(View v) {
		DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		// The camera takes its clock in the form it reports it: ddMMyyyy.HHmm
		String clock = new SimpleDateFormat("ddMMyyyy.HHmm").format(c.getTime());
		((RENRITIAApplication) getApplication()).sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetClock, clock);
		finish();
	}
}
