/*
 * Starts GenThumbPageService, GenOddPageService and GenEvenPageService under Robolectric on a
 * hand-written four-page PDF or a long text file, then checks the page-NNNN.jpg files they write.
 * Each service renders on its genPage thread, which the tests join before reading any files. Setup
 * points Global.OfficeThumbFolder and Global.OfficePlayFolder at fresh temporary folders and
 * teardown restores them, because the services write through those globals. After every run,
 * PicselJniWrapper.getPicselState() must read 2.
 */
package com.telverel.wifidocservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardatix.legacy.airmedia.Global;
import com.telverel.wifidocutil.PicselJniWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The page services, each started with the extras DocViewer gives them. */
@RunWith(RobolectricTestRunner.class)
public class GenPageServicesTest {
	/**
	 * TemporaryFolder makes a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String thumbFolder, playFolder;
	private File pdf;

	@Before
	public void makeDocument() throws Exception {
		pdf = tmp.newFile("four.pdf");
		FileWriter w = new FileWriter(pdf);
		// The four page objects spell the /Type /Page entry in three ways: with a space, with none
		// and across a line break. Every page must still be found.
		w.write("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R 6 0 R] /Count 4 >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "4 0 obj << /Type/Page /Parent 2 0 R >> endobj\n"
				+ "5 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "6 0 obj << /Type\n/Page /Parent 2 0 R >> endobj\n%%EOF\n");
		w.close();
		// The values are saved so restoreFolders can put back what the other tests expect.
		thumbFolder = Global.OfficeThumbFolder;
		playFolder = Global.OfficePlayFolder;
		// The trailing slash matters because page() and the checks add file names by string
		// concatenation.
		Global.OfficeThumbFolder = tmp.newFolder("thumb").getPath() + "/";
		Global.OfficePlayFolder = tmp.newFolder("data").getPath() + "/";
	}

	@After
	public void restoreFolders() {
		Global.OfficeThumbFolder = thumbFolder;
		Global.OfficePlayFolder = playFolder;
	}

	/** As DocViewer.startGen*Service builds it. */
	private Intent startIntent(Class<?> service) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), service);
		// The big size is the play size and the small size is the thumbnail box, as the assertions
		// check.
		intent.putExtra("bigPageW", 1280);
		intent.putExtra("bigPageH", 720);
		intent.putExtra("smallPageW", 130);
		intent.putExtra("smallPageH", 100);
		intent.putExtra("filePath", pdf.getPath());
		return intent;
	}

	private static Bitmap page(String folder, int i) {
		// Names are zero-based, so page-0000.jpg is the first page; decodeFile returns null when
		// the file is missing.
		return BitmapFactory.decodeFile(folder + String.format("page-%04d.jpg", i));
	}

	@Test
	public void thumbServiceWritesEveryPageWithinTheBox() throws Exception {
		GenThumbPageService service = Robolectric.buildService(GenThumbPageService.class,
				startIntent(GenThumbPageService.class)).create().startCommand(0, 1).get();
		// The join waits up to ten seconds, and the files are read only after it.
		service.genPage.join(10000);

		for (int i = 0; i < 4; i++) {
			Bitmap page = page(Global.OfficeThumbFolder, i);
			assertNotNull(page);
			// Every thumbnail fits inside 130x100.
			assertTrue(page.getWidth() <= 130 && page.getHeight() <= 100);
		}
		// There is no fifth file, because the document has exactly four pages.
		assertFalse(new File(Global.OfficeThumbFolder + "page-0004.jpg").exists());
		assertEquals(2, PicselJniWrapper.getPicselState());
	}

	@Test
	public void oddAndEvenServicesWriteTheirPagesAtPlaySize() throws Exception {
		GenOddPageService odd = Robolectric.buildService(GenOddPageService.class,
				startIntent(GenOddPageService.class)).create().startCommand(0, 1).get();
		odd.genPage.join(10000);
		// Zero-based 0 and 2 are the odd pages 1 and 3.
		assertEquals(720, page(Global.OfficePlayFolder, 0).getHeight());
		assertEquals(720, page(Global.OfficePlayFolder, 2).getHeight());
		assertFalse(new File(Global.OfficePlayFolder + "page-0001.jpg").exists());
		assertFalse(new File(Global.OfficePlayFolder + "page-0003.jpg").exists());
		assertEquals(2, PicselJniWrapper.getPicselState());

		GenEvenPageService even = Robolectric.buildService(GenEvenPageService.class,
				startIntent(GenEvenPageService.class)).create().startCommand(0, 1).get();
		even.genPage.join(10000);
		assertEquals(720, page(Global.OfficePlayFolder, 1).getHeight());
		assertEquals(720, page(Global.OfficePlayFolder, 3).getHeight());
		// Exactly four files: together, the odd and even runs wrote nothing beyond pages 0 to 3.
		assertEquals(4, new File(Global.OfficePlayFolder).list().length);
		assertEquals(2, PicselJniWrapper.getPicselState());
	}

	@Test
	public void aDestroyedServiceHasStoppedRenderingBeforeTheNextStart() throws Exception {
		File text = tmp.newFile("long.txt");
		FileWriter w = new FileWriter(text);
		// Writes 2,000 lines of text.
		for (int i = 0; i < 50 * 40; i++) {
			w.write("line " + i + "\n");
		}
		w.close();
		for (Class<? extends Service> c : List.of(GenThumbPageService.class, GenOddPageService.class, GenEvenPageService.class)) {
			// Forty large pages: the thread is still rendering when the service goes.
			Intent intent = startIntent(c).putExtra("filePath", text.getPath()).putExtra("bigPageW", 3000)
					.putExtra("bigPageH", 3000).putExtra("smallPageW", 3000).putExtra("smallPageH", 3000);
			ServiceController<? extends Service> service = Robolectric.buildService(c, intent).create().startCommand(0, 1);
			// The field is read by reflection because the controller's type is a wildcard, which
			// puts genPage out of direct reach.
			Thread old = ReflectionHelpers.getField(service.get(), "genPage");
			service.destroy();
			// isAlive is checked at once, with no join, so destroy must not return until the
			// thread has ended.
			assertFalse(c.getSimpleName(), old.isAlive());
			assertEquals(2, PicselJniWrapper.getPicselState());
		}
	}
}
