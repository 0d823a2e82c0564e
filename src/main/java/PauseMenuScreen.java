import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Pause menu and game screen management
public final class PauseMenuScreen 
{
    // Stage number: 0 = first stage (default).  Set when a game is
    // loaded from a saved game.  Passed to the board when the game is
    // created.
    public int stage;
    
    // Save flag: when 0, the autosave is deleted instead of written.
    // Cleared when the board gets stuck.
    public int keepSave;
    
    // Score: set when a saved game is loaded, updated while playing.
    public int score;
    
    // GameCanvas the menu and the game are drawn on.
    private GameCanvas canvas;
    
    // Graphics used for all drawing.
    private Graphics graphics;
        
    // TileSprite: font used for all text.
    private TileSprite font;

    // int: width of the pause menu area.
    private int width;

    // int: height of the pause menu area.
    private int height;

    // int[]: clip rectangle of the whole canvas, saved before the
    // pause menu area is centered.  Used to fill the rest of the
    // canvas with black and restored on release.
    private int savedClip[];
    
    // TileSprite[], Image[]: pre-loaded images for the game.
    private Image cursorImages[] = new Image[1];
    private TileSprite fontCache[] = new TileSprite[1];
    
    // byte[]: board data passed back and forth between the game and
    // the autosave.  Set when a game is loaded or paused.
    private byte[] savedData = null;

    // boolean: flag passed to the game board; never set here.
    private boolean dataFlag = false;

    // Game mode: 0 lines, 1 squares, 2 bonus ball, 3 hard lines
    private int mode;
   
    // PauseMenuScreen: constructor.  Center the pause menu area on
    // the canvas, display the "loading" screen while the images are
    // loaded, then fill the rest of the canvas with black.
    public PauseMenuScreen(GameCanvas inputCanvas,
			   Graphics inputGraphics,
			   byte[] inputOptions,
			   TileSprite inputFont,
			   int theMode
			   )
	throws Exception
    {
	// Initialize base state
	canvas = inputCanvas;
	graphics = inputGraphics;
	font = inputFont;
        mode = theMode;
	
	int canvasWidth, canvasHeight;

	// Find the canvas' dimensions, find pause menu position, and make
	// the pause menu centered around its dimensions.
	canvasWidth = canvas.getWidth();
	canvasHeight = canvas.getHeight();
	
	// Start at the first stage with the save flag set and no score.
	stage = 0;
	keepSave = 1;
	score = 0;
	
	// Saved before the translate and the clip change, so it covers the whole canvas; release
	// restores it.
	savedClip = Ui.saveClip(graphics, true);
	
	width = 128;
	height = 160;
	
	// Move the pause menu towards the center of the screen.  Depending on
	// the device, either center or move over towards the top.
	int v = 0;
	
	// Canvases 160 or taller center the 160-pixel area.  Those from 152 to 159 keep v = 0.
	// Shorter ones use a shift up of (height - canvasHeight - 7); for 128 that gives -25, which
	// cuts off the top.
	if (canvasHeight >= 160)
	    {
	    v = (canvasHeight - height) / 2;
	    }
	else if (canvasHeight < 152)
	    {
	    v = canvasHeight - height + 7;
	    }
	
	// Subtracting the current translation makes this an absolute move, not one added on to an
	// earlier translate.
	graphics.translate((canvasWidth - width) / 2 - graphics.getTranslateX(),
			   v - graphics.getTranslateY()
			   );
	
	// Subsequent drawing will be done on the pause menu area.
	graphics.setClip(0, 0, width, height);

	drawLoading();

	// Save the current clip rectangle for a few drawing operations,
	// then fill any leftover canvas parts with black.  Restore the
	// clipping rectangle and we're done.
	int[] oldClip;
	oldClip = Ui.saveClip(graphics, true);
	// The full canvas clip is needed to black out the borders outside the menu area.  The menu
	// clip is restored afterwards.
	Ui.restoreClip(graphics, savedClip);
	graphics.setColor(0);
	graphics.fillRect(savedClip[0],
			  savedClip[1],
			  savedClip[2],
			  savedClip[3]
			  );
	Ui.restoreClip(graphics, oldClip);
    }
    
    // release: restore the canvas clip and drop the loaded images
    public final void release()
	{
	Ui.restoreClip(graphics, savedClip);
	
	for (int i = 0; i < cursorImages.length; ++i)
	    {
	    cursorImages[i] = null;
	    }

	for (int i = 0; i < fontCache.length; ++i)
	    {
	    fontCache[i] = null;
	    }
	}
    
