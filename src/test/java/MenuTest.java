/*
 * Drives the main menu of one booted game through its rows and the screens they open, judging each
 * only by pixel colours through Phone. The tests run in name order on that one game, so each test
 * but the last ends back on the main menu for the next.
 */
import java.io.FileInputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 3 and 11-14: the main menu and the screens it leads to; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void job03MainMenuHasFiveRowsAndWrapsAtBothEnds() {
		// Rows are recorded from the mark's start, so the test relies on the mark standing on the
		// first row, as it does right after boot; by name this test runs first.
		int[] rows = {Phone.top(Phone.MARK), 0, 0, 0, 0};
		for (int i = 1; i < 5; i++) {
			Phone.down(1);
			rows[i] = Phone.top(Phone.MARK);
			assertTrue("row " + i + " lies below the one before", rows[i] > rows[i - 1]);
		}
		Phone.down(1);
		assertEquals("DOWN on the last row wraps to the first", rows[0], Phone.top(Phone.MARK));
		// UP has no helper like down(), so the move is awaited here.
		Phone.tap(Canvas.UP);
		Phone.waitFor("the mark to wrap to the last row", () -> Phone.top(Phone.MARK) == rows[4]);
	}

	@Test
	public void job11HighScoreTableShowsSixEntriesUntilDown() {
		Phone.pick(1);
		Phone.waitFor("six high-score lines", () -> !Phone.shows(Phone.MENU) && Phone.bands(Phone.WHITE) == 6);
		Phone.tap(Canvas.FIRE);
		Phone.sleep(300);
		assertFalse("FIRE does not leave the table", Phone.shows(Phone.MENU));
		Phone.tap(Canvas.DOWN);
		Phone.waitFor("the main menu", () -> Phone.shows(Phone.MENU));
	}

	@Test
	public void job12RulesScrollAtTheChosenSpeedUntilFire() {
		Phone.pick(2);
		Phone.waitFor("the rules", () -> !Phone.shows(Phone.MENU) && Phone.bands(Phone.WHITE) > 5);
		scrolls(Canvas.DOWN, -2); // the default speed
		Phone.tap(Canvas.RIGHT);
		scrolls(Canvas.DOWN, -3);
		Phone.tap(Canvas.LEFT);
		Phone.tap(Canvas.LEFT);
		scrolls(Canvas.UP, 1);
		Phone.tap(Canvas.FIRE);
		Phone.waitFor("the main menu", () -> Phone.shows(Phone.MENU));
	}

	/** One tap moves the rules' second line of text by so many pixels; the text is drawn anew each frame. */
	private static void scrolls(int key, int by) {
		int before = secondLine();
		while (before != secondLine()) before = secondLine();
		int expected = before + by;
		Phone.tap(key);
		Phone.waitFor("a scroll by " + by, () -> secondLine() == expected);
	}

	private static int secondLine() {
		int[] s = Phone.screen();
		// Reads the middle column of a 176-pixel-wide screen; a row where white starts below a
		// non-white pixel starts a line of text.
		for (int y = 1, lines = 0; y < 176; y++) {
			if (s[y * 176 + 88] == Phone.WHITE && s[(y - 1) * 176 + 88] != Phone.WHITE && ++lines == 2) return y;
		}
		return -1;
	}

	@Test
	public void job13AboutShowsTheTitleWithTheSuiteVersionAndCredits() throws Exception {
		// The version comes from the built manifest that start() also hands the host.
		String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF")).getMainAttributes().getValue("MIDlet-Version");
		Phone.pick(3);
		Phone.waitFor("five lines", () -> !Phone.shows(Phone.MENU) && Phone.bands(Phone.WHITE) == 5);
		// a line of n glyphs 8 pixels wide, 7 apart
		assertEquals(7 * ("ORANGE LINES " + version).length() + 1, Phone.widest(Phone.WHITE));
		Phone.tap(Canvas.DOWN);
		Phone.waitFor("the main menu", () -> Phone.shows(Phone.MENU));
	}

	@Test
	public void job14QuitEndsTheMidlet() {
		Phone.pick(4);
		Phone.waitFor("the MIDlet to end", Phone::ended);
	}
}
