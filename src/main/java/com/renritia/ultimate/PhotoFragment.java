/*
 * Displays one picture with zoom, taking the folder, file name and source flag from its arguments.
 * onResume looks for the file in the cache directory for camera pictures or in the album directory
 * otherwise. A missing file is requested over HTTP, and the download-complete broadcast triggers
 * loadImage once its URL matches this fragment's. loadImage decodes the file into the
 * TouchImageView and lowers the resolution when memory runs out. The download button depends on
 * the source, on whether an album copy exists, and on whether the picture or its thumbnail is
 * downloading.
 */
package com.renritia.ultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

/**
 * Shows one photo, either from the camera (isRenritia, cached in the app cache dir) or from the local
 * album.
 */
public class PhotoFragment extends Fragment{ 
	private boolean isRenritia = false;
	private String filename = "";
	private String folder = "";
	
	/**
	 * The values go into the arguments Bundle so they are kept when the system re-creates the
	 * fragment; onCreate reads them back.
	 */
	public static PhotoFragment newInstance(String folder, String filename, boolean isRenritia) {
		PhotoFragment photoFragment = new PhotoFragment();

	    Bundle args = new Bundle();
	    args.putBoolean("isRenritia", isRenritia);
	    args.putString("filename", filename);
	    args.putString("folder", folder);
	    photoFragment.setArguments(args);
	    return photoFragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
		
		isRenritia = getArguments().getBoolean("isRenritia");
		filename = getArguments().getString("filename");
		folder = getArguments().getString("folder");
		
		// Only camera pictures listen for download completion.
		if ( isRenritia )
		{
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.fileDownloadCompleteNotification));
		}
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_photo, container, false);
        TextView tvLabel = (TextView) rootView.findViewById(R.id.loadingText);
        // The file name shows only until onResume, where setLanguage replaces it with the
        // translated loading text.
        tvLabel.setText(filename);

        // Returns the View for the fragment's UI
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		RENRITIAApplication app = (RENRITIAApplication) getActivity().getApplication();


		// Does the file exist?
		File dir = app.getCacheDir();
		if ( ! isRenritia )
			dir = app.getAlbumStorageDir();
		
		File file = new File(dir, filename);
		
		// When the file is absent, the app fetches it under this name and the image appears later
		// through the receiver. When the file is present, it is decoded right away.
		if ( ! file.exists() )
		{
	        String url = "http://192.168.42.1/" + folder + "/" + filename;

	        app.getURLFile(url, filename);
	        
		}
		else
		{
			loadImage();
		}
        
        // setLanguage first sets the download button by isRenritia. The block below then overrides it
        // by album and download state, so this order matters.
        setLanguage();
        File localFile = new File(app.getAlbumStorageDir(), filename);
        Button btnDownload = (Button) getView().findViewById(R.id.downloadButton);
        if (! localFile.exists())
        {
        	btnDownload.setVisibility(View.VISIBLE);
        	
        	// The thumbnail name inserts "_thm" before the last four characters, so "IMG_0001.JPG"
        	// becomes "IMG_0001_thm.JPG". The file name must have at least four characters.
        	String tname = filename.substring(0, filename.length() - 4) + "_thm" + filename.substring(filename.length() - 4);
        	
        	// The button is hidden while either the picture or its thumbnail is downloading, so a
        	// second download is not offered.
        	if (!app.isDownloading(filename) && !app.isDownloading(tname)) {
        		btnDownload.setVisibility(View.VISIBLE);
        	} else {
        		btnDownload.setVisibility(View.INVISIBLE);
        	}
        }
        else
        {
        	// An existing album copy hides the button whatever the source.
        	btnDownload.setVisibility(View.INVISIBLE);
        }
    }

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (action.equals(RENRITIAApplication.fileDownloadCompleteNotification))
        	{
                // The "folder" extra carries the full URL, which must equal the string built in
                // onResume; a failed download carries none. isCache is taken as true when the
                // extra is absent.
                String url = intent.getStringExtra("folder");
                boolean isCache = intent.getBooleanExtra("isCache", true);
    			if ( isCache && ("http://192.168.42.1/" + folder + "/" + filename).equals(url))
    			{
    				loadImage ();
    			}
        	}
        }
      };
    
    private void setLanguage()
    {
		RENRITIAApplication app = (RENRITIAApplication) getActivity().getApplication();
		
		TextView tv = (TextView) getView().findViewById(R.id.loadingText);
		tv.setText(app.getString("loading"));
		
	    Button button = (Button) getView().findViewById(R.id.downloadButton);
	    Button fbButton = (Button) getView().findViewById(R.id.facebookButton);
	    if ( ! isRenritia )
	    {
	    	button.setVisibility(View.INVISIBLE);
	    	fbButton.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	button.setVisibility(View.VISIBLE);
	    	fbButton.setVisibility(View.INVISIBLE);
	    }
    }

    private void loadImage() 
    {
		RENRITIAApplication app = (RENRITIAApplication) getActivity().getApplication();
		
		// Does the file exist?
		File dir = app.getCacheDir();
		if ( ! isRenritia )
			dir = app.getAlbumStorageDir();
		
		File file = new File(dir, filename);

		// Uses the same directory choice as onResume; if the file is still absent, nothing is
		// shown.
		if ( file.exists() )
		{
        	try {
        		Bitmap b = null;
        		int counter = 0;
        		int scale = 1;
        		
        		// Retry with a coarser sample size when decoding runs out of memory
        		while ( b == null && counter < 8 )
        		{
        			try
        			{
            			// inSampleSize 1 reads the picture at full size. Each OutOfMemoryError
            			// doubles it to 2, 4 and so on, and the loop stops once it would pass 32.
            			// A decode that returns null without an error counts toward the eight
            			// attempts, so an unreadable file ends the loop with a null bitmap.
            			BitmapFactory.Options options = new BitmapFactory.Options();
            			options.inSampleSize = scale;
            			b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            			counter++;
        			}
        			catch (OutOfMemoryError e)
        			{
        				scale *= 2;
        				if (scale > 32) break;
        			}
        		}
        		
        		Log.i("loadImage", "Scale is " + scale);
        		TouchImageView myImage = (TouchImageView) getView().findViewById(R.id.imageView);
        		myImage.setMaxZoom(4f);
        		myImage.setImageBitmap(b);
        	}
            catch (Exception e) 
            {
            	// Any other exception is logged and the image view is left as it was.
            	Log.e("loadImage", "Error: " + e.getMessage());
            }			
		}
	}
}