    // drawLoading: display the "LOADING..." message and a progress bar
    private void drawLoading ()
	throws Exception
	{

	// Progress bar: 3/4 the width of the menu area, at 2/3 the height.
	int progressWidth = (width * 3 / 4);
	    
	// Display "LOADING..." and loading bar.
	Ui.drawSpriteText(graphics,
			  "LOADING..",
			  width / 2,
			  height * 2 / 3 - 3,
			  Graphics.HCENTER|Graphics.BOTTOM,
			  font,
			  -1
			  );

	// White progress bar background
	graphics.setColor(0x00ffffff);
	graphics.fillRect(width / 8 - 1,
			  height * 2 / 3 - 1,
			  progressWidth + 2,
			  8
			  );

	// Which is filled with red.
	graphics.setColor(0xff0000);
	    
        // Each flush shows the progress bar step by step while the loading goes on between them:
        // 1/3, 2/3, then full.
        canvas.flush();
	
	// Load the cursor image.
	cursorImages[0] = Image.createImage("/Cursor.png");
	
	graphics.fillRect(width / 8,
			  height * 2 / 3,
			  progressWidth * 1 / 3,
			  6
			  );
	canvas.flush();
	
	// Keep the font for the game.
	fontCache[0] = font;
	
	graphics.fillRect(width / 8,
			  height * 2 / 3,
			  progressWidth * 2 / 3,
			  6
			  );
	canvas.flush();
	
	graphics.fillRect(width / 8,
			  height * 2 / 3,
			  progressWidth,
			  6
			  );
	canvas.flush();
	
	graphics.setColor(0x00ffffff);
	
	// Collect any left-over temporary garbage.
	System.gc();
	// This arms the first pause menu only if the game was paused when loading ended.
	Ui.pauseMenuRequested = Ui.paused;
    }

    // runPauseMenu: display the pause menu over the game
    // Return value: 2 = continue the game (also when the menu is
    //   skipped), 3 = restart, 1 = main menu or image load error,
    //   -1 = exit
    private int runPauseMenu(ColorLines game)
    {
        Image background;
        Image menuCursor;
        int status;
        int clip[];
        
	// Ui.pauseMenuRequested is set by the Menu command, by a pause, and at the end of loading if
	// paused then, and cleared after each menu. While it is false the menu is skipped and the game
	// goes on, so the menu opens once per set of the flag.
	if (!Ui.pauseMenuRequested)
	    {
            return 2;
	    }
        
        try
	    {			
	    background = Image.createImage("/PauseMenuBack.png");
	    menuCursor = Image.createImage("/MenuHighlight.png");
	    }
        catch (Exception what)
	    {
            Ui.drawError(canvas, graphics, Ui.resLoadFailed, what.toString());
	    Ui.interrupted = true;
            return 1;
	    }

	graphics.drawImage(background, width / 2, 91, Graphics.HCENTER|Graphics.VCENTER);
	clip = Ui.saveClip(graphics, false);
	
	Ui.startScroll("  ПРОДОЛЖИТЬ   \n"
		       + "  ЗАНОВО       \n"
		       + "  ГЛАВНОЕ МЕНЮ \n"
		       + "  ВЫХОД        \n",
		       0,
		       width / 2,
		       91,
		       background.getWidth() - 6,
		       background.getHeight(),
		       Graphics.HCENTER|Graphics.VCENTER,
		       font,
		       -1,
		       9,
		       menuCursor,
		       menuCursor.getHeight(),
		       3
		       );
	
	do
	    {
	    status = Ui.updateScroll(canvas.takeKeys());
	    
            int newClip[];
            
	    // When the cursor moves, redraw the menu background under only the changed area, then go
	    // back to the full clip.
	    if (null != (newClip = Ui.getScrollChangedRect()))
		{
		Ui.restoreClip(graphics, newClip);
		
		graphics.drawImage(background,
				   width / 2,
				   91,
				   Graphics.HCENTER|Graphics.VCENTER
				   );
		
		Ui.restoreClip(graphics, clip);
		}
	    
	    Ui.drawScroll(graphics, false);
	    
	    canvas.flush();
	    
	    Ui.throttleFrame(50);	    
	    } while (status == -1);
	
	Ui.clearScroll();
	// Clearing the flag keeps the menu from opening again on the next frame of the game loop.
	Ui.pauseMenuRequested = false;
	
	switch (status)
	    {
	case 0:
	    // After Continue, the whole board is repainted over the area the menu covered.
	    game.markAllDirty();
	    return 2;
		
	case 1:
	    Ui.interrupted = true;
	    return 3;
	    
	case 2:
	    Ui.interrupted = true;
	    return 1;
	    
	default:
	    Ui.interrupted = true;
	    break;
	    }
	
	return -1;
    }
    
    // loadAutoSave: load an autosave, or reset the variables to
    // defaults on failure
    
