/*
 * Drives a camera through a native library as an ImageJ plugin, with a live view, single snaps,
 * timed sequences and saving to numbered TIFF files. run initializes the camera and opens the
 * live-view window with its button column. It then loops, capturing a live frame on each pass when
 * no command is pending. Buttons and macro calls both set the shared command letter switchChar,
 * which the loop reads and clears; a macro thread hands its letter over through a wait/notify
 * handshake on the static monitor v. Two settings sets, livecoc and captcoc, are sent with
 * setupCOC followed by RunCOCAsVIDEO, and their active flags record which set the camera holds.
 * Settings go to ImageJ Prefs when the loop ends.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * One instance is the running plugin; pco_globalhandle points to it while the main loop accepts
 * commands.
 */
public class PixelFly_ implements PlugIn {
	/**
	 * Pending command for the main loop: a button or macro letter, ' ' for none, or 'Q' to end.
	 * The window's event handler, the macro handshake and the loop itself all write it, and the
	 * loop clears it to ' ' before acting.
	 */
	private char switchChar = 0;
	int retcode = 0;
	boolean windowFlag = true;
	boolean bcmdiscommand = false;
	int camptr;
	/**
	 * Indexed by camptr, which run derives from the sensor width; used only for the panel title.
	 */
	String[] camtype = { "VGA 640x480", "SVGA 1280x1024", "UV HiRes 1360x1024", "QE 1392x1024" };
	String[] opitems = { "Video", "Async" };
	// [0] font size, [1],[2] position of the stamped string
	int timestyle[][] = { { 16, 10, 20 }, { 24, 18, 30 }, { 28, 24, 30 }, { 30, 36, 30 } };
	/**
	 * Slots as run reads them: [0] the init result code (0 means ok), [1] sensor width, [2] sensor
	 * height, [3] the flag copied into color.
	 */
	int feature[] = new int[4]; //returned from InitCamera in native
	int ccdwidth = 640, ccdheight = 480; // camera dimensions
	/**
	 * Region sent to WhiteBalance and AutoMinMax; run sets it to the whole sensor, and each mouse
	 * release on the canvas replaces it.
	 */
	public Rectangle whiteRect;
	/**
	 * Copied from feature[3]; the value 1 enables white balance for RGB and makes binned RGB snaps
	 * fall back to 8 bit.
	 */
	int color = 0;
	/**
	 * Filled in run with name and letter pairs, so recorded macro names map to loop letters and
	 * back.
	 */
	public MVector macrocmdlist = new MVector();
	String[] hitems = { "1", "2" };
	String[] vitems = { "1", "2" };
	String[] vgaitems = { "1", "2", "4" };
	String[] gitems = { "low", "high" };
	String[] trigitems = { "Internal", "External" };
	String[] titems = { "StopWatch Timer", "Calendar Time" };
	String[] cnvitems = { "Linear conversion", "Logarithm lookup" };
	int imagetype = ImagePlus.GRAY8; // 0:8bit, 1:16bit, 4:rgb
	boolean autofit = Prefs.get("pco.autofit", true); // Auto fit window and lut
	boolean explock = Prefs.get("pco.explock", true); // lock live setup and capture setup's exposure time
	boolean lutlock = Prefs.get("pco.lutlock", true); // lock live setup and capture setup's LUTs
	boolean bviewsinglesnap = Prefs.get("pco.viewsinglesnap", true); // show single snap images
	/**
	 * True only while CaptureFrame is filling pixels; reset on both of its exit paths.
	 */
	boolean exposing = false; // set to true during a capture
	// three coc's for two acquisition forms, (capture, live) and original parameters
	COC captcoc = new COC(), livecoc = new COC(), defaultcoc = new COC();
	capturePanel livepanel; // full view captures only (live image OR capture image)
	CustomWindow custwin;
	fileName fn = new fileName();
	sequentialCapture sq = new sequentialCapture();
	stopWatch sw = new stopWatch();
	/**
	 * ImageJ startup directory plus Acquired, set in run; saveSetup and seqSetup create their
	 * folders under it.
	 */
	String szAcquirePath = "";
	static String szDllPathName = " "; // pathname to the .dll file
	static String szDllFileName = " "; // pathname + file.dll

	static {
		// Runs once at class load, before run; System.load needs an absolute path, hence user.dir.
		// If the second load also fails, its Error propagates out of class initialization and the
		// class cannot be used.
		try { //first try to load .dll from plugins folder (install candidate)
			szDllPathName = System.getProperty("user.dir");
			szDllFileName = szDllPathName + "\\plugins\\PCO\\PixelFlyNative.dll";
			System.load(szDllFileName);
		} catch (Error ULerror) { // secondly: try user path (assuming root / ImageJ)
			szDllPathName = System.getProperty("user.dir");
			szDllFileName = szDllPathName + "\\PixelFlyNative.dll";
			System.load(szDllFileName);
		}
	}

	/**
	 * Must succeed before any other native call; its result becomes the feature array.
	 */
	native int[] InitCamera();
	native int SetUpCamera(int ipara[]);
	native int RunCOCAsVIDEO();
	/**
	 * Called with x, y, width and height; returns red, green and blue gains in [0..2] and a status
	 * in [3], where nonzero means failure.
	 */
	native int[] WhiteBalance(int rect[]);
	/**
	 * type 0 or 1 selects the Min / Max or the Min / Max Small variant; result [0] is the LUT
	 * minimum and [1] the maximum.
	 */
	native int[] AutoMinMax(int type, int rect[]);
	/**
	 * Acquire, Acquire8 and AcquireRGB fill the given pixel array in place and return 0 on
	 * success; CaptureFrame picks one by image type.
	 */
	native int Acquire(short data[]);
	native int Acquire8(byte data[]);
	native int AcquireRGB(int data[]);
	native int StopCOC();
	native int ReleaseCamera();

	// Helper variables to communicate via threads
	public static PixelFly_ pco_globalhandle = null; //handle for macro use
	/**
	 * Used only as a lock and wait/notify monitor; its contents are never touched.
	 */
	public static Vector v = new Vector(); //monitor between macro thread and main loop
	/**
	 * Parsed in domacro before the handshake and read by case 'e' in the main loop.
	 */
	public static int iMacroValue = 0; //value from PCO_macroset
	/**
	 * domacro resets this to null and returns it to the macro; only case 'e' sets it, so the other
	 * commands return null.
	 */
	public static String sMakroMessage = null; //message to the macro
	public static boolean bMacroCall = false; //true if macro call recognized

	/**
	 * Entry point for recorded macro calls; it blocks the calling thread until the main loop has
	 * run the command.
	 */
	public static String PCO_macrocall(String command) //one type of macro call
	{
		if (pco_globalhandle != null) return pco_globalhandle.domacro(command, null);
		else return "PCO Plugin not running!\r\nPlease start the plugin first.";
	}
	
	/**
	 * Like PCO_macrocall but with a numeric argument, used for exposure; value must parse as an
	 * int.
	 */
	public static String PCO_macroset(String command, String value) //another type of macro call 
	{
		if (pco_globalhandle != null) return pco_globalhandle.domacro(command, value);
		else return "PCO Plugin not running!\r\nPlease start the plugin first.";
	}

	/**
	 * Holds one set of camera settings. The bin fields are choice indices (0 means 1, 1 means 2),
	 * and the LUT bounds span 0..4095.
	 */
	private class COC // for camera control
	{
		public int mode = 0;
		public int hbin = 0;
		public int vbin = 0;
		public int gain = 0;
		public int trig = 0;
		public int exposure = 33; //in ms
		public int x = 640;
		public int y = 480;
		public int imagetype = ImagePlus.GRAY8;
		public int red = 255;
		public int green = 255;
		public int blue = 255;
		public int minlut = 0;
		public int maxlut = 4095;
		public int igamma = 100; // 0.01 step size
		public int isaturation = 100; // 0.01 step size
		/**
		 * True when this set is the one last programmed into the camera; the main loop skips
		 * setupCOC when it is already true.
		 */
		public boolean active = false; // coc active / running

