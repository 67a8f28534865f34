/*
 * Checks which image thumbnails WiFiDocService asks the media provider for. On create, its
 * m_genAllThumb thread asks for the JPEG images of both volumes; on a start with an ImageList of
 * ids, its m_genThumb thread asks for exactly those ids in list order. A provider registered under
 * the "media" authority adds each openTypedAssetFile URI to the static asked list, which is
 * compared after joining the thread.
 */
package com.telverel.wifidocservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;


import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import media.MediaProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class WiFiDocServiceTest {
	/**
	 * The list is static so the provider instance that Robolectric creates can write to it, and
	 * copy-on-write because a service thread may add entries while the test reads.
	 */
	static final List<Uri> asked = new CopyOnWriteArrayList<Uri>();

	/** The media stand-in, noting each thumbnail asked of it (it has none to give). */
	public static class ThumbnailRequests extends MediaProviderStandIn {
		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
				throws FileNotFoundException {
			asked.add(uri);
			// After the URI is noted, the request is passed on unchanged.
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
	}

	private static long add(ContentResolver cr, Uri volume, String path) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DATA, path);
		// insert returns the new row's URI, whose last segment is the id.
		return ContentUris.parseId(cr.insert(volume, row));
	}

	private static Uri thumb(long id) {
		// Every expected request uses the external content URI, even for the image inserted into
		// the internal volume.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Test
	public void asksTheMediaStoreForJpegThumbnailsThenForTheListedImages() throws Exception {
		// The list is cleared first because it is static and shared by the tests.
		asked.clear();
		Robolectric.setupContentProvider(ThumbnailRequests.class, "media");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long a = add(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg");
		long b = add(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/b.png");
		// The upper-case .JPEG extension still counts as JPEG, while the PNG is left out.
		long c = add(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/c.JPEG");
		long d = add(cr, MediaStore.Images.Media.INTERNAL_CONTENT_URI, "/system/media/d.jpg");

		// The ids are cast to int and listed as b before a, so the expected order shows list order
		// and not id order.
		ArrayList<Integer> list = new ArrayList<Integer>(List.of((int) b, (int) a));
		Intent intent = new Intent().putIntegerArrayListExtra("ImageList", list);
		ServiceController<WiFiDocService> controller = Robolectric.buildService(WiFiDocService.class, intent);

		// Created: every JPEG of both volumes, the PNG left out.
		WiFiDocService service = controller.create().get();
		service.m_genAllThumb.join(10000);
		assertEquals(List.of(thumb(a), thumb(c), thumb(d)), asked);

		// Started with a list: just those images.
		asked.clear();
		// Starting with the intent given to buildService asks for the listed ids only, the PNG
		// included.
		controller.startCommand(0, 1);
		service.m_genThumb.join(10000);
		assertEquals(List.of(thumb(b), thumb(a)), asked);
	}

	@Test
	public void aRestartWithNoIntentStartsNoListThread() throws Exception {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		WiFiDocService service = Robolectric.buildService(WiFiDocService.class).create().get();
		service.m_genAllThumb.join(10000);
		// As the system restarts a killed sticky service.
		service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
		// With no list, no m_genThumb thread is made.
		assertNull(service.m_genThumb);
	}
}
