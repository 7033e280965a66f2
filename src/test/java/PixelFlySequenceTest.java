import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Test;

public class PixelFlySequenceTest extends PixelFlyHarness {

	void record(int frames, int interval, String prefix) {
		dialog("Recording Control", "number=" + frames + " interval=" + interval + " folder=Default file=" + prefix + " serial=0");
		waitFor("the recording prefix", () -> get("fn", "prefix").equals(prefix));
		press("Record Sequence");
	}

	@Test
	public void sequenceSavesFramesUnderThePrefix() {
		start();
		record(2, 100, "SEQ");
		waitFor("the sequence to complete", () -> messages.toString().contains("TimeLapse Complete"));
		assertTrue(saved("Acquired\\Default\\SEQ00000.TIF").exists() && saved("Acquired\\Default\\SEQ00001.TIF").exists());
		waitFor("live view", () -> plugin.livepanel.live);
		record(2, 0, "FAST");
		waitFor("the interval error", () -> messages.toString().contains("Interval is too short to follow!"));
	}

	@Test
	public void closingTheRecordingWindowEndsThatRecordingOnly() {
		start();
		record(100, 100, "LONG");
		waitFor("the first frame", () -> saved("Acquired\\Default\\LONG00000.TIF").exists());
		Frame window = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof PixelFly_.TimeLapseWindow && f.isShowing()) window = f;
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		waitFor("live view", () -> plugin.livepanel.live);
		assertFalse(saved("Acquired\\Default\\LONG00050.TIF").exists());
		record(2, 100, "NEXT");
		waitForSaved("Acquired\\Default\\NEXT00001.TIF");
	}
}
