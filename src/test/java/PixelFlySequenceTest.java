/*
 * Records frame sequences through the Recording Control dialog and the Record Sequence button. It
 * checks the files saved under the chosen folder and prefix, and the completion and interval
 * messages in the console text the harness collects. It also checks that closing the recording
 * window stops only the recording in progress.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.Test;

public class PixelFlySequenceTest extends PixelFlyHarness {

	/**
	 * Waiting for the new prefix before the press makes sure the recording uses the dialog's
	 * settings.
	 */
	void record(int frames, int interval, String folder, String prefix) {
		dialog("Recording Control", "number=" + frames + " interval=" + interval + " folder=" + folder + " file=" + prefix + " serial=0");
		waitFor("the recording prefix", () -> get("fn", "prefix").equals(prefix));
		press("Record Sequence");
	}

	@Test
	public void sequenceSavesFramesUnderThePrefix() {
		new File(DIR, "Acquired\\Series").delete();
		start();
		record(2, 100, "Series", "SEQ");
		// Completion is detected only by the message in the collected console text.
		waitFor("the sequence to complete", () -> messages.toString().contains("TimeLapse Complete"));
		assertTrue(new File(DIR, "Acquired\\Series").isDirectory());
		assertTrue(saved("Acquired\\Series\\SEQ00000.TIF").exists() && saved("Acquired\\Series\\SEQ00001.TIF").exists());
		waitFor("live view", () -> plugin.livepanel.live);
		record(2, 0, "Default", "FAST");
		// An interval of 0 is expected to end with this message.
		waitFor("the interval error", () -> messages.toString().contains("Interval is too short to follow!"));
		waitFor("live view", () -> plugin.livepanel.live); // Exit pressed during a recording is lost
	}

	@Test
	public void closingTheRecordingWindowEndsThatRecordingOnly() {
		start();
		record(100, 100, "Default", "LONG");
		waitFor("the first frame", () -> saved("Acquired\\Default\\LONG00000.TIF").exists());
		Frame window = null;
		// Picks the last showing TimeLapseWindow. If none is found, window stays null and the
		// dispatch throws.
		for (Frame f : Frame.getFrames())
			if (f instanceof PixelFly_.TimeLapseWindow && f.isShowing()) window = f;
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		waitFor("live view", () -> plugin.livepanel.live);
		// 100 frames at 100 ms would reach frame 50 after about 5 s. The window was closed soon
		// after frame 0, so frame 50 must not exist.
		assertFalse(saved("Acquired\\Default\\LONG00050.TIF").exists());
		// A new recording after the close must still run to its last frame.
		record(2, 100, "Default", "NEXT");
		waitForSaved("Acquired\\Default\\NEXT00001.TIF");
	}
}
