import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class implementing very simple alternative to MIDP 2.0's Sprite class.
 * Source image contains animation frames arranged in rows of equal width.
 * Settable position is the only transformation available.
 */
public final class TileSprite
{
	public int frameWidth;			// width of a single frame
	public int frameHeight;			// height of a single frame
	
	private int frameIndex;					// current animation frame
	private int posX, posY;					// absolute position on screen
	private int originX, originY;			// relative position offset
	private int columnCount;				// number of columns (frames per row) in source tile
	private int srcX, srcY;					// position of the current frame inside the source tile
	private int extraOffsetY;				// additional vertical shift of the source tile
	private Image image;					// reference to source tile image
	
	/**
	 * Constructor for sprite animation. Creates sprite from image passed in image.
	 * Frames are retrieved from passed image tile.
	 * Initially position is set to (0,0) and sprite animation is stopped on frame 0.
	 * 
	 * @param image The image to use as animation tile
	 * @param frameWidth The width of a single frame
	 * @param frameHeight The height of a single frame
	 */
	public TileSprite(Image image, int frameWidth, int frameHeight)
	{
		this.image = image;
		
		posX = posY = originX = originY = srcX = srcY = extraOffsetY = frameIndex = 0;
		
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		// calculate number of frames per row in source image tile
		// Any leftover width narrower than one frame is dropped, so 70 pixels with 16-pixel frames
		// gives 4 columns.
		columnCount = image.getWidth() / frameWidth;
	}
	
	/**
	 * Change absolute sprite position on screen.
	 * 
	 * @param x new x coordinate
	 * @param y new y coordinate
	 * 
	 * @see #setRelativePosition(int, int)
	 */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}	// end setPosition(int, int)
	
	/**
	 * Set the offset that setRelativePosition(int, int) subtracts from the passed position.
	 * 
	 * @param x x offset
	 * @param y y offset
	 * 
	 * @see #setRelativePosition(int, int)
	 */
	public final void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}
	
	/**
	 * Change the sprite's position relative to the origin.
	 * When expressed in absolute values, new sprite position will be (-originX + x, -originY + y)
	 * 
	 * @param x x position of reference point to place sprite on
	 * @param y y position of reference point to place sprite on
	 */
	public final void setRelativePosition(int x, int y)
	{
		// With origin (8, 8) and reference point (50, 30), the sprite's top left lands at (42,
		// 22).
		posX = x - originX;
		posY = y - originY;
	}	// end setRelativePosition(int, int)
	
	/**
	 * Set sprite's current animation frame to passed value. Automatically recalculates new
	 * clip area for source tile.
	 * 
	 * @param newFrame New animation frame. Expected to be positive. No meaning if bigger than frame count.
	 */
	public final void setFrame(int newFrame)
	{
		// Setting the frame already shown returns early and leaves the cached source rectangle
		// untouched.
		if (newFrame == frameIndex) return;
		frameIndex = newFrame;

		// based on frame index calculate source tile rectangle
		srcY = (newFrame / columnCount) * frameHeight;
		srcX = (newFrame % columnCount) * frameWidth;
	}
	
	/**
	 * Draws the current frame of the sprite at its position using the Graphics object passed.
	 * 
	 * @param g The Graphics object to be used for the rendering of the Sprite
	 *
	 * @see Graphics
	 */
	public final void draw(Graphics g)
	{
		// backup old clip
		final int oldClipX = g.getClipX();
		// The clip is read before clipRect narrows it so it can be restored after drawing.
		final int oldClipY = g.getClipY();
		final int oldClipW = g.getClipWidth();
		final int oldClipH = g.getClipHeight();
		
		// clip only current frame
		g.clipRect(posX, posY, frameWidth, frameHeight);
		
		// draw source tile by shifting it back to match frame coordinates
		g.drawImage(image, posX - srcX, posY - srcY - extraOffsetY, Graphics.LEFT | Graphics.TOP);
		
		// restore old clip rectangle
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}
}
