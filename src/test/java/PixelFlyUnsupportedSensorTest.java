/*
 * With an 800x600 sensor, each start must end by itself with "Camera type not supported yet" and
 * leave no global handle. The second start checks that the first released the camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Runs with the stand-in's sensor set to 800x600 (see the pom). */
public class PixelFlyUnsupportedSensorTest extends PixelFlyHarness {

	@Test
	public void unknownSensorWidthEndsThePlugin() throws Exception {
		for (int start = 0; start < 2; start++) { // the camera is released for the next start
			Thread run = new Thread(() -> new PixelFly_().run(""), "Run$_PixelFly");
			run.start();
			run.join(10000);
			assertFalse(run.isAlive());
		}
		assertEquals(2, messages.toString().split("Camera type not supported yet").length - 1);
		assertNull(PixelFly_.pco_globalhandle);
	}
}