    // Return value: true - OK, false - error
    public final boolean loadAutoSave()
	{
        RecordStore autoSaveStore;
        byte autoSaveData[];

        int i;

        try
	    {
            // Opening with false throws when no autosave exists, which falls into the catch and
            // resets to the defaults.
            autoSaveStore = RecordStore.openRecordStore("AutoSave", false);
            
            // An empty store leaves stage, keepSave, score and savedData as they were and still
            // returns true.
            if (0 != autoSaveStore.getNumRecords())
		{
                autoSaveData = autoSaveStore.getRecord(1);
                
                // Layout of the record: byte 0 stage, byte 1 keepSave, bytes 2-4 score
                // little-endian (for example 0x39 0x30 0x00 gives 12345), byte 5 mode, then
                // the board data.  Each byte is masked with 0xff so values 128-255 don't come back
                // negative.
                stage = autoSaveData[0] & 0x00ff;
		keepSave = autoSaveData[1] & 0x00ff;
                score = autoSaveData[2] & 0x00ff;
                score |= (autoSaveData[3] & 0x00ff) << 8;
                score |= (autoSaveData[4] & 0x00ff) << 16;
                mode = autoSaveData[5] & 0x00ff;

                // Game data is saved in the rest of the
                // autoSaveData
                
                savedData = new byte[autoSaveData.length - 6];
                
                for (i = 6; i < autoSaveData.length; ++i)
		    {
                    savedData[i - 6] = autoSaveData[i];
		    }
		}

	    autoSaveStore.closeRecordStore();
            }
        catch (Exception tryAgain)
	    {
            // The mode is not reset here; it keeps the value given to the constructor.
            savedData = null;
            stage = 0;
	    keepSave = 1;
            score = 0;
	    return false;
	    }
        
	return true;
	}
    
    // saveAutoSave: save the game, or delete the autosave if keepSave
    // is cleared
    // Return value: true - OK, false - error
    public final boolean saveAutoSave()
	{
        // The first six autoSaveData entries contain variables: stage,
        // keepSave, score (3 bytes) and mode.  The rest is the
        // game data.

	if (0 == keepSave)
	    {
            try
		{
		RecordStore.deleteRecordStore("AutoSave");
		}
            catch (Exception ignore)
		{
		}
	    }
	else
	    {
            try
		{
		// savedData must be set (by a load or by playGame) before this point, since its length
		// sizes the record.
		byte autoSaveData[]
		    = new byte[6 + savedData.length];

		// Copy in the save variables
		autoSaveData[0] = (byte)(stage & 0xff);
		autoSaveData[1] = (byte)(keepSave & 0xff);
		// Score is stored in three bytes, so it must stay below 2^24; playGame caps it at 999999,
		// which fits.
		autoSaveData[2] = (byte)(score & 0xff);
		autoSaveData[3] = (byte)((score >> 8) & 0xff);
		autoSaveData[4] = (byte)((score >> 16) & 0xff);
		autoSaveData[5] = (byte)(mode & 0xff);
				
		for (int i = 0; i < savedData.length; ++i)
		    {
		    autoSaveData[i + 6] = savedData[i];
		    }
		
                RecordStore autoSaveStore;
                
                autoSaveStore = RecordStore.openRecordStore("AutoSave", true);
		try
		    {
		    // Record ID 1 is the first one addRecord hands out in a fresh store, so later
		    // saves overwrite that same record, which loadAutoSave reads.
		    if (0 == autoSaveStore.getNumRecords())
			{
			autoSaveStore.addRecord(autoSaveData, 0, autoSaveData.length);
			}
		    else
			{
			autoSaveStore.setRecord(1, autoSaveData, 0, autoSaveData.length);
			}
		    }
		finally
		    {
		    autoSaveStore.closeRecordStore();
		    }
		}
	    catch (Exception noSaveGame)
		{
		return false;
		}
	    }
	
	return true;
    }
    
    // showGameOver: display a game over message
    public final void showGameOver()
    {
	Image background;

	try
	    {
	    background = Image.createImage("/PauseMenuBack.png");
	    }
	catch (Exception what)
	    {
	    Ui.drawError(canvas, graphics, Ui.resLoadFailed, what.toString());
	    return;
	    }

	graphics.drawImage(background,
			   width / 2,
			   91,
			   Graphics.HCENTER|Graphics.VCENTER
			   );
	Ui.drawSpriteText(graphics,
			  "ИГРА ЗАКОНЧЕНА",
			  width / 2,
			  91,
			  Graphics.HCENTER|Graphics.VCENTER,
			  font,
			  0
			  );				
	canvas.flush();
	Ui.waitForKeyOrTimeout(canvas, 5000, true);
    }

