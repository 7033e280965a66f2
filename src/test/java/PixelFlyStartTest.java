/*
 * Covers the plugin's lifecycle. A first start creates the folders and window, a second instance
 * leaves the running one in place, and a rejected setup ends run and frees the camera for the next
 * start. Exit stores settings that the next start reads back. Live frames are detected by
 * comparing copies of the 8-bit live pixel buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PixelFlyStartTest extends PixelFlyHarness {

	byte[] liveFrame() {
		// The copy keeps a frame fixed while later frames change the buffer.
		return ((byte[]) plugin.livepanel.ip.getPixels()).clone();
	}

	void assertLiveFramesCome() {
		byte[] first = liveFrame();
		waitFor("a new live frame", () -> !Arrays.equals(first, liveFrame()));
	}

	@Test
	public void startCreatesFoldersOnceAndShowsLiveFrames() throws Exception {
		// The inner folder is deleted first, because File.delete removes only empty directories.
		new File(DIR, "Acquired\\Default").delete();
		new File(DIR, "Acquired").delete();
		start();
		assertTrue(new File(DIR, "Acquired").isDirectory() && new File(DIR, "Acquired\\Default").isDirectory());
		assertEquals("PCO PixelFly VGA 640x480 full view panel", plugin.custwin.getTitle());
		for (String label : new String[] { "LiveView Setup", "Capture Setup", "Capture Image", "Recording Control", "Record Sequence", "TimeStamp Control",
				"ImageSaving Option", "WhiteBalance", "Min / Max", "Min / Max Small", "Exit PixelFly" })
			assertNotNull(label, button(plugin.custwin, label));
		assertLiveFramesCome();
		// Skipping bin 0 makes this fail for an all-black frame.
		assertNotEquals(0, Arrays.stream(plugin.livepanel.ip.getHistogram()).skip(1).sum());
		exit();
		start();
		// Splitting on the text gives one more piece than the number of occurrences, so exactly
		// one message is expected over both starts.
		assertEquals(1, messages.toString().split("Created the directories").length - 1);
	}

	@Test
	public void secondStartLeavesTheRunningOne() throws Exception {
		start();
		Thread second = new Thread(() -> new PixelFly_().run(""), "Run$_second");
		second.start();
		// The second instance must return within 2 s and leave the first as pco_globalhandle.
		second.join(2000);
		assertFalse(second.isAlive());
		assertSame(plugin, PixelFly_.pco_globalhandle);
		assertLiveFramesCome();
	}

	@Test
	public void rejectedSetupReleasesTheCameraForANewStart() throws Exception {
		start();
		// Exposure 0 through the dialog is expected to end run with a setup error, so runner is
		// joined instead of exited.
		dialog("LiveView Setup", "exposure=0 digital=low lock minimum=0 maximum=4095 gamma=100 display");
		runner.join(10000);
		assertTrue(messages.toString().contains("Error with setupCOC code: 80000103"));
		assertNull(PixelFly_.pco_globalhandle);
		start();
		assertLiveFramesCome();
	}

	@Test
	public void exitSavesSettingsReleasesCameraAndClosesWindow() throws Exception {
		start();
		dialog("LiveView Setup", "exposure=20 digital=low lock minimum=0 maximum=4095 gamma=100 display");
		waitFor("the LUT lock to be off", () -> !plugin.lutlock);
		exit();
		assertTrue(PixelFly_.PCO_macrocall("acquire").startsWith("PCO Plugin not running"));
		assertFalse(plugin.custwin.isShowing());
		// Acquire8 is expected to fail with a non-zero result once the camera has been released.
		assertNotEquals("camera released", 0, plugin.Acquire8(new byte[640 * 480]));
		// The saved preference keys begin with a dot, as the contains checks show.
		String saved = new String(Files.readAllBytes(new File(Prefs.getPrefsDir(), "IJ_Prefs.txt").toPath()));
		assertTrue(saved.contains(".pco.lutlock=false") && saved.contains(".pco.exposure=20"));
		start();
		assertFalse(plugin.lutlock);
		assertEquals(20, get("captcoc", "exposure"));
	}
}
