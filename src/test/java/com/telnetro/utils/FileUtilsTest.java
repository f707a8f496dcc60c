/*
 * Checks FileUtils.writeToExternalStorage: with storage mounted it writes the text to a file of
 * the given name directly under the external storage directory and returns that File; with storage
 * removed it returns null.
 */
package com.telnetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	private Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void writesTheFileTheShareJobSends() throws Exception {
		// Robolectric's device has no SD card until one is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// CRLF line ends and a non-ASCII letter check that the bytes, read back as UTF-8, match
		// the string exactly.
		String ics = "BEGIN:VCALENDAR\r\nSUMMARY:Café\r\nEND:VCALENDAR\r\n";
		File file = FileUtils.writeToExternalStorage(_context, ics, "event.ics");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "event.ics"), file);
		assertEquals(ics, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void noExternalStorageGivesNull() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(FileUtils.writeToExternalStorage(_context, "x", "event.ics"));
	}
}