    // showEnterName: show a text entry field to enter player
    // name
    public final void showEnterName()
    {
	int rank;
	String str = "00000";

	// Get the leading zeroes until the user's score
	if (score >= 10)
	    {
	    str = "0000";
	    }
	if (score >= 100)
	    {
	    str = "000";
	    }
	if (score >= 1000)
	    {
	    str = "00";
	    }
	if (score >= 10000)
	    {
	    str = "0";
	    }
	if (score >= 100000)
	    {
	    str = "";
	    }
	str += score;
	rank = Ui.findScoreRank(str);
	if (rank != -1)
	    {
	    int curClip[] = Ui.saveClip(graphics, false);
	    Image background;
	    
	    try
		{
		background = Image.createImage("/PauseMenuBack.png");
		}
	    catch (Exception what)
		{
		Ui.drawError(canvas, graphics, Ui.resLoadFailed, what.toString());
		return;
		}
	    
	    graphics.drawImage(background,
			       width / 2,
			       91,
			       Graphics.HCENTER|Graphics.VCENTER
			       );
	    Ui.drawSpriteText(graphics,
			      "ВЫ ПОПАЛИ В",
			      width / 2,
			      70,
			      Graphics.HCENTER|Graphics.BOTTOM,
			      font,
			      -1
			      );
	    Ui.drawSpriteText(graphics,
			      "ТАБЛИЦУ РЕКОРДОВ",
			      width / 2,
			      80,
			      Graphics.HCENTER|Graphics.BOTTOM,
			      font,
			      -1
			      );
	    Ui.drawSpriteText(graphics,
			      "ВВЕДИТЕ ВАШЕ ИМЯ",
			      width / 2,
			      90,
			      Graphics.HCENTER|Graphics.BOTTOM,
			      font,
			      -1
			      );
	    Ui.drawSpriteText(graphics,
			      "(^_%& - ВЫБОР)",
			      width / 2,
			      102,
			      Graphics.HCENTER|Graphics.TOP,
			      font,
			      -1
			      );
	    Ui.drawSpriteText(graphics,
			      "(ОГОНЬ - ОК)",
			      width / 2,
			      112,
			      Graphics.HCENTER|Graphics.TOP,
			      font,
			      -1
			      );
	    
	    Ui.startTyping(width / 2,
			   91,
			   Graphics.HCENTER|Graphics.TOP,
			   6,
			   font,
			   0,
			   255
			   );
	    
	    // Only the 10-pixel entry row is redrawn each frame, so the prompt text above and below
	    // stays on screen.
	    graphics.setClip(0, 91, width, 10);
	    
	    String name;
	    do
		{
		graphics.drawImage(background,
				   width / 2,
				   91,
				   Graphics.HCENTER|Graphics.VCENTER
				   );
		name = Ui.updateTyping(canvas.takeKeys());
		Ui.drawTyping(graphics);
		canvas.flush();
		Ui.throttleFrame(50);
		} while (name == null);
	    
	    Ui.restoreClip(graphics, curClip);
	    // Append a mode marker to the name
	    name = name + (mode != 3 ? (char)(91 + mode) : '#');
	    Ui.insertHighScore(name, str, rank);
	    }	    
    }
    
    // playGame: start game
    public final int playGame()
	throws Exception
	{
        ColorLines game;
        int pauseStatus;
        
	// Create board.
	game = new ColorLines(width,
                               height,
                               stage,
			       cursorImages,
			       fontCache,
                               dataFlag
				       );
        
	// Game loop
	while (true)
	    {
	    // Load the saved board, if any, and draw it
            game.loadBoard(savedData);
	    game.paintBoard(graphics);
	    
	    pauseStatus = runPauseMenu(game);
	    
	    // Each frame of play calls runPauseMenu, which returns 2 right away unless
	    // Ui.pauseMenuRequested has been set again.
	    while (pauseStatus == 2) // Not paused
		{
		game.paintCells(graphics);		
		game.updateKeys(canvas.takeKeys());
		score += game.tick(mode);
		
		// Caps the score at 999999, the largest value that fits the six-digit high-score string.
		if (score > 999999)
		    {
		    score = 999999;
		    }
		
		game.paintBoard(graphics);
		game.paintPath(graphics);
		game.paintCursor(graphics);
		game.paintPreview(graphics,
				  score,
				  (canvas.getHeight() > 132 ? 0 : 4),
                                  mode
                                  );
		
		canvas.flush();
		
		Ui.throttleFrame(50);
		
		if (game.stuck)
		    {
		    break;
		    }
		
		pauseStatus = runPauseMenu(game);
		}
	    
	    // The saved board is used only on the first pass; a restart (3) starts from an empty board
	    // with the score set back to 0.
	    savedData = null;
	    if (pauseStatus != 3) // Not a new game request
		{
		break;
		}
	    score = 0;
	    }
	
        // Save the game frozen, now or for later.
        
        savedData = game.saveBoard();
	
	// Set keepSave to false if the board is stuck.
	
	if (game.stuck)
	    {
	    // A stuck board clears keepSave, so saveAutoSave then deletes the autosave instead of
	    // writing it.
	    keepSave = 0;
	    }

	return pauseStatus;
	}
}
