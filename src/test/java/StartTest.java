import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job 1, start: three splash screens, a key skips each, then the main menu and the default high scores. */
public class StartTest {
	@Test
	public void splashScreensLeadToTheMainMenuAndTheDefaultHighScores() throws Exception {
		// A fresh JVM, where the high-score store is first written with the defaults.
		Phone.start();
		int[] backgrounds = {Phone.WHITE, Phone.BLACK, Phone.BLACK};
		int[] logos = {Phone.VM_LOGO, Phone.BL_LOGO, Phone.TITLE};
		for (int i = 0; i < 3; i++) {
			int background = backgrounds[i], logo = logos[i];
			// (88, 88) is the centre of a 176x176 screen; the corner checks the background.
			Phone.waitFor("splash " + i, () -> Phone.at(88, 88) == logo && Phone.at(0, 0) == background);
			Phone.tap(Canvas.FIRE);
		}
		Phone.waitFor("the main menu", () -> Phone.shows(Phone.MENU) && Phone.shows(Phone.MARK));
		// Six default entries, from 600 down to 100.
		assertArrayEquals(new String[] {"BINLIFE 000600", "BINLIFE 000500", "BINLIFE 000400", "BINLIFE 000300",
			"BINLIFE 000200", "BINLIFE 000100"}, Phone.highScores());
	}
}
