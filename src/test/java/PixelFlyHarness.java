/*
 * A shared JUnit base that starts the plugin on a thread whose name begins with Run$_, as ImageJ
 * names its threads. Macro.setOptions on that thread then answers the plugin's dialogs. Buttons
 * are pressed by calling their listeners directly. Before each test, reset clears ImageJ
 * preferences and TIF files and copies System.out into messages, which tests search for plugin
 * text. After each test, leave exits a plugin still running and restores the console. Waits poll
 * every 20 ms for up to 15 s and fail with a description.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ij.Macro;
import ij.Prefs;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts PixelFly_ as ImageJ does, on a thread named Run$_..., answers its dialogs through macro
 * options on that thread and presses the buttons of its window. The working folder is the built
 * ImageJ folder with the camera stand-in.
 */
public abstract class PixelFlyHarness {
	/**
	 * All saved and expected paths are resolved against this working folder.
	 */
	static final File DIR = new File(System.getProperty("user.dir"));
	static final PrintStream console = System.out;
	PixelFly_ plugin;
	Thread runner;
	ByteArrayOutputStream messages = new ByteArrayOutputStream(); // IJ messages go to System.out without an ImageJ window

	@Before
	public void reset() throws Exception {
		// Clears the preference table by reflection, so values saved by one test's exit do not
		// reach the next start. Only Prefs.set calls made inside a test then apply.
		Field prefs = Prefs.class.getDeclaredField("ijPrefs");
		prefs.setAccessible(true);
		((Properties) prefs.get(null)).clear();
		// Only TIF files directly in DIR are removed; files in subfolders are not touched by this
		// loop.
		for (File file : DIR.listFiles())
			if (file.getName().endsWith(".TIF")) file.delete();
		// Each byte goes both to messages and to the real console; the stream flushes
		// automatically.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				messages.write(b);
				console.write(b);
			}
		}, true));
	}

	@After
	public void leave() throws Exception {
		// Ends a plugin that a test left running, so the next test's start does not meet a running
		// instance.
		if (runner != null && runner.isAlive()) exit();
		System.setOut(console);
	}

	void start() {
		plugin = new PixelFly_();
		// dialog() attaches its macro options to this thread, which is why the plugin must run
		// here and not on the test thread.
		runner = new Thread(() -> plugin.run(""), "Run$_PixelFly");
		runner.start();
		// Until the plugin is up, PCO_macrocall answers "PCO Plugin not running", so start returns
		// only once macro calls reach it.
		waitFor("the plugin to answer macro calls", () -> !PixelFly_.PCO_macrocall("").startsWith("PCO Plugin not running"));
	}

	void exit() throws InterruptedException {
		press("Exit PixelFly");
		// Waits at most 10 s; the assertion fails if run has not returned by then.
		runner.join(10000);
		assertFalse("run returned", runner.isAlive());
	}

	/** A macro call that must return within 10 s. */
	static String macro(String command, String value) throws InterruptedException {
		// The one-element array carries the answer out of the lambda. A null value selects
		// PCO_macrocall, and any other value selects PCO_macroset.
		String[] answer = new String[1];
		Thread call = new Thread(() -> answer[0] = value == null ? PixelFly_.PCO_macrocall(command) : PixelFly_.PCO_macroset(command, value));
		call.start();
		call.join(10000);
		// A call still running after 10 s is interrupted and fails the test. Otherwise its answer
		// is returned, which may be null, as for a successful exposure set.
		if (call.isAlive()) {
			call.interrupt();
			fail("the macro call " + command + " did not return");
		}
		return answer[0];
	}

	void press(String label) {
		Button button = button(plugin.custwin, label);
		// Each listener is called on the test thread with the label as the action command,
		// bypassing the AWT event queue.
		for (ActionListener listener : button.getActionListeners())
			listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
	}

	/** Presses a button whose dialog the main loop then answers from these macro options. */
	void dialog(String label, String options) {
		// The options must be set before the press, because the press leads the main loop on
		// runner to open the dialog that reads them.
		Macro.setOptions(runner, options);
		press(label);
	}

	/**
	 * Searches depth-first and returns the first button with the label, or null. A label that is
	 * not present therefore makes press throw a NullPointerException.
	 */
	static Button button(Container container, String label) {
		Button found = null;
		for (Component c : container.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel())) return (Button) c;
			if (c instanceof Container && (found = button((Container) c, label)) != null) return found;
		}
		return null;
	}

	/** A field of the plugin or of one of its parts, such as get("captcoc", "exposure"). */
	Object get(String part, String name) {
		return field(field(plugin, part), name);
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not its superclasses.
			// Reflection failures are rethrown unchecked so lambdas can call this.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static File saved(String name) {
		return new File(DIR, name);
	}

	/** Waits until a capture by button has been saved and live view is back. */
	void waitForSaved(String name) {
		// length() is 0 for a missing file, so this needs a non-empty file and also live view
		// back.
		waitFor(name, () -> saved(name).length() > 0 && plugin.livepanel.live);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// The condition is tested before the deadline, so one that is already true returns at
		// once. An interrupt during the sleep is ignored.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
		}
	}
}
