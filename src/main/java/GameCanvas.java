import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class wrapping around LCDUI's Canvas class, adding useful features such as key handling
 * and a back buffer.
 */
public class GameCanvas extends Canvas
{
	// key state bit masks (1 << game action)
	public static int UP_ACTION = 2;
	/**
	 * Each mask is 1 shifted by the Canvas game action code, for example DOWN is action 6, giving
	 * 1 << 6 = 64.
	 */
	public static int DOWN_ACTION = 64;
	public static int LEFT_ACTION = 4;
	public static int RIGHT_ACTION = 32;
	public static int FIRE_ACTION = 256;
	
	private Image backBuffer;		// reference to the back buffer
	
	private int canvasWidth, canvasHeight;	// cached canvas dimensions
	private int keyState;					// continually updated state of keys
	private int pressedKeys;				// marks keys pressed since last takeKeys() call

	/**
	 * Creates new game canvas.
	 * Creates back buffer to be used by other classes.
	 */
	public GameCanvas()
	{
		// cache canvas dimensions
		canvasWidth = getWidth();
		// The size is read once, so the back buffer keeps its original size even if the canvas is
		// later resized.
		canvasHeight = getHeight();

		// create back buffer
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
	}	// end constructor

	/**
	 * Return the graphics object of the back buffer.
	 * The graphics object is used as drawing target for all clients.
	 * 
	 * @return the graphics object of the back buffer.
	 */
	public final Graphics getBackBuffer()
	{
		// A new Graphics is returned on each call, so clip and translation set on one are not seen
		// by the next.
		return backBuffer.getGraphics();
	}

	/**
	 * Overrides paint of superclass - just draws the back buffer onto the screen.
	 * Used only internally.
	 */
	public final void paint(Graphics g)
	{
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tells the system to refresh the whole screen.
	 * Additionally calls serviceRepaints() to flush any pending repaints.
	 */
	public final void flush()
	{
		repaint();
		// Blocks until the paint has run, so the back buffer can be redrawn right after without
		// tearing the frame on screen.
		serviceRepaints();
	}	// end flush()

	/**
	 * Checks key states and returns an integer with state info.
	 * State info is set according to game key masks such as UP_ACTION etc.
	 * If a key is down the corresponding bit is set.
	 * If a key has been pressed since last call to takeKeys() its bit is set too.
	 * 
	 * @return a key state info
	 */
	public final synchronized int takeKeys()
	{
		// return the updated keys
		int result = keyState | pressedKeys;

		// reset state of pressed keys
		pressedKeys = 0;

		// A key tapped and released between two calls still shows up once, because pressedKeys
		// keeps it until this call clears it.
		return result;
	}	// end takeKeys()

	/**
	 * Tells the system a certain key has been pressed.
	 * Called by the system's event handling method of the same name.
	 * 
	 * @param keyCode the code of the key
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		// get game-specific code of pressed key
		int gameAction = getGameAction(keyCode);

		// if known
		if(gameAction != 0)
		{
			// set bit corresponding to that key
			keyState |= 1 << gameAction;
			// Both masks are set: keyState tracks held keys, while pressedKeys remembers a short
			// tap that is released before the next poll.
			pressedKeys |= 1 << gameAction;
		}	// end if(gameAction)
	}	// end keyPressed(int)

	/**
	 * Tells the system a certain key has been released.
	 * Called by the system's event handling method of the same name.
	 * 
	 * @param keyCode the code of the key
	 */
	public final void keyReleased(int keyCode)
	{
		// get game-specific code of released key
		int gameAction = getGameAction(keyCode);

		// if known
		if(gameAction != 0)
		{	// reset bit corresponding to that key
			// Only keyState is cleared on release, so a tap is still reported by the next
			// takeKeys() call.
			keyState &= ~(1 << gameAction);
		}	// end if(gameAction)
	}	// end keyReleased(int)

}	// end class GameCanvas
