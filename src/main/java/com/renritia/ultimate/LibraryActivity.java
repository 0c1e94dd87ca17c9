/*
 * Shows a newest-name-first file list of either the phone's storage or a device folder, and lets
 * the user open media or switch modes. onCreate registers one broadcast receiver for three
 * notifications and binds the adapter to the files list. onResume reads the mode and either reads
 * the phone directory directly or asks the application for the device folder, whose contents
 * arrive later through the receiver. The files, thumbs and sizes fields are shared by the adapter,
 * the click listener and the receiver; files is only ever changed in place, so the adapter keeps
 * seeing the same list.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists either the phone's album storage directory or a folder on the RENRITIA device, chosen by the
 * "isRenritia" extra. Device subfolders open as further copies of this activity.
 */
public class LibraryActivity extends Activity {
    
    /**
     * Adapter over files; every change to files has to be followed by notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    private ArrayList<String> files = null;
    /**
     * Device folder path taken from the intent; it also decides which content broadcasts this
     * instance accepts.
     */
    private String folder = null;
    /**
     * Media names that have a thumbnail on the device, rebuilt from the "_thm" entries of the last
     * listing.
     */
    private ArrayList<String> thumbs = null;
    private String gpsData = null;
    /**
     * File sizes from the latest device listing, or null in phone mode or when the broadcast
     * carried none.
     */
    private HashMap<String, Long> sizes = null;
    /**
     * Taken from the intent in onResume, not in onCreate.
     */
    private boolean isRenritia;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        
        // The same receiver is registered under three filters, and the single unregisterReceiver
        // call in onDestroy removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.folderContentRetrievalNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.connectedStateNotification));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(RENRITIAApplication.deletedFileNotification));
        
        files = new ArrayList<String>();
        thumbs = new ArrayList<String>();
        
        ListView listview = (ListView)findViewById(R.id.filesView);
        // The default row view fills in the name; the override then applies the font and sets the
        // flag icon.
        adapter = new ArrayAdapter<String>(this, R.layout.library_row, R.id.filename, files) {
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =super.getView(position, convertView, parent);
                TextView nameView = (TextView)v.findViewById(R.id.filename);
                // The font is loaded from assets again for every row that is drawn.
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
                nameView.setTypeface(tf);
                
                ImageView iv = (ImageView)v.findViewById(R.id.flag);
                
                // In phone mode the flag is always shown. In device mode it is shown only when a
                // file with the same name exists in the phone's album storage directory.
                if (isRenritia == false) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    RENRITIAApplication app = (RENRITIAApplication)getApplication();
                    String filename = files.get(position);
                    File file = new File(app.getAlbumStorageDir(), filename);
                    if (file.exists() == false) {
                        iv.setVisibility(View.INVISIBLE);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                    }
                }
                
