/*
 * Tests the photo folder grid ListPicFolder, the thumbnail grid ListPhotos and its image loader,
 * using JPEGs that addPhoto draws and registers with the media store under /sdcard/i8pics/lists,
 * all removed after each test. The tests follow the path from DocAndPicSelection through the
 * folder grid to the thumbnails and PhotoViewer, then check EXIF orientation, the GradientDrawable
 * shown for a file that will not decode, a reused view keeping the photo it was last handed, the
 * file-list rows, an attachment opening the viewer while media queries are held by HeldMedia, and
 * back waiting for loading to stop.
 */
package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.viewer.PhotoViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import media.MediaProviderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListPhotosTest extends AppTest {

	/**
	 * A fixed folder; removePhotos deletes it recursively and then its parent.
	 */
	private static final File DIR = new File("/sdcard/i8pics/lists");

	/** Writes a w x h JPEG (left half red, right half blue) and adds its media store row. */
	public static File addPhoto(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		// The halves are w / 2 and w - w / 2 wide, so an odd width is covered: w = 5 gives 2 red
		// columns and 3 blue.
		g.fillRect(0, 0, w / 2, h);
		g.setColor(Color.BLUE);
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		row.put(MediaStore.Images.Media.TITLE, name);
		// The row goes to whichever provider is registered for "media", which HeldMedia replaces
		// in one test.
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/**
	 * Depth-first; listFiles gives null for a plain file or a missing path, so the loop is
	 * skipped, and a failed delete is ignored.
	 */
	public static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	@After
	public void removePhotos() {
		delete(DIR);
		// The parent goes too, but only while it is empty.
		DIR.getParentFile().delete();
	}

	/**
	 * Removes the next started intent, checks its class and returns it so its extras can be read.
	 */
	private static Intent started(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void foldersThenThumbnailsOfTheTappedFolder() throws Exception {
		// Two photos in Trip and one in Party: the grid must show two folders, Party at 0 and Trip
		// at 1.
		addPhoto(new File(DIR, "Trip"), "one.jpg", 640, 480);
		addPhoto(new File(DIR, "Trip"), "two.JPG", 480, 640);
		addPhoto(new File(DIR, "Party"), "three.jpeg", 320, 240);
		// A client that never logged in, set so DocAndPicSelection does not finish as it does with
		// none.
		Global.wpsClient = new WPSClientAdapter();

		DocAndPicSelection start = Robolectric.buildActivity(DocAndPicSelection.class).setup().get();
		start.findViewById(R.id.imgBtnPic).performClick();
		ListPicFolder folders = Robolectric.buildActivity(ListPicFolder.class, started(start, ListPicFolder.class))
				.setup().get();
		final GridView folderGrid = (GridView) folders.findViewById(R.id.gridview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return folderGrid.getAdapter() != null;
			}
		});
		assertEquals(2, folderGrid.getAdapter().getCount());
		assertEquals("Party", ((TextView) folderGrid.getAdapter().getView(0, null, folderGrid)
				.findViewById(R.id.pageText)).getText().toString());

		shadowOf(folderGrid).performItemClick(1);
		Intent trip = started(folders, ListPhotos.class);
		assertEquals(new File(DIR, "Trip").getPath(), trip.getStringExtra("path"));
		ListPhotos photos = Robolectric.buildActivity(ListPhotos.class, trip).setup().get();
		final GridView photoGrid = (GridView) photos.findViewById(R.id.gridview);
		assertEquals(2, photoGrid.getAdapter().getCount());
		final ImageView thumb = (ImageView) photoGrid.getAdapter().getView(1, null, photoGrid)
				.findViewById(R.id.image);
		// Thumbnails load on a worker; the row's view holds something other than a BitmapDrawable
		// until then.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The media store has no thumbnail: the file decoded at a quarter of each side.
		assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());

		// 480x640 decoded at a quarter of each side gives the 120x160 checked above.
		shadowOf(photoGrid).performItemClick(1);
		// Position 1 must be two.JPG in Global.imageIdArrayList too, so the viewer and the grid
		// share one order.
		assertEquals(1, started(photos, PhotoViewer.class).getIntExtra("selectedPicPosition", -1));
		assertEquals("two.JPG", new File(Global.imageIdArrayList.get(1).getOriginalPath()).getName());
	}

	/** Puts an EXIF orientation tag (2: mirrored, 6: turn a quarter right to show) in front of the JPEG. */
	private static void turned(File file, int orientation) throws Exception {
		// The whole file is read first, then rewritten as its first two bytes, the block below,
		// and the rest.
		byte[] jpg = Files.readAllBytes(file.toPath());
		// Only the orientation argument varies in this block.
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0 };
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpg, 0, 2);
		out.write(exif);
		out.write(jpg, 2, jpg.length - 2);
		out.close();
	}

	private static ListPhotos open(File dir) {
		// Builds ListPhotos straight from a path extra, without going through the folder grid.
		return Robolectric.buildActivity(ListPhotos.class, new Intent().putExtra("path", dir.getPath())).setup().get();
	}

	private static ImageView thumb(ListPhotos photos, int n) {
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		// No view is passed for reuse, so each call gets a new row and starts its own load.
		return (ImageView) grid.getAdapter().getView(n, null, grid).findViewById(R.id.image);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void thumbnailsTurnUprightOnceAndABrokenFileShowsThePlaceholder() throws Exception {
		File dir = new File(DIR, "Odd");
		turned(addPhoto(dir, "turned.jpg", 64, 48), 6);
		turned(addPhoto(dir, "mirrored.jpg", 40, 24), 2);
		File broken = addPhoto(dir, "broken.jpg", 8, 8);
		// The broken file keeps only five bytes, then gets the orientation block, so it has EXIF
		// but no image to decode.
		Files.write(broken.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		turned(broken, 6);
		ListPhotos photos = open(dir);
		// The fourth view belongs to no grid row.
		final ImageView[] thumbs = { thumb(photos, 0), thumb(photos, 1), thumb(photos, 2), new ImageView(photos) };
		// The viewer's mode decodes the same broken file.
		thumbs[3].setTag("photoview");
		photos.photoAdapter.imageLoader.DisplayImage(broken.getPath(), photos, thumbs[3], 1280, 720);
		// A placeholder counts too, so this waits until all four loads have ended, failed ones
		// included.
		waitUntil(() -> Arrays.stream(thumbs).allMatch(t -> t.getDrawable() != null));

		// At a quarter of each side, 64x48 turned once is 12x16; 40x24, mirrored only, stays 10x6.
		assertEquals(12, bitmap(thumbs[0]).getWidth());
		assertEquals(16, bitmap(thumbs[0]).getHeight());
		assertEquals(10, bitmap(thumbs[1]).getWidth());
		assertEquals(6, bitmap(thumbs[1]).getHeight());
		// A file that will not decode gets the GradientDrawable placeholder, both in the grid and
		// at the viewer's size.
		assertTrue(thumbs[2].getDrawable() instanceof GradientDrawable);
		assertTrue(thumbs[3].getDrawable() instanceof GradientDrawable);
	}

	@Test
	public void aViewHandedAnotherPhotoKeepsItAndFileRowsShowTheirNames() throws Exception {
		File wide = addPhoto(DIR, "wide.jpg", 64, 48);
		File tall = addPhoto(DIR, "tall.jpg", 48, 64);
		final ListPhotos photos = open(DIR);
		final ImageView tallThumb = thumb(photos, 1);
		// The grid may ask for the tall photo too: every load of it ends before the cache is read.
		waitUntil(() -> tallThumb.getDrawable() != null
				&& photos.photoAdapter.imageLoader.photoLoaderThread.getState() == Thread.State.WAITING);
		// Removing the wide photo from the cache means the next request for it must load it again.
		photos.photoAdapter.imageLoader.clearCacheFromUrl(wide.getPath());

		// A view asked for the wide photo, no longer cached, is handed the tall one before it loads.
		final ImageView wideThumb = thumb(photos, 0);
		// A second new view asks for the wide photo and is then handed the tall one, so its wide
		// load ends after the change.
		ImageView reused = thumb(photos, 0);
		photos.photoAdapter.imageLoader.DisplayImage(tall.getPath(), photos, reused, 0, 0);
		waitUntil(() -> wideThumb.getDrawable() != null
				&& photos.photoAdapter.imageLoader.photoLoaderThread.getState() == Thread.State.WAITING);
		// The reused view must hold the very Bitmap the tall thumbnail holds, so the wide load
		// finishing later did not replace it.
		assertSame(bitmap(thumb(photos, 1)), bitmap(reused));

		// In file-list mode the folder row reads "Back..", and a file row shows the file name from
		// its path rather than the title passed with it.
		PhotoAdapter files = new PhotoAdapter(photos, Arrays.asList(DIR.getPath(), wide.getPath()),
				Arrays.asList("b2", "wide"), PhotoAdapter.PHOTO_FILELIST, 10);
		assertEquals("Back..", ((TextView) files.getView(0, null, null).findViewById(R.id.pageText)).getText().toString());
		assertEquals("wide.jpg", ((TextView) files.getView(1, null, null).findViewById(R.id.pageText)).getText().toString());
	}

	/** The media store, answering no query until the test lets it. */
	public static class HeldMedia extends MediaProviderStandIn {
		/**
		 * With a count of zero every query passes at once; a test installs a latch of one to hold
		 * queries until it counts down or ten seconds pass. It is static, so each test that holds
		 * queries installs a new latch.
		 */
		public static CountDownLatch held = new CountDownLatch(0);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// After a timeout the wait ends without an error and the query is answered anyway.
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void anAttachmentOpensTheViewerAtItsPhotoEvenIfTheListIsSlow() throws Exception {
		// Replaces the provider AppTest registered; addPhoto only inserts, and insert is not held.
		Robolectric.setupContentProvider(HeldMedia.class, "media");
		addPhoto(DIR, "a.jpg", 8, 8);
		File b = addPhoto(DIR, "b.jpg", 8, 8);
		// Cleared so the position checked below comes from this screen's own load.
		Global.imageIdArrayList.clear();
		HeldMedia.held = new CountDownLatch(1);
		final ListPhotos photos = Robolectric.buildActivity(ListPhotos.class, new Intent()
				.putExtra(RuntimeEnvironment.getApplication().getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), b.getPath()))
				.setup().get();
		// The worker still waits for the media store while the screen resumes.
		assertFalse(photos.isFinishing());
		// Until this release the worker waits on the query, and the screen has to stay open
		// meanwhile.
		HeldMedia.held.countDown();
		// peekNextStartedActivity leaves the intent in place for started() to take.
		waitUntil(() -> shadowOf(photos).peekNextStartedActivity() != null);
		// b.jpg follows a.jpg, so the viewer must open at position 1 while the grid still lists
		// both photos.
		assertEquals(1, started(photos, PhotoViewer.class).getIntExtra("selectedPicPosition", -1));
		assertEquals(2, ((GridView) photos.findViewById(R.id.gridview)).getAdapter().getCount());
		assertFalse(photos.isFinishing());
	}

	@Test
	public void backClosesOnlyOnceLoadingStopped() throws Exception {
		addPhoto(DIR, "a.jpg", 8, 8);
		final ListPhotos photos = open(DIR);
		photos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		photos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Straight after back the screen must still be open; it may finish only once loading has
		// stopped, while waitUntil runs the main looper.
		assertFalse(photos.isFinishing());
		waitUntil(photos::isFinishing);
		// Closing must also clear the screen's entry in Global.
		assertNull(Global.m_ListPhotosContext);
	}
}
