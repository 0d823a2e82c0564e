import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * The game in MicroEmulator, headless and in-process, as the phone runs it: keys go to the
 * canvas, the screen is read from what the canvas paints, results from the record stores.
 * One game a JVM (Surefire forks one a test class).
 */
final class Phone {
	// the flat colours of the placeholder pictures
	static final int WHITE = 0xFFFFFF, BLACK = 0, VM_LOGO = 0x3366CC, BL_LOGO = 0xCC3333, TITLE = 0xFF9900,
		MENU = 0xEEEEEE, SUB_MENU = 0xDDDDDD, MARK = 0xFF00FF, BOARD = 0x444455, CURSOR = 0xFFFF00,
		PANEL = 0x222288, ERROR = 0x0000FF;

	/**
	 * One MIDlet a JVM, so this canvas stays valid for the whole test class.
	 */
	static BinLifeCanvas canvas;
	private static int width, height;

	/** Starts the MIDlet as the host does: the suite's manifest gives its properties. */
	static void start(String... options) {
		// The system class loader loads the MIDlet, so the BinLifeCanvas the tests cast to is the
		// same class.
		List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system",
			"--propertiesjad", "target/classes/META-INF/MANIFEST.MF"));
		args.addAll(Arrays.asList(options));
		args.add("BinLifeMidlet");
		Thread host = new Thread(() -> Headless.main(args.toArray(new String[0])));
		// Headless.main keeps running, so a daemon thread lets the JVM exit when the tests end.
		host.setDaemon(true);
		host.start();
		waitFor("the game's canvas", () -> display() != null && display().getCurrent() instanceof BinLifeCanvas);
		canvas = (BinLifeCanvas) display().getCurrent();
		width = canvas.getWidth();
		height = canvas.getHeight();
	}

	/** Starts the game and skips the three splash screens to the main menu. */
	static void boot() {
		start();
		for (int logo : new int[] {VM_LOGO, BL_LOGO, TITLE}) {
			// A splash counts as shown once its logo colour is at the centre of the screen.
			waitFor("splash " + Integer.toHexString(logo), () -> at(width / 2, height / 2) == logo);
			tap(Canvas.FIRE);
		}
		waitFor("the main menu", () -> shows(MENU));
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	static boolean ended() {
		return !(MIDletBridge.getCurrentMIDlet() instanceof BinLifeMidlet);
	}

	static void tap(int action) {
		// Keys go straight to the canvas from the test thread. The 20 ms hold and 110 ms after
		// give the game frames to react.
		canvas.keyPressed(canvas.getKeyCode(action));
		sleep(20);
		canvas.keyReleased(canvas.getKeyCode(action));
		sleep(110);
	}

	/** The left soft key, with the command the game put on it. */
	static void softKey(String label) {
		// Searches every soft button for the one whose command bears the label.
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			Command c = ((SoftButton) b).getCommand();
			if (c != null && c.getLabel().equals(label)) {
				J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				input.buttonPressed((J2SEButton) b, '\0');
				input.buttonReleased((J2SEButton) b, '\0');
				return;
			}
		}
		fail("no soft key " + label);
	}

	/** Another screen (a call, say) takes the display, then gives it back. */
	static void hideAndShow() {
		// Replacing the canvas makes the game hidden; job07 expects the pause menu when it comes
		// back.
		display().setCurrent(new Form("call"));
		sleep(300);
		display().setCurrent(canvas);
	}

	static int[] screen() {
		Image image = Image.createImage(width, height);
		// Each read paints the canvas anew into an off-screen image of the canvas's size.
		canvas.paint(image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		// Drops the alpha byte so pixels compare with the 0xRRGGBB constants.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int at(int x, int y) {
		return screen()[y * width + x];
	}

	static boolean shows(int colour) {
		return top(colour) >= 0;
	}

	/** Which rows of the screen hold the colour. */
	static boolean[] rowsWith(int colour) {
		int[] s = screen();
		boolean[] rows = new boolean[height];
		// i / width is the pixel's row.
		for (int i = 0; i < s.length; i++) rows[i / width] |= s[i] == colour;
		return rows;
	}

	/** The first row holding the colour, or -1. */
	static int top(int colour) {
		boolean[] rows = rowsWith(colour);
		for (int y = 0; y < height; y++) if (rows[y]) return y;
		return -1;
	}

	/** The last row holding the colour, or -1. */
	static int bottom(int colour) {
		boolean[] rows = rowsWith(colour);
		for (int y = height - 1; y >= 0; y--) if (rows[y]) return y;
		return -1;
	}

	/** How many separate bands of rows hold the colour: the lines of text on a screen. */
	static int bands(int colour) {
		boolean[] rows = rowsWith(colour);
		int bands = 0;
		// A band starts at a row with the colour whose row above lacks it.
		for (int y = 0; y < height; y++) if (rows[y] && (y == 0 || !rows[y - 1])) bands++;
		return bands;
	}

	/** The widest run of the colour in one row of pixels. */
	static int widest(int colour) {
		int[] s = screen();
		int best = 0;
		for (int y = 0; y < height; y++) {
			int left = -1, right = -1;
			// The run spans from the first to the last pixel of the colour, gaps included, so a
			// line of glyphs counts as one run.
			for (int x = 0; x < width; x++) if (s[y * width + x] == colour) { if (left < 0) left = x; right = x; }
			if (left >= 0) best = Math.max(best, right - left + 1);
		}
		return best;
	}

	/** Moves a menu's mark by taps, waiting for it to move each time. */
	static void down(int times) {
		for (int i = 0; i < times; i++) {
			int y = top(MARK);
			tap(Canvas.DOWN);
			// The mark may vanish while redrawing, so it must be seen again at a new row.
			waitFor("the menu mark to move", () -> top(MARK) >= 0 && top(MARK) != y);
		}
	}

	/** Picks a row of the main menu, whichever row its mark stands on. */
	static void pick(int row) {
		waitFor("the main menu", () -> shows(MENU) && shows(MARK));
		// Steps down until the mark jumps up, meaning it wrapped to the first row. Five rows need
		// at most five steps; past 6 the menu never wrapped.
		for (int y = top(MARK), n = 0; ; y = top(MARK), n++) {
			if (n > 6) fail("the main menu's mark never wrapped");
			down(1);
			if (top(MARK) < y) break;
		}
		down(row);
		tap(Canvas.FIRE);
	}

	/** Resumes a saved game through the start menu's first row. */
	static void resume(byte[] save) {
		write("AutoSave", save);
		pick(0);
		waitFor("the start menu", () -> shows(SUB_MENU) && shows(MARK));
		tap(Canvas.FIRE);
		waitFor("the board", () -> shows(BOARD) && shows(CURSOR));
	}

	/** Opens the pause menu with the "Menu" soft key and picks a row. */
	static void pause(int row) {
		softKey("Menu");
		waitFor("the pause menu", () -> shows(PANEL) && shows(MARK));
		down(row);
		tap(Canvas.FIRE);
	}

	/** From the end of a game back to the main menu, through name entry and the high scores. */
	static void toMainMenu() {
		waitFor("the main menu", () -> {
			if (shows(MENU)) return true;
			// DOWN leaves the high-score table; FIRE goes on from the game-over panel and the name
			// entry; board and error screen are waited out.
			if (!shows(BOARD) && !shows(PANEL) && !shows(ERROR)) tap(Canvas.DOWN);
			else if (shows(PANEL)) tap(Canvas.FIRE);
			return false;
		});
	}

	/** Lets new balls grow, then leaves for the main menu through the pause menu, which saves the game; returns the save. */
	static byte[] saved() {
		sleep(500);
		// The pause menu's third row leaves for the main menu and writes the autosave.
		pause(2);
		toMainMenu();
		return record("AutoSave");
	}

	/** The cursor's left (axis 0) or top (axis 1) on the board, in board pixels. */
	static int cursor(int axis) {
		int[][] found = new int[1][];
		waitFor("the cursor", () -> {
			int[] s = screen();
			for (int i = 0; i < s.length; i++) {
				if (s[i] != CURSOR) continue;
				// The 128x160 play area is centred, and the board starts 5 across and 33 down in
				// it. On 176x176 the board's corner is at (29, 41).
				found[0] = new int[] {i % width - (width - 128) / 2 - 5, i / width - (height - 160) / 2 - 33};
				return true;
			}
			return false;
		});
		return found[0][axis];
	}

	/** The colour in the middle of a board cell. */
	static int cell(int col, int row) {
		// Cells are 13 pixels apart, and +6 reaches the middle. For example, cell (5,4) on 176x176
		// is at (100, 99).
		return at((width - 128) / 2 + 5 + 13 * col + 6, (height - 160) / 2 + 33 + 13 * row + 6);
	}

	/**
	 * Holds the game at the repaint that ends a frame: the host's event thread waits until the
	 * returned latch is counted down. Handed the last hold, it lets that frame go and holds the next.
	 */
	static CountDownLatch hold(CountDownLatch last) {
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Runs on the event thread behind the frame's repaint and blocks it there.
		display().getDisplay().callSerially(() -> {
			held.countDown();
			try {
				// Released by the test, or after 15 s at most, so a failed test cannot stall the
				// thread for good.
				release.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
			}
		});
		// The new hold is queued before the last one is let go, so the game advances exactly one
		// frame.
		if (last != null) last.countDown();
		waitFor("the host's event thread", () -> held.getCount() == 0);
		return release;
	}

	/** Moves the board cursor into a cell: held keys for the way, taps for the last pixels. */
	static void moveTo(int col, int row) {
		for (int a = 0; a < 2; a++) {
			// Aim at the cell's middle; column 5 gives 71.
			final int axis = a, target = 13 * (axis == 0 ? col : row) + 6;
			// Within 3 pixels of the middle counts as inside the cell.
			for (int at = cursor(axis); Math.abs(at - target) > 3; at = cursor(axis)) {
				int key = at < target ? (axis == 0 ? Canvas.RIGHT : Canvas.DOWN) : (axis == 0 ? Canvas.LEFT : Canvas.UP);
				// When far off, hold the key until within 10 pixels, then tap the rest so the
				// cursor cannot overshoot the cell.
				if (Math.abs(at - target) > 10) {
					canvas.keyPressed(canvas.getKeyCode(key));
					waitFor("the cursor to arrive", () -> Math.abs(cursor(axis) - target) <= 10);
					canvas.keyReleased(canvas.getKeyCode(key));
					sleep(150);
				} else {
					int from = at;
					tap(key);
					waitFor("the cursor to move", () -> cursor(axis) != from);
				}
			}
		}
	}

	/** Selects the ball in one cell and fires on another, then lets the board settle. */
	static void move(int fromCol, int fromRow, int toCol, int toRow) {
		moveTo(fromCol, fromRow);
		tap(Canvas.FIRE);
		moveTo(toCol, toRow);
		tap(Canvas.FIRE);
		sleep(1500);
	}

	/**
	 * An autosave record: stage, keep flag, score, mode, then the board, rows of '.' (empty),
	 * '0'-'4' (a ball's colour) or 'a'-'e' (an upcoming ball of colour 0-4); what rows leave out is empty.
	 */
	static byte[] save(int mode, int score, String... rows) {
		// Six header bytes, then 9x9 cells row by row.
		byte[] data = new byte[6 + 81];
		data[1] = 1;
		// 24-bit little-endian score. For example, 450 gives bytes 194, 1, 0.
		data[2] = (byte) score;
		data[3] = (byte) (score >> 8);
		data[4] = (byte) (score >> 16);
		data[5] = (byte) mode;
		for (int i = 0; i < 81; i++) {
			// Missing rows and the ends of short rows are empty.
			char c = i / 9 < rows.length && i % 9 < rows[i / 9].length() ? rows[i / 9].charAt(i % 9) : '.';
			// Empty is 255, balls 0-4, and upcoming balls 15-19.
			data[6 + i] = (byte) (c == '.' ? 255 : c >= 'a' ? 15 + c - 'a' : c - '0');
		}
		return data;
	}

	static int score(byte[] save) {
		// Masked with 255 since Java bytes are signed; 194 would read as -62.
		return (save[2] & 255) | (save[3] & 255) << 8 | (save[4] & 255) << 16;
	}

	/** A saved board as rows, as save() writes them; '*' for a ball between two states. */
	static String board(byte[] save) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 81; i++) {
			int v = save[6 + i] & 255;
			// Any value outside 0-4, 15-19 and 255 shows as '*'.
			rows.append(v == 255 ? '.' : v < 5 ? (char) ('0' + v) : v >= 15 && v < 20 ? (char) ('a' + v - 15) : '*');
			if (i % 9 == 8) rows.append('\n');
		}
		return rows.toString();
	}

	static String rows(String... rows) {
		return String.join("\n", rows) + "\n";
	}

	static byte[] record(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception ex) {
			// Also null when the store does not exist, since it is opened without creating it.
			return null;
		}
	}

	static String[] highScores() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("HighScores", false);
		String[] entries = new String[rs.getNumRecords()];
		// Record ids start at 1; this reads ids 1 to the record count.
		for (int i = 0; i < entries.length; i++) entries[i] = new String(rs.getRecord(i + 1));
		rs.closeRecordStore();
		return entries;
	}

	static void write(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// The first write adds record 1; later writes replace it.
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Polls every 10 ms and fails after 15 s.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); sleep(10))
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}
}
