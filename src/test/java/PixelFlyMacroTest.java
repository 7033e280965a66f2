/*
 * Exercises the static macro entry points PCO_macrocall and PCO_macroset, both before and after
 * start. It also covers the acquire, exposure, minmax, minmaxsmall and whitebalance commands.
 * Results are read back from the captcoc and livecoc fields, and button presses are checked in the
 * text of an open Recorder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.plugin.frame.Recorder;
import ij.Prefs;
import ij.gui.ImageCanvas;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class PixelFlyMacroTest extends PixelFlyHarness {

	@Test
	public void callsOutsideThePluginOrUnknownAreAnswered() {
		// Before start, both entry points answer with a not-running message instead of failing.
		assertTrue(PixelFly_.PCO_macrocall("acquire").startsWith("PCO Plugin not running!"));
		assertTrue(PixelFly_.PCO_macroset("exposure", "20").startsWith("PCO Plugin not running!"));
		start();
		assertEquals("PixelFly_.java: Macrocommand not found: focus", PixelFly_.PCO_macrocall("focus"));
	}

	@Test
	public void exposureIsSetAndZeroReplacedByEight() throws Exception {
		start();
		// A successful set answers null. Setting 0 is answered with an error message, and the
		// exposure is expected to end at 8.
		assertNull(macro("exposure", "40"));
		assertEquals(40, get("captcoc", "exposure"));
		assertEquals("PixelFly_.java: Exposure must not be 0!", macro("exposure", "0"));
		assertEquals(8, get("captcoc", "exposure"));
	}

	@Test
	public void recorderRecordsButtonsAndCaptureExposure() {
		start();
		// Opening a Recorder makes the plugin's recorded calls visible. It is closed in finally so
		// that it does not keep recording in later tests.
		Recorder recorder = new Recorder();
		try {
			press("Capture Image");
			waitForSaved("Acquired\\Default\\ACQ00000.TIF");
			dialog("Capture Setup", "operating=Video trigger=Internal horizontal=1 vertical=1 exposure=25 digital=low view");
			waitFor("the capture exposure", () -> get("captcoc", "exposure").equals(25));
			assertTrue(recorder.getText().contains("call(\"PixelFly_.PCO_macrocall\", \"acquire\");"));
			assertTrue(recorder.getText().contains("call(\"PixelFly_.PCO_macroset\", \"exposure\",\"25\");"));
		} finally {
			recorder.close();
		}
	}

	@Test
	public void minMaxOfTheDrawnRegionGoesIntoBothSetups() throws Exception {
		start();
		// The existing comment explains why this region is chosen: its pixels stay stable between
		// frames, so later statistics can be compared.
		Rectangle region = new Rectangle(200, 20, 100, 100); // a still part of the scene
		plugin.livepanel.imp.setRoi(region);
		ImageCanvas canvas = plugin.custwin.getCanvas();
		// The release at 250,70 is the centre of the region. The ROI already set on the image is
		// expected to be copied into whiteRect.
		canvas.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 250, 70, 1, false));
		assertEquals(region, plugin.whiteRect);
		macro("minmax", null);
		int min = (int) get("livecoc", "minlut"), max = (int) get("livecoc", "maxlut");
		assertEquals(min, get("captcoc", "minlut"));
		assertEquals(max, get("captcoc", "maxlut"));
		// The ROI is still set, so the statistics cover the region only. Live view maps 0..4095
		// onto 0..255, so a 12-bit value v shows as v*255/4095; for example, 819 shows as 51. The
		// 1.5 tolerance allows for rounding.
		ImageStatistics live = plugin.livepanel.imp.getStatistics(); // through the LUT 0..4095 of live view
		assertEquals(live.min, min * 255 / 4095.0, 1.5);
		assertEquals(live.max, max * 255 / 4095.0, 1.5);
		macro("minmaxsmall", null);
		int smallmin = (int) get("captcoc", "minlut"), smallmax = (int) get("captcoc", "maxlut");
		// The small variant must give a range strictly inside the full one; only its maximum is
		// checked in the live setup.
		assertTrue(smallmin > min && smallmax < max);
		assertEquals(smallmax, get("livecoc", "maxlut"));
	}

	@Test
	public void whiteBalanceOnColourSensorGoesIntoBothSetups() throws Exception {
		// Presetting imagetype 4 before start makes the plugin start as a colour camera, which
		// enables WhiteBalance.
		Prefs.set("pco.imagetype", 4);
		start();
		assertTrue(button(plugin.custwin, "WhiteBalance").isEnabled());
		macro("whitebalance", null);
		int red = (int) get("captcoc", "red"), green = (int) get("captcoc", "green"), blue = (int) get("captcoc", "blue");
		// The gains are expected to be scaled so that the largest is 255 and at least one channel
		// is below it.
		assertEquals(255, Math.max(red, Math.max(green, blue)));
		assertNotEquals(255, Math.min(red, Math.min(green, blue)));
		assertEquals(red, get("livecoc", "red"));
		assertEquals(green, get("livecoc", "green"));
		assertEquals(blue, get("livecoc", "blue"));
	}
}
