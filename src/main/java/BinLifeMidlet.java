import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet
{
	private Display     display = Display.getDisplay(this);
	private BinLifeCanvas game = new BinLifeCanvas(this);
	
	// play game when resumed
	public final void startApp()
	{
		display.setCurrent(game);
		
		// resume() and pause() are static, so every canvas instance shares one game state, and the
		// canvas is made current before resuming.
		BinLifeCanvas.resume();
	}

	// pause game when paused
	public final void pauseApp() 
	{
		BinLifeCanvas.pause();
	}

	// clean up when destroyed
	public final void destroyApp(boolean unconditional) 
	{
		System.gc();
	}
}
