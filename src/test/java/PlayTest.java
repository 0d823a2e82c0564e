/*
 * Plays games on one booted MIDlet through Phone: each test resumes a written autosave or starts a
 * new game, moves, then leaves through the pause menu, which saves, and checks the record as
 * decoded by Phone.board and Phone.score. Tests run in name order, and "lastJob07" sorts after
 * every "job" name, so exiting, which ends the MIDlet, comes last.
 */
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 4, 5, 7 and 8: new games, a move, the pause menu and resuming; exiting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void job04EachStartRowStartsItsModeAndTheLastGoesBack() throws Exception {
		for (int row = 0; row < 5; row++) {
			// Clears the autosave the row before left through saved(), so each row starts with
			// none and the back row can be shown to save nothing.
			if (Phone.record("AutoSave") != null) RecordStore.deleteRecordStore("AutoSave");
			Phone.pick(0);
			Phone.waitFor("the start menu", () -> Phone.shows(Phone.SUB_MENU) && Phone.shows(Phone.MARK));
			Phone.down(row);
			Phone.tap(Canvas.FIRE);
			if (row == 4) break;
			Phone.waitFor("the board", () -> Phone.shows(Phone.BOARD));
			byte[] save = Phone.saved();
			// Byte 5 holds the mode, so start rows 0 to 3 start modes 0 to 3.
			assertEquals(row, save[5]);
			assertEquals(0, Phone.score(save));
			String board = Phone.board(save);
			assertEquals("three balls", 3, board.replaceAll("[^0-4]", "").length());
			assertEquals("three previewed", 3, board.replaceAll("[^a-e]", "").length());
		}
		Phone.waitFor("the main menu", () -> Phone.shows(Phone.MENU));
		assertNull(Phone.record("AutoSave"));
	}

	@Test
	public void job05AMoveTakesTheBallAndBringsOnThePreviewedBalls() {
		Phone.resume(Phone.save(0, 0, "b", "", "", "", "....0", "", "", "", "d.......c"));
		// The board's top is (176 - 160) / 2 + 33 = 41 on a 176-pixel-high screen, so white above
		// it is the score.
		Phone.waitFor("the score above the board", () -> Phone.top(Phone.WHITE) < 41);
		Phone.move(4, 4, 5, 4);
		byte[] save = Phone.saved();
		String board = Phone.board(save);
		assertEquals(1, Phone.score(save));
		// The previewed balls grew where they stood and the ball is one cell right; the new
		// previews fall anywhere, so they become '.' and trailing dots are dropped.
		assertEquals(Phone.rows("1", "", "", "", ".....0", "", "", "", "3.......2"), board.replaceAll("[a-e]", ".").replaceAll("\\.+\n", "\n"));
		assertEquals("three new balls are previewed", 3, board.replaceAll("[^a-e]", "").length());
	}

	@Test
	public void job07PauseMenuContinuesAfterTheMenuKeyOrAHiddenScreenAndRestarts() {
		Phone.resume(Phone.save(1, 50, "000"));
		Phone.softKey("Menu");
		Phone.waitFor("the pause menu", () -> Phone.shows(Phone.PANEL) && Phone.shows(Phone.MARK));
		Phone.tap(Canvas.FIRE);
		Phone.waitFor("the board repainted", () -> !Phone.shows(Phone.PANEL) && Phone.shows(Phone.CURSOR));
		// Losing the display and getting it back opens the pause menu.
		Phone.hideAndShow();
		Phone.waitFor("the pause menu", () -> Phone.shows(Phone.PANEL) && Phone.shows(Phone.MARK));
		Phone.down(1);
		Phone.tap(Canvas.FIRE);
		Phone.waitFor("the new board", () -> !Phone.shows(Phone.PANEL) && Phone.shows(Phone.CURSOR));
		byte[] save = Phone.saved();
		assertEquals(0, Phone.score(save));
		assertEquals("the mode stays", 1, save[5]);
		String board = Phone.board(save);
		assertFalse(board.startsWith("000"));
		assertEquals(3, board.replaceAll("[^0-4]", "").length());
	}

	@Test
	public void job08ResumeBringsBackBoardStageScoreAndMode() {
		byte[] save = Phone.save(2, 300, "01234abc", "....0");
		// A stage other than 0 is set as well, so a byte-for-byte match shows every field came
		// back.
		save[0] = 3;
		Phone.resume(save);
		assertArrayEquals(save, Phone.saved());
	}

	@Test
	public void job08ResumeAGameLeftWhileItsNewBallsGrow() {
		Phone.resume(Phone.save(0, 0, "b", "", "", "", "....0", "", "", "", "d.......c"));
		Phone.moveTo(4, 4);
		Phone.tap(Canvas.FIRE);
		Phone.moveTo(5, 4);
		// frame by frame until the board shows the move (a new ball may fill the cell the ball
		// left); the menu then opens before the next frame
		CountDownLatch frame = Phone.hold(null);
		Phone.sleep(100);
		int[] before = Phone.screen();
		Phone.tap(Canvas.FIRE);
		for (int n = 0; Arrays.equals(Phone.screen(), before); n++) {
			if (n > 100) fail("the ball never moved");
			// Lets the held frame go and holds the next, one frame at a time, until a repaint
			// differs.
			frame = Phone.hold(frame);
			Phone.sleep(100);
		}
		Phone.softKey("Menu");
		frame.countDown();
		Phone.waitFor("the pause menu", () -> Phone.shows(Phone.PANEL) && Phone.shows(Phone.MARK));
		Phone.down(2);
		Phone.tap(Canvas.FIRE);
		Phone.toMainMenu();
		// Resumes the save made while the new balls grew; it must then settle to the same board as
		// job05's finished move.
		Phone.resume(Phone.record("AutoSave"));
		String board = Phone.board(Phone.saved());
		assertEquals(Phone.rows("1", "", "", "", ".....0", "", "", "", "3.......2"), board.replaceAll("[a-e]", ".").replaceAll("\\.+\n", "\n"));
		assertEquals("three previewed", 3, board.replaceAll("[^a-e]", "").length());
	}

	@Test
	public void lastJob07ExitSavesTheGameAndEndsTheMidlet() {
		byte[] save = Phone.save(0, 7, "4");
		Phone.resume(save);
		Phone.pause(3);
		Phone.waitFor("the MIDlet to end", Phone::ended);
		assertArrayEquals(save, Phone.record("AutoSave"));
		// Waits so that an error screen following the exit would have been painted.
		Phone.sleep(300);
		assertNotEquals("no error screen once the game is gone", Phone.ERROR, Phone.at(0, 0));
	}
}