		public void setDefault() {
			mode = 0;
			hbin = 1;
			vbin = 1;
			gain = 0;
			trig = 0;
			exposure = 30;
			x = 640;
			y = 480;
			imagetype = ImagePlus.GRAY8;
			red = 255;
			green = 255;
			blue = 255;
			minlut = 0;
			maxlut = 4095;
			igamma = 100; // 0.01 / step
			isaturation = 100; // 0.01 / step
			active = false;
		}

		/**
		 * Copies every setting except active, so the target keeps its own programmed state.
		 */
		public void setTo(COC copycoc) {
			mode = copycoc.mode;
			hbin = copycoc.hbin;
			vbin = copycoc.vbin;
			gain = copycoc.gain;
			trig = copycoc.trig;
			exposure = copycoc.exposure;
			x = copycoc.x;
			y = copycoc.y;
			imagetype = copycoc.imagetype;
			red = copycoc.red;
			green = copycoc.green;
			blue = copycoc.blue;
			minlut = copycoc.minlut;
			maxlut = copycoc.maxlut;
			igamma = copycoc.igamma;
			isaturation = copycoc.isaturation;
		}

		/**
		 * Numeric Prefs come back as double, hence the casts. x and y are placeholders that run
		 * overwrites from the sensor size.
		 */
		public void loadPrefs() {
			mode = (int) (Prefs.get("pco.mode", 0));
			hbin = (int) (Prefs.get("pco.hbin", 0));
			vbin = (int) (Prefs.get("pco.vbin", 0));
			gain = (int) (Prefs.get("pco.gain", 0));
			trig = (int) (Prefs.get("pco.trig", 0));
			exposure = (int) (Prefs.get("pco.exposure", 10));
			imagetype = (int) (Prefs.get("pco.imagetype", ImagePlus.GRAY8));
			x = 1600;
			y = 1200;
			red = (int) (Prefs.get("pco.red", 255));
			green = (int) (Prefs.get("pco.green", 255));
			blue = (int) (Prefs.get("pco.blue", 255));
			minlut = (int) (Prefs.get("pco.minlut", 0));
			maxlut = (int) (Prefs.get("pco.maxlut", 4095));
			igamma = (int) (Prefs.get("pco.igamma", 100));
			isaturation = (int) (Prefs.get("pco.isaturation", 100));
		}
	}

	/**
	 * Builds numbered TIFF names; the constructor restores folder, prefix and path choice from
	 * Prefs and computes the first name.
	 */
	private class fileName {
		public String folder = "Default";
		public String prefix = "ACQ";
		public int imageNumber = 0;
		public String pathName = "";
		public String fileName = "";
		public String abspathName = "";
		public String absPath = "c:\\";
		public boolean autoSave = true;
		public boolean useabsPath = false;

		/**
		 * Builds both the relative and the absolute name and picks one by useabsPath. For example,
		 * folder Default, prefix ACQ and imageNumber 42 give Acquired\Default\ACQ00042.TIF,
		 * resolved against the process working directory. Numbers above 99999 print all their
		 * digits. It always returns 0.
		 */
		public int setPathName(String Folder, String Prefix) {
			DecimalFormat serialNum = new DecimalFormat("00000");
			pathName = "Acquired\\" + Folder + "\\" + Prefix + serialNum.format(imageNumber) + ".TIF";
			// absPath must end in a backslash; both dialogs append one when it is missing.
			abspathName = absPath + Prefix + serialNum.format(imageNumber) + ".TIF";
			if (useabsPath)
				fileName = abspathName;
			else
				fileName = pathName;
			return 0;
		}

		/**
		 * imageNumber is not stored, so numbering starts at 0 each session unless a dialog sets
		 * it.
		 */
		public int savefileName_Prefs() {
			Prefs.set("pco.folder", folder);
			Prefs.set("pco.prefix", prefix);
			Prefs.set("pco.abspath", absPath);
			Prefs.set("pco.useabspath", useabsPath);
			Prefs.set("pco.autosave", autoSave);
			return 0;
		}

		fileName() {
			folder = Prefs.get("pco.folder", "Default");
			prefix = Prefs.get("pco.prefix", "ACQ");
			absPath = Prefs.get("pco.abspath", "c:\\");
			useabsPath = Prefs.get("pco.useabspath", false);
			autoSave = Prefs.get("pco.autosave", true);
			setPathName(folder, prefix);
		}
	}

	/**
	 * Frame count and spacing in ms for timeLapse, read from Prefs at construction and saved on
	 * exit.
	 */
	private class sequentialCapture {
		public int number = (int) (Prefs.get("pco.number", 10));
		public int interval = (int) (Prefs.get("pco.interval", 1000));
	}

	/**
	 * startTime is set at construction and reset by timeStamping whenever the stopwatch is chosen.
	 */
	private class stopWatch {
		public boolean timeStamp = Prefs.get("pco.timeStamp", false);
		public int select = (int) (Prefs.get("pco.select", 0));
		public long startTime = System.currentTimeMillis();
		public long elapsedTime;

		public void resetStopWatch() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Draws text into the pixel data itself, so the stamp is part of any saved file. select 0
		 * writes the elapsed time as hh:mm:ss.cc, and any other value writes the wall clock.
		 * xstyle is a timestyle row: font size, then the x and y of the text position.
		 */
		public void stampTime(ImageProcessor ip, int[] xstyle) {
			DecimalFormat timeDisp = new DecimalFormat("00");
			int hour, min, sec, msec;
			String s;
			Font font = new Font("SansSerif", Font.PLAIN, xstyle[0]);
			ip.setFont(font);
			ip.setColor(4095);
			if (select == 0) {
				elapsedTime = System.currentTimeMillis() - startTime;
				sec = (int) (elapsedTime / 1000);
				// This holds hundredths of a second. Trace for 3723450 ms elapsed: sec 3723, msec
				// 372345 - 372300 = 45, min 62, then sec 3, hour 1, min 2, giving 01:02:03.45.
				msec = (int) (elapsedTime / 10) - 100 * sec;
				min = sec / 60;
				sec = sec - min * 60;
				hour = min / 60;
				min = min - hour * 60;
				s = timeDisp.format(hour) + ":" + timeDisp.format(min) + ":" + timeDisp.format(sec) + "." + timeDisp.format(msec);
			} else {
				GregorianCalendar calendar = new GregorianCalendar();
				// MONTH is zero-based in GregorianCalendar, hence the + 1; the parts are not
				// zero-padded.
				s = calendar.get(GregorianCalendar.YEAR) + "/" + (calendar.get(GregorianCalendar.MONTH) + 1) + "/" + calendar.get(GregorianCalendar.DATE) + "-"
				+ calendar.get(GregorianCalendar.HOUR_OF_DAY) + ":" + calendar.get(GregorianCalendar.MINUTE) + ":" + calendar.get(GregorianCalendar.SECOND);
			}
			ip.moveTo(xstyle[1], xstyle[2]);
			ip.drawString(s);
		}
	}

	/**
	 * Pairs a macro command name with the loop letter it triggers.
	 */
	private class macrocmd {
		public String sCommand;
		public char cSwitchChar;

		macrocmd(String cmd, char cs) {
			sCommand = cmd;
			cSwitchChar = cs;
		}
	}

	@SuppressWarnings({ "unused", "serial", "rawtypes" })
	public class MVector extends Vector {
		// Linear search for the first entry with this letter. mac is reset on each miss, so a full
		// miss returns null, which PutMacro ignores.
		String getcmd(char cs) {
			int i;
			macrocmd mac = null;
			for (i = 0; i < this.size(); i++) {
				mac = (macrocmd) this.get(i);
				if (cs == mac.cSwitchChar) break;
				mac = null;
			}
			if (mac != null) return mac.sCommand;
			return null;
		}