                return v;
            }
        };
        listview.setAdapter(adapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String filename = files.get(position);
                // The extension check ignores case. Any other entry of a camera listing is
                // treated as a device subfolder and opened with the path folder + "/" + name.
                if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".mov")) {
                    // The viewer gets the whole list, the thumbs and the tapped position rather
                    // than a single name.
                    Intent intent = new Intent(LibraryActivity.this, PhotoVideoViewActivity.class);
                    intent.putExtra("folder", folder);
                    intent.putExtra("files", files);
                    intent.putExtra("thumbs", thumbs);
                    intent.putExtra("isRenritia", isRenritia);
                    intent.putExtra("index", position);
                    if (sizes != null) {
                        intent.putExtra("sizes", sizes);
                        Log.e("sizes", "putting sizes");
                    }
                    startActivity(intent);
                } else if (isRenritia) {
                    Intent intent = new Intent(LibraryActivity.this, LibraryActivity.class);
                    intent.putExtra("folder", folder + "/" + filename);
                    intent.putExtra("isRenritia", true);
                    startActivity(intent);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        // Called on every resume, but its result is not used here.
        app.checkConnection();
        
        Intent intent = getIntent();
        isRenritia = intent.getBooleanExtra("isRenritia", false);
        
        ImageView iv = (ImageView)findViewById(R.id.modeView);
        if (isRenritia) {
            folder = intent.getStringExtra("folder");
            setTitle(folder);
            // The answer arrives asynchronously through mMessageReceiver. Until then the list
            // keeps showing what it had before, which is empty on first creation.
            app.getFolderContent(folder);
            iv.setImageResource(R.drawable.files_renritia);
        } else {
            setTitle(app.getString("Phone"));
            reloadDirectoryContents();
            iv.setImageResource(R.drawable.files_phone);
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Does nothing in device mode. It drops names ending in ".vlg" (case-sensitive), sorts the
     * rest and reverses them, so [a.jpg, c.mp4, b.jpg] becomes [c.mp4, b.jpg, a.jpg]. When list()
     * returns null the shown list is left as it was. Sizes are cleared because they belong only to
     * device listings.
     */
    protected void reloadDirectoryContents() {
        if (!isRenritia) {
            RENRITIAApplication app = (RENRITIAApplication)getApplication();
            
            File f = app.getAlbumStorageDir();
            
            String[] tempFiles = f.list();
            if (tempFiles != null) {
                ArrayList<String> foundFiles = new ArrayList<String>();
                for (String file : tempFiles) {
                    if (file.endsWith(".vlg") == false) {
                        foundFiles.add(file);
                    }
                }
                
                Collections.sort(foundFiles);
                Collections.reverse(foundFiles);
                
                files.clear();
                files.addAll(foundFiles);
                adapter.notifyDataSetChanged();
                sizes = null;
            } else {
                Log.i("reloadDirectoryContents", "No files");
            }
        }
    }
    
    /**
     * Opens this activity again in the other mode. Going to the device requires checkConnection to
     * pass and always starts at "DCIM". The receiver calls it with a null view, so the view
     * argument must never be used.
     */
    public void changeMode(View view) {
        Intent intent = new Intent(LibraryActivity.this, LibraryActivity.class);
        if (isRenritia) {
            intent.putExtra("isRenritia", false);
        } else {
            RENRITIAApplication app = (RENRITIAApplication)getApplication();
            if (app.checkConnection() == false) {
                return;
            }
            intent.putExtra("folder", "DCIM");
            intent.putExtra("isRenritia", true);
        }
        // Activities above an existing LibraryActivity in the task are closed, so subfolder copies
        // do not pile up when the mode changes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    //---------------------------------------------
    // Messages
    //---------------------------------------------
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each subfolder opens its own copy of this activity and every copy receives the same
            // broadcasts, so a listing is only taken when its folder matches this instance's.
            if (action.equals(RENRITIAApplication.folderContentRetrievalNotification)) {
                Bundle bundle = intent.getExtras();
                ArrayList<String> content = (ArrayList<String>)bundle.get("content");
                
                String requested_folder = (String)bundle.get("folder");
                if (requested_folder.equals(folder) == false) {
                    return;
                }
                thumbs.clear();
                files.clear();
                for (String filename : content) {
                    // Strips the four-character extension and looks for "_thm". A match is stored
                    // under its media name: "IMG1_thm.jpg" keeps "IMG1", then adds ".jpg", giving
                    // "IMG1.jpg". Every other entry goes into files.
                    if (filename.substring(0, filename.length()-4).endsWith("_thm")) {
                            //add the thumbnail to the array as well
                            thumbs.add(filename.substring(0, filename.length()-8) + filename.substring(filename.length()-4, filename.length()));
                    } else {
                        files.add(filename);
                    }
                }
                if (bundle.get("sizes") != null) {
                    sizes = (HashMap<String, Long>) bundle.get("sizes");
                } else {
                    sizes = null;
                }
                adapter.notifyDataSetChanged();
            }
            // Any connection-state broadcast while in device mode calls changeMode, which sends
            // the user back to the phone listing.
            if (action.equals(RENRITIAApplication.connectedStateNotification)) {
                if (isRenritia == true) {
                    changeMode(null);
                }
            }
            if (action.equals(RENRITIAApplication.deletedFileNotification)) {
            
            }
        }
    };
}
