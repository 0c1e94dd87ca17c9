/*
 * Shows a device settings screen with three parts: a list of setting rows, quick-pick panels for
 * photo, video and time-lapse values, and battery, storage and firmware status read from the
 * application object. createSettings builds the rows once in a fixed order, and EntryAdapter reads
 * the current device values from the application object by row position, so that order is shared
 * with getView and onItemClick. onResume asks the device for status and settings, and the replies
 * arrive as local broadcasts that refresh the matching views. Tapping a row opens a detail screen,
 * and picking a quick-pick value sends a command straight to the device.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;

public class SettingActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Rows in display order. A row's index in this list is the position that getView and
     * onItemClick switch on, so inserting or moving an entry shifts every hard-coded position
     * after it.
     */
    ArrayList<Item> settingArray;
    /**
     * Chooses which time-lapse command selectBurstValue sends. burstBlue sets it to 0 for the
     * first command and burstPink sets it to 1 for the second, because both buttons share one
     * option box.
     */
    private int timeLapseMode;

    // Receives device notifications and refreshes the matching views
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested on its own rather than with else-if. Status and state
            // notifications both lead to updateStatus, which also redraws the list.
            String action = intent.getAction();
            if(action.equals(RENRITIAApplication.deviceStatusNotification)) {
                updateStatus();
            }
            if(action.equals(RENRITIAApplication.deviceStateNotification)) {
                updateStatus();
            }
            if(action.equals(RENRITIAApplication.photoStateNotification)) {
                updatePhotoSetting();
            }
            if(action.equals(RENRITIAApplication.videoStateNotification)) {
                updateVideoSetting();
            }
            // A connected-state notification closes the screen whatever the new state is, so the
            // settings never stay open across a connection change.
            if(action.equals(RENRITIAApplication.connectedStateNotification)) {
                finish();
            }
        }
    };

    /**
     * One list row. headerIndex is -1 for an ordinary row, and 0 or 1 for a section header whose
     * value picks the header image. values holds the display strings, which getView passes through
     * app.getString. Rows that open their own screen or only show text leave values null.
     */
    private class Item
    {
        public RENRITIAApplication.deviceCommands cmd;
        public int headerIndex = -1;
        public String title;
        public ArrayList<String> values;
        /**
         * When set, maps a device value to its place in values: the device number is turned into a
         * string and looked up here, and that position picks the label. For example, a
         * looping-mode value of 2 is found at position 1 of {"0","2"}, so the row shows "Enable".
         */
        public ArrayList<String> index;//optional
    }

    /**
     * Builds each row from settingArray and the live fields on the application object. convertView
     * is never reused: every call inflates a fresh header or row layout and loads the typeface
     * from assets again.
     */
    public class EntryAdapter extends ArrayAdapter<Item> {

        private Context context;
        private ArrayList<Item> items;
        private LayoutInflater vi;

        public EntryAdapter(Context context,ArrayList<Item> items) {
            super(context,0, items);
            this.context = context;
            this.items = items;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RENRITIAApplication app = (RENRITIAApplication)getApplication();
            Item i = items.get(position);
            if (i != null)
            {
                // Headers sit at positions 0 and 12. Clearing the listeners on the inflated view
                // does not stop the ListView from reporting item clicks there, but onItemClick has
                // no branch for those positions.
                if (i.headerIndex != -1) {
                    v = vi.inflate(R.layout.setting_header, null);
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);
                    TextView sectionView = (TextView) v.findViewById(R.id.valueText);
                    sectionView.setText(app.getString(i.title));
                    Typeface typeface  = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
                    sectionView.setTypeface(typeface);
                    ImageView iv = (ImageView) v.findViewById(R.id.headerImage);
                    if (i.headerIndex == 0)
                        iv.setImageResource(R.drawable.setting_header_0);
                    if (i.headerIndex == 1)
                        iv.setImageResource(R.drawable.setting_header_1);
                }
                else {
                    v = vi.inflate(R.layout.setting_row, null);

                    TextView title = (TextView) v.findViewById(R.id.titleText);
                    TextView value = (TextView) v.findViewById(R.id.valueText);
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
                    title.setTypeface(typeface);
                    value.setTypeface(typeface);

                    if (title != null) {
                        title.setText(app.getString(i.title));
                    }

                    if (value != null)
                    {
                        int valueIndex = -1;
                        // Positions 1 to 11 read the device value for the matching row in
                        // createSettings, from anti-flicker down to dual stream. Any other
                        // position keeps -1 and falls through to the text-only branch below.
                        switch(position)
                        {
                            case 1:
                                valueIndex = app.af;
                                break;
                            case 2:
                                valueIndex = app.fovv;
                                break;
                            case 3:
                                valueIndex = app.fovp;
                                break;
                            case 4:
                                valueIndex = app.evb;
                                break;
                            case 5:
                                valueIndex = app.dtsv;
                                break;
                            case 6:
                                valueIndex = app.dtsp;
                                break;
                            case 7:
                                valueIndex = app.vf;
                                break;
                            case 8:
                                valueIndex = app.lm;
                                break;
                            case 9:
                                valueIndex = app.wb;
                                break;
                            case 10:
                                valueIndex = app.ntsc;
                                break;
                            case 11:
                                valueIndex = app.dual_stream;
                                break;
                        }
                        // A stored device value of -1 is treated the same as a row with no device
                        // field, so nothing is looked up for it.
                        if (valueIndex != -1)
                        {
                            if (i.index != null)
                            {
                                // indexOf returns -1 when the device value is not in the mapping.
                                // For white balance, the device values 10 to 12 are not in the
                                // list, so the row logs an error and keeps the layout's default
                                // value text.
                                valueIndex = i.index.indexOf(Integer.toString(valueIndex));

                            }

                            // Without an index list, the device value is used directly as a
                            // position. For example, anti-flicker 2 shows "60Hz", and an EV bias
                            // of 13 or more is out of range and is only logged.
                            if (valueIndex >= 0 && i.values.size() > valueIndex)
                                value.setText(app.getString(i.values.get(valueIndex)));
                            else
                            {
                                Log.e("Adapter","Index exceeded at position" + position + " index: " + valueIndex + "count: " + i.values.size());
                            }
                        }
                        else
                        {
                            // -99999 marks a time offset that is not known yet, and the row then
                            // stays blank. Otherwise the device time is the phone clock plus
                            // timeDiff in milliseconds: a timeDiff of 3600000 shows a time one
                            // hour ahead of the phone.
                            if (position == 13 && -99999 != app.timeDiff) {

                                SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                long timeInterval = ((new Date()).getTime() + app.timeDiff);
                                Date date = new Date(timeInterval);
                                value.setText(dateFormatter.format(date));

                            }
                            if (position == 15) {
                                value.setText(app.serial);
                            }
                            if (position == 16) {
                                // The language choice is read from default shared preferences
                                // under "language". 0 shows "English" and any other number shows
                                // the translated "Deutsch".
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
                                int language = settings.getInt("language",0);
                                if (language == 0)
                                    value.setText("English");
                                else
                                    value.setText(app.getString("Deutsch"));
                            }
                            // The quick-guide row shows no value. Rows 14, 18, 19 and 20 have no
                            // branch here, so their value text stays as the layout inflated it.
                            if (position == 17) {
                                value.setText("");
                            }
                        }
                    }
                }
            }

            return v;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        // The same receiver is registered once for each of the five actions. The single
        // unregisterReceiver call in onDestroy removes all five registrations together.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.deviceStateNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.videoStateNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.photoStateNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.deviceStatusNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.connectedStateNotification));

        // Must run before the adapter is created, because the adapter keeps the settingArray
        // reference that createSettings assigns.
        createSettings();
        ListView v = (ListView) findViewById(R.id.valuesList);
        EntryAdapter adapter = new EntryAdapter(this, settingArray);
        v.setAdapter(adapter);
        v.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The item is fetched before the position checks, so a position outside settingArray
        // throws here even when no branch would match.
        Item item = settingArray.get(position);

        // Device-setting rows pass their title, display values and command to the value picker,
        // plus the index mapping when the row has one, so the picker can turn a choice back into a
        // device number.
        if (position > 0 && position < 12) {
            Intent intent = new Intent(this, SettingValueActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("values", item.values);
            intent.putExtra("cmd", item.cmd);
            if (item.index != null)
                intent.putExtra("index", item.index);
            startActivity(intent);
        }
        // Date/time and wifi open dedicated screens that need no extras.
        if (position == 13) {
            Intent intent = new Intent(this, SettingTimeActivity.class);
            startActivity(intent);

        }
        if (position == 14) {
            Intent intent = new Intent(this, SettingWifiActivity.class);
            startActivity(intent);

        }
        // The language row passes no command, so the picker receives only a title and labels.
        if (position == 16) {
            Intent intent = new Intent(this, SettingValueActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("values", item.values);
            startActivity(intent);
        }

        if (position == 17) {
            Intent intent = new Intent(this, QuickGuideActivity.class);
            startActivity(intent);
        }

        if (position == 18)
        {
            Intent intent = new Intent(this, FBLoginActivity.class);
            startActivity(intent);
        }

        // Format SD card and turn off wifi each carry a single "Yes" option, so the picker serves
        // as a confirmation that sends the attached command.
        if (position == 19)
        {
            Intent intent = new Intent(this, SettingValueActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("values", item.values);
            intent.putExtra("cmd", item.cmd);
            startActivity(intent);
        }

        if (position == 20)
        {
            Intent intent = new Intent(this, SettingValueActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("values", item.values);
            intent.putExtra("cmd", item.cmd);
            startActivity(intent);
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops any broadcast from touching this activity's
        // views after it is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        // Leaves at once when the device is not connected, so none of the refresh or command steps
        // run.
        if (app.checkConnection() == false)
        {
            finish();
        }
        else {
            // Refreshes the labels from the values the application already holds before new
            // replies arrive.
            setLanguage();
            // Records this screen as the current one on the application object.
            app.currentActivity = this;
            // These four requests are sent on every resume. Their replies come back as the
            // broadcasts handled by mMessageReceiver, which update the status, photo and video
            // views.
            app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandBatterySpace);
            app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSettings);
            app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSettings2);
            app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandWifi);
        }
    }

    /**
     * Applies translated text and the shared font to the fixed labels, then refreshes status,
     * photo and video views, which also re-translate their own text. Because it runs from
     * onResume, a language change made in the picker shows when the user returns.
     */
    private void setLanguage()
    {
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        Typeface typeface;
        TextView textView;

        typeface  = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
        textView = (TextView) findViewById(R.id.settingText);
        textView.setText(app.getString("Settings"));
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.quickPickText);
        textView.setText(app.getString("Quick Pick"));
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.versionLabel);
        textView.setTypeface(typeface);

        // updateStatus calls notifyDataSetChanged on the list adapter, which works here because
        // onCreate sets the adapter before onResume runs.
        updateStatus();

        updatePhotoSetting();
        updateVideoSetting();

        TextView tempTextView;
        // The six option labels, 1, 2, 5, 10, 30 and 60 seconds, line up with option tags 0 to 5
        // that selectBurstValue turns into the same numbers.
        tempTextView = (TextView)findViewById(R.id.burstSettingOption0);
        tempTextView.setText("1 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.burstSettingOption1);
        tempTextView.setText("2 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.burstSettingOption2);
        tempTextView.setText("5 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.burstSettingOption3);
        tempTextView.setText("10 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.burstSettingOption4);
        tempTextView.setText("30 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.burstSettingOption5);
        tempTextView.setText("60 " + app.getString("sec/pic"));
        tempTextView.setTypeface(typeface);

    }

    private void updatePhotoSetting()
    {
        RENRITIAApplication app = (RENRITIAApplication)getApplication();

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");

        TextView whiteTextView = (TextView) findViewById(R.id.photoSettingText);
        TextView pinkTextView = (TextView) findViewById(R.id.photoSettingText2);
        TextView blueTextView = (TextView) findViewById(R.id.burstSettingText);
        TextView purpleTextView = (TextView) findViewById(R.id.burstSettingText2);
        whiteTextView.setTypeface(typeface);
        pinkTextView.setTypeface(typeface);
        blueTextView.setTypeface(typeface);
        purpleTextView.setTypeface(typeface);

        // Both time-lapse slots build their text from the application's stored intervals and the
        // translated "sec/pic" unit, with no space between number and unit.
        String bluePhotoText = app.timeLapseValue + app.getString("sec/pic"),
               purplePhotoText = app.timeLapseValue2 + app.getString("sec/pic");

        // photoResolution 0, 1 and 2 map to 16, 8 and 5 megapixels. Any other value leaves all
        // four labels as they were, including the font just applied.
        switch(app.photoResolution)
        {
            case 0:
                whiteTextView.setText("16MP");
                pinkTextView.setText("16MP BURST");
                blueTextView.setText("16MP " + bluePhotoText);
                purpleTextView.setText("16MP " + purplePhotoText);
                break;
            case 1:
                whiteTextView.setText("8MP");
                pinkTextView.setText("8MP BURST");
                blueTextView.setText("8MP " + bluePhotoText);
                purpleTextView.setText("8MP " + purplePhotoText);
                break;
            case 2:
                whiteTextView.setText("5MP");
                pinkTextView.setText("5MP BURST");
                blueTextView.setText("5MP " + bluePhotoText);
                purpleTextView.setText("5MP " + purplePhotoText);
                break;
            default:
                break;
        }
    }

    private void updateVideoSetting()
    {
        RENRITIAApplication app = (RENRITIAApplication)getApplication();

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");

        TextView whiteTextView = (TextView) findViewById(R.id.videoSettingText);
        TextView pinkTextView = (TextView) findViewById(R.id.videoSettingText2);
        whiteTextView.setTypeface(typeface);
        pinkTextView.setTypeface(typeface);

        // Only device codes 3, 5, 12 and 13 have a label, and an unknown code blanks the main
        // video label. Frame rates go through app.getRealFPS, so the shown number may differ from
        // the nominal 30, 60 or 120.
        switch(app.videoResolution)
        {
            case 3:
                whiteTextView.setText("1080P " + app.getRealFPS(30) + app.getString("fps"));
                break;
            case 5:
                whiteTextView.setText("1080i " + app.getRealFPS(60) + app.getString("fps"));
                break;
            case 12:
                whiteTextView.setText("720P " + app.getRealFPS(60) + app.getString("fps") );
                break;
            case 13:
                whiteTextView.setText("720P " + app.getRealFPS(30) + app.getString("fps"));
                break;
            default:
                    whiteTextView.setText("");
                break;
        }
        // The second video label always shows the 120 fps WVGA mode, whatever the device reports.
        pinkTextView.setText("WVGA " + app.getRealFPS(120) + app.getString("fps"));


        TextView tempTextView;
        // The three options match the device codes 3, 5 and 12 that selectVideoValue sends for
        // tags 0, 1 and 2. Code 13 can be displayed above but has no option here.
        tempTextView = (TextView)findViewById(R.id.videoSettingOption0);
        tempTextView.setText("1080P " + app.getRealFPS(30) + app.getString("fps"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.videoSettingOption1);
        tempTextView.setText("1080i " + app.getRealFPS(60) + app.getString("fps"));
        tempTextView.setTypeface(typeface);
        tempTextView = (TextView)findViewById(R.id.videoSettingOption2);
        tempTextView.setText("720P " + app.getRealFPS(60) + app.getString("fps"));
        tempTextView.setTypeface(typeface);
    }

    private void updateStatus()
    {
        RENRITIAApplication app = (RENRITIAApplication)getApplication();

        ImageView iv;

        iv = (ImageView) findViewById(R.id.batteryIcon);

        // The comparisons are strict, so exact boundaries fall to the lower icon: a battery of 75
        // shows medium, 50 shows min and 25 shows empty.
        if (app.battery > 75)
            iv.setImageResource(R.drawable.battery_full);
        else if (app.battery > 50)
            iv.setImageResource(R.drawable.battery_medium);
        else if (app.battery > 25)
            iv.setImageResource(R.drawable.battery_min);
        else
            iv.setImageResource(R.drawable.battery_empty);

        TextView tv = (TextView) findViewById(R.id.batteryText);
        tv.setText(app.battery + "%");
        Typeface typeface  = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
        tv.setTypeface(typeface);

        // An SD size of zero leaves the percentage at 0, which avoids dividing by zero and shows
        // the smallest card icon.
        double storagePercent = 0;
        if (app.sdSize != 0)
            storagePercent = 100.0 * app.freeSize/app.sdSize;

        iv = (ImageView) findViewById(R.id.storageIcon);

        if (storagePercent > 66.0)
            iv.setImageResource(R.drawable.sdcard_full);
        else
        if (storagePercent > 33.0)
            iv.setImageResource(R.drawable.sdcard_medium);
        else
            iv.setImageResource(R.drawable.sdcard_small);

        tv = (TextView) findViewById(R.id.storageText);
        tv.setTypeface(typeface);

        Formatter fo = new Formatter();
        // Both sizes are divided by 1024 and shown with one decimal, so the example above reads
        // "8.0 GB / 16.0 GB".
        fo.format("%.1f GB / %.1f GB",app.freeSize / 1024.0,app.sdSize / 1024.0);
        tv.setText(fo.toString());
        fo.close();

        tv = (TextView) findViewById(R.id.versionText);
        tv.setTypeface(typeface);
        tv.setText(app.fwName);

        //Update list
        ListView v = (ListView) findViewById(R.id.valuesList);
        // Redraws the visible rows so the list picks up any application fields that changed since
        // the last draw, such as the time offset or device values.
        BaseAdapter adapter = (BaseAdapter)v.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides every quick-pick box and the clear button. The view argument is never read, so the
     * methods here pass null.
     */
    public void hideAllValueViews(View view)
    {
        View aView = findViewById(R.id.photoSettingBox);
        aView.setVisibility(View.INVISIBLE);
        aView = findViewById(R.id.videoSettingBox);
        aView.setVisibility(View.INVISIBLE);
        aView = findViewById(R.id.burstSettingBox);
        aView.setVisibility(View.INVISIBLE);
        aView = findViewById(R.id.clearButton);
        aView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only the photo box by hiding everything first, so at most one value box is open at a
     * time, with the clear button to close it.
     */
    public void photoBlue(View view)
    {
        hideAllValueViews(null);
        View aView = findViewById(R.id.photoSettingBox);
        aView.setVisibility(View.VISIBLE);
        aView = findViewById(R.id.clearButton);
        aView.setVisibility(View.VISIBLE);
    }

    public void videoBlue(View view)
    {
        hideAllValueViews(null);
        View aView = findViewById(R.id.videoSettingBox);
        aView.setVisibility(View.VISIBLE);
        aView = findViewById(R.id.clearButton);
        aView.setVisibility(View.VISIBLE);
    }

    /**
     * The blue and pink time-lapse buttons open the same box and differ only in the timeLapseMode
     * they set for the later selection.
     */
    public void burstBlue(View view)
    {
        hideAllValueViews(null);
        View aView = findViewById(R.id.burstSettingBox);
        aView.setVisibility(View.VISIBLE);
        aView = findViewById(R.id.clearButton);
        aView.setVisibility(View.VISIBLE);
        timeLapseMode = 0;
    }

    public void burstPink(View view)
    {
        hideAllValueViews(null);
        View aView = findViewById(R.id.burstSettingBox);
        aView.setVisibility(View.VISIBLE);
        aView = findViewById(R.id.clearButton);
        aView.setVisibility(View.VISIBLE);
        timeLapseMode = 1;
    }

    public void selectPhotoValue(View view)
    {
        hideAllValueViews(null);
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        // The tapped view's tag must be a String. It is sent unchanged as the resolution argument,
        // so tags are expected to hold the device's own resolution codes.
        app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetPhotoResolution,(String)view.getTag());
    }

    public void selectVideoValue(View view)
    {
        hideAllValueViews(null);
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        // The tag is parsed as an int, so a tag that is not numeric throws NumberFormatException.
        // Tags other than 0, 1 and 2 close the box without sending anything.
        int resolution = Integer.parseInt((String)view.getTag());
        switch(resolution) {
            case 0:
                app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetVideoResolution, "3");
                break;
            case 1:
                app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetVideoResolution, "5");
                break;
            case 2:
                app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetVideoResolution, "12");
                break;
        }
    }

    public void selectBurstValue(View view)
    {
        hideAllValueViews(null);
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        // Tags 0 to 5 map to intervals of 1, 2, 5, 10, 30 and 60 seconds. For example, tag 3 after
        // burstPink sends the second time-lapse command with "10". Other tags send nothing.
        int resolution = Integer.parseInt((String)view.getTag());
        RENRITIAApplication.deviceCommands cmd;
        if (timeLapseMode == 1)
            cmd = RENRITIAApplication.deviceCommands.deviceCommandSetTimeLapse2;
        else
            cmd = RENRITIAApplication.deviceCommands.deviceCommandSetTimeLapse;
        switch(resolution) {
            case 0:
                app.sendCommandToDevice(cmd,"1");
                break;
            case 1:
                app.sendCommandToDevice(cmd,"2");
                break;
            case 2:
                app.sendCommandToDevice(cmd,"5");
                break;
            case 3:
                app.sendCommandToDevice(cmd,"10");
                break;
            case 4:
                app.sendCommandToDevice(cmd,"30");
                break;
            case 5:
                app.sendCommandToDevice(cmd,"60");
                break;
        }
    }

    private void createSettings()
    {
        // The order here sets every position used elsewhere: 0 is the capture header, 1 to 11 are
        // the device settings, 12 is the setup header, 13 to 15 are date/time, wifi and serial, 16
        // is language, 17 is the quick guide, 18 is the login row, and 19 and 20 are format SD and
        // wifi off.
        ArrayList<Item> array = new ArrayList<Item>();
        Item item;
        item = new Item();
        item.headerIndex = 0;
        item.title = "Capture Setting";
        array.add(item);

        item = new Item();
        item.title = "Anti Flickering";
        ArrayList<String> value = new ArrayList<String>();
        value.add("Auto");
        value.add("50Hz");
        value.add("60Hz");
        item.values = value;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetAF;
        array.add(item);

        item = new Item();
        item.title = "FOV-Video (Digital zoom)";
        ArrayList<String> value2 = new ArrayList<String>();
        value2.add("Wide");
        value2.add("Middle");
        value2.add("Narrow");
        item.values = value2;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetFOVV;
        array.add(item);

        item = new Item();
        item.title = "FOV-Photo (Digital zoom)";
        ArrayList<String> value3 = new ArrayList<String>();
        value3.add("Wide");
        value3.add("Middle");
        value3.add("Narrow");
        item.values = value3;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetFOVP;
        array.add(item);

        // The EV bias labels are the numbers 0 to 12 themselves, so the device value is used
        // directly as the position with no index list.
        item = new Item();
        item.title = "EV bias";
        ArrayList<String> value4 = new ArrayList<String>();
        value4.add("0");
        value4.add("1");
        value4.add("2");
        value4.add("3");
        value4.add("4");
        value4.add("5");
        value4.add("6");
        value4.add("7");
        value4.add("8");
        value4.add("9");
        value4.add("10");
        value4.add("11");
        value4.add("12");
        item.values = value4;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetEVB;
        array.add(item);

        item = new Item();
        item.title = "Date/Time Stamp on Video";
        ArrayList<String> value5 = new ArrayList<String>();
        value5.add("Off");
        value5.add("On");
        item.values = value5;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetDTSV;
        array.add(item);

        item = new Item();
        item.title = "Date/Time Stamp on Photo";
        ArrayList<String> value6 = new ArrayList<String>();
        value6.add("Off");
        value6.add("On");
        item.values = value6;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetDTSP;
        array.add(item);

        item = new Item();
        item.title = "Video Format";
        ArrayList<String> value7 = new ArrayList<String>();
        value7.add("MP4");
        value7.add("MOV");
        item.values = value7;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetVF;
        array.add(item);

        item = new Item();
        item.title = "Looping Mode";
        ArrayList<String> value8 = new ArrayList<String>();
        value8.add("Disable");
        value8.add("Enable");
        item.values = value8;
        // Looping mode shows two labels for the device values 0 and 2. Any other device value is
        // not found and only gets logged.
        ArrayList<String> index8 = new ArrayList<String>();
        index8.add("0");
        index8.add("2");
        item.index = index8;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetLM;
        array.add(item);

        item = new Item();
        item.title = "White Balance";
        ArrayList<String> value9 = new ArrayList<String>();
        value9.add("Automatic");
        value9.add("Incandescent");
        value9.add("D4000");
        value9.add("D5000");
        value9.add("Sunny");
        value9.add("Cloudy");
        value9.add("D9000");
        value9.add("D10000");
        value9.add("Flash");
        value9.add("Fluorescent");
        value9.add("Outdoor");
        item.values = value9;
        // Positions 0 to 9 match their device values, but "Outdoor" is device value 13, which is
        // why this row needs an index list at all.
        ArrayList<String> index9 = new ArrayList<String>();
        index9.add("0");
        index9.add("1");
        index9.add("2");
        index9.add("3");
        index9.add("4");
        index9.add("5");
        index9.add("6");
        index9.add("7");
        index9.add("8");
        index9.add("9");
        index9.add("13");
        item.index = index9;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetWB;
        array.add(item);

        // Position 0 is labeled 60Hz and position 1 is labeled 50Hz, so the device value stored in
        // app.ntsc is read in that order.
        item = new Item();
        item.title = "Frame Rate";
        ArrayList<String> value10 = new ArrayList<String>();
        value10.add("60Hz");
        value10.add("50Hz");
        item.values = value10;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetNTSC;
        array.add(item);

        item = new Item();
        item.title = "Dual Stream";
        ArrayList<String> value11 = new ArrayList<String>();
        value11.add("Off");
        value11.add("On");
        item.values = value11;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetDualStream;
        array.add(item);

        item = new Item();
        item.headerIndex = 1;
        item.title = "Camera Setup";
        array.add(item);

        // The next three rows carry only a title. Their value text comes from the position
        // branches in getView, and taps on them go to the position branches in onItemClick.
        item = new Item();
        item.title = "Date / Time";
        array.add(item);

        item = new Item();
        item.title = "Wifi";
        array.add(item);

        item = new Item();
        item.title = "Serial Number";
        array.add(item);

        // Language has labels but no command, matching the onItemClick branch that sends no
        // command extra. getView reads the choice from preferences, not from a device field.
        item = new Item();
        item.title = "Language";
        ArrayList<String> value12 = new ArrayList<String>();
        value12.add("English");
        value12.add("Deutsch");
        item.values = value12;
        array.add(item);

        item = new Item();
        item.title = "Quick Guide";
        array.add(item);

        item = new Item();
        item.title = "Facebook Login";
        array.add(item);

        item = new Item();
        item.title = "Format SD Card";
        ArrayList<String> value13 = new ArrayList<String>();
        value13.add("Yes");
        item.values = value13;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandFormatSD;
        array.add(item);

        item = new Item();
        item.title = "Turn Off Wifi";
        ArrayList<String> value14 = new ArrayList<String>();
        value14.add("Yes");
        item.values = value14;
        item.cmd = RENRITIAApplication.deviceCommands.deviceCommandSetWifiOff;
        array.add(item);

        // Replaces the list in one assignment. The adapter keeps the reference it was given in
        // onCreate, so calling this again later would not change what the adapter shows.
        settingArray = array;
    }

}
