package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.viewer.PhotoViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListPhotosTest extends AppTest {

	private static final File DIR = new File("/sdcard/i8pics/lists");

	/** Writes a w x h JPEG (left half red, right half blue) and adds its media store row. */
	public static File addPhoto(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w / 2, h);
		g.setColor(Color.BLUE);
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		row.put(MediaStore.Images.Media.TITLE, name);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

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
		DIR.getParentFile().delete();
	}

	private static Intent started(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void foldersThenThumbnailsOfTheTappedFolder() throws Exception {
		addPhoto(new File(DIR, "Trip"), "one.jpg", 640, 480);
		addPhoto(new File(DIR, "Trip"), "two.JPG", 480, 640);
		addPhoto(new File(DIR, "Party"), "three.jpeg", 320, 240);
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
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The media store has no thumbnail: the file decoded at a quarter of each side.
		assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());

		shadowOf(photoGrid).performItemClick(1);
		assertEquals(1, started(photos, PhotoViewer.class).getIntExtra("selectedPicPosition", -1));
		assertEquals("two.JPG", new File(Global.imageIdArrayList.get(1).getOriginalPath()).getName());
	}
}
