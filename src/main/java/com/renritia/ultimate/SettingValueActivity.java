/*
 * Lists the translated "values" under a translated title. A tap stores its position as the
 * language preference when the intent has no "cmd" extra. Otherwise it sends that command with a
 * value: the "index" entry at that position if the list is there, else the position as text. The
 * activity then finishes.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Picks one of a setting's values. The pick is sent with the setting's command, through its index
 * list where it has one; without a command (Language) it is stored as the language preference.
 */
public class SettingValueActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_value);

		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		Intent intent = getIntent();
		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(app.getString(intent.getStringExtra("title")));

		ArrayList<String> texts = new ArrayList<String>();
		for (String value : intent.getStringArrayListExtra("values")) {
			texts.add(app.getString(value));
		}
		ListView list = (ListView) findViewById(R.id.valuesList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = getIntent();
		RENRITIAApplication.deviceCommands cmd = (RENRITIAApplication.deviceCommands) intent.getSerializableExtra("cmd");
		if (cmd == null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// commit writes at once, so the new language is stored before finish runs.
			editor.putInt("language", position);
			editor.commit();
		} else {
			ArrayList<String> index = intent.getStringArrayListExtra("index");
			// A tap on the third row sends "2", or index.get(2) when an index list exists; that
			// list must be at least as long as the values list.
			String value = (index != null) ? index.get(position) : String.valueOf(position);
			((RENRITIAApplication) getApplication()).sendCommandToDevice(cmd, value);
		}
		finish();
	}
}