		// Reverse lookup by exact name; returns char 0 when the name is absent, which domacro
		// treats as an unknown command.
		char getsc(String cs) {
			int i;
			macrocmd mac = null;
			for (i = 0; i < this.size(); i++) {
				mac = (macrocmd) this.get(i);
				if (cs.compareTo(mac.sCommand) == 0) break;
				mac = null;
			}
			if (mac != null) return mac.cSwitchChar;
			return 0;
		}
	}

	/**
	 * One image plus its processor and canvas; the live view, each snap and each sequence get
	 * their own. live and windowFlag are cleared from other threads to stop the loops that poll
	 * them.
	 */
	public class capturePanel {
		public Rectangle rect;
		public ImageProcessor ip = null;
		public ImagePlus imp = null;
		public CustomCanvas cc = null;
		public boolean live = true; //cancellation loop
		public boolean killed = false;
		public boolean windowFlag = true;
		public boolean capture = false;
		/**
		 * Starts at -1 so the constructor's CheckType always allocates the first processor.
		 */
		private int imagetype = -1;
		private String stitle;

		capturePanel(int paneltype, int panelwidth, int panelheight, String Title) {
			rect = new Rectangle(0, 0, panelwidth, panelheight);
			stitle = Title;
			CheckType(paneltype);
		}

		/**
		 * Reallocates only on a type change, sized to rect; any type other than GRAY16 or
		 * COLOR_RGB becomes 8 bit. It also sets custwin's button states, and custwin is null while
		 * run builds the first panel, hence the checks. It returns the type now in force.
		 */
		public int CheckType(int extimagetype) {
			if (extimagetype != imagetype) // if the capture type is not the same as the previous
			{
				imagetype = extimagetype;
				switch (imagetype) {
					case ImagePlus.GRAY16: // 16 bit
						ip = new ShortProcessor(rect.width, rect.height);
						if (custwin != null) {
							custwin.EnableButton("buttonW", false);
							custwin.EnableButton("buttonM", false);
							custwin.EnableButton("buttonN", false);
						}
						break;
					case ImagePlus.COLOR_RGB: // rgb
						ip = new ColorProcessor(rect.width, rect.height);
						// only if color chip
						if (custwin != null && color == 1) {
							custwin.EnableButton("buttonW", true);
							custwin.EnableButton("buttonM", true);
							custwin.EnableButton("buttonN", true);
						}
						break;
					default: // 8 bit(0) or bad request
						ip = new ByteProcessor(rect.width, rect.height);
						if (custwin != null) {
							custwin.EnableButton("buttonW", false);
							custwin.EnableButton("buttonM", true);
							custwin.EnableButton("buttonN", true);
						}
						break;
				}
				if (imp == null)
					imp = new ImagePlus(stitle, ip);
				else
					imp.setProcessor(stitle, ip);
				// new canvas for the new processor
				cc = new CustomCanvas(imp);
			}
			return imagetype;
		}
	}

	/**
	 * Live-view window with the button column; each button only sets switchChar, and the main loop
	 * does the work.
	 */
	class CustomWindow extends ImageWindow implements ActionListener, WindowListener {
		private Button buttonY, buttonC, buttonL, buttonB, buttonG, buttonJ, buttonS, buttonT, buttonQ, buttonW, buttonM, buttonN;
		capturePanel cp;

		CustomWindow(capturePanel cp) {
			super(cp.imp, cp.cc);
			this.cp = cp;
			setLayout(new FlowLayout());
			addPanel();
		}

		/**
		 * Compares names with ==, so callers must pass exactly these string literals.
		 */
		public void EnableButton(String button, boolean benable) {
			if (button == "buttonW") buttonW.setEnabled(benable);
			if (button == "buttonM") buttonM.setEnabled(benable);
			if (button == "buttonN") buttonN.setEnabled(benable);
		}

		void addPanel() {
			Panel panel = new Panel();
			panel.setLayout(new GridLayout(12, 1, 0, 26));

			buttonQ = new Button("LiveView Setup");
			buttonQ.addActionListener(this);
			panel.add(buttonQ);

			buttonB = new Button("Capture Setup");
			buttonB.addActionListener(this);
			panel.add(buttonB);

			buttonL = new Button("Capture Image");
			buttonL.addActionListener(this);
			panel.add(buttonL);

			buttonG = new Button("Recording Control");
			buttonG.addActionListener(this);
			panel.add(buttonG);

			buttonS = new Button("Record Sequence");
			buttonS.addActionListener(this);
			panel.add(buttonS);

			buttonJ = new Button("TimeStamp Control");
			buttonJ.addActionListener(this);
			panel.add(buttonJ);

			buttonC = new Button("ImageSaving Option");
			buttonC.addActionListener(this);
			panel.add(buttonC);

			buttonW = new Button("WhiteBalance");
			buttonW.addActionListener(this);
			panel.add(buttonW);

			buttonM = new Button("Min / Max");
			buttonM.addActionListener(this);
			panel.add(buttonM);

			buttonN = new Button("Min / Max Small");
			buttonN.addActionListener(this);
			panel.add(buttonN);

			buttonT = new Button("Exit PixelFly");
			buttonT.addActionListener(this);
			panel.add(buttonT);

			add(panel);
			pack();
		}

		@Override
		public void windowClosing(WindowEvent e) {
			SayGoodBye();
		}

		/**
		 * Setting 'Q' ends the main loop, which then saves Prefs and releases the camera.
		 */
		@Override
		public boolean close() {
			SayGoodBye();
			super.close();
			return true;
		}

		/**
		 * Runs on the AWT event thread. A letter is first recorded as a macro call when
		 * macrocmdlist knows it (of the buttons, only l, m, n and w), then handed to the main
		 * loop. Exit skips both because localChar stays ' '.
		 */
		public void actionPerformed(ActionEvent e) {
			Object b = e.getSource();
			char localChar = ' ';

			if (b == buttonY) localChar = 'y';
			if (b == buttonC) localChar = 'c';
			if (b == buttonB) localChar = 'b';
			if (b == buttonJ) localChar = 'j';
			if (b == buttonG) localChar = 'g';
			if (b == buttonL) localChar = 'l';
			if (b == buttonS) localChar = 's';
			if (b == buttonQ) localChar = 'q';
			if (b == buttonW) localChar = 'w';
			if (b == buttonM) localChar = 'm';
			if (b == buttonN) localChar = 'n';
			if (b == buttonT) {
				SayGoodBye();
			}

			if (localChar != ' ') {
				PutMacro(macrocmdlist.getcmd(localChar)); // translate char to command and record it
				switchChar = localChar;
			}
		} // end of eventhandler
	}

	/**
	 * Shown during a sequence; its Break button and window closing only clear flags that timeLapse
	 * polls.
	 */
	class TimeLapseWindow extends ImageWindow implements ActionListener, WindowListener {
		private Button buttonU;
		capturePanel cp;

		TimeLapseWindow(capturePanel cp) {
			super(cp.imp, cp.cc);
			this.cp = cp;
			setLayout(new FlowLayout());
			addPanel();
		}

		void addPanel() {
			Panel panel = new Panel();
			panel.setLayout(new GridLayout(1, 1, 0, 30));
			buttonU = new Button("Break");
			buttonU.addActionListener(this);
			panel.add(buttonU);
			add(panel);
			pack();
		}

		/**
		 * windowFlag here is the panel's flag tested by the timeLapse loop, so closing the window
		 * ends this recording only.
		 */
		public void windowClosing(WindowEvent e) {
			cp.live = false;
			cp.windowFlag = false;
		}

		public void actionPerformed(ActionEvent e) {
			Object b = e.getSource();
			// Break takes effect after the frame being saved, since timeLapse checks live once per
			// cycle.
			if (b == buttonU) {
				cp.live = false;
			}
		}
	}

	/**
	 * Canvas that turns each finished ROI drag into the region for white balance and min/max.
	 */
	class CustomCanvas extends ImageCanvas {

