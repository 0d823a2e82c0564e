import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Ui
{
	// while true, throttleFrame() blocks
	public static boolean paused = true;
	
	public static boolean pauseMenuRequested = false;
	
	// set to true to interrupt an ongoing key wait
	public static boolean interrupted = false;
	
	// error codes for drawError(); -1 lies outside errorMessages and shows "Generic error."
	public static int genericError = -1;
	
	public static int invalidResolution = 0;
	public static int introFailed = 1;
	public static int initFailed = 2;
	public static int resLoadFailed = 5;
	
	// error messages indexed by error code
	private final static String[][] errorMessages =
	{
		{ "ERROR 0x0000", "Invalid resolution.", "", "Description:", "The resolution of", "your device is", "not supported." },
		{ "ERROR 0x0001", "Intro failed." },
		{ "ERROR 0x0002", "Init failed." },
		{ "ERROR 0x0003", "WMAPI not found." },
		{ "ERROR 0x0004", "Communication error." },
		{ "ERROR 0x0005", "Res load failed." },
		{ "ERROR 0x0006", "Game init failed." },
		{ "ERROR 0x0007", "Level init failed." },
		{ "ERROR 0x0008", "Custom error." },
		{ "ERROR 0xffff", "Generic error." }
	};

	// used for regulating the frame rate
	private static long lastTimeMillis = 0;
	private static long frameDelay = 1000;
	
	public static void drawError(GameCanvas canvas, Graphics g, int errCode, String text)
	{
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		
		// reset translation and clip
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, w, h);

		// clear background
		g.setColor(0x0000FF);
		// Blue fill over the whole canvas; the clip below then keeps a 2-pixel margin on each side
		// for the text.
		g.fillRect(0, 0, w, h);
		
		g.setClip(2, 0, w - 4, h);
		
		// standard white text
		g.setColor(0xFFFFFF);
		
		// get error number of valid range
		if(errCode < 0 || errCode >= errorMessages.length)
			errCode = errorMessages.length - 1;
		
		// draw error message in small system font
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineY = font.getHeight();
		// The line height is capped at one eighth of the screen so at least eight lines fit.
		if(lineY > h / 8) lineY = h / 8;
		g.setFont(font);
		int i, j;
		for(i = 0; i < errorMessages[errCode].length; i++)
		{
			g.drawString(errorMessages[errCode][i], 2, i * lineY, Graphics.LEFT | Graphics.TOP);
		}

		// draw text dynamically in the same size as before
		for(j = 0; j <= (font.stringWidth(text) / (w - 4)); j++)
		{
			g.drawString(text, 2 - (w - 4) * j, (i + j) * lineY, Graphics.LEFT | Graphics.TOP);
		}	// end for(j)
		
		// flush graphics
		canvas.flush();
		
		// wait for a key press
		waitForKey(canvas, true);
	}	// end drawError()

	public static long throttleFrame(int msec)
	{
		try
		{
			// block while the flag is set
			while (Ui.paused) Thread.sleep(msec);
			
			// find out how much time two calls of this method take
			frameDelay = System.currentTimeMillis() - lastTimeMillis;
			
			// if this is less than the minimum frame time
			if (frameDelay < msec)
			{
				// sleep until this frame's minimum time has passed
				Thread.sleep(msec - frameDelay);
			}	// end if(frameDelay)
			else
			{
				// otherwise just give other threads a chance to run
				Thread.yield();
			}	// end else
			
			// store current time for next frame run
			long newTime = System.currentTimeMillis();
			
			// calculate collapsed time span spent in situation above
			frameDelay = newTime - lastTimeMillis;
			
			// take track of current time
			lastTimeMillis = newTime;
		}
		catch(Exception e)
		{
			// return a big number if any errors occured
			frameDelay = 10000;
		}

		// return collapsed time span
		return frameDelay;
	}	// end throttleFrame(int)

	public static void waitKeysReleased(GameCanvas canvas)
	{
		try
		{
			while(canvas.takeKeys() != 0) Thread.sleep(20);
		}
		catch(Exception e) {}
	}	// end waitKeysReleased()
	
	public static void waitForKey(GameCanvas canvas, boolean emptyFirst)
	{
		// Cleared on entry and exit, so a stale interrupt neither cuts this wait short nor leaks
		// into the next one.
		interrupted = false;
		try
		{
			// wait until previously pressed keys are released
			if(emptyFirst) while(canvas.takeKeys() != 0) Thread.sleep(20);
			
			// wait for a button state >0 ( a button pressed)
			while(canvas.takeKeys() == 0 && !interrupted) Thread.sleep(20);
		}
		catch(Exception e) {}
		
		interrupted = false;
	}	// end waitForKey()
	
	public static void waitForKeyOrTimeout(GameCanvas canvas, int maxTime, boolean emptyFirst)
	{
		interrupted = false;
		try
		{
			// wait until previously pressed keys are released
			if(emptyFirst) while(canvas.takeKeys() != 0) Thread.sleep(20);
			
			// Counts in 20 ms steps, so the wait runs maxTime rounded up to the next 20 ms; a
			// maxTime of 0 or less returns at once without polling.
			for(int prevTime = 0, currentTime = 0; prevTime < maxTime; prevTime = currentTime)
			{
				currentTime += 20;
				
				// wait for a button state >0 (a button pressed)
				Thread.sleep(20);
				
				// break waiting if a button is pressed
				if(canvas.takeKeys() != 0 || interrupted) break;
			}
		}
		catch(Exception e) {}
		
		interrupted = false;
	}	// end waitForKeyOrTimeout()
	
	public static int drawSpriteText(Graphics g, String str, int x, int y, int anchor, TileSprite spr, int spacing)
	{
		int ch, i, j;
		j = x;
		
		// retrieve string length once for better performance
		final int strLen = str.length();
		final int fontWidth = spacing + spr.frameWidth;
		final int fontHeight = spr.frameHeight;
		
		// shift characters according to vertical alignment
		if((anchor & Graphics.VCENTER) != 0) y -= fontHeight / 2;
		if((anchor & Graphics.BOTTOM) != 0) y -= fontHeight;
		
		// shift characters according to horizontal alignment
		if((anchor & Graphics.HCENTER) != 0) j -= fontWidth * strLen / 2;
		if((anchor & Graphics.RIGHT) != 0) j -= fontWidth * strLen;
		
		for(i = 0; i < strLen; i++)
		{
			ch = str.charAt(i);
			// Accepted characters are codes 32 to 95 (space through '_') and 1040 to 1071; all
			// others are skipped and take no width.
			if(ch >= 32 && (ch <= '_' || ch >= 1040) && ch <= 1071)
			{
				// Codes 32 to 95 map to frames 0 to 63, and codes 1040 to 1071 map on to frames 64
				// to 95, so the font tile needs 96 frames.
				if(ch <= '_') ch -= 32;
				else ch -= 1040 - 64;
				spr.setFrame(ch);
				spr.setPosition(j, y);
				spr.draw(g);
				j += fontWidth;
			}	// end if(ch)
		}	// end for(i)
		
		// return string width
		return j - x;
	}	// end drawSpriteText()

	/**
	 * Only text ending in a separator is kept: anything after the last separator is dropped, so
	 * "A\nB" gives just "A", and text without a separator gives an empty array.
	 */
	private static String[] splitLines(String text, char separator)
	{
		int i;
		int lines = 0;
		final int textLen = text.length();
		
		// count lines by counting new line characters
		for(i = 0; i < textLen; i++)
			if(text.charAt(i) == separator)
				lines++;
		
		// create supporting string array
		final String[] result = new String[lines];
		
		// extract all lines by splitting string at each occurence of separator char
		int k = 0, j = 0;
		for(i = 0; i < textLen; i++)
		{
			if(text.charAt(i) == separator)
			{
				result[k++] = text.substring(j, i);
				j = i + 1;
			}
		}	// end for(i)
		
		return result;
	}	// end splitLines(string, char)
	
	public static int[] saveClip(Graphics g, boolean translationToo)
	{
		// Layout is clip x, y, width, height, then translate x and y when translationToo is set;
		// restoreClip tells the two forms apart by array length.
		final int[] result = new int[translationToo ? 6 : 4];
		if(translationToo)
		{
			result[4] = g.getTranslateX();
			result[5] = g.getTranslateY();
		}	// end if(translationToo)
		result[0] = g.getClipX();
		result[1] = g.getClipY();
		result[2] = g.getClipWidth();
		result[3] = g.getClipHeight();
		return result;
	}	// end saveClip()

	public static void restoreClip(Graphics g, int[] clip)
	{
		// Translates by the difference, since Graphics.translate adds to the current translation
		// rather than replacing it.
		if(clip.length >= 6) g.translate(clip[4] - g.getTranslateX(), clip[5] - g.getTranslateY());
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}	// end restoreClip()
	
	// variables that need to be stored while typing
	private static TileSprite typeSprite;			// sprite to type with
	private static int typeX, typeY;				// text position on screen
	private static int typeLength, typeSpacing;		// text length and spacing (needed for updating and drawing)
	private static int typeColor;					// background color of the cursor
	private static int typeLastKeys;				// last pressed button mask
	private static int typeCursor;					// position of currently typed character
	private static int typeCharWidth;				// cached character width
	private static char[] typedChars;				// currently typed characters
	
	public static void startTyping(int x, int y, int anchor, int length, TileSprite spr, int spacing, int color)
	{
		// store passed values in global variables
		typeSprite = spr;
		typeX = x;
		typeY = y;
		typeLength = length;
		typeSpacing = spacing;
		typeColor = color;
		
		// reset cursor position
		typeCursor = 0;
		typeCharWidth = spr.frameWidth;
		
		// set default value for every char
		typedChars = new char[length];
		// All positions but the first start as spaces and the first as 'A'; a length of 0 throws
		// on the 'A' assignment.
		for(int i = 1; i < length; i++) typedChars[i] = ' ';
		typedChars[0] = 'A';
		
		// reset button state mask
		typeLastKeys = -1;

		// shift text according to anchor
		if((anchor & Graphics.VCENTER) != 0) typeY -= spr.frameHeight / 2 + 1;
		if((anchor & Graphics.BOTTOM) != 0) typeY -= spr.frameHeight + 2;
		if((anchor & Graphics.HCENTER) != 0) typeX -= (typeCharWidth * length) / 2 + 1;
		if((anchor & Graphics.RIGHT) != 0) typeX -= typeCharWidth * length + 2;
	}	// end startTyping()

	public static String updateTyping(int keys)
	{
		// move up in char set if UP pressed
		if((keys & GameCanvas.UP_ACTION) > (typeLastKeys & GameCanvas.UP_ACTION))
		{
			typedChars[typeCursor]++;
			// UP and DOWN cycle through codes 32 to 95, the ASCII part drawSpriteText can draw.
			if(typedChars[typeCursor] > '_') typedChars[typeCursor] = ' ';
		}	// end if(UP_ACTION)
		
		// move down in char set if DOWN pressed
		if((keys & GameCanvas.DOWN_ACTION) > (typeLastKeys & GameCanvas.DOWN_ACTION))
		{
			typedChars[typeCursor]--;
			if(typedChars[typeCursor] < ' ') typedChars[typeCursor] = '_';
		}	// end if(DOWN_ACTION)
		
		// move cursor left if LEFT pressed
		if((keys & GameCanvas.LEFT_ACTION) > (typeLastKeys & GameCanvas.LEFT_ACTION))
		{
			typeCursor--;
			if(typeCursor < 0) typeCursor = typeLength - 1;
		}	// end if(LEFT_ACTION)
		
		// move cursor right if RIGHT pressed
		if((keys & GameCanvas.RIGHT_ACTION) > (typeLastKeys & GameCanvas.RIGHT_ACTION))
		{
			typeCursor++;
			if(typeCursor >= typeLength) typeCursor = 0;

			// otherwise copy the previous char into an empty one
			else if(typedChars[typeCursor] == ' ') typedChars[typeCursor] = typedChars[typeCursor - 1];
		}	// end if(RIGHT_ACTION)
		
		// return the typed text once fire is newly pressed
		final String result = (keys & GameCanvas.FIRE_ACTION) > (typeLastKeys & GameCanvas.FIRE_ACTION) ? new String(typedChars) : null;
		
		// store current button state for next check
		typeLastKeys = keys;
		
		return result;
	}	// end updateTyping()

	public static void drawTyping(Graphics g)
	{
		// draw background
		g.setColor(typeColor);
		// The cursor box is 2 pixels wider and taller than a glyph, and the text is drawn 1 pixel
		// in to sit inside it.
		g.fillRect(typeX + (typeCharWidth + typeSpacing) * typeCursor, typeY, typeCharWidth + 2, typeSprite.frameHeight + 2);
		
		// draw typed text
		drawSpriteText(g, new String(typedChars), typeX + 1, typeY + 1, Graphics.LEFT | Graphics.TOP, typeSprite, typeSpacing);
	}	// end drawTyping()
	
	private static TileSprite scrollSprite;
	private static int selectedIndex, previousIndex, lineCount, lineHeight, firstLineY;
	
	// these properties are needed for updating
	private static String[] scrollLines;
	private static int menuLastKeys, arrowHeight, arrowStyle;
	private static int boxX, boxY, boxWidth, boxHeight, textCenterX, charSpacing, lineSpacing;
	private static Image scrollArrows;
	private static int[] savedClip = new int[4];
	private static boolean scrollDirty;
	
	public static void startScroll(String str, int selectedIdx, int x, int y, int width, int height, int anchor, TileSprite spr, int charSpc, int lineSpc, Image arrowSet, int arrowH, int arrowSt)
	{
		// Only lines ending in '\n' become menu entries, so the string must end with one.
		scrollLines = splitLines(str, '\n');
		
		scrollArrows = arrowSet;
		arrowHeight = arrowH;
		arrowStyle = arrowSt;
		
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;

		// shift text box according to anchor
		if((anchor & Graphics.VCENTER) != 0) boxY -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) boxY -= height;
		if((anchor & Graphics.HCENTER) != 0) boxX -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) boxX -= width;
		
		// store selected line
		selectedIndex = selectedIdx;
		previousIndex = selectedIndex;
		charSpacing = charSpc;
		lineSpacing = lineSpc;
		
		// store dimensions and line height
		scrollSprite = spr;
		lineHeight = lineSpacing + scrollSprite.frameHeight;
		
		lineCount = scrollLines.length;

		menuLastKeys = -1;
		
		// cache center coordinate of text horizontally
		textCenterX = boxX + boxWidth / 2;

		// calculate first line position and text height to center text in the middle of the boxHeight
		final int centerCorrection = (boxHeight - lineHeight * (lineCount - 1)) / 2;
		firstLineY = boxY + centerCorrection;
		
		scrollDirty = true;
	}	// end startScroll()

	public static int updateScroll(int keys)
	{
		if((keys & GameCanvas.UP_ACTION) > (menuLastKeys & GameCanvas.UP_ACTION))
		{
			selectedIndex--;
		}
		if((keys & GameCanvas.DOWN_ACTION) > (menuLastKeys & GameCanvas.DOWN_ACTION))
		{
			selectedIndex++;
		}
		// The selection wraps around at both ends.
		if(selectedIndex < 0) selectedIndex = lineCount - 1;
		if(selectedIndex >= lineCount) selectedIndex = 0;

		// Returns the selected index only on the call where FIRE goes down, otherwise -1.
		final int result = (keys & GameCanvas.FIRE_ACTION) > (menuLastKeys & GameCanvas.FIRE_ACTION) ? selectedIndex : -1;
		menuLastKeys = keys;

		return result;
	}	// end updateScroll()

	public static int[] getScrollChangedRect()
	{
		int[] result = new int[4];
		// Null means no redraw is needed; otherwise the rectangle covers the arrow strip around
		// the previously selected line.
		if(selectedIndex == previousIndex) result = null;
		else
		{
			result[0] = boxX;
			result[1] = firstLineY + previousIndex * lineHeight - arrowHeight / 2;
			result[2] = boxWidth;
			result[3] = arrowHeight;
		}
		return result;
	}

	public static void drawScroll(Graphics g, boolean forceRedraw)
	{
		if(scrollDirty)
		{
			// The clip is saved only on the first draw after startScroll, and every later draw
			// restores it.
			savedClip[0] = g.getClipX();
			savedClip[1] = g.getClipY();
			savedClip[2] = g.getClipWidth();
			savedClip[3] = g.getClipHeight();
		}

		final boolean fullRedraw = forceRedraw || scrollDirty;
		if(scrollDirty) scrollDirty = false;
		
		// draw arrows around centered line
		if(fullRedraw || selectedIndex != previousIndex)
		{
			final int centeredY = firstLineY + selectedIndex * lineHeight;
			switch(arrowStyle)
			{
				case 1:
				{
					// example for up/down single animation
					g.setClip(boxX, centeredY - arrowHeight / 2, boxWidth, arrowHeight);
					g.drawImage(scrollArrows, textCenterX, centeredY, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
				case 2:
				{
					// example for above/below animation
					g.setClip(boxX, centeredY - arrowHeight / 2, boxWidth / 2, arrowHeight / 2);
					g.drawImage(scrollArrows, boxX, centeredY - arrowHeight / 2, Graphics.LEFT | Graphics.TOP);
					g.setClip(boxX + boxWidth / 2, centeredY - arrowHeight / 2, boxWidth / 2, arrowHeight / 2);
					g.drawImage(scrollArrows, boxX + boxWidth, centeredY - arrowHeight / 2, Graphics.RIGHT | Graphics.TOP);
					g.setClip(boxX, centeredY, boxWidth / 2, arrowHeight / 2);
					g.drawImage(scrollArrows, boxX, centeredY + arrowHeight / 2, Graphics.LEFT | Graphics.BOTTOM);
					g.setClip(boxX + boxWidth / 2, centeredY, boxWidth / 2, arrowHeight / 2);
					g.drawImage(scrollArrows, boxX + boxWidth, centeredY + arrowHeight / 2, Graphics.RIGHT | Graphics.BOTTOM);
				}
				break;
				case 3:
				{
					// example for left animation
					g.setClip(boxX, centeredY - arrowHeight / 2, boxWidth, arrowHeight);
					g.drawImage(scrollArrows, boxX, centeredY, Graphics.LEFT | Graphics.VCENTER);
				}
				break;
				case 4:
				{
					// example for right animation
					g.setClip(boxX, centeredY - arrowHeight / 2, boxWidth, arrowHeight);
					g.drawImage(scrollArrows, boxX + boxWidth, centeredY, Graphics.RIGHT | Graphics.VCENTER);
				}
				break;
			}	// end switch(arrowStyle)
			
			// Restores the clip saved on the first draw so the text below is not cut to the arrow
			// strip.
			g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
		}	// end if(fullRedraw)
		
		// draw all lines, or only the previously and currently selected ones
		if(fullRedraw)
		{
			for(int i = 0; i < lineCount; i++)
			{
				drawSpriteText(g, scrollLines[i], textCenterX, firstLineY + lineHeight * i, Graphics.HCENTER | Graphics.VCENTER, scrollSprite, charSpacing);
			}	// end for(i)
		}	// end if(fullRedraw)
		else if(selectedIndex != previousIndex)
		{
			drawSpriteText(g, scrollLines[previousIndex], textCenterX, firstLineY + lineHeight * previousIndex, Graphics.HCENTER | Graphics.VCENTER, scrollSprite, charSpacing);
			drawSpriteText(g, scrollLines[selectedIndex], textCenterX, firstLineY + lineHeight * selectedIndex, Graphics.HCENTER | Graphics.VCENTER, scrollSprite, charSpacing);
		}
		// Must follow the drawing so the next call compares against what is now on screen.
		previousIndex = selectedIndex;
	}	// end drawScroll()
		
	public static void clearScroll()
	{
		scrollSprite = null;
		scrollLines = null;
		scrollArrows = null;
	}	// end clearScroll()

	private static TileSprite creditsSprite;
	private static String[] creditLines, scrollTextLines, highScoreNames;
	private static int creditsX, creditsY, creditsWidth, creditsHeight, creditsCenterX;
	private static int creditsStartY, creditsCount, creditsLineHeight, creditsSpacing;
	private static boolean creditsDirty;
	
	public static void startCredits(MIDlet midlet, String title, int x, int y, int width, int height, int anchor, TileSprite spr, int spacing, int lineSpc)
	{
		creditLines = new String[5];
		creditsCount = creditLines.length;
		creditsSprite = spr;
		creditsSpacing = spacing;
		creditsLineHeight = spr.frameHeight + lineSpc;
		creditsX = x;
		creditsY = y;
		creditsWidth = width;
		creditsHeight = height;
		if((anchor & Graphics.VCENTER) != 0) creditsY -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) creditsY -= height;
		if((anchor & Graphics.HCENTER) != 0) creditsX -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) creditsX -= width;
		
		creditsCenterX = creditsX + creditsWidth / 2;
		
		// calculate first line position and text height to center text in the middle of the boxHeight
		final int centerCorrection = (creditsHeight - creditsLineHeight * (creditsCount - 1)) / 2;
		creditsStartY = creditsY + centerCorrection;
		
		// With no title passed, the MIDlet-Name property is used, then a fixed name.
		if(title == null) title = midlet.getAppProperty("MIDlet-Name");
		if(title == null) title = "THE GAME";
		
		String version = midlet.getAppProperty("MIDlet-Version");
		if(version == null) version = "1.0";
		creditLines[0] = title + " " + version;
		creditLines[1] = "COPYRIGHT 2006";
		creditLines[2] = "ACME SOFT";
		creditLines[3] = "COPYRIGHT 2006";
		creditLines[4] = "PIXEL FORGE";

		creditsDirty = true;
	}	// end startCredits()

	public static void drawCredits(Graphics g, boolean forceRedraw)
	{
		if(creditsDirty || forceRedraw)
		{
			// draw all lines
			for(int i = 0; i < creditsCount; i++)
			{
				drawSpriteText(g, creditLines[i], creditsCenterX, creditsStartY + creditsLineHeight * i, Graphics.HCENTER | Graphics.VCENTER, creditsSprite, creditsSpacing);
			}	// end for(i)
			creditsDirty = false;
		}	// end if(creditsDirty)
	}	// end drawCredits()
		
	private static TileSprite scrollTextSprite;
	private static int scrollTextX, scrollTextY, scrollTextWidth, scrollTextHeight, scrollTextCenterX;
	private static int scrollTextLineCount, scrollTextLineHeight, scrollTextSpacing, scrollTextOffset, scrollSpeed, scrollTextLastKeys;
	private static boolean scrollTextDirty;	// used to retrieve new clip rectangle only if necessary
	private static int[] savedScrollTextClip = new int[4];
	
	public static void startScrollText(String text, int x, int y, int width, int height, int anchor, TileSprite spr, int spacing, int lineSpc)
	{
		scrollTextLines = splitLines(text, '\n');

		scrollTextLineCount = scrollTextLines.length;
		scrollTextSprite = spr;
		scrollTextSpacing = spacing;
		scrollTextLineHeight = spr.frameHeight + lineSpc;
		scrollTextX = x;
		scrollTextY = y;
		scrollTextWidth = width;
		scrollTextHeight = height;
		if((anchor & Graphics.VCENTER) != 0) scrollTextY -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) scrollTextY -= height;
		if((anchor & Graphics.HCENTER) != 0) scrollTextX -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) scrollTextX -= width;
		
		scrollTextCenterX = scrollTextX + width / 2;
		scrollTextOffset = 0;
		scrollSpeed = 2;
		scrollTextLastKeys = -1;
		scrollTextDirty = true;
	}	// end startScrollText()

	public static boolean updateScrollText(int keys)
	{
		// The offset may go up to two line heights above the top, and down until the last line is
		// about two line heights above the bottom.
		if((keys & GameCanvas.UP_ACTION) != 0 && scrollTextOffset + scrollSpeed <= scrollTextLineHeight * 2) scrollTextOffset += scrollSpeed;
		if((keys & GameCanvas.DOWN_ACTION) != 0 && scrollTextOffset - scrollSpeed >= -(scrollTextLineCount * scrollTextLineHeight - (scrollTextHeight - scrollTextLineHeight * 2 + 2)))
			scrollTextOffset -= scrollSpeed;
		// LEFT and RIGHT change the scroll speed by 1 per press, kept between 1 and one line
		// height per call.
		if((keys & GameCanvas.LEFT_ACTION) > (scrollTextLastKeys & GameCanvas.LEFT_ACTION) && scrollSpeed > 1) scrollSpeed--;
		if((keys & GameCanvas.RIGHT_ACTION) > (scrollTextLastKeys & GameCanvas.RIGHT_ACTION) && scrollSpeed < scrollTextLineHeight) scrollSpeed++;
		
		final boolean result = (keys & GameCanvas.FIRE_ACTION) > (scrollTextLastKeys & GameCanvas.FIRE_ACTION);
		scrollTextLastKeys = keys;
		
		return result;
	}	// end updateScrollText()
	
	public static void drawScrollText(Graphics g)
	{
		if(scrollTextDirty)
		{
			savedScrollTextClip[0] = g.getClipX();
			savedScrollTextClip[1] = g.getClipY();
			savedScrollTextClip[2] = g.getClipWidth();
			savedScrollTextClip[3] = g.getClipHeight();
			scrollTextDirty = false;
		}	// end if(scrollTextDirty)
		
		g.setClip(scrollTextX, scrollTextY, scrollTextWidth, scrollTextHeight);
		for(int i = 0; i < scrollTextLineCount; i++)
		{
			int y = scrollTextY + scrollTextOffset + scrollTextLineHeight * i;
			// Lines wholly above the box are skipped, and the loop stops at the first line
			// starting below it.
			if(y > scrollTextY - scrollTextLineHeight)
			{
				if(y >= scrollTextY + scrollTextHeight) break;
				drawSpriteText(g, scrollTextLines[i], scrollTextCenterX, y, Graphics.HCENTER | Graphics.TOP, scrollTextSprite, scrollTextSpacing);
			}
		}	// end for(i)
		g.setClip(savedScrollTextClip[0], savedScrollTextClip[1], savedScrollTextClip[2], savedScrollTextClip[3]);
	}	// end drawScrollText()
	
	private static int highScoreX, highScoreY, highScoreWidth, highScoreHeight, highScoreCenterX;
	private static int highScoreStartY, highScoreCount, highScoreLineHeight, highScoreSpacing;
	private final static String recordStoreName = "HighScores";
	private static TileSprite highScoreSprite;
	private static boolean highScoresDirty;
	
	public static void loadHighScores(int x, int y, int width, int height, int anchor, TileSprite spr, int spacing, int lineSpc)
	{
		// Each record is 14 bytes; the last 6 hold the score compared by findScoreRank().
		final byte[] highScoresRaw = new byte[14];
		highScoreNames = new String[16];
		highScoreSprite = spr;
		highScoreSpacing = spacing;
		highScoreLineHeight = spr.frameHeight + lineSpc;
		highScoreX = x;
		highScoreY = y;
		highScoreWidth = width;
		highScoreHeight = height;
		if((anchor & Graphics.VCENTER) != 0) highScoreY -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) highScoreY -= height;
		if((anchor & Graphics.HCENTER) != 0) highScoreX -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) highScoreX -= width;

		highScoreCenterX = highScoreX + highScoreWidth / 2;

		// calculate first line position and text height to center text in the middle of the boxHeight
		final int centerCorrection = (highScoreHeight - highScoreLineHeight * (highScoreCount - 1)) / 2;
		highScoreStartY = highScoreY + centerCorrection;
		
		// load actual high scores from RMS
		try
		{
			final RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
			for(int i = 0; i < highScoreCount; i++)
			{
				// Record IDs start at 1, so entry i is record i + 1.
				recordStore.getRecord(i + 1, highScoresRaw, 0);
				highScoreNames[i] = new String(highScoresRaw);
			}	// end for(i)
			recordStore.closeRecordStore();
		}
		catch(Exception e) { }
		
		highScoresDirty = true;
	}	// end loadHighScores()
	
	public static void drawHighScores(Graphics g, boolean forceRedraw)
	{
		if(highScoresDirty || forceRedraw)
		{
			for(int i = 0; i < highScoreCount; i++)
			{
				if(highScoreNames[i] != null)
					drawSpriteText(g, "" + (i + 1) + " " + highScoreNames[i], highScoreCenterX, highScoreStartY + highScoreLineHeight * i,
						Graphics.HCENTER | Graphics.VCENTER, highScoreSprite, highScoreSpacing);
			}	// end for(i)
			highScoresDirty = false;
		}	// end if(highScoresDirty)
	}	// end drawHighScores()
	
	public static int findScoreRank(String playerScore)
	{
		final byte[] highScoresRaw = new byte[14];
		int compared = 0, recordID = 0;

		// load actual high scores from RMS
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
			for(recordID = 0; recordID < highScoreCount; recordID++)
			{
				recordStore.getRecord(recordID + 1, highScoresRaw, 0);
				// Scores are compared as strings, which gives numeric order only while all have
				// the same width and zero padding.
				compared = playerScore.compareTo(new String(highScoresRaw, 8, 6));
				if(compared > 0) break;
			}	// end for(recordID)
			recordStore.closeRecordStore();
		}
		catch(Exception e) { }
		
		// Returns the first zero-based rank the score beats, or -1 when it beats none or the store
		// cannot be read.
		return compared > 0 ? recordID : -1;
	}	// end findScoreRank()

	public static void insertHighScore(String playerNamePlus, String playerScore, int recordID)
	{
		final byte[] highScoresRaw = new byte[14];

		// load actual high scores from RMS
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);

			try
			{
				// shift lower entries down until recordID is reached
				for(int i = highScoreCount; i > recordID + 1; i--)
				{
					recordStore.getRecord(i - 1, highScoresRaw, 0);
					recordStore.setRecord(i, highScoresRaw, 0, 14);
				}	// end for(i)
				
				// insert player highscore at recordID
				recordStore.setRecord(recordID + 1, (playerNamePlus + " " + playerScore).getBytes(), 0, 14);
			}
			finally
			{
				recordStore.closeRecordStore();
			}
		}
		catch(Exception e) { }
	}	// end insertHighScore()
	
	public static void ensureRecordStore(int count)
	{
		highScoreCount = count;
		
		// initialize actual high score platform
		try
		{
			// check if record store exists
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);

			try
			{
				// if the count doesn't match what we want
				if(recordStore.getNumRecords() != highScoreCount)
				{
					recordStore.closeRecordStore();

					// recreate it
					RecordStore.deleteRecordStore(recordStoreName);
					recordStore = RecordStore.openRecordStore(recordStoreName, true);

					// add N records
					for(int i = 1; i <= highScoreCount; i++)
						recordStore.addRecord(("BINLIFE 000" + (highScoreCount - i + 1) + "00").getBytes(), 0, 14);
				}	// end if(numRecords)
			}
			finally
			{
				recordStore.closeRecordStore();
			}
		}
		catch(Exception e) { }
	}	// end ensureRecordStore()
	
	public static void clearHighScores()
	{
		highScoreSprite = null;
		highScoreNames = null;
	}	// end clearHighScores()

}	// end class Ui
