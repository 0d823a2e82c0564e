import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 9, 10 and 15: game over, the high-score entry and the error screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	/** A full board without two balls of a colour side by side, but for two free cells. */
	private static byte[] stuck(int score) {
		// Free cells are (0,0) and (5,4). Both jobs move the ball at (4,4) into (5,4), and that
		// move ends the game.
		return Phone.save(0, score, ".12340123", "234012340", "401234012", "123401234", "34012.401",
			"012340123", "234012340", "401234012", "123401234");
	}

	@Test
	public void job09NoRoomForNewBallsEndsTheGameAndDeletesTheAutosave() throws Exception {
		Phone.resume(stuck(0));
		Phone.move(4, 4, 5, 4);
		// ИГРА ЗАКОНЧЕНА: 14 glyphs 8 pixels wide on the panel
		Phone.waitFor("the game-over panel", () -> Phone.shows(Phone.PANEL) && Phone.widest(Phone.WHITE) == 14 * 8);
		// Game over deletes the autosave record, so record() finds no store and returns null.
		assertNull(Phone.record("AutoSave"));
		Phone.toMainMenu();
		// The sixth and lowest default entry, 100, is still there, so a score of 0 did not enter
		// the table.
		assertEquals("a score of 0 beats no entry", "BINLIFE 000100", Phone.highScores()[5]);
	}

	@Test
	public void job10AHighScoreIsNamedAndGoesInAtItsRank() throws Exception {
		Phone.resume(stuck(450)); // the game ends on the move, which scores no point
		Phone.move(4, 4, 5, 4);
		// FIRE leaves the game-over panel for the name entry.
		Phone.tap(Canvas.FIRE);
		// The name entry is told apart from the game-over panel by the ERROR blue drawn on it.
		Phone.waitFor("the name entry", () -> Phone.shows(Phone.PANEL) && Phone.shows(Phone.ERROR));
		// "A" in the first place: LEFT wraps to the last place, DOWN from ' ' wraps to '_', RIGHT wraps to the first
		for (int key : new int[] {Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT, Canvas.UP, Canvas.FIRE}) Phone.tap(key);
		Phone.toMainMenu();
		// 450 ranks third, between 500 and 400; the table keeps six entries, so 100 drops out.
		assertArrayEquals(new String[] {"BINLIFE 000600", "BINLIFE 000500", "B    _[ 000450", "BINLIFE 000400",
			"BINLIFE 000300", "BINLIFE 000200"}, Phone.highScores());
	}

	@Test
	public void job15AFailureWhilePlayingShowsTheErrorScreenAndAKeyGoesOn() {
		// Cut to 40 of its 87 bytes, so the board cannot be read in full and resuming fails.
		Phone.write("AutoSave", Arrays.copyOf(stuck(0), 40));
		Phone.pick(0);
		Phone.waitFor("the start menu", () -> Phone.shows(Phone.SUB_MENU) && Phone.shows(Phone.MARK));
		Phone.tap(Canvas.FIRE);
		Phone.waitFor("the error screen", () -> Phone.at(0, 0) == Phone.ERROR);
		// The blue fill can show before the text is drawn over it.
		Phone.sleep(300);
		assertTrue("with its code and the exception's text", Phone.bands(Phone.WHITE) >= 3);
		Phone.tap(Canvas.FIRE);
		Phone.toMainMenu();
	}
}
