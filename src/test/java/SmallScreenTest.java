import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job 2: a screen under 119x127 shows the "Invalid resolution" error, then a key ends the MIDlet. */
public class SmallScreenTest {
	@Test
	public void tooSmallAScreenShowsInvalidResolutionAndEndsAfterAKey() {
		// A device description whose screen is 110 pixels wide.
		Phone.start("--device", "small/device.xml");
		assertEquals(110, Phone.canvas.getWidth());
		Phone.waitFor("the blue error screen", () -> Phone.at(0, 0) == Phone.ERROR);
		Phone.sleep(300);
		// "Invalid resolution" has seven lines, one eighth of the screen apart, the last "not supported.";
		// "Generic error" with a NullPointerException's text would end on the sixth
		assertTrue(Phone.bottom(Phone.WHITE) > 6 * 110 / 8);
		// The MIDlet waits for a key before ending.
		assertFalse(Phone.ended());
		Phone.tap(Canvas.FIRE);
		Phone.waitFor("the MIDlet to end", Phone::ended);
	}
}
