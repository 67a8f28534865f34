package com.telverel.wifidocservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardatix.legacy.airmedia.Global;
import com.telverel.wifidocutil.PicselJniWrapper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenThumbPageServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void threePagePdfGetsThreeThumbnailsWithinTheBox() throws Exception {
		File pdf = tmp.newFile("three.pdf");
		FileWriter w = new FileWriter(pdf);
		w.write("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "4 0 obj << /Type/Page /Parent 2 0 R >> endobj\n"
				+ "5 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n");
		w.close();
		String thumbFolder = Global.OfficeThumbFolder;
		Global.OfficeThumbFolder = tmp.newFolder("thumb").getPath() + "/";
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenThumbPageService.class);
			intent.putExtra("filePath", pdf.getPath());
			intent.putExtra("smallPageW", 130);
			intent.putExtra("smallPageH", 100);
			GenThumbPageService service = Robolectric.buildService(GenThumbPageService.class, intent)
					.create().startCommand(0, 1).get();
			service.genPage.join();

			for (int i = 0; i < 3; i++) {
				byte[] jpg = Files.readAllBytes(new File(Global.OfficeThumbFolder + String.format("page-%04d.jpg", i)).toPath());
				Bitmap page = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
				assertNotNull(page);
				assertTrue(page.getWidth() <= 130 && page.getHeight() <= 100);
			}
			assertFalse(new File(Global.OfficeThumbFolder + "page-0003.jpg").exists());
			assertEquals(2, PicselJniWrapper.getPicselState());
		} finally {
			Global.OfficeThumbFolder = thumbFolder;
		}
	}
}
