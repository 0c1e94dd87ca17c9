/*
 * Keeps the app-wide state of a camera reached over Wi-Fi and lets screens drive it. Each command
 * becomes an HTTP GET on the camera's control CGI and runs on an AsyncTask. handleCommand parses
 * the key=value answer into the int and String fields, then broadcasts the command's note so
 * screens reread them. A socket thread on port 7879 receives length-prefixed binary messages and
 * posts them to the main-thread Handler, where processMessage updates the mode fields and
 * broadcasts state or GPS text. Every command except session_start needs the session number that
 * session_start's answer supplies.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * As the Application object, one instance lives for the whole process, so these fields outlast
 * every screen and are shared by all of them.
 */
public class RENRITIAApplication extends Application {
	
	/**
	 * Camera settings mirrored from setting_get answers, each filled by handleCommand from one
	 * response key (photo_size into photoResolution, padding_3 into timeLapseValue,
	 * sensor_video_res into videoResolution and so on); they stay zero until an answer carries
	 * them.
	 */
	int photoResolution;
	int timeLapseValue;
	int timeLapseValue2;
	int videoResolution;
	int eis;
	int af;
	int fovv;
	int fovp;
	int evb;
	int dtsv;
	int dtsp;
	int wb;
	int vf;
	int lm;
	int ntsc;
	/**
	 * Mode fields take 0, 1 or 2 from processMessage and from ui_state in handleCommand; the
	 * slider receiver reads videoMode and timeLapseMode to pick which start or stop command to
	 * send.
	 */
	int timeLapseMode;
	int videoMode;
	int photoMode;
	/**
	 * Filled from the battery, sd_size and freespace keys that deviceCommandBatterySpace asks for.
	 */
	int battery;
	int sdSize;
	int freeSize;
	int channel;
	int dual_stream;
	String wifiName = "";
	/**
	 * fwName is compared as a string with compareTo, character by character, so "0.2.59" sorts
	 * before "0.2.60".
	 */
	String fwName = "";
	String serial = "";
	/**
	 * Zero until a session_start answer carries a session key; sendCommandToDevice drops every
	 * other command while it is zero.
	 */
	int session;
	
	/**
	 * Camera clock minus phone clock in milliseconds, set when a clock key is parsed; it keeps
	 * -99999 until then.
	 */
	long timeDiff = -99999;
	/**
	 * Created in onCreate on the main thread, so runnables the socket thread posts here run
	 * processMessage and the isConnected reset on the main thread.
	 */
	Handler updateConversationHandler;
	
	/**
	 * isConnected is set by CommunicationThread once its socket connects and cleared when it
	 * closes, fails, or Wi-Fi is lost; isSessionStarted is set when session_start is sent and
	 * again when its answer arrives.
	 */
	boolean isConnected = false;
	boolean isSessionStarted = false;
	// The screen in front, set as it resumes: dialogs need its window
	Activity currentActivity;

	/**
	 * Names of gallery downloads still running: added by getURLFileToGallery, removed in
	 * GetFileTask.onPostExecute, queried by isDownloading.
	 */
	ArrayList<String> downloadingFiles = new ArrayList<String>();
	
