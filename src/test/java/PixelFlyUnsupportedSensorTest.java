import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs with the stand-in's sensor set to 800x600 (see the pom). */
public class PixelFlyUnsupportedSensorTest extends PixelFlyHarness {

	@Test
	public void unknownSensorWidthEndsThePlugin() throws Exception {
		Thread run = new Thread(() -> new PixelFly_().run(""), "Run$_PixelFly");
		run.start();
		run.join(10000);
		assertFalse(run.isAlive());
		assertTrue(messages.toString().contains("Camera type not supported yet"));
		assertNull(PixelFly_.pco_globalhandle);
	}
}
