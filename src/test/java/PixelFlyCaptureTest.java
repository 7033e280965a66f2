/*
 * Drives the running plugin through its setup dialogs and window buttons, then checks the effects
 * in the captcoc and livecoc fields, in the saved TIF files and in live view. Each test starts the
 * plugin and answers a dialog through macro options. It then waits for the changed field before it
 * captures or inspects files under DIR. Captures are numbered upward from 00000, so waiting for
 * each file also keeps the steps in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class PixelFlyCaptureTest extends PixelFlyHarness {
	/**
	 * The first %s is the horizontal binning and the second is the trailing keyword. For example,
	 * format(CAPTURE, "2", "view") ends in "display view", while an empty second argument leaves
	 * "view" out, after which bviewsinglesnap is expected to be false.
	 */
	static final String CAPTURE = "operating=Video trigger=Internal horizontal=%s vertical=1 exposure=30 digital=low minimum=0 maximum=4095 lock gamma=100 display %s";

	@Test
	public void liveViewSetupReprogramsTheLiveCamera() {
		start();
		dialog("LiveView Setup", "exposure=40 digital=low lock minimum=3000 maximum=2000 lock_0 gamma=100 display");
		// The dialog asks for minimum 3000, which is above maximum 2000. The expected result is
		// minlut 1999, one below maxlut, and the capture setup gets the same minimum.
		waitFor("the live LUT", () -> get("livecoc", "minlut").equals(1999) && get("livecoc", "maxlut").equals(2000));
		assertEquals(1999, get("captcoc", "minlut"));
		assertEquals(40, get("captcoc", "exposure"));
		waitFor("live frames through the LUT 1999..2000", () -> {
			int[] histogram = plugin.livepanel.ip.getHistogram();
			// With the LUT spanning only 1999..2000, every 8-bit live pixel must be 0 or 255, so
			// the two bins must add up to the full 640*480 frame. Some pixels must be 255 so that
			// an all-black frame does not pass.
			return histogram[0] + histogram[255] == 640 * 480 && histogram[255] > 0;
		});
	}

	@Test
	public void captureSetupBinningHalvesTheSavedFrames() throws Exception {
		start();
		dialog("Capture Setup", String.format(CAPTURE, "2", "view"));
		// horizontal=2 from the dialog is expected to be stored as hbin 1.
		waitFor("the capture binning", () -> get("captcoc", "hbin").equals(1));
		press("Capture Image");
		// This waits for live view as well as the file, so the macro capture below does not
		// overlap the button capture.
		waitForSaved("Acquired\\Default\\ACQ00000.TIF");
		macro("acquire", null);
		// The macro capture takes the next serial, 00001. With horizontal binning 2 its width is
		// 640/2 = 320, while the height stays 480.
		ImagePlus second = IJ.openImage(saved("Acquired\\Default\\ACQ00001.TIF").getPath());
		assertEquals(320, second.getWidth());
		assertEquals(480, second.getHeight());
		// Live view is still paused right after the macro returns and is expected to resume
		// without further calls.
		assertFalse(plugin.livepanel.live);
		waitFor("live view after the macro's pause", () -> plugin.livepanel.live);
	}

	@Test
	public void timeStampIsDrawnIntoTheCapturedFrame() {
		start();
		press("Capture Image");
		waitForSaved("Acquired\\Default\\ACQ00000.TIF");
		long before = System.currentTimeMillis();
		dialog("TimeStamp Control", "apply choice=[StopWatch Timer]");
		waitFor("the time stamp", () -> (boolean) get("sw", "timeStamp"));
		// The timer start is expected to be taken when the dialog is applied, so it is not earlier
		// than before.
		assertTrue((long) get("sw", "startTime") >= before);
		press("Capture Image");
		waitForSaved("Acquired\\Default\\ACQ00001.TIF");
		// The first capture has no stamp and the second has one, so their top-left corners must
		// differ.
		assertFalse(Arrays.equals(corner("ACQ00000"), corner("ACQ00001")));
	}

	/**
	 * Returns the 120x30 top-left region of a saved capture; the byte[] cast requires an 8-bit
	 * file.
	 */
	byte[] corner(String name) {
		ImageProcessor ip = IJ.openImage(saved("Acquired\\Default\\" + name + ".TIF").getPath()).getProcessor();
		ip.setRoi(0, 0, 120, 30);
		return (byte[]) ip.crop().getPixels();
	}

	@Test
	public void imageSavingWithSingleSnapsHiddenKeepsAutoSave() {
		// File.delete removes only an empty directory, so this clears Shots only if it is empty,
		// and the later assertion then sees the dialog create it.
		new File(DIR, "Acquired\\Shots").delete();
		start();
		dialog("Capture Setup", String.format(CAPTURE, "1", ""));
		waitFor("single snaps hidden", () -> !plugin.bviewsinglesnap);
		dialog("ImageSaving Option", "folder=Shots file=SNAP serial=5");
		waitFor("the new prefix", () -> get("fn", "prefix").equals("SNAP"));
		assertTrue(new File(DIR, "Acquired\\Shots").isDirectory());
		// Hiding single snaps must leave autoSave on, and the capture is then saved under the new
		// folder, prefix and serial 5.
		assertTrue((boolean) get("fn", "autoSave"));
		press("Capture Image");
		waitForSaved("Acquired\\Shots\\SNAP00005.TIF");
	}

	@Test
	public void absolutePathIsUsedForSaving() {
		start();
		// The absolute folder is given with a forward slash while the waits below use backslash
		// paths.
		dialog("ImageSaving Option", "folder=Default use absolute=[" + DIR + "/abs] file=ACQ serial=0 auto");
		waitFor("the absolute path", () -> (boolean) get("fn", "useabsPath"));
		press("Capture Image");
		waitForSaved("abs\\ACQ00000.TIF");
		press("Capture Image");
		waitForSaved("abs\\ACQ00001.TIF");
		// While the absolute path is in use, nothing may appear in the default folder.
		assertFalse(saved("Acquired\\Default\\ACQ00000.TIF").exists());
	}

	@Test
	public void imageTypeChangedInImageJIsFollowed() {
		start();
		// Converting the live image in ImageJ is expected to set imagetype 1 in both setups. RGB
		// Color is expected to give 4 and to enable WhiteBalance again.
		IJ.run(plugin.livepanel.imp, "16-bit", "");
		waitFor("16 bit setups", () -> get("captcoc", "imagetype").equals(1) && get("livecoc", "imagetype").equals(1));
		for (String label : new String[] { "WhiteBalance", "Min / Max", "Min / Max Small" })
			assertFalse(label, button(plugin.custwin, label).isEnabled());
		IJ.run(plugin.livepanel.imp, "RGB Color", "");
		waitFor("RGB setups", () -> get("livecoc", "imagetype").equals(4));
		assertTrue(button(plugin.custwin, "WhiteBalance").isEnabled());
	}
}
