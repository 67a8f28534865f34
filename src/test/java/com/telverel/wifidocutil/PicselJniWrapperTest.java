/*
 * Tests the native document wrapper. One test loads a 120-line text file, renders one page to a
 * JPEG, and checks the state value before, after the render and after finalise. Another checks
 * that a missing file fails to load and leaves nothing to render. A third checks how NoMask packs
 * a pixel rectangle in place.
 */
package com.telverel.wifidocutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, like every test that touches the natives: the library binds to the sandbox's loader.
@RunWith(RobolectricTestRunner.class)
public class PicselJniWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This runs after every test, so a document loaded in one test does not carry into the next,
	 * even when the test has already finalised.
	 */
	@After
	public void finalise() {
		PicselJniWrapper.picselFinalise();
	}

	@Test
	public void textFileLoadsFiftyLinesAPageAndStatesFollowTheRender() throws IOException {
		File txt = tmp.newFile("notes.txt");
		FileWriter w = new FileWriter(txt);
		for (int i = 0; i < 120; i++) {
			w.write("line " + i + "\n");
		}
		w.close();
		String out = tmp.newFolder("data").getPath() + "/";

		assertEquals(2, PicselJniWrapper.getPicselState());
		// The 120 written lines come back as 3 pages: 50 + 50 + 20.
		assertEquals(3, PicselJniWrapper.picselDocumentLoad(txt.getPath(), "/system/fonts/,/font/"));
		assertEquals(0, PicselJniWrapper.picselGenThumb(100, 2, 2, 200, 300, out, true));
		// The page image is named with a four-digit, zero-padded number, so 2 gives page-0002.jpg.
		assertTrue(new File(out + String.format("page-%04d.jpg", 2)).exists());
		assertEquals(1, PicselJniWrapper.getPicselState());
		PicselJniWrapper.picselFinalise();
		assertEquals(2, PicselJniWrapper.getPicselState());
	}

	@Test
	public void missingFileFailsToLoadAndRendersNothing() {
		String missing = new File(tmp.getRoot(), "gone.pdf").getPath();
		// A failed load gives zero or a negative value, and the state stays at 2, the same value
		// as before any load.
		assertTrue(PicselJniWrapper.picselDocumentLoad(missing, "") <= 0);
		assertEquals(2, PicselJniWrapper.getPicselState());
		// With no document loaded, the render gives a non-zero result.
		assertNotEquals(0, PicselJniWrapper.picselGenThumb(100, 0, 0, 100, 100, tmp.getRoot().getPath() + "/", false));
	}

	@Test
	public void noMaskPacksTheInclusiveRectangleToTheStart() {
		// 4 x 3 pixels of 16 bits; each pixel's two bytes hold its index.
		byte[] buf = new byte[4 * 3 * 2];
		for (int i = 0; i < 12; i++) {
			buf[2 * i] = (byte) i;
			buf[2 * i + 1] = (byte) i;
		}
		// Each pixel's value is row * 4 + column. The kept values 5, 6, 7 and 9, 10, 11 are rows 1
		// to 2 and columns 1 to 3, both inclusive, copied row by row to byte 0. Only those 6
		// pixels × 2 bytes are checked.
		PicselJniWrapper.NoMask(buf, 4, 3, 1, 1, 2, 3, 16);
		assertArrayEquals(new byte[] { 5, 5, 6, 6, 7, 7, 9, 9, 10, 10, 11, 11 }, Arrays.copyOf(buf, 12));
	}
}