	/****************************************************************************************************
	 * onCreate
	 ****************************************************************************************************/
	@Override
	public void onCreate() {
		// onCreate runs on the main thread, so this Handler binds to the main looper.
		updateConversationHandler = new Handler();
		
		// Register to receive messages from Activity
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(connectedStateNotification));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(sliderValueChangedNotification));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means no language has been stored yet; on the first launch a German system locale
		// stores 1 and anything else stores 0, and getString translates only when the stored value
		// is non-zero.
		int language = settings.getInt("language", -1);
		if (-1 == language) {
			String my_lang = Locale.getDefault().getLanguage();
			Log.i("language", "System Language" + language);
			SharedPreferences.Editor e = settings.edit();
			if (my_lang.equals("de")) {
				e.putInt("language", 1);
			} else {
				e.putInt("language", 0);
			}
		    // commit writes synchronously, so a getString call right after onCreate already sees
		    // the stored language.
		    e.commit();   
		}
	}

	/****************************************************************************************************
	 * checkConnection:
	 ****************************************************************************************************/
	public boolean checkConnection() {
		// Passes false, so this only reports the state and never opens the socket or sends
		// session_start; the receiver uses it on each connectedStateNotification.
		return this.checkConnection(false);		
	}
	
	/****************************************************************************************************
	 * checkConnection:
	 ****************************************************************************************************/
	public boolean checkConnection(boolean tryConnect) {
		// Returns true only when the active network is a connected Wi-Fi and both the socket flag
		// and the session flag are already set.
		boolean isNowConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, a network that is not connected, or a non-Wi-Fi type clears both
		// flags, so the next call with tryConnect opens a new socket and a new session.
		if ( ni == null || !ni.isConnected() || (ni.getType() != ConnectivityManager.TYPE_WIFI)) {
			Log.i("Connection", "Not connected to WIFI");
			isConnected = false;
			isSessionStarted = false;
		} else {
			if (isConnected && isSessionStarted) {
				isNowConnected = true;
			} else if (tryConnect) {
				if (!isConnected) {
					// The socket thread connects in the background; isConnected only turns true
					// later, from that thread, once the connect succeeds.
					CommunicationThread commThread = new CommunicationThread();
					new Thread(commThread).start();
				}
				// Each connection attempt deletes files that getURLFile saved earlier into the
				// cache directory.
				this.clearCacheDirectory();
				if (!isSessionStarted) {
					sendCommandToDevice(deviceCommands.deviceCommandSessionStart);
					// The flag is set before the answer arrives so repeated calls don't send
					// session_start twice; session itself stays 0 until handleCommand parses the
					// answer, so other commands are refused meanwhile.
					isSessionStarted = true;
				}
				Log.i("Connection", "Connection exists: " + isNowConnected);
				if (isNowConnected) {
					Intent ui = new Intent(connectedStateNotification);
					sendLocalBroadcast(ui);
				}
			}
		}
		return isNowConnected;
	}
	
	/****************************************************************************************************
	 * getURLContent
	 ****************************************************************************************************/
	public void getURLContent(String url) {
		// With a null note, handleCommand still updates the fields but sends no broadcast
		// afterwards.
		this.getURLContent(url, null);
	}

	/****************************************************************************************************
	 * getURLContent
	 ****************************************************************************************************/
	public void getURLContent(String url, String note) {
        // The request runs off the main thread; GetContentTask.onPostExecute passes the body and
        // the note to handleCommand on the main thread.
        GetContentTask task = new GetContentTask();
	    task.execute(url, note);
	}

	/****************************************************************************************************
	 * getURLFile
	 ****************************************************************************************************/
	public void getURLFile(String url, String filename) {
        // The file goes into the app cache directory under filename; url is the full camera URL,
        // rewritten by cameraURL inside the task.
        GetFileTask task = new GetFileTask();
	    task.execute(url, filename);
	}
	
	/****************************************************************************************************
	 * getURLFileToGallery
	 ****************************************************************************************************/
	public void getURLFileToGallery(String url, String filename) {
		// Recorded before the task starts so isDownloading reports true at once; any third task
		// parameter selects the album directory, and the "gallery" text itself is never read.
		downloadingFiles.add(filename);
        GetFileTask task = new GetFileTask();
	    task.execute(url, filename, "gallery");
	}

	/****************************************************************************************************
	 * getFolderContent
	 ****************************************************************************************************/
	public void getFolderContent(String folder) {
        // The folder name is appended after a leading slash in an fs_cd command before the listing
        // is requested.
        GetFolderContentTask task = new GetFolderContentTask();
	    task.execute(folder);
	}

	/****************************************************************************************************
	 * getLiveMJPEG
	 ****************************************************************************************************/
	public void getLiveMJPEG() {
        // The task ignores its parameter and always fetches one JPEG frame from the camera.
        GetMJPEGTask task = new GetMJPEGTask();
	    task.execute("");
	}

	/**
	 * Fetches one command URL and returns the body as text, or an empty string when the request
	 * fails or has no entity. An empty body splits into a single empty line that handleCommand
	 * skips, so the fields stay unchanged but the note is still broadcast.
	 */
	private class GetContentTask extends AsyncTask<String, Integer, String> {
		private String note = null;
		
		protected String doInBackground(String... params) {
			// getURLContent always passes two parameters, the second possibly null, so note is
			// null when no broadcast is wanted.
			if (params.length == 2) {
				note = params[1];
			}
			InputStream inputStream = null;
	        HttpClient httpclient = new DefaultHttpClient();
	        // cameraURL swaps the fixed host for the configured camera address.
	        HttpGet httpget = new HttpGet(cameraURL(params[0]));
	        String result = "";
	        
	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            if(entity != null) {
	                inputStream = entity.getContent();
	                result = convertStreamToString(inputStream);
	                inputStream.close();
	            }
	        }
	        catch (Exception e) {
	        	Log.e("HTTP Connection", "Failed to connect" + e.getMessage());
	        }
	        return result;
		}

		protected void onPostExecute(String result) {
			// Runs on the main thread, where handleCommand may update fields and show a dialog.
			handleCommand(result, note);
		}
		
	 }
	
	/**
	 * Streams one file to disk and returns the byte count, or -1 on any failure. A 2500-byte file
	 * arrives as reads of 1024, 1024 and 452 bytes, so result becomes 2500.
	 */
	private class GetFileTask extends AsyncTask<String, Integer, Integer> {
		private String folder;
		private String filename;
		private boolean useCache = true;
		
		@Override
		protected Integer doInBackground(String... params) {
			InputStream inputStream = null;
			
			// folder holds the URL passed first, and it is returned as the broadcast's "folder"
			// extra.
			folder = params[0];
			filename = params[1];
			// A third parameter means a gallery download: the file goes to the album directory and
			// is dropped from downloadingFiles when the task finishes.
			if (params.length > 2) {
				useCache = false;
			}
			HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(cameraURL(folder));
	        Integer result = 0;
	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            if (response.getStatusLine().getStatusCode() != 200) {
	            	// An error answer, such as a file no longer on the card, is nothing to save
	            	throw new IOException(response.getStatusLine().toString());
	            }
	            HttpEntity entity = response.getEntity();
	            if(entity != null) {
	                inputStream = entity.getContent();
	                Log.i("GetFileTask", "Starting to download " + folder);
	                try{
	                	File cacheDir = getCacheDir();
	                	if (!useCache) {
	                		// The album directory lies under the public Pictures directory and is
	                		// created on demand.
	                		cacheDir = getAlbumStorageDir();
	                	}
	                	File targetFile = new File(cacheDir, filename);
	        		    byte[] buffer = new byte[1024];
	        		    // The finally block closes the output file even if a read throws; the
	        		    // surrounding catch then turns the result into -1.
	        		    FileOutputStream fos = new FileOutputStream(targetFile);
	        		    try {
	        		        int n;
	        		        while ((n = inputStream.read(buffer)) != -1)
	        		        { 
	        		            result += n;
	        		            fos.write(buffer, 0, n);
	        		        }
	        		    } finally {
	        		        fos.close();
	        		    }
	                 }catch(Exception stringex) {
                         stringex.printStackTrace();
                         Log.e("GetFileTask", "Failed to write to output file " + stringex.getMessage());
                         result = -1;
                 }    
	                inputStream.close();
	            }
	        }
	        catch (Exception e) {
	        	Log.e("GetFileTask", "Failed to connect" + e.getMessage());
	        	result = -1;
	        }
	        return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i("GetFileTask", "Result - size: " + result);
	        // The broadcast is sent on success and on failure; after a failure it carries no
	        // folder or file extras, and receivers can detect that. isCache is only put for
	        // gallery downloads, so its absence means the cache directory.
	        Intent ui = new Intent(fileDownloadCompleteNotification);
	        if (-1 != result) {
		        ui.putExtra("folder", folder);
		        ui.putExtra("file", filename);
		        if (!useCache) {
		        	ui.putExtra("isCache", false);
		        }
	        }
	        sendLocalBroadcast(ui);
	        // Removal happens whatever the result, so isDownloading turns false after a failed
	        // gallery download too.
	        if (!useCache) {
	        	downloadingFiles.remove(filename);
	        }
		}
		
	 }

	/**
	 * Reads the whole frame into memory and returns it, or null when the request fails or has no
	 * entity.
	 */
	private class GetMJPEGTask extends AsyncTask<String, Integer, byte[]> {
		@Override
		protected byte[] doInBackground(String... params) {
			InputStream inputStream = null;
			
			HttpClient httpclient = new DefaultHttpClient();
	        // The fixed URL passes through cameraURL, so a configured camera address takes its
	        // place.
	        HttpGet httpget = new HttpGet(cameraURL("http://192.168.42.1/mjpeg/amba.jpg"));
	        byte[] result = null;
	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            if(entity != null) {
	                inputStream = entity.getContent();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer2 = new byte[bufferSize];
	                // Reads 1024-byte chunks until read returns -1 and appends each chunk to the
	                // byte buffer.
	                int ret = inputStream.read(buffer2);
	                while (ret != -1) {
		                buffer.write(buffer2, 0, ret);	
	                	ret = inputStream.read(buffer2);
	                }
                    result = buffer.toByteArray();
                    buffer.close();
	                inputStream.close();
	            }
	        }
	        catch (Exception e) {
	        	Log.e("HTTP Connection", "Failed to connect" + e.getMessage());
	        }
	        return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// On failure nothing is broadcast, so listeners simply get no new frame.
			if (null != result) {
		        Intent ui = new Intent(liveMJPEGDownloadCompleteNotification);
		        ui.putExtra("image", result);
		        sendLocalBroadcast(ui);
			}
		}
		
	 }

	/**
	 * Lists one camera folder in two requests: fs_cd into the folder, then a listing command. It
	 * returns the names sorted in descending order, with sizes collected into sizes where the
	 * listing gives them, or null on any failure.
	 */
	private class GetFolderContentTask extends AsyncTask<String, Integer, ArrayList<String>> {
		private String folder;
		private HashMap<String, Long> sizes = new HashMap<String,Long>();
		protected ArrayList<String> doInBackground(String... params) {
			InputStream inputStream = null;
			
			folder = params[0];
			String cmd = "http://192.168.42.1/cgi-bin/control?session=1&cmd=fs_cd&dirname=/" + folder;
			HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(cameraURL(cmd));
	        ArrayList<String> result = new ArrayList<String>();
	        boolean cdOk = false;
	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            if(entity != null) {
	                inputStream = entity.getContent();
	                String response2 = convertStreamToString(inputStream);
	                inputStream.close();
	                
	            	// Only a line rval=OK counts as success; without it the task returns null.
	            	String[] lines = response2.split("\n");
	            	for (String line : lines) {
	            		// A line with more than one '=' splits into more than two parts and is
	            		// skipped.
	            		String[] element = line.split("=");
	            		if (2 == element.length) {
	            			String key = element[0];
	            			String value = element[1];
	            			if (key.equals("rval")) {
	            				if (value.equals("OK")) {
	            					cdOk = true;
	            				}
	            			}
	            		}
	            	}
	            	if (!cdOk) {
	            		return null;
	            	}
	            } else {
	            	return null;
	            }
	        }
	        catch (Exception e) {
	        	Log.e("HTTP Connection", "Failed to connect" + e.getMessage());
	        	return null;
	        }
	        
	        // Firmware versions are compared as strings; those sorting before "0.2.64" get fs_ls
	        // and the rest get fs_ls_new.
	        if (fwName.compareTo("0.2.64") < 0) {
	        	cmd = "http://192.168.42.1/cgi-bin/control?session=1&cmd=fs_ls";
	        } else {
	        	cmd = "http://192.168.42.1/cgi-bin/control?session=1&cmd=fs_ls_new";
	        }
	        HttpClient httpclient2 = new DefaultHttpClient();
	        HttpGet httpget2 = new HttpGet(cameraURL(cmd));
	        try {
	            HttpResponse response2 = httpclient2.execute(httpget2);
	            HttpEntity entity2 = response2.getEntity();
	            if(entity2 != null) {
	                inputStream = entity2.getContent();
	                String response3 = convertStreamToString(inputStream);
	                inputStream.close();
	                
	            	String[] lines = response3.split("\n");
	            	boolean rvalOk = false;
	            	for (String line : lines) {
	            		String[] element = line.split("=");
	            		if (2 == element.length) {
	            			String key = element[0];
	            			String value = element[1];
	            			if (key.equals("rval")) {
	            				if (value.equals("OK")) {
	            					rvalOk = true;
	            				}
	            			}
	            			// Entries whose key starts with "file" and whose name does not start
	            			// with '.' are listed. A value with a space yields the name before the
	            			// first space and the size after the last, so "A.MP4 2048" gives name
	            			// "A.MP4" and size 2048.
	            			if (key.startsWith("file")) {
	            				if (!value.startsWith(".")) {
	            					if (!value.contains(" ")) {
	            						result.add(value);
	            					} else {
		            					int pos = value.lastIndexOf(" ");
		            					String size = value.substring(pos);
		            					pos = value.indexOf(" ");
		            					String file = value.substring(0, pos);
		            					try {
		            						// A zero or negative size lists the file without a
		            						// sizes entry, and a size that is not a number lists
		            						// the file without one too.
		            						Long lSize = Long.valueOf(size.trim());
		            						if (lSize > 0) {
		            							sizes.put(file, lSize);
		            						}
		            						result.add(file);
		            					} catch (NumberFormatException nfe) {
		            						result.add(file);
		            					}
	            					}
	            				}
	            			}
	            		}
	            	}
	            	// Sort and then reverse give descending string order: ["B","A","C"] becomes
	            	// ["C","B","A"].
	            	Collections.sort(result);
	            	Collections.reverse(result);
	            	// Entries gathered from an answer without rval=OK are discarded.
	            	if (!rvalOk) {
	            		result = null;
	            	}
	            }  else {
	            	result = null;
	            }
	        }
	        catch (Exception e) {
	        	Log.e("HTTP Connection", "Failed to connect" + e.getMessage());
	        	result = null;
	        }
	        return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
	        Intent ui = new Intent(folderContentRetrievalNotification);
	        // On failure the intent goes out without extras, so listeners find no "content" extra.
	        if (result != null) {
		        ui.putExtra("folder", folder);
		        ui.putExtra("content", result);
		        if (!sizes.isEmpty()) {
			        // HashMap is Serializable, so it can travel as an intent extra; it is only
			        // added when at least one positive size was parsed.
			        ui.putExtra("sizes", sizes);
		        }
	        }
	        sendLocalBroadcast(ui);
		}
		
	 }

	
	/**
	 * Reads line by line and appends "\n" after each line, the last one too, so "a\r\nb" becomes
	 * "a\nb\n". It uses the platform default charset and closes the stream itself.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Carries one parsed socket message to the main thread, where run hands it to processMessage.
	 */
	class updateUIThread implements Runnable {
	    int count;
	    int command;
	    int highValue;
	    int loValue;
	    byte[] data;
	    public updateUIThread(int count, int command, int highValue, int loValue, byte[] data) {
	    	this.command = command;
	    	this.highValue = highValue;
	    	this.loValue = loValue;
	    	this.count = count;
	    	this.data = data;
	    }

	    public void run() {
	       processMessage(count, command, highValue, loValue, data);
	    }
	}
	
	/**
	 * Posted to the main Handler when the socket ends, so the isConnected reset runs on the main
	 * thread.
	 */
	class connectionClosedThread implements Runnable {
	    int command;
	    int highValue;
	    int loValue;
	    public connectionClosedThread() {
	    }

	    public void run() {
	    	isConnected = false;
	    }
	}

	private void sendMessageToActivity(String mode) {
		Intent ui = new Intent(mode);
		sendLocalBroadcast(ui);
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers inside this process.
	 */
	public void sendLocalBroadcast(Intent ui){
		LocalBroadcastManager.getInstance(this).sendBroadcast(ui);
    }

	/**
	 * Reads the camera's push channel: it connects once, then splits the byte stream into
	 * length-prefixed messages until the socket closes or the thread is interrupted.
	 */
	class CommunicationThread implements Runnable {
		private Socket clientSocket;
	    private InputStream inputStream;

        public CommunicationThread() {
        }

        /**
         * Reads maxSize bytes from offset with the last byte as the most significant
         * (little-endian). For bytes 01 00 00 00 at offset 4, the loop takes b[7], b[6], b[5],
         * b[4] in turn and returns 1.
         */
        private int byteArrayToInt(byte[] b, int offset, int maxSize) {
        	int ret = 0;
        	for (int ix = 0; ix < b.length && ix < maxSize; ++ix) {
				ret = (ret << 8) | (b[maxSize-1+offset - ix] & 0xFF);
        	}
        	return ret;
        }
        
        private int byteArrayToInt(byte[] b, int offset) {
        	return byteArrayToInt(b, offset, 4);
        }
        
        private int byteArrayToInt(byte[] b) {
        	return byteArrayToInt(b, 0, 4);
        }
        
        /**
         * Connects with a two-second timeout to the configured address on port 7879. Success sets
         * isConnected and broadcasts connectedStateNotification; failure leaves clientSocket null,
         * so the read loop below never runs.
         */
        public void run() {
            
    		// buffer takes each read; messages collects bytes until at least one complete message
    		// has arrived and holds at most 1024 bytes.
    		byte[] buffer = new byte[1024];
    		byte[] messages =new byte[1024];
    		int cntBytesRead = 0;
    		try {
        		SocketAddress sockaddr = new InetSocketAddress(cameraAddress(), 7879);
    		    Socket s = new Socket();
    		    int timeoutMs = 2000;
    		    s.connect(sockaddr, timeoutMs);
    			isConnected = true;
                clientSocket = s;
                inputStream = clientSocket.getInputStream();
                // Only the input side is used; output is shut down at once.
                clientSocket.shutdownOutput();
                Log.i("Socket", "Thread started");
                // The receiver answers this broadcast with checkConnection(), which now sees
                // isConnected set.
                sendLocalBroadcast(new Intent(connectedStateNotification));
    		} catch (Exception e) {
    			Log.e("Connection", "Failed to connect to socket: " + e.getMessage() + e.toString());
    			clientSocket = null;
    			isConnected = false;
    		}
            
    		// The loop ends when a close or an error nulls clientSocket, and the thread then
    		// finishes.
    		while (!Thread.currentThread().isInterrupted() && clientSocket != null) {
    			try {
    	   			// The read is limited to the room left in messages, so the arraycopy below
    	   			// can't overflow it.
    	   			int bytesAvailable = inputStream.read(buffer, 0, Math.min(buffer.length, messages.length - cntBytesRead));
	    	    	if (bytesAvailable == -1) {
	    	    		Log.i("Socket", "Socket is closed");
	    	    		clientSocket.close();
	    	    		inputStream = null;
	    	    		clientSocket = null;
	    	    		// End of stream: the socket is dropped and isConnected is cleared on the
	    	    		// main thread.
	    	    		updateConversationHandler.post(new connectionClosedThread());
	    	    	} else {
	    		        System.arraycopy(buffer, 0, messages, cntBytesRead, bytesAvailable);
	    		        cntBytesRead += bytesAvailable;
	    		        if (cntBytesRead > 4) {
	    		        	// Each message starts with its length; handle every complete one in the buffer
	    		        	int msgLen = byteArrayToInt(messages);
	    		        	// Handles a message only when its length covers at least the command
	    		        	// and both value halves (8 bytes), fits the buffer with its 4-byte
	    		        	// prefix, and has fully arrived. Bytes 4–7 hold the command, 8–9
	    		        	// loValue and 10–11 highValue.
	    		        	while (msgLen >= 8 && msgLen + 4 <= messages.length && cntBytesRead >= msgLen+4) {
	    		        		int command = byteArrayToInt(messages,4);
	    		        		int highValue = byteArrayToInt(messages,10,2);
	    		        		int loValue = byteArrayToInt(messages,8,2);
	    		        		byte[] message = new byte[1024];
	    		        		// Copies msgLen-8 bytes starting at offset 8 into a fresh array;
	    		        		// processMessage later reads count-8 bytes of it as GPS text.
	    		        		System.arraycopy(messages, 8, message, 0, msgLen-8);
	    		        		updateConversationHandler.post(new updateUIThread(msgLen, command, highValue, loValue, message));
	    		        		byte[] nextMsg = new byte[1024];
	    		        		// Moves the bytes after this message to the front of a new buffer:
	    		        		// with 30 bytes buffered and msgLen 12, 16 are consumed, 14 move
	    		        		// to the front, and cntBytesRead becomes 14.
	    		        		System.arraycopy(messages, msgLen+4, nextMsg, 0, cntBytesRead-msgLen-4);
	    		        		messages = nextMsg;
	    		        		cntBytesRead -= (msgLen+4);
	    		        		// With 4 or fewer bytes left, msgLen stays 0 and the while ends
	    		        		// until more data arrives.
	    		        		msgLen = 0;
	    		        		if (cntBytesRead > 4) {
	    		        			msgLen = byteArrayToInt(messages);
	    		        		}
	    		        	}
	    		        	if (cntBytesRead > 4 && (msgLen < 8 || msgLen + 4 > messages.length)) {
	    		        		// A length that cannot describe a message fitting the buffer; drop what was buffered
	    		        		Log.e("Socket", "Invalid message length: " + msgLen);
	    		        		cntBytesRead = 0;
	    		        	}
	    		        }
	    	    	}
    			} catch (Exception e) {
    				// Any read or parse error ends the connection the same way as end of stream.
    				Log.e("socket", "Error: " + e.getMessage());
    				try { clientSocket.close(); } catch (IOException closeError) { }
    				inputStream = null;
	    			clientSocket = null;
	    			updateConversationHandler.post(new connectionClosedThread());
    			}
    		}
        }
	}
	
	/**
	 * Command 7 carries a status pair: (highValue, loValue) picks a value for photoMode, videoMode
	 * or timeLapseMode and broadcasts deviceStateNotification. For example, high 0 and lo 12 set
	 * videoMode to 1. Command 0 carries GPS text; any other command and any unknown pair are only
	 * logged.
	 */
	private void processMessage(int count, int command, int highValue, int loValue, byte[] data) {
	    
		Log.i("processMessage", "command: " + command + " hi: " + highValue + " lo: " + loValue);
        if (7 == command) {
            if (highValue == 1 && loValue == 12) {
            	Log.i("processMessage", "01 0c - STATE_PIC_RECORD");
            	photoMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 13) {
            	Log.i("processMessage", "01 0d - STATE_PIC_RECORD_BURST");
            	photoMode = 2;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 11) {
            	Log.i("processMessage", "01 0b - STATE_PIC");
            	photoMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 8) {
            	Log.i("processMessage", "01 08 - STATE_VIDEO");
            	videoMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 9) {
            	Log.i("processMessage", "01 09 - STATE_VIDEO_RECORD");
            	videoMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 10) {
            	Log.i("processMessage", "01 0A - STATE_VIDEO_RECORD_SLOW");
            	videoMode = 2;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 14) {
            	Log.i("processMessage", "01 0E - STATE_SEO");
            	timeLapseMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 15) {
            	Log.i("processMessage", "01 0F - STATE_SEO_RECORD");
            	timeLapseMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 1 && loValue == 16) {
            	Log.i("processMessage", "01 10 - STATE_SEO_RECORD_CUSTOM");
            	timeLapseMode = 2;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 11) {
            	Log.i("processMessage", "00 0b - PHOTO COMPLETE");
            	photoMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 12) {
            	Log.i("processMessage", "00 0c - VIDEO START");
            	videoMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 13) {
	           	Log.i("processMessage", "00 0d - VIDEO COMPLETE");
	           	videoMode = 0;
	      		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 14) {
            	Log.i("processMessage", "00 0e - VIDEO SLO-MO START");
            	videoMode = 2;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 15) {
            	Log.i("processMessage", "00 0f - VIDEO SLO-MO COMPLETE");
            	videoMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 16) {
            	Log.i("processMessage", "00 10 - TIME LAPSE START");
            	timeLapseMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 17) {
            	Log.i("processMessage", "00 10 - TIME LAPSE COMPLETE");
            	timeLapseMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 18) {
            	Log.i("processMessage", "00 10 - TIME LAPSE CUSTOM START");
            	timeLapseMode = 1;
        		sendMessageToActivity(deviceStateNotification);
            } else if (highValue == 0 && loValue == 19) {
            	Log.i("processMessage", "00 10 - TIME LAPSE CUSTOM COMPLETE");
            	timeLapseMode = 0;
        		sendMessageToActivity(deviceStateNotification);
            } else {
            	Log.i("processMessage", "Unrecognized status - hi: " + highValue + " lo: " + loValue);
            }
        } else {
        	if (command == 0) {
        		// count is the message length, so the text is the count-8 data bytes decoded with
        		// the default charset.
        		String gps = new String(data, 0, count-8);
    			Log.i("GPS", "GPS Location string:" + gps);
    			Intent ui = new Intent(liveGPSNotification);
    			ui.putExtra("gps", gps);
    			sendLocalBroadcast(ui);
        	}
        	Log.i("processMessage", "command: " + command);
        }
		
	}

    /**
     * Each member has one URL built in sendCommandToDevice; members that read or set settings also
     * carry a note to broadcast once the answer is parsed.
     */
    public enum deviceCommands {
    	deviceCommandSessionStart,
    	deviceCommandBatterySpace,
    	deviceCommandPhotoSettings,
    	deviceCommandVideoSettings,
    	deviceCommandSettings,
    	deviceCommandSettings2,
    	deviceCommandStartPhoto,
    	deviceCommandStartPhoto2,
    	deviceCommandStartPhotoInVideo,
    	deviceCommandStartVideo,
    	deviceCommandStartVideo2,
    	deviceCommandStartTimeLapse,
    	deviceCommandStartTimeLapse2,
    	deviceCommandStopPhoto,
    	deviceCommandStopVideo,
    	deviceCommandStopTimeLapse,
    	deviceCommandStopTimeLapse2,
    	deviceCommandDeviceState,
    	deviceCommandWifi,
    	deviceCommandSetPhotoResolution,
    	deviceCommandSetVideoResolution,
    	deviceCommandSetTimeLapse,
    	deviceCommandSetTimeLapse2,
    	deviceCommandSetEIS,
    	deviceCommandSetAF,
    	deviceCommandSetFOVV,
    	deviceCommandSetFOVP,
    	deviceCommandSetEVB,
    	deviceCommandSetDTSV,
    	deviceCommandSetDTSP,
    	deviceCommandSetVF,
    	deviceCommandSetLM,
    	deviceCommandSetWB,
    	deviceCommandSetClock,
    	deviceCommandSetWifi,
    	deviceCommandSetNTSC,
    	deviceCommandStartData,
    	deviceCommandStopData,
    	deviceCommandDeletePhoto,
    	deviceCommandFormatSD,
    	deviceCommandSetDualStream,
    	deviceCommandSetWifiOff,
    	deviceCommandSetWifiAutoRestart
    	}
    
	/**
	 * For commands that need no value; the null is never added to the URL because those cases
	 * don't read value.
	 */
	public void sendCommandToDevice(deviceCommands command) {
		sendCommandToDevice(command, null);
	}
    
  	/**
  	 * Only session_start goes out while session is 0; every other command is logged and dropped
  	 * until a session exists. value is appended to the URL as given, without encoding. With
  	 * session 5, deviceCommandSetEIS and value "1" give "...session=5&cmd=setting_set&30=1" with
  	 * note deviceSettingsNotification.
  	 */
  	public void sendCommandToDevice(deviceCommands command, String value) {
		String commandURL;
		String note = null;
		if (command == deviceCommands.deviceCommandSessionStart ||
				0 != session) {
			
			switch (command) {
				case deviceCommandSessionStart:
					commandURL = "http://192.168.42.1/cgi-bin/control?cmd=session_start";
					break;
		  		case deviceCommandBatterySpace:
		 			commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&battery=&sd_size=&freespace=&fw_name=&sn=&12=&5=";
					note = deviceStatusNotification;
					break;
		  		case deviceCommandPhotoSettings:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&time_lapse=&photo_size=&padding_3=&padding_4=";
					note = photoStateNotification;
					break;
		  		case deviceCommandVideoSettings:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&sensor_video_res=";
					note = videoStateNotification;
					break;
		  		case deviceCommandSettings:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&30=&19=&13=&31=&18=";
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSettings2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&46=&47=&23=&74=&68=&clock=";
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandStartPhoto:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=photo_start";
					break;
		  		case deviceCommandStartPhoto2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=1";
					break;
		  		case deviceCommandStartPhotoInVideo:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&128=6";
					break;
		  		case deviceCommandStartVideo:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=video_start";
					break;
		  		case deviceCommandStartVideo2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=4";
					break;
		  		case deviceCommandStartTimeLapse:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=2";
					break;
		  		case deviceCommandStartTimeLapse2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=3";
					break;
		  		case deviceCommandStopPhoto:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=photo_stop";
					break;
		  		case deviceCommandStopVideo:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=video_stop";
					break;
		  		case deviceCommandStopTimeLapse:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=5";
					break;
		  		case deviceCommandStopTimeLapse2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&custom_mode=6";
					break;
		  		case deviceCommandDeviceState:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_get&ui_state=";
					note = deviceStateNotification;
					break;
		  		case deviceCommandWifi:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=wifi_get";
					note = deviceStatusNotification;
					break;
		  		case deviceCommandSetPhotoResolution:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&photo_size="+value;
					note = photoStateNotification;
					break;
		  		case deviceCommandSetVideoResolution:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&sensor_video_res="+value;
					note = videoStateNotification;
					break;
		  		case deviceCommandSetEIS:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&30="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetAF:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&19="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetFOVV:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&13="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetFOVP:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&18="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetEVB:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&31="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetDTSV:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&47="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetDTSP:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&46="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetVF:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&74="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetLM:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&68="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetWB:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&23="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetClock:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&clock="+value;
					note = deviceSettingsNotification;
					break;
		  		case deviceCommandSetWifi:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=wifi_set&ssid="+value;
					break;
		  		case deviceCommandSetTimeLapse:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&padding_3="+value;
					note = photoStateNotification;
					break;
		  		case deviceCommandSetTimeLapse2:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&padding_4="+value;
					note = photoStateNotification;
					break;		  			
		  		case deviceCommandSetNTSC:
					// The same value is written to two keys in one request.
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&5="+value+"&6="+value;
					note = videoStateNotification;
					break;
		  		case deviceCommandStartData:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=data_start";
					break;
		  		case deviceCommandStopData:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=data_stop";
					break;
		  		case deviceCommandDeletePhoto:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&95="+value;
					note = deletedFileNotification;
					break;		  	
		  		case deviceCommandFormatSD:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&87=133";
					break;		  		
		  		case deviceCommandSetDualStream:
					commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&12="+value;
					note = deviceSettingsNotification;
					break;		  		
		  		case deviceCommandSetWifiOff:
		  			commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&88=0";
		  			break;
		  		case deviceCommandSetWifiAutoRestart:
		  			commandURL = "http://192.168.42.1/cgi-bin/control?session=" + session + "&cmd=setting_set&wifi_set=0";
		  			break;
				// Every current member has a case; the default also returns, so commandURL is
				// always assigned before it is used, and a member added later without a case is
				// logged and ignored.
				default:
					Log.d("sendCommand", "No command set");
					return;
			}
			Log.i("sendCommand", commandURL);
			processCommand(commandURL, note);
		} else {
			Log.e("sendCommandToDevice", "Session not active");
		}
	}

	/**
	 * Both branches start a GetContentTask; without a note no broadcast follows the answer.
	 */
	private void processCommand(String v, String note) {
		if (note != null) {
			this.getURLContent(v, note);
		} else {
			this.getURLContent(v);
		}
	}
	
	/**
	 * Deletes the entries directly inside the cache directory; File.delete does not remove a
	 * subdirectory that still has contents.
	 */
	public void clearCacheDirectory() {
   	 	File appDir = new File(getCacheDir().getAbsolutePath());
 	    if(appDir.isDirectory()) {
 	        String[] children = appDir.list();
 	        for(int i = 0; i < children.length; i++) {
 	            new File(appDir, children[i]).delete();
 	        }
 	    }
	}
	
	/**
	 * Translation table built on the first lookup with a non-zero language and kept for the life
	 * of the process.
	 */
	private HashMap<String, String> languageDict;
	
	/**
	 * Returns input unchanged when the stored language is 0 or has no entry for it. Otherwise it
	 * looks the input up case-insensitively in the raw resource, whose lines have the form
	 * key|value; with a line "Hello|x", both "hello" and "HELLO" return "x".
	 */
	public String getString(String input) {
		String output = input;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int language= settings.getInt("language", 0);
		if (0 != language) {
			if (null == languageDict) {
				InputStream inputStream = getResources().openRawResource(R.raw.language);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				try {
					while ((len = inputStream.read(buf)) != -1) {
						outputStream.write(buf, 0, len);
					}
					outputStream.close();
					inputStream.close();
				} catch (IOException e) {
				}
				// Converted with the platform default charset.
				String raw = outputStream.toString();
					
				String[] lines = raw.split("\n");
				languageDict = new HashMap<String, String>(lines.length);
				for (String line : lines) {
					// A line with no '|' or more than one splits into a count other than two and
					// is skipped.
					String[] element = line.split("\\|");
					if (2 == element.length) {
						String key = element[0];
						String value = element[1];
						languageDict.put(key.toLowerCase(), value);
					}
				}
			}
			if (languageDict.containsKey(input.toLowerCase())) {
				output = languageDict.get(input.toLowerCase());
			}
		} 
		return output;
	}
	
	/**
	 * Parses each key=value line of an answer into the matching field; keys are tested one by one,
	 * so a line can match several checks. After the loop, a new session queues the follow-up reads
	 * and the note is broadcast.
	 */
	private void handleCommand(String v, String note) {
    	String[] lines = v.split("\n");
    	boolean newsession = false;
    	
    	for (String line : lines) {
    		String[] element = line.split("=");
    		if (2 == element.length) {
    			String key = element[0];
    			String value = element[1];
    			if (key.equals("rval")) {
    				if (!value.equals("OK")) {
    					Log.d("handleCommand", "Command result not OK: " + v);
    				}
    			}
    			Log.d("handleCommand", "Got " + key + " is " + value);
       			if (key.equals("session")) {
    				session = Integer.parseInt(value);
    			}
    			if (key.equals("battery")) {
    				battery = Integer.parseInt(value);
    			}
    			if (key.equals("sd_size")) {
    				sdSize = Integer.parseInt(value);
    			}
    			if (key.equals("freespace")) {
    				freeSize = Integer.parseInt(value);
    			}
    			if (key.equals("fw_name")) {
    				fwName = value;
    				// A firmware name sorting before "0.2.60" shows a dialog on currentActivity.
    				// The return then stops parsing, so later lines, the new-session reads and the
    				// note broadcast are all skipped for this answer.
    				if (fwName.compareTo("0.2.60") < 0) {
    					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
    					 
    					// Setting Dialog Message
    					builder.setMessage(getString("There is an update to the camera firmware"));
    	 
    					// Setting OK Button
    					builder.setPositiveButton(getString("OK"), new DialogInterface.OnClickListener() {
    			            public void onClick(DialogInterface dialog,int which) {
    			                dialog.dismiss();
    			            }
    			        });
    					 
    					// Showing Alert Message
    					builder.show();
    					return;
    				}
    			}
       			if (key.equals("video_quality")) {
    			}
       			if (key.equals("photo_size")) {
    				photoResolution = Integer.parseInt(value);
    			}
       			if (key.equals("sensor_video_res")) {
    				videoResolution = Integer.parseInt(value);
    			}
       			if (key.equals("padding_3")) {
    				timeLapseValue = Integer.parseInt(value);
    			}
       			if (key.equals("padding_4")) {
    				timeLapseValue2 = Integer.parseInt(value);
    			}
       			if (key.equals("photo_date_time_stamp")) {
    				dtsp = Integer.parseInt(value);
    			}
       			if (key.equals("video_date_time_stamp")) {
    				dtsv = Integer.parseInt(value);
    			}
       			if (key.equals("white_balance")) {
    				wb = Integer.parseInt(value);
    			}
       			if (key.equals("vin_system")) {
    				ntsc = Integer.parseInt(value);
    			}
       			// print_type and video_format both write vf, so whichever comes later in the
       			// answer wins.
       			if (key.equals("print_type")) {
    				vf = Integer.parseInt(value);
    			}
       			if (key.equals("video_format")) {
    				vf = Integer.parseInt(value);
    			}
       			if (key.equals("is_setting")) {
    				eis = Integer.parseInt(value);
    			}
       			if (key.equals("flicker")) {
    				af = Integer.parseInt(value);
    			}
       			if (key.equals("video_dzoom")) {
    				fovv = Integer.parseInt(value);
    			}
       			if (key.equals("photo_dzoom")) {
    				fovp = Integer.parseInt(value);
    			}
    			if (key.equals("ev_bias_idx")) {
    				evb = Integer.parseInt(value);
    			}
    			if (key.equals("reserved_b")) {
    				lm = Integer.parseInt(value);
    			}
    			if (key.equals("sn")) {
    				serial = value;
    			}
    			if (key.equals("ssid")) {
    				wifiName = value;
    			}
    			if (key.equals("channel")) {
    				channel = Integer.parseInt(value);
    			}
    			if (key.equals("dual_streams")) {
    				dual_stream = Integer.parseInt(value);
    			}
    			if (key.equals("clock")) {
					// The camera clock is parsed in the phone's default time zone; timeDiff is
					// positive when the camera is ahead, so a camera 60000 ms ahead gives 60000.
					SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy.HHmm");
					try {
						long deviceDate = dateFormat.parse(value).getTime();
						Date localDate = new Date();
						timeDiff = deviceDate - localDate.getTime();
					} catch (ParseException e) {
						e.printStackTrace();
 						Log.e("handleCommand", "Cannot parse date: " + value);
					}
    			}
       			if (key.equals("ui_state")) {
    				// Maps the camera's UI state to the three mode fields: 8, 11 and 14 mean all
    				// idle. Values not listed leave the fields unchanged.
    				switch (Integer.parseInt(value)) {
    				case 8:
    					photoMode = 0;
    					videoMode = 0;
    					timeLapseMode = 0;
    					break;
    				case 9:
    					photoMode = 0;
    					videoMode = 1;
    					timeLapseMode = 0;
    					break;
    				case 10:
    					photoMode = 0;
    					videoMode = 2;
    					timeLapseMode = 0;
    					break;
    				case 11:
    					photoMode = 0;
    					videoMode = 0;
    					timeLapseMode = 0;
    					break;
    				case 12:
    					photoMode = 1;
    					videoMode = 0;
    					timeLapseMode = 0;
    					break;
    				case 13:
    					photoMode = 2;
    					videoMode = 0;
    					timeLapseMode = 0;
    					break;
    				case 14:
    					photoMode = 0;
    					videoMode = 0;
    					timeLapseMode = 0;
    					break;
    				case 15:
    					photoMode = 0;
    					videoMode = 0;
    					timeLapseMode = 1;
    					break;
    				case 16:
    					photoMode = 0;
    					videoMode = 0;
    					timeLapseMode = 2;
    					break;
    				}
    			}
    			if (key.equals("cmd")) {
    				// The camera echoes cmd=session_start in its answer to the session request,
    				// which marks a new session.
    				if (value.equals("session_start")) {
    					newsession = true;
    				}
    			}
    		} else {
    			if (line.length() > 0) {
    				Log.e("handleCommand", "Strange line returned in response: (" + line.length() + "): " + line);
    			}
    		}
    	}
    	// session was read from the same answer earlier in the loop, so, if it was non-zero, these
    	// four reads pass the session check; each broadcasts its own note when its answer arrives.
    	if (newsession) {
    		Log.i("handleCommand", "New session started");
    		isSessionStarted = true;
        	sendCommandToDevice(deviceCommands.deviceCommandBatterySpace);
        	sendCommandToDevice(deviceCommands.deviceCommandPhotoSettings);
        	sendCommandToDevice(deviceCommands.deviceCommandVideoSettings);
        	sendCommandToDevice(deviceCommands.deviceCommandDeviceState);
    	}
    	// Sent only after every line has updated the fields, so listeners read complete values.
    	if (note != null) {
			Intent ui = new Intent(note);
			sendLocalBroadcast(ui);
		}
	}
    
	 // Declare behavior of local broadcast
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      // Handles the two actions registered in onCreate. Slider changes pick mode 0 (photo), 1
      // (video) or anything else (time lapse), and position 0 (start), 1 (stop) or 2 (the second
      // start command). Missing extras default to 0, which means a photo start.
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(connectedStateNotification)) {
            Log.i("RENRITIA Receiver", "WIFI State Changed");
            checkConnection();
        }
        
        if (action.equals(sliderValueChangedNotification)) {
        	int mode = intent.getIntExtra("mode", 0);
        	int newValue = intent.getIntExtra("position", 0);
        	if (0 == mode) { // Photo
        		switch (newValue) {
        		case 0:
        			// While videoMode is non-zero, a photo start sends the in-video photo command.
        			if (0 == videoMode) {
        				sendCommandToDevice(deviceCommands.deviceCommandStartPhoto);
        			} else {
        				sendCommandToDevice(deviceCommands.deviceCommandStartPhotoInVideo);
        			}
        			break;
        		case 1:
    				sendCommandToDevice(deviceCommands.deviceCommandStopPhoto);
        			break;
        		case 2:
    				sendCommandToDevice(deviceCommands.deviceCommandStartPhoto2);
        			break;
        		}
        	}
        	else if (1 == mode) { // Video
        		switch (newValue) {
        		case 0:
        			sendCommandToDevice(deviceCommands.deviceCommandStartVideo);
        			break;
        		case 1:
    				sendCommandToDevice(deviceCommands.deviceCommandStopVideo);
        			break;
        		case 2:
    				sendCommandToDevice(deviceCommands.deviceCommandStartVideo2);
        			break;
        		}

        	} else { // Time Lapse
        		switch (newValue) {
        		case 0:
        			sendCommandToDevice(deviceCommands.deviceCommandStartTimeLapse);
        			break;
        		case 1:
        			// The stop command must match the running time-lapse mode; with timeLapseMode
        			// 0 nothing is sent.
        			if (1 == timeLapseMode) {
        				sendCommandToDevice(deviceCommands.deviceCommandStopTimeLapse);
        			}
        			if (2 == timeLapseMode) {
        				sendCommandToDevice(deviceCommands.deviceCommandStopTimeLapse2);
        			}
        			break;
        		case 2:
    				sendCommandToDevice(deviceCommands.deviceCommandStartTimeLapse2);
        			break;
        		}
        	}
        }
      }
    };
    
	/**
	 * Action strings used both for broadcasts and as the notes that sendCommandToDevice passes to
	 * handleCommand; receivers compare against these constants.
	 */
	public static final String connectedStateNotification = "deviceNotificationConnected";
	public static final String deviceStateNotification = "deviceNotificationDeviceState";
	public static final String deviceSettingsNotification = "deviceNotificationDeviceSettings";
	public static final String deviceStatusNotification = "deviceNotificationDeviceStatus";
	public static final String photoStateNotification = "deviceNotificationPhotoState";
	public static final String videoStateNotification = "deviceNotificationVideoState";
	public static final String fileDownloadCompleteNotification = "fileDownloadCompleteNotification";
	public static final String liveMJPEGDownloadCompleteNotification = "liveMJPEGDownloadCompleteNotification";
	public static final String liveGPSNotification = "liveGPSNotification";
	public static final String folderContentRetrievalNotification = "folderContentRetrievalNotification";
	public static final String sliderValueChangedNotification = "sliderValueChangedNotification";
	public static final String pagerChangedPageNotification = "pagerChangedPageNotification";
	public static final String deletedFileNotification = "deletedFileNotification";

	/**
	 * When ntsc (read from vin_system) is non-zero, maps 30 to 25, 60 to 50 and 120 to 100; any
	 * other setting is returned unchanged with a log entry. With ntsc 0 the setting is returned as
	 * is.
	 */
	public int getRealFPS(int setting) {
		int fps = setting;
		if (0 != ntsc) {
			switch (setting) {
			case 30:
				fps = 25;
				break;
			case 60:
				fps = 50;
				break;
			case 120:
				fps = 100;
				break;
			default:
				Log.i("ntsc", "Invalid framerate");
			}
		}
		return fps;
	}
	
	public File getAlbumStorageDir() {
			String albumName = "RENRITIA";
	        File file = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_PICTURES), albumName);
	        // If mkdirs fails the File is still returned, and the write in GetFileTask then fails
	        // and reports -1.
	        if (!file.exists()) {
		        if (!file.mkdirs()) {
		        	Log.e("getAlbum", "Directory not created");
		        }
	        }
	        return file;
	    }

	public boolean isDownloading(String file) {
		// True from the call to getURLFileToGallery until its task's onPostExecute runs, whether
		// or not the download succeeded.
		return downloadingFiles.contains(file);
	}

	/****************************************************************************************************
	 * cameraAddress: the camera's address, the preference "cameraAddress", by default its fixed one
	 ****************************************************************************************************/
	public String cameraAddress() {
		// The preference is read on every call, so a changed address applies to the next request
		// and the next socket connect.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("cameraAddress", "192.168.42.1");
	}

	/****************************************************************************************************
	 * cameraURL: a camera URL pointed at cameraAddress
	 ****************************************************************************************************/
	public String cameraURL(String url) {
		return url.replace("http://192.168.42.1/", "http://" + cameraAddress() + "/");
	}

}