		private static final long serialVersionUID = 1L;

		CustomCanvas(ImagePlus imp) {
			super(imp);
		}

		/**
		 * No ROI, or one narrower or shorter than 50 pixels (e.g. 40 x 200), falls back to the
		 * whole sensor; otherwise the ROI's bounding rectangle is used as is.
		 */
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			Roi roi = imp.getRoi();
			if (roi == null) {// No ROI created, use all ccd chip
				whiteRect.x = 0;
				whiteRect.y = 0;
				whiteRect.width = ccdwidth;
				whiteRect.height = ccdheight;
			} else {
				Rectangle testrect = roi.getBoundingRect();
				if (testrect.width < 50 || testrect.height < 50) {
					// ROI too small, use whole ccd chip
					testrect.x = 0;
					testrect.y = 0;
					testrect.width = ccdwidth;
					testrect.height = ccdheight;
				}
				whiteRect = testrect;
			}
		}

		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
		}
	}

	/**
	 * Runs on the macro's thread and hands one command to the main loop in two waits on v. It
	 * returns the loop's message, or a not-found text when getsc returns 0.
	 */
	public String domacro(String command, String value) {
		char comm;
		// A non-numeric value makes parseInt throw before any handshake, leaving the main loop
		// untouched.
		if (value != null) iMacroValue = Integer.parseInt(value);
		comm = macrocmdlist.getsc(command);
		if (comm != 0) {
			synchronized (v) // wait for main thread only
			{
				bMacroCall = true;
				try {
					// The first wait ends when the main loop, idle with switchChar ' ', sees
					// bMacroCall and notifies.
					v.wait(); //wait for recognizing the call by the main loop
				} catch (InterruptedException e) {}
				sMakroMessage = null;
				// Set while holding v, with the main loop parked in its own wait on v; the loop
				// reads the letter on its next pass.
				switchChar = comm;
				v.notify(); //activate main loop
				try {
					// The second wait ends when the command's case calls ReleaseMacro.
					v.wait(); //wait for the return
				} catch (InterruptedException e) {}
			}
			return sMakroMessage;
		} else {
			return "PixelFly_.java: Macrocommand not found: " + command;
		}
	}

	/**
	 * Initializes the camera, then polls switchChar until 'Q'. Each failing native call reports
	 * its code, releases the camera and returns. The cleanup after the loop runs only on the 'Q'
	 * exit.
	 */
	public void run(String arg) {
		if (pco_globalhandle != null) { // assure that no two ways of access exists to the camera
			IJ.selectWindow(pco_globalhandle.livepanel.stitle);
			return;
		}
		boolean bMacroRunning = false;
		int retcode = 0;
		long systemtime, systemtimewait, systemtimeout;
		String szpathName = IJ.getDirectory("startup");
		szpathName += "Acquired";
		szAcquirePath = szpathName;
		// mkdir returns true only when it creates the folder, so the message appears only on a
		// start where both folders are new.
		boolean success1 = (new File(szpathName)).mkdir();
		szpathName += "\\Default";
		boolean success2 = (new File(szpathName)).mkdir();
		if (success1 & success2) {
			IJ.showMessage("Created the directories \"Acquired\" and \n" + "\"Acquired/Default\". All Images will be placed there.");
		}

		// Start the camera hardware
		IJ.register(PixelFly_.class); // avoid loading this 2 times
		// feature[0] is checked before the sensor size is read; a nonzero result returns without
		// another native call.
		feature = InitCamera();
		retcode = feature[0];
		if (retcode != 0) {
			if (retcode == -0x38) {
				IJ.error("one of the supporting dlls missing from system directory: pccam.dll code:" + retcode + "\n" + "PixelFly_16bit exits");
			} else if (retcode < 0) {
				IJ.error("Initialzation error, check the connection. code:" + retcode + "\n" + "PixelFly_16bit exits");
			} else if (retcode > 10) {
				IJ.error("Camera type not supported yet. please contact acme support code:" + retcode + "\n" + "PixelFly_16bit exits");
			}
			return;
		}

		// Hardware Detected, set defaults
		defaultcoc.setDefault();
		livecoc.loadPrefs(); // set to liveview coc
		// Live view always runs unbinned.
		livecoc.hbin = 0;
		livecoc.vbin = 0;
		captcoc.loadPrefs(); // capture starts at full frame
		ccdwidth = feature[1];
		ccdheight = feature[2];
		color = feature[3];
		// Binning halves the capture size; e.g. a 1392 x 1024 sensor with hbin 1 and vbin 0 gives
		// 696 x 1024.
		if (captcoc.hbin > 0) captcoc.x = ccdwidth / 2;
		else captcoc.x = ccdwidth;
		if (captcoc.vbin > 0) captcoc.y = ccdheight / 2;
		else captcoc.y = ccdheight;
		livecoc.x = ccdwidth;
		livecoc.y = ccdheight;
		
		whiteRect = new Rectangle();
		whiteRect.x = 0;
		whiteRect.y = 0;
		whiteRect.width = livecoc.x;
		whiteRect.height = livecoc.y;

		// Only these four widths are accepted; camptr then indexes camtype and timestyle.
		switch (ccdwidth) {
			case 640:
				camptr = 0;
				break; // VGA
			case 1280:
				camptr = 1;
				break; // SVGA
			case 1360:
				camptr = 2;
				break; // UV HiRes
			case 1392:
				camptr = 3;
				break; // QE
			default:
				IJ.error("Camera type not supported yet. please contact acme support code:" + retcode + "\n" + "PixelFly_16bit exits");
				ReleaseCamera();
				return;
		}

		// The live panel starts in the capture image type read from Prefs.
		imagetype = captcoc.imagetype; // ImageJ image type
		livepanel = new capturePanel(imagetype, ccdwidth, ccdheight, "PCO PixelFly " + camtype[camptr] + " full view panel");
		livepanel.imp.show();
		// custwin was still null while the panel was built, so the button states are set here
		// rather than in CheckType.
		custwin = new CustomWindow(livepanel); // window with the control buttons

		if (imagetype == ImagePlus.COLOR_RGB && color == 1) custwin.EnableButton("buttonW", true);
		else custwin.EnableButton("buttonW", false);
		if (imagetype == ImagePlus.GRAY16) {
			custwin.EnableButton("buttonM", false);
			custwin.EnableButton("buttonN", false);
		} else {
			custwin.EnableButton("buttonM", true);
			custwin.EnableButton("buttonN", true);
		}

		// set up the camera with the live settings
		retcode = setupCOC(livecoc);
		if (retcode != 0) {
			IJ.error("Error with setupCOC code: " + Integer.toHexString(retcode));
			ReleaseCamera();
			return;
		}

		retcode = RunCOCAsVIDEO();
		if (retcode != 0) {
			IJ.error("Error with RunCoc code: " + Integer.toHexString(retcode));
			ReleaseCamera();
			return;
		}
		// These are added before pco_globalhandle is published, so a macro lookup finds the full
		// list.
		macrocmdlist.add(new macrocmd("acquire", 'l')); //capture a single image
		macrocmdlist.add(new macrocmd("minmax", 'm')); //min / max lut from the roi
		macrocmdlist.add(new macrocmd("minmaxsmall", 'n')); //min / max lut, small variant
		macrocmdlist.add(new macrocmd("whitebalance", 'w')); //calculate the white balance of the image
		macrocmdlist.add(new macrocmd("exposure", 'e')); //set the capture exposure time
		pco_globalhandle = this; // allow macrocalls from the main thread
		// A macro run counts as finished 2.5 s after its last call; until then live view is not
		// restarted after a snap or sequence.
		systemtimeout = 2500; //macro timeout in ms
		systemtimewait = -1;
		livecoc.active = true;
		switchChar = ' '; //initial command
		livepanel.live = true;
		// Reused by m, n and w as the x, y, width and height of whiteRect.
		int roi[] = new int[4]; // window rect for whitebalancing / min /max

		// Main Loop - Wait for Command
		while (switchChar != 'Q') {
			systemtime = System.currentTimeMillis(); // check for timeout

			// Restores live view once no macro call has come for systemtimeout ms, so a macro can
			// take several snaps without live frames in between.
			if (bMacroRunning && (systemtime > systemtimewait) && switchChar == ' ') {
				switchChar = 'u'; // unfreeze the non-blocking wait
				systemtimewait = -1;
				bMacroRunning = false;
			}

			switch (switchChar) //switch through commands
			{
				case 'b': //capture setup
					switchChar = ' ';
					// Cancel leaves captcoc as is; OK marks it unprogrammed so the next snap or
					// sequence sends it.
					if (inputCaptureCOC()) captcoc.active = false;
					break;

				case 'c': // file naming dialog
					switchChar = ' ';
					saveSetup(szAcquirePath); //root path of saving directory
					break;

				case 'e':
					switchChar = ' ';

					// An exposure of 0 or below becomes 8 ms and the macro gets a warning; e.g.
					// PCO_macroset("exposure", "0") stores 8.
					if (iMacroValue <= 0) {
						sMakroMessage = "PixelFly_.java: Exposure must not be 0!";
						iMacroValue = 8;
					}
					// Only stored here; clearing captcoc.active makes the next snap send it.
					captcoc.exposure = iMacroValue;
					captcoc.active = false;
					ReleaseMacro();
					break;

				case 'g': // Recording Control
					switchChar = ' ';
					seqSetup(); //sequence capture dialog
					break;

				case 'j': // stopwatch timer dialog
					switchChar = ' ';
					timeStamping(sw);
					break;

				// The capture settings are programmed only when not already active, and then each
				// snap restarts recording. With an external trigger, a second RunCOCAsVIDEO arms
				// the wait for it.
				case 'l': //acquire single image with capture setup
					switchChar = ' ';
					// This stops live frames in the default branch until case 'u' restores them.
					livepanel.live = false;
					if (!captcoc.active) {
						retcode = setupCOC(captcoc);
						if (retcode != 0) {
							IJ.error("Error with setupCOC code: " + Integer.toHexString(retcode));
							ReleaseMacro();
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						livecoc.active = false;
						captcoc.active = true;
					}
					retcode = RunCOCAsVIDEO(); // for capture, starts each record process
					if (retcode != 0) {
						IJ.error("Error with RunCoc code: " + Integer.toHexString(retcode));
						ReleaseMacro();
						pco_globalhandle = null;
						ReleaseCamera();
						return;
					}
					if (captcoc.trig != 0) // wait for trigger in case of external
					{
						retcode = RunCOCAsVIDEO();
						if (retcode != 0) {
							IJ.error("Error with RunCoc code: " + Integer.toHexString(retcode));
							ReleaseMacro();
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						IJ.showStatus("Waiting for trigger ......");
					}
					takeAPicture();
					// Answers a waiting macro; with no thread waiting, the notify has no effect.
					ReleaseMacro();
					if (!bMacroRunning) {
						// takeAPicture sets 'g' when autosave fails. seqSetup's dialog then lets
						// the folder be changed before 'u' resumes live view.
						if (switchChar == 'g') seqSetup(); // the save failed: let the path be changed first
						switchChar = 'u';
					}
					break;

				// relatedposition picks the variant passed to AutoMinMax; the result is stored in
				// both setups.
				case 'm': //Min /Max Regulation liveview
					switchChar = ' ';
					int relatedposition = 0;
					int retvalm[];
					roi[0] = whiteRect.x;
					roi[1] = whiteRect.y;
					roi[2] = whiteRect.width;
					roi[3] = whiteRect.height;
					retvalm = AutoMinMax(relatedposition, roi);
					livecoc.minlut = retvalm[0];
					livecoc.maxlut = retvalm[1];
					captcoc.minlut = retvalm[0];
					captcoc.maxlut = retvalm[1];
					ReleaseMacro();
					break;

				case 'n': //Min /Max Regulation liveview (small)
					switchChar = ' ';
					relatedposition = 1;
					roi[0] = whiteRect.x;
					roi[1] = whiteRect.y;
					roi[2] = whiteRect.width;
					roi[3] = whiteRect.height;
					retvalm = AutoMinMax(relatedposition, roi);
					livecoc.minlut = retvalm[0];
					livecoc.maxlut = retvalm[1];
					captcoc.minlut = retvalm[0];
					captcoc.maxlut = retvalm[1];
					ReleaseMacro();
					break;

				case 'q': //liveview setup trigger
					switchChar = ' ';
					// New settings are sent at once only while live view runs; otherwise they stay
					// in livecoc until case 'u' sends them.
					if (inputLiveCOC() && livepanel.live) {
						retcode = setupCOC(livecoc);
						if (retcode != 0) {
							IJ.error("Error with setupCOC code: " + Integer.toHexString(retcode));
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						retcode = RunCOCAsVIDEO(); //restart the recorder after setup
						if (retcode != 0) {
							IJ.error("Error with RunCoc code:" + retcode);
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						livecoc.active = true;
						captcoc.active = false;
					}
					break;
					
				case 's': //Start Sequence with Capture Settings
					switchChar = ' ';
					if (!captcoc.active) {
						retcode = setupCOC(captcoc);
						if (retcode != 0) {
							IJ.error("Error with setupCOC code: " + Integer.toHexString(retcode));
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						retcode = RunCOCAsVIDEO(); // for capture, starts each record process
						if (retcode != 0) {
							IJ.error("Error with RunCoc code: " + Integer.toHexString(retcode));
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						livepanel.live = false;
						captcoc.active = true;
						livecoc.active = false;
					}
					// With no macro running, 'u' returns to live view afterwards.
					timeLapse(); //record the sequence
					if (!bMacroRunning) {
						switchChar = 'u';
					}
					break;

				case 'u': //Unfreeze - take last settings of setup
					switchChar = ' ';
					// Reprograms only when the camera holds other settings or live capture is
					// stopped.
					if (!livecoc.active || !livepanel.live) {
						retcode = setupCOC(livecoc);
						if (retcode != 0) {
							IJ.error("Error with setupCOC code: " + Integer.toHexString(retcode));
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						retcode = RunCOCAsVIDEO(); //restart the recorder after setup
						if (retcode != 0) {
							IJ.error("Error with RunCoc code:" + retcode);
							pco_globalhandle = null;
							ReleaseCamera();
							return;
						}
						livepanel.live = true;
						livecoc.active = true;
						captcoc.active = false;
					}
					break;

				case 'w': //WhiteBalance button
					switchChar = ' ';
					int retvalw[];
					roi[0] = whiteRect.x;
					roi[1] = whiteRect.y;
					roi[2] = whiteRect.width;
					roi[3] = whiteRect.height;
					retvalw = WhiteBalance(roi);
					// The gains are copied into both setups even when the status reports failure.
					if (retvalw[3] != 0) IJ.error ("Whitebalance failed (ROI to small or low light)");
					livecoc.red = retvalw[0];
					livecoc.green = retvalw[1];
					livecoc.blue = retvalw[2];
					captcoc.red = retvalw[0];
					captcoc.green = retvalw[1];
					captcoc.blue = retvalw[2];
					ReleaseMacro();
					break;

				default: //no button or macro command found
					// With no command pending, each pass captures one live frame; a failure ends
					// the loop through 'Q'.
					if (livepanel.live)
						if (!CaptureFrame(livepanel, sw.timeStamp)) {
							IJ.error("Can not get image for Liveview: " + Integer.toHexString(retcode));
							switchChar = 'Q';
						}
					break;
			} //end switch
			
			// process macro commands if available, switch char while macro calls
			synchronized (v) {
				if (bMacroCall && switchChar == ' ') {
					ReleaseMacro(); //macro command recognized set command ID to handler
					try {
						// Waits while the macro thread stores its letter in switchChar;
						// bMacroRunning and the timeout start from here.
						v.wait(); //activate the handler
					} catch (InterruptedException e) {}
					bMacroCall = false;
					bMacroRunning = true;
					systemtimewait = systemtime + systemtimeout;
				}
			}
		} // end of while

		//cleanup all open ends (interrupt by user)
		pco_globalhandle = null; //no further entrance for macro calls
		// Most values saved come from captcoc; the image type comes from livecoc, and loadPrefs
		// reads it back into both setups.
		Prefs.set("pco.autofit", autofit);
		Prefs.set("pco.explock", explock);
		Prefs.set("pco.lutlock", lutlock);
		Prefs.set("pco.viewsinglesnap", bviewsinglesnap);
		Prefs.set("pco.mode", captcoc.mode);
		Prefs.set("pco.hbin", captcoc.hbin);
		Prefs.set("pco.vbin", captcoc.vbin);
		Prefs.set("pco.gain", captcoc.gain);
		Prefs.set("pco.trig", captcoc.trig);
		Prefs.set("pco.exposure", captcoc.exposure);
		Prefs.set("pco.imagetype", livecoc.imagetype);
		Prefs.set("pco.number", sq.number);
		Prefs.set("pco.interval", sq.interval);
		Prefs.set("pco.timeStamp", sw.timeStamp);
		Prefs.set("pco.select", sw.select);
		Prefs.set("pco.red", captcoc.red);
		Prefs.set("pco.green", captcoc.green);
		Prefs.set("pco.blue", captcoc.blue);
		Prefs.set("pco.minlut", captcoc.minlut);
		Prefs.set("pco.maxlut", captcoc.maxlut);
		Prefs.set("pco.igamma", captcoc.igamma);
		Prefs.set("pco.isaturation", captcoc.isaturation);
		Prefs.savePreferences();
		// If the release fails, the method returns and the live window stays open.
		retcode = ReleaseCamera();
		if (retcode != 0) {
			IJ.error("Can not release camera: " + Integer.toHexString(retcode));
			return;
		}
		livecoc.active = false;
		captcoc.active = false;
		// changes is cleared so closing does not prompt to save the live image.
		livepanel.imp.changes = false;
		livepanel.imp.close();
	}

	/**
	 * Records a call to PCO_macrocall with the command name; a null command, for letters without a
	 * macro name, records nothing.
	 */
	public void PutMacro(String command) {
		if (command != null) Recorder.record("call", "PixelFly_.PCO_macrocall", command);
	}

	/**
	 * Wakes one thread waiting on v, which is the macro caller waiting for its result.
	 */
	public void ReleaseMacro() {
		synchronized (v) {
			v.notify();
		}
	}

	/**
	 * Clears the run flags and sets 'Q'; the main loop does the actual camera release.
	 */
	public int SayGoodBye() {
		livepanel.live = false;
		livecoc.active = false;
		captcoc.active = false;
		switchChar = 'Q';
		return 0;
	}

	/**
	 * Clamps into 0..255; e.g. 300 gives 255 and -5 gives 0.
	 */
	public int Check255(int icheck) {
		if (icheck > 255) icheck = 255;
		if (icheck < 0) icheck = 0;
		return icheck;
	}

	/**
	 * Clamps one LUT bound and keeps max above min. Callers fix min first using the old max, then
	 * max using the new min: min 3000 with max 2000 gives min 1999, and max then stays 2000.
	 */
	public int CheckLut(int imin, int imax, boolean bretmax) {
		if (imin < 0) imin = 0;
		if (imin > 4094) imin = 4094;
		if (imax > 4095) imax = 4095;
		if (imax < 1) imax = 1;
		if (bretmax) {
			if (imax <= imin) imax = imin + 1;
			return imax;
		} // set max
		else {
			if (imin >= imax) imin = imax - 1;
			return imin;
		}
	}

	/**
	 * Reads the results in the order the fields were added. The auto save checkbox exists only
	 * when single snaps are shown, so its read is conditional too.
	 */
	public boolean saveSetup(String szpathName) {
		GenericDialog tgd = new GenericDialog("Save Files As", IJ.getInstance());
		tgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
		tgd.addCheckbox("Use absolute path:", fn.useabsPath);
		tgd.addStringField("Absolute folder path:", fn.absPath);
		tgd.addStringField("File Prefix:", fn.prefix);
		tgd.addNumericField("Serial #:", fn.imageNumber, 0);
		if (!bviewsinglesnap) {
			fn.autoSave = true; //autosave the files
			tgd.addMessage("Auto Save Single Capture enabled:\r\n" + "see capture setup / view single image");
		} else tgd.addCheckbox("Auto Save (for Single Capture):", fn.autoSave);
		tgd.showDialog();
		if (tgd.wasCanceled()) return false;
		fn.folder = tgd.getNextString();
		fn.useabsPath = tgd.getNextBoolean();
		fn.absPath = tgd.getNextString();
		fn.prefix = tgd.getNextString();
		fn.imageNumber = (int) tgd.getNextNumber();
		if (bviewsinglesnap) fn.autoSave = tgd.getNextBoolean();
		szpathName += "\\";
		szpathName += fn.folder;
		(new File(szpathName)).mkdir(); // create directory if not exists
		// The trailing backslash lets setPathName append the file name directly.
		if (!fn.absPath.endsWith("\\")) fn.absPath += '\\';
		fn.setPathName(fn.folder, fn.prefix); // remember the folder and prefix for capture
		// imageNumber itself is not written to Prefs.
		fn.savefileName_Prefs();
		return true;
	}

	/**
	 * Same naming fields as saveSetup plus frame count and interval; the folder is created under
	 * szAcquirePath.
	 */
	public boolean seqSetup() {
		GenericDialog jgd = new GenericDialog("Sequential Capture Condition", IJ.getInstance());
		jgd.addNumericField("Number of Frames:", sq.number, 0);
		jgd.addNumericField("Interval in ms(>Exposure+150 for full area):", sq.interval, 0);
		jgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
		jgd.addCheckbox("Use absolute path:", fn.useabsPath);
		jgd.addStringField("Absolute folder path:", fn.absPath);
		jgd.addStringField("File Prefix:", fn.prefix);
		jgd.addNumericField("Serial #:", fn.imageNumber, 0);
		jgd.showDialog();
		if (jgd.wasCanceled()) return false;
		sq.number = (int) jgd.getNextNumber();
		sq.interval = (int) jgd.getNextNumber();
		fn.folder = jgd.getNextString();
		fn.useabsPath = jgd.getNextBoolean();
		fn.absPath = jgd.getNextString();
		fn.prefix = jgd.getNextString();
		fn.imageNumber = (int) jgd.getNextNumber();
		(new File(szAcquirePath + "\\" + fn.folder)).mkdir(); // create directory if not exists
		if (!fn.absPath.endsWith("\\")) fn.absPath += '\\';
		fn.setPathName(fn.folder, fn.prefix); // remember the folder and prefix of the next capture seq
		fn.savefileName_Prefs();
		return true;
	}

	/**
	 * Reads must mirror the add order for each image type. GRAY8 falls through to add the auto fit
	 * checkbox, and its read branch reads that checkbox last. Gamma and saturation are shared by
	 * both setups.
	 */
	public boolean inputLiveCOC() {
		GenericDialog bgd = new GenericDialog("Camera Control for LiveView", IJ.getInstance());
		bgd.addNumericField("Exposure:", livecoc.exposure, 0);
		bgd.addChoice("Digital Gain:", gitems, gitems[livecoc.gain]);
		bgd.addCheckbox("Lock exposure time for Capture Setup", explock);
		bgd.addMessage("--Lookup Table Management--");
		switch (livecoc.imagetype) {
			case ImagePlus.GRAY8: // 8 bit
				bgd.addSlider("Minimum lut value:", 0, 4095, livecoc.minlut);
				bgd.addSlider("Maximum lut value:", 0, 4095, livecoc.maxlut);
				bgd.addCheckbox("Lock This LUT for Capture", lutlock);
				bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
				// falls through: the auto fit checkbox is shown for 8 bit too
			case ImagePlus.GRAY16: //16 bit
				bgd.addCheckbox("Display Auto Fit", autofit);
				break;
			case ImagePlus.COLOR_RGB: // RGB
				bgd.addSlider("Minimum lut value:", 0, 4095, livecoc.minlut);
				bgd.addSlider("Maximum lut value:", 0, 4095, livecoc.maxlut);
				bgd.addSlider("Color saturation", 0, 500, captcoc.isaturation);
				bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
				break;
		}
		bgd.showDialog();

		// Process Results From Dialog box 
		if (bgd.wasCanceled()) return false;
		livecoc.exposure = (int) bgd.getNextNumber();
		livecoc.gain = bgd.getNextChoiceIndex();
		explock = bgd.getNextBoolean();
		// With explock set, the capture exposure follows the live value.
		if (explock) captcoc.exposure = livecoc.exposure;
		switch (livecoc.imagetype) {
			case ImagePlus.GRAY8:
				livecoc.minlut = (int) bgd.getNextNumber();
				livecoc.maxlut = (int) bgd.getNextNumber();
				livecoc.minlut = CheckLut(livecoc.minlut, livecoc.maxlut, false);
				livecoc.maxlut = CheckLut(livecoc.minlut, livecoc.maxlut, true);
				lutlock = bgd.getNextBoolean();
				if (lutlock) {
					captcoc.minlut = livecoc.minlut;
					captcoc.maxlut = livecoc.maxlut;
				}
				captcoc.igamma = (int) bgd.getNextNumber();
				livecoc.igamma = captcoc.igamma;
				autofit = bgd.getNextBoolean();
				break;
			case ImagePlus.GRAY16:
				autofit = bgd.getNextBoolean();
				break;
			case ImagePlus.COLOR_RGB:
				livecoc.minlut = (int) bgd.getNextNumber();
				livecoc.maxlut = (int) bgd.getNextNumber();
				livecoc.minlut = CheckLut(livecoc.minlut, livecoc.maxlut, false);
				livecoc.maxlut = CheckLut(livecoc.minlut, livecoc.maxlut, true);
				captcoc.isaturation = (int) bgd.getNextNumber();
				livecoc.isaturation = captcoc.isaturation;
				captcoc.igamma = (int) bgd.getNextNumber();
				livecoc.igamma = captcoc.igamma;
				break;
		}
		// Marks captcoc as not programmed, so the next snap or sequence resends it.
		captcoc.active = false;
		livecoc.active = true;
		return true;
	} // end of inputLiveCOC

	/**
	 * Edits captcoc; the choice indices are stored directly as mode, trig, hbin and vbin.
	 */
	public boolean inputCaptureCOC() {
		GenericDialog bgd = new GenericDialog("Camera Control for Single Capture and Recording", IJ.getInstance());
		bgd.addChoice("Operating mode:", opitems, opitems[captcoc.mode]);
		bgd.addChoice("Trigger mode:", trigitems, trigitems[captcoc.trig]);
		bgd.addChoice("Horizontal Bin:", hitems, hitems[captcoc.hbin]);
		if (camptr == 0) // VGA camera
		{
			bgd.addChoice("Vertical Bin:", vitems, vgaitems[captcoc.vbin]);
		} else bgd.addChoice("Vertical Bin:", vitems, vitems[captcoc.vbin]);
		bgd.addNumericField("Exposure:", captcoc.exposure, 0);
		bgd.addChoice("Digital Gain:", gitems, gitems[captcoc.gain]);
		bgd.addMessage("--Lookup Table Management--");
		switch (captcoc.imagetype) {
			case ImagePlus.GRAY8: // 8 bit
				bgd.addSlider("Minimum lut value:", 0, 4095, captcoc.minlut);
				bgd.addSlider("Maximum lut value:", 0, 4095, captcoc.maxlut);
				bgd.addCheckbox("Lock This LUT for Capture", lutlock);
				bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
				// falls through: the auto fit checkbox is shown for 8 bit too
			case ImagePlus.GRAY16:
				bgd.addCheckbox("Display Auto Fit", autofit);
				break;
			case ImagePlus.COLOR_RGB: // RGB
				bgd.addSlider("Minimum lut value:", 0, 4095, captcoc.minlut);
				bgd.addSlider("Maximum lut value:", 0, 4095, captcoc.maxlut);
				bgd.addSlider("Color saturation", 0, 500, captcoc.isaturation);
				bgd.addSlider("Gamma correction", 0, 500, captcoc.igamma);
				break;
		}
		bgd.addCheckbox("View single snap image", bviewsinglesnap);
		bgd.showDialog();

		// Process Results From Dialog box
		if (bgd.wasCanceled()) return false;
		captcoc.mode = bgd.getNextChoiceIndex();
		captcoc.trig = bgd.getNextChoiceIndex();
		captcoc.hbin = bgd.getNextChoiceIndex();
		captcoc.vbin = bgd.getNextChoiceIndex();
		captcoc.exposure = (int) bgd.getNextNumber();
		// Records the new exposure as a PCO_macroset call, so a recorded macro replays it.
		Recorder.record("call", "PixelFly_.PCO_macroset", "exposure", String.valueOf(captcoc.exposure)); // record exposure for macros
		captcoc.gain = bgd.getNextChoiceIndex();

		// The binned size is recomputed here as in run.
		if (captcoc.hbin > 0) captcoc.x = ccdwidth / 2;
		else captcoc.x = ccdwidth;
		if (captcoc.vbin > 0) captcoc.y = ccdheight / 2;
		else captcoc.y = ccdheight;
		switch (captcoc.imagetype) {
			case ImagePlus.GRAY8: // 8 bit
				captcoc.minlut = (int) bgd.getNextNumber();
				captcoc.maxlut = (int) bgd.getNextNumber();
				captcoc.minlut = CheckLut(captcoc.minlut, captcoc.maxlut, false);
				captcoc.maxlut = CheckLut(captcoc.minlut, captcoc.maxlut, true);
				lutlock = bgd.getNextBoolean();
				if (lutlock) {
					// copy lut to live setup
					livecoc.minlut = captcoc.minlut;
					livecoc.maxlut = captcoc.maxlut;
				}
				captcoc.igamma = (int) bgd.getNextNumber();
				livecoc.igamma = captcoc.igamma;
				autofit = bgd.getNextBoolean();
				break;
			case ImagePlus.GRAY16:
				autofit = bgd.getNextBoolean();
				break;
			case ImagePlus.COLOR_RGB: //RGB
				captcoc.minlut = (int) bgd.getNextNumber();
				captcoc.maxlut = (int) bgd.getNextNumber();
				captcoc.minlut = CheckLut(captcoc.minlut, captcoc.maxlut, false);
				captcoc.maxlut = CheckLut(captcoc.minlut, captcoc.maxlut, true);
				captcoc.isaturation = (int) bgd.getNextNumber();
				livecoc.isaturation = captcoc.isaturation;
				captcoc.igamma = (int) bgd.getNextNumber();
				livecoc.igamma = captcoc.igamma;
				break;
		}
		bviewsinglesnap = bgd.getNextBoolean();
		// A snap that is not shown is always saved.
		if (!bviewsinglesnap) fn.autoSave = true;
		return true;
	} // end of inputCaptureCOC

	/**
	 * Cancel keeps the old settings and the running stopwatch.
	 */
	public void timeStamping(stopWatch sw) {
		GenericDialog bgd = new GenericDialog("Time Stamp Setup", IJ.getInstance());
		bgd.addCheckbox("Apply Time Stamp", sw.timeStamp);
		bgd.addChoice("Choice of Timing:", titems, titems[sw.select]);
		bgd.addMessage("------OK resets StopWatch timer each time--------");
		bgd.showDialog();
		// Process Results From Dialog box
		if (bgd.wasCanceled()) return;
		sw.timeStamp = bgd.getNextBoolean();
		sw.select = bgd.getNextChoiceIndex();
		if (sw.select == 0) // Reset the timer only instead of CalendarTimer to re-start the measurement
		{
			sw.resetStopWatch();
		}
	}

	//Time Lapse Recording, started with the 'Record Sequence' button
	public void timeLapse() {
		// Captures, saves and waits once per cycle while the window is open and count is at most
		// sq.number. captcoc must already be programmed, which case 's' does.
		long nextTime, time;
		capturePanel tp;
		int count = 0;

		tp = new capturePanel(imagetype, captcoc.x, captcoc.y, "Recording: " + fn.prefix);
		tp.capture = true; //sequential capture
		tp.imp.show(); // display the camera image.
		new TimeLapseWindow(tp);
		// In the mode above 0 (Async), the camera is rearmed before the first frame and after each
		// wait.
		if (captcoc.mode > 0) {
			retcode = RunCOCAsVIDEO(); // get present COC ready (Async mode)
			if (retcode != 0) {
				IJ.error("Error with RunCoc code:" + retcode);
				return;
			}
		}
		//Start the recording loop
		while (tp.windowFlag && count < sq.number + 1 && CaptureFrame(tp, sw.timeStamp)) {
			// time the next cycle
			time = System.currentTimeMillis();
			// The deadline counts from this capture, so saving time uses it up; e.g. an interval
			// of 1000 ms and a save taking 300 ms leave a 700 ms wait.
			nextTime = time + sq.interval; // time of next frame
			try {
				autoSaveImage(tp.imp, fn); // save image preset parameter
				tp.imp.setTitle("Recording:" + fn.fileName);
			} catch (Exception e) {
				switchChar = 'g';
				tp.live = false;
				IJ.showMessage("Cannot Save the Image on Disk");
				return;
			}
			IJ.showStatus(count + "/" + sq.number + " Captured");
			time = System.currentTimeMillis();
			// Break is honored only here, after the current frame is saved.
			if (!tp.live) {
				IJ.showMessage("Sequence terminated by user, " + count + " images recorded");
				break;
			}
			if (time < nextTime) {
				IJ.wait((int) (nextTime - time));
				nextTime += sq.interval;
				count++;
			} else {
				// If the save ran past the deadline, the run stops instead of drifting.
				IJ.error("Interval is too short to follow!" + (time - nextTime) + ", " + count + " images recorded");
				break;
			}
			if (captcoc.mode > 0) {
				retcode = RunCOCAsVIDEO(); // get present COC ready (Async mode)
				if (retcode != 0) {
					IJ.error("Error with RunCoc code:" + retcode);
					return;
				}
			}
		}
		// The complete message needs count to reach sq.number; Break or a too-short interval skips
		// it.
		if (count >= sq.number) IJ.showMessage("TimeLapse Complete");
		tp.imp.hide(); // hide the image window 
	}

	/**
	 * Captures one frame into a new panel sized to captcoc.x and captcoc.y, shows it if asked, and
	 * autosaves it. It returns false after reporting an error; a failed save still returns true
	 * but leaves 'g' in switchChar.
	 */
	public boolean takeAPicture() {

		int takeimagetype = livecoc.imagetype;
		boolean bsuccess;
		// if bins set 8 bit only
		if ((captcoc.vbin > 0 || captcoc.hbin > 0) && livecoc.imagetype == ImagePlus.COLOR_RGB && color == 1) {
			takeimagetype = ImagePlus.GRAY8;
		}
		capturePanel ap = new capturePanel(takeimagetype, captcoc.x, captcoc.y, "Acquired");
		ap.capture = true; // set capture panel mode
		try {
			if (captcoc.mode > 0) { // async mode needs a new start
				retcode = RunCOCAsVIDEO();
				if (retcode != 0) {
					IJ.error("Error with RunCoc code:" + retcode);
					return false;
				}
			}
			bsuccess = CaptureFrame(ap, sw.timeStamp); // pass time.Stamp
			if (!bsuccess) {
				IJ.error("Cannot Capture Frame.");
				return false;
			}
			// The capture happens either way; only showing it depends on bviewsinglesnap.
			if (bviewsinglesnap) ap.imp.show();
			// AutoSave
			if (fn.autoSave) // autosave captured frame
			{
				bsuccess = autoSaveImage(ap.imp, fn); // save image preset parameter
				// 'g' opens the recording dialog, where the path can be changed.
				if (!bsuccess) switchChar = 'g';
				else ap.imp.setTitle(fn.pathName);
			}
		} catch (Exception e) {
			IJ.showMessage("Unexpected Error! ??");
			return false;
		}
		return true;
	}

	/**
	 * Packs the settings by position for SetUpCamera, leaving slot 14 at 0, and returns its code,
	 * 0 on success.
	 */
	public int setupCOC(COC coc) {
		int iparam[] = new int[15];
		iparam[0] = coc.mode;
		iparam[1] = coc.hbin;
		iparam[2] = coc.vbin;
		iparam[3] = coc.exposure;
		iparam[4] = coc.gain;
		iparam[5] = coc.trig;
		iparam[6] = coc.imagetype;
		iparam[7] = coc.red;
		iparam[8] = coc.green;
		iparam[9] = coc.blue;
		iparam[10] = coc.minlut;
		iparam[11] = coc.maxlut;
		iparam[12] = coc.igamma;
		iparam[13] = coc.isaturation;
		return SetUpCamera(iparam);
	}

	// Capture single frame
	public boolean CaptureFrame(capturePanel cp, boolean timeStamp) {
		// Fills cp's pixels from the camera with the acquire call for its type; each array cast
		// matches the processor that CheckType built.
		int captimagetype;
		int errnum = 0;

		exposing = true;
		// Passing the image's own type reallocates the processor only if that type changed on the
		// ImagePlus.
		captimagetype = cp.CheckType(cp.imp.getType()); //captimagetype must be valid
		// Snaps and sequences update only the capture type; live frames update both setups.
		if (cp.capture) captcoc.imagetype = captimagetype;
		else {
			captcoc.imagetype = captimagetype;
			livecoc.imagetype = captimagetype;
		}
		switch (captimagetype) {
			case ImagePlus.GRAY16:
				short asPixels[] = (short[]) cp.ip.getPixels();
				errnum = Acquire(asPixels);
				break;

			case ImagePlus.COLOR_RGB:
				int aiPixels[] = (int[]) cp.ip.getPixels();
				errnum = AcquireRGB(aiPixels);
				break;

			default:
				byte abPixels[] = (byte[]) cp.ip.getPixels();
				errnum = Acquire8(abPixels);
				break;
		}
		if (errnum != 0) {
			IJ.error("Cannot Capture frame. err=" + errnum + " imagetype=" + imagetype);
			exposing = false;
			return false;
		}
		// With autofit on, the display range is reset to the new frame's pixel range.
		if (autofit) cp.ip.resetMinAndMax(); // set ImageJ autofit

		// The stamp is drawn after autofit, straight into the pixels.
		if (timeStamp) sw.stampTime(cp.ip, timestyle[camptr]); // display timer

		// Update display
		cp.imp.updateAndDraw();
		exposing = false;
		return true;
	}

	// save the image under the next serial file name
	private boolean autoSaveImage(ImagePlus imp, fileName fn) {
		// The name is rebuilt from the current imageNumber, which rises only after a successful
		// save, so a failed save is retried under the same number. It returns false when the save
		// fails or throws.
		try {
			fn.setPathName(fn.folder, fn.prefix);
			FileSaver fs = new FileSaver(imp);
			if (!fs.saveAsTiff(fn.fileName)) return false;
			fn.imageNumber++;
			IJ.showStatus("Saved as " + fn.fileName);
		} catch (Exception e) {
			IJ.showMessage("Cannot save files");
			return false;
		}
		return true;
	}
}
