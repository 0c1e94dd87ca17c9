/*
 * Robolectric tests drive the file library screen, the swipeable photo and video viewer, and the
 * full-screen video screen against a camera reached through helpers inherited from CameraTestCase.
 * The static helpers either read what a screen holds straight from its adapter or view tree
 * (listed names, row flags, pager pages, image scale) or fake input (item clicks, a two-finger
 * pinch). click returns the activity that a click started, so a test can build the next screen
 * from that same intent. The camera-side tests call cardWithPhotoAndVideo first so that
 * IMG_0001.jpg and CLIP_0002.mp4 are on the card; the failed-download test skips it on purpose.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryTest extends CameraTestCase {

	/**
	 * Reads names from the adapter, not from drawn rows, so items outside the visible area count
	 * too; each item is cast to String, so an adapter holding other objects would throw
	 * ClassCastException.
	 */
	private static List<String> listed(Activity library) {
		ListView list = (ListView) library.findViewById(R.id.filesView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	private static View flag(Activity library, int position) {
		ListView list = (ListView) library.findViewById(R.id.filesView);
		// Passing null as the recycled view makes the adapter build a fresh row, so the flag shows
		// the adapter's current data for that position rather than a row on screen.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.flag);
	}

	private static Intent click(Activity library, int position) {
		ListView list = (ListView) library.findViewById(R.id.filesView);
		// Passes a null item view and uses the position as the id too; the click reaches the
		// list's item-click listener as a tap would.
		list.performItemClick(null, position, position);
		// Returns null when the click started no activity; each call consumes the intent it
		// returns, so a second call sees only later starts.
		return shadowOf(library).getNextStartedActivity();
	}

	/** The page of the viewer that holds a view of the given type. */
	private static View page(PhotoVideoViewActivity viewer, Class<?> type) {
		ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.pager);
		// Each child is searched for the image view id when looking for TouchImageView and for the
		// video view id otherwise; isInstance is false for a missing (null) view, so such pages
		// are skipped, and only pages the pager has already added as children are searched.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (type.isInstance(pager.getChildAt(i).findViewById(type == TouchImageView.class ? R.id.imageView : R.id.videoView))) {
				return pager.getChildAt(i);
			}
		}
		// Null until the pager has added a matching page, which is what the tests' waitFor
		// conditions test for.
		return null;
	}

	private static float zoom(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X is the horizontal scale of the image matrix; the tests compare it only with an
		// earlier reading, so its absolute fit-to-view value does not matter.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the view, moved from one span apart to another. */
	private static void pinch(View view, float from, float to) {
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// Twelve events: i = 0 puts the first finger down, i = 1 adds the second finger at pointer
		// index 1, i = 2 to 10 are moves, and i = 11 lifts the second finger; the first finger is
		// never lifted with ACTION_UP.
		for (int i = 0; i < 12; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The span stays at from for i = 0 and 1, then grows in nine equal steps and reaches
			// to at i = 10 and 11; for example, from 200 to 1500 at i = 5 gives 200 + 1300 * 4 / 9
			// ≈ 777.8.
			float span = from + (to - from) * Math.max(0, Math.min(9, i - 1)) / 9;
			for (int f = 0; f < 2; f++) {
				fingers[f].id = f;
				fingers[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
				// The fingers sit symmetrically around x = 160 on the same y, so their distance is
				// exactly span; a span of 200 puts them at 60 and 260.
				at[f].x = 160 + (f == 0 ? -span : span) / 2;
				at[f].y = 200;
			}
			// Events are 20 ms apart from a down time of 0; the first event reports one pointer,
			// so only the first finger's data is used there.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, i == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** A camera card with a photo the stand-in took, a video with its thumbnail, and the app connected. */
	private void cardWithPhotoAndVideo() throws Exception {
		connect();
		// The photo is taken by the camera itself through the app's start-photo command, and the
		// next line waits for it to appear in the card folder.
		app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandStartPhoto);
		waitFor("the camera takes a photo", () -> new File(card, "DCIM/100MEDIA/IMG_0001.jpg").exists());
		// The clip and its _thm companion are written straight to the card with 3 and 2 bytes; the
		// viewer test checks these sizes again after the download to prove that both files were
		// copied whole.
		Files.write(new File(card, "DCIM/100MEDIA/CLIP_0002.mp4").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(card, "DCIM/100MEDIA/CLIP_0002_thm.mp4").toPath(), new byte[] {4, 5});
	}

	/**
	 * Three empty album files are created; the expected list leaves out c.vlg and puts b.mp4
	 * before a.jpg, which is descending name order, and the mode button must start nothing while
	 * no camera is connected.
	 */
	@Test
	public void phoneLibraryListsAlbumNewestNameFirst() throws Exception {
		for (String name : new String[] {"a.jpg", "c.vlg", "b.mp4"}) {
			new File(app.getAlbumStorageDir(), name).createNewFile();
		}
		Activity library = Robolectric.buildActivity(LibraryActivity.class, new Intent().putExtra("isRenritia", false)).setup().get();
		assertEquals(Arrays.asList("b.mp4", "a.jpg"), listed(library));
		assertEquals(View.VISIBLE, flag(library, 0).getVisibility());

		library.findViewById(R.id.modeView).performClick();
		assertNull("no camera without a connection", shadowOf(library).getNextStartedActivity());
	}

	@Test
	public void cameraLibraryOpensFoldersAndFlagsDownloadedFiles() throws Exception {
		cardWithPhotoAndVideo();
		// IMG_0001.jpg is put in the phone album first, so in the camera listing that row's flag
		// is expected visible while the clip's flag stays invisible.
		new File(app.getAlbumStorageDir(), "IMG_0001.jpg").createNewFile();

		Intent dcim = new Intent().putExtra("folder", "DCIM").putExtra("isRenritia", true);
		Activity top = Robolectric.buildActivity(LibraryActivity.class, dcim).setup().get();
		// The DCIM level is expected to show only the 100MEDIA folder, and clicking it is expected
		// to start another LibraryActivity with the joined folder path instead of listing in
		// place.
		waitFor("DCIM lists", () -> listed(top).equals(Arrays.asList("100MEDIA")));
		Intent sub = click(top, 0);
		assertEquals("DCIM/100MEDIA", sub.getStringExtra("folder"));

		Activity library = Robolectric.buildActivity(LibraryActivity.class, sub).setup().get();
		// The card holds three files here, but the list is expected to reach only two because the
		// _thm thumbnail is not listed.
		waitFor("the folder lists", () -> listed(library).size() == 2);
		assertEquals(Arrays.asList("IMG_0001.jpg", "CLIP_0002.mp4"), listed(library));
		assertEquals(View.VISIBLE, flag(library, 0).getVisibility());
		assertEquals(View.INVISIBLE, flag(library, 1).getVisibility());

		Intent view = click(library, 1);
		assertEquals(PhotoVideoViewActivity.class.getName(), view.getComponent().getClassName());
		// The viewer gets the tapped position as index and, in thumbs, only the names that have a
		// thumbnail file.
		assertEquals(1, view.getIntExtra("index", -1));
		assertEquals(Arrays.asList("CLIP_0002.mp4"), view.getStringArrayListExtra("thumbs"));

		library.findViewById(R.id.modeView).performClick();
		// getBooleanExtra defaults to true here, so the assertion fails unless the started intent
		// explicitly carries isRenritia set to false.
		assertFalse("back to the phone", shadowOf(library).getNextStartedActivity().getBooleanExtra("isRenritia", true));
	}

	@Test
	public void viewerShowsPhotosPlaysVideosAndDownloads() throws Exception {
		cardWithPhotoAndVideo();
		// The viewer is given the folder, the full file list, the starting index and the names
		// with thumbnails, which are the same extras the library sends.
		Intent intent = new Intent().putExtra("folder", "DCIM/100MEDIA").putExtra("isRenritia", true).putExtra("index", 0)
				.putExtra("files", new ArrayList<String>(Arrays.asList("IMG_0001.jpg", "CLIP_0002.mp4")))
				.putExtra("thumbs", new ArrayList<String>(Arrays.asList("CLIP_0002.mp4")));
		PhotoVideoViewActivity viewer = Robolectric.buildActivity(PhotoVideoViewActivity.class, intent).setup().get();
		waitFor("the pages show", () -> page(viewer, TouchImageView.class) != null && page(viewer, CustomVideoView.class) != null);
		View photoPage = page(viewer, TouchImageView.class);
		TouchImageView image = (TouchImageView) photoPage.findViewById(R.id.imageView);
		waitFor("the camera photo shows", () -> image.getDrawable() != null);
		// The camera photo is expected to be copied into the app's cache under its own file name
		// before it is displayed.
		assertTrue(new File(app.getCacheDir(), "IMG_0001.jpg").exists());

		View download = photoPage.findViewById(R.id.downloadButton);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		// The button hides at once, before the download has finished; the next wait checks the
		// finished download separately.
		assertEquals(View.INVISIBLE, download.getVisibility());
		waitFor("the photo is in the album", () -> new File(app.getAlbumStorageDir(), "IMG_0001.jpg").length() > 0);

		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// idle lets the pager settle on the new page before the video page is looked up.
		idle();
		View videoPage = page(viewer, CustomVideoView.class);
		CustomVideoView video = (CustomVideoView) videoPage.findViewById(R.id.videoView);
		// The video is streamed from the camera's HTTP address plus the card path, not from a
		// local copy; the cast picks Robolectric's VideoView shadow.
		assertEquals("http://" + ADDRESS + "/DCIM/100MEDIA/CLIP_0002.mp4", shadowOf((VideoView) video).getVideoURIString());
		View play = videoPage.findViewById(R.id.playButton);
		play.performClick();
		assertTrue(video.isPlaying());
		assertEquals(View.INVISIBLE, play.getVisibility());

		videoPage.findViewById(R.id.downloadButton).performClick();
		// Lengths 3 and 2 match the bytes that cardWithPhotoAndVideo wrote, so both the clip and
		// its thumbnail must arrive complete.
		waitFor("the video and its thumbnail are in the album", () -> new File(app.getAlbumStorageDir(), "CLIP_0002.mp4").length() == 3
				&& new File(app.getAlbumStorageDir(), "CLIP_0002_thm.mp4").length() == 2);

		pager.setCurrentItem(0);
		idle();
		// Going back to the photo page must pause the clip and show the play button again.
		assertFalse("a page change pauses the video", video.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void failedDownloadIsNotReportedComplete() throws Exception {
		List<Intent> reported = new ArrayList<Intent>();
		// The receiver is registered before the viewer starts so that the broadcast ending the
		// download is not missed; it keeps every intent it gets.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reported.add(intent);
			}
		}, new IntentFilter(RENRITIAApplication.fileDownloadCompleteNotification));
		// the camera's card no longer has the viewer's photo
		connect();
		Intent intent = new Intent().putExtra("folder", "DCIM/100MEDIA").putExtra("isRenritia", true).putExtra("index", 0)
				.putExtra("files", new ArrayList<String>(Arrays.asList("IMG_0001.jpg"))).putExtra("thumbs", new ArrayList<String>());
		// Building the viewer alone starts the photo's download, with no click needed, and the
		// photo is absent from the card here.
		Robolectric.buildActivity(PhotoVideoViewActivity.class, intent).setup();
		waitFor("the download ends", () -> !reported.isEmpty());
		// A failed download is expected to report with no file extra and to leave no partial file
		// in the cache.
		assertNull(reported.get(0).getStringExtra("file"));
		assertFalse(new File(app.getCacheDir(), "IMG_0001.jpg").exists());
	}

	@Test
	public void viewerShowsPhonePhotoWithFacebookButton() throws Exception {
		// Real PNG bytes from the project's drawable are saved under a .jpg name so the image
		// decodes; the path is relative to the working directory the tests run in.
		Files.write(new File(app.getAlbumStorageDir(), "a.jpg").toPath(), Files.readAllBytes(new File("src/main/res/drawable/quick_guide.png").toPath()));
		Intent intent = new Intent().putExtra("folder", "").putExtra("isRenritia", false).putExtra("index", 0)
				.putExtra("files", new ArrayList<String>(Arrays.asList("a.jpg"))).putExtra("thumbs", new ArrayList<String>());
		PhotoVideoViewActivity viewer = Robolectric.buildActivity(PhotoVideoViewActivity.class, intent).setup().get();
		waitFor("the page shows", () -> page(viewer, TouchImageView.class) != null);
		View photoPage = page(viewer, TouchImageView.class);
		TouchImageView image = (TouchImageView) photoPage.findViewById(R.id.imageView);
		assertTrue(image.getDrawable() != null);
		// A phone photo is already local, so its download button is expected to be hidden.
		assertEquals(View.INVISIBLE, photoPage.findViewById(R.id.downloadButton).getVisibility());
		float fit = zoom(image);
		// Spreading the fingers from 200 to 1500 apart asks for more than 4x, and the assertion
		// expects the scale to stop at 4 times the fit scale.
		pinch(image, 200, 1500);
		assertEquals("zooms to 4 times at most", 4 * fit, zoom(image), 1e-3);
		// Pinching back to 200 apart asks for less than the fit scale, which is expected to be the
		// lower limit.
		pinch(image, 1500, 200);
		assertEquals("and back to the whole picture", fit, zoom(image), 1e-3);

		// The share button on a phone photo is expected to open the upload screen with the photo's
		// file name.
		photoPage.findViewById(R.id.facebookButton).performClick();
		Intent upload = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FBUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("a.jpg", upload.getStringExtra("filename"));
	}

	@Test
	public void fullScreenVideoPlaysCameraFileOrCloses() throws Exception {
		Intent intent = new Intent().putExtra("folder", "DCIM/100MEDIA/CLIP_0002.mp4");
		// Without a connection the screen must finish at once; the same intent is reused after
		// connecting.
		assertTrue(Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get().isFinishing());

		connect();
		VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		assertEquals("http://" + ADDRESS + "/DCIM/100MEDIA/CLIP_0002.mp4", shadowOf(video).getVideoURIString());
		// The loading text is expected to show while the stream has not started.
		assertEquals("loading", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
	}
}
