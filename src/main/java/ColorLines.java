import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorLines{
	public boolean stuck=false;
	public ColorLines(int screenWidth,int screenHeight,int stage,Image[] cursor,TileSprite[] font,boolean shadow){
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		cursorImages=cursor;
		fonts=font;
	}
	
	/**
	 * Builds every image and sprite, then either starts a new game (board null) or restores an
	 * 81-byte board from saveBoard. It must run again before a repaint, because paintBoard drops
	 * the background after its first draw.
	 */
	public final boolean loadBoard(byte[] board)throws Exception{
		background=Image.createImage("/Back.png");
		{
			cellImage=Image.createImage(13,13);
			Graphics g=cellImage.getGraphics();
			g.drawImage(background,-5,-33,Graphics.TOP|Graphics.LEFT);
		}
		headerImage=Image.createImage(56,8);{
			Graphics g=headerImage.getGraphics();
			g.drawImage(background,headerImage.getWidth()/2,-21,Graphics.HCENTER|Graphics.TOP);
		}
		rightBorder=Image.createImage((background.getWidth()-117+1)/2,117);{
			Graphics g=rightBorder.getGraphics();
			g.drawImage(background,-(background.getWidth()+117)/2,-33,Graphics.TOP|Graphics.LEFT);
		}
		bottomBorder=Image.createImage(background.getWidth(),background.getHeight()-33-117);{
			Graphics g=bottomBorder.getGraphics();
			g.drawImage(background,0,-150,Graphics.TOP|Graphics.LEFT);
		}
		leftBorder=Image.createImage((background.getWidth()-117+1)/2,117);{
			Graphics g=leftBorder.getGraphics();
			g.drawImage(background,0,-33,Graphics.TOP|Graphics.LEFT);
		}
		
		Image balls=Image.createImage("/Balls.png");
		ballSprite=new TileSprite(balls,14,14);
		
		Image pathImage=Image.createImage("/Path.png");
		pathSprite=new TileSprite(pathImage,pathImage.getHeight(),pathImage.getHeight());
		pathSprite.setOrigin((pathImage.getHeight()-1)/2,(pathImage.getHeight()-1)/2);
	
		Image nextBallImage=Image.createImage("/SBBalls.png");
		nextBallSprite=new TileSprite(nextBallImage,nextBallImage.getHeight(),nextBallImage.getHeight());
		nextBallSprite.setOrigin((nextBallSprite.frameWidth-1)/2,0);
		
		// Each grid cell is packed: bits 0-7 hold the ball (0..4 a colour, 255 empty, higher
		// values transitional), bits 8-15 hold flags (256 upcoming, 512 erasing, 1024 colour
		// cycling, 2048 dirty), and bits 16-31 stash what lies under a moving ball. Every cell
		// starts with 255 in both halves.
		if(board==null){
		// Clear board
		for(int j=0;j<9;j++)for(int i=0;i<9;i++){
			grid[j][i]=255;
			grid[j][i]|=255<<16;
		}
		
		// Add starting random balls and the first upcoming batch
		placeBalls(3,0);
		placeBalls(3,256);
		}else{
			// Load previous board
			int count=0;
			for(int j=0;j<9;j++){
				for(int i=0;i<9;i++){
					int ball;
					grid[j][i]=255;
					grid[j][i]|=255<<16;
					// Saved values 5..19 were upcoming spawns, so they keep their value and the
					// 256 flag. Values 20 and above, such as a selected ball at 55+colour, load as
					// the plain colour.
					if((ball=board[j*9+i]&255)!=255&&ball>=5){
						if(ball<20){
							addFlag(i,j,256);
							nextColors[count++]=ball%5;
						}else ball%=5;
					}
					setBall(i,j,ball);
				}
			}
		}
		
		// Initialize cursor
		cursorX=58;
		cursorY=58;
		selectedCol=-1;
		selectedRow=-1;
		path=null;
		fireJustPressed=false;
		cooldown=0;
		// Starting at -1 makes every fire bit look already held, so a key held while the board
		// loads does not count as a fresh press.
		lastKeys=-1;
		rightHold=leftHold=downHold=upHold=0;
		return true;
	}
	/**
	 * One byte per cell in row-major order, holding only the ball byte. Flags are not saved, so
	 * empty cells (255) and upcoming spawns keep their value, and every other ball, growing,
	 * erasing or selected, is saved as its colour: loadBoard reads 5..19 as upcoming spawns.
	 */
	public final byte[] saveBoard(){
		byte[] save=new byte[9*9];
		for(int j=0;j<9;j++)for(int i=0;i<9;i++)save[j*9+i]=(byte)((getBall(i,j)==255||hasFlag(i,j,256))?getBall(i,j):getBall(i,j)%5);
		return save;
	}
	
	/**
	 * The cursor moves (hold+1)/2 pixels per tick, with hold capped at 10. A first press moves 1
	 * pixel and a long hold moves 5. The cursor stays within 0..116, the 9*13 board width.
	 */
	public final void updateKeys(int keys){
		upHold=((keys&GameCanvas.UP_ACTION)!=0)?upHold+1:0;
		downHold=((keys&GameCanvas.DOWN_ACTION)!=0)?downHold+1:0;
		leftHold=((keys&GameCanvas.LEFT_ACTION)!=0)?leftHold+1:0;
		rightHold=((keys&GameCanvas.RIGHT_ACTION)!=0)?rightHold+1:0;
		if(leftHold>10)leftHold=10;
		if(rightHold>10)rightHold=10;
		if(upHold>10)upHold=10;
		if(downHold>10)downHold=10;
		cursorX+=(rightHold+1)/2-(leftHold+1)/2;
		if(cursorX<0)cursorX=0;
		if(cursorX>=117)cursorX=116;
		cursorY+=(downHold+1)/2-(upHold+1)/2;
		if(cursorY<0)cursorY=0;
		if(cursorY>=117)cursorY=116;
		
		// This is true only on the tick fire goes from released to pressed.
		fireJustPressed=(keys&GameCanvas.FIRE_ACTION)>(lastKeys&GameCanvas.FIRE_ACTION);
		lastKeys=keys;
	}
	/**
	 * Runs one frame and returns the points earned in it. Each placed or erased ball moves its
	 * value by 5 per tick, and a moving ball advances one cell per tick.
	 */
	public final int tick(int mode)throws Exception{
		// Handle user input
		if(fireJustPressed&&path==null&&cooldown==0){
			int col=cursorX/13;
			int row=cursorY/13;
			
			// Clicked a ball that isn't an upcoming spawn
			int ball=getBall(col,row);
			if(ball!=255&&!hasFlag(col,row,256)){
				// Selects new ball
				if(!hasFlag(col,row,256)&&(selectedCol!=col||selectedRow!=row)){
					// If there was a previous selection, then revert it back
					if(selectedCol!=-1&&selectedRow!=-1){
						ball=getBall(selectedCol,selectedRow);
						setBall(selectedCol,selectedRow,ball%5);
					}
					ball=getBall(col,row);
					setBall(col,row,55+ball%5);
					selectedCol=col;
					selectedRow=row;
				}
			// If a selection existed, look for a path to the clicked cell
			}else{
				if(selectedCol!=-1&&selectedRow!=-1){
					path=findPath(selectedCol,selectedRow,col,row);
					if(path!=null){
						// "Revert" soon to be moved ball
						setBall(selectedCol,selectedRow,getBall(selectedCol,selectedRow)%5);
						selectedCol=-1;
						selectedRow=-1;
					}
				}
			}
		}
		
		int linesErased=0;
		
		// Update board
		for(int j=0;j<9;j++)for(int i=0;i<9;i++){
			int ball;
			if((ball=getBall(i,j))==255)continue;
			
			// Cycle the color of balls flagged with 1024
			if(hasFlag(i,j,1024))ball=(ball/5)*5+(ball+1)%5;
			
			// Erase marked balls
			if(hasFlag(i,j,512)){
				ball=(ball<20)?ball:ball%5;
				ball+=5;
				// Finished erasing
				if(ball>=20){
					ball=255;
					clearFlag(i,j,512+1024);
					// Adds 10 per erased ball. The scoring below divides by 10 to recover the ball
					// count.
					linesErased+=10;
				}
			// Step other transitional balls back by one stage
			}else if(ball>=5&&!hasFlag(i,j,256)){
				ball-=5;
				// Values 15..19 jump to the 55+color range
				if(ball>=15&&ball<20)ball=55+ball%5;
			}
			setBall(i,j,ball);
		}
		
		// Move ball over path
		if(path!=null){
			// Update board such that moving ball clears the current position on board
			stashBall(path[path[0]+2],path[path[0]+3]);
			setCellBits(path[path[0]+2],path[path[0]+3],getCellBits(path[path[0]+0],path[path[0]+1]));
			restoreBall(path[path[0]+0],path[path[0]+1]);
			
			path[0]+=2;
			// Reached end of path
			if(path[0]==path[1]){
				// The ball landed on an upcoming spawn location
				if(hasFlag(path[path[0]+0],path[path[0]+1],256<<16)){
					// Update ball so it no longer appears at next spawn location
					stashBall(path[path[0]+0],path[path[0]+1]);
					restoreBall(path[path[0]+0],path[path[0]+1]);
					
					placeBalls(1,256);
				}
				
				// Look for completed ball formations
				if(checkLines(mode)){
					if(mode==2){
						clearFlags(1024);
						stuck=!placeBalls(1,1024);
					}
					if(mode==3){
						clearFlags(256);
						stuck=!placeBalls(3,256);
					}
				}else{
					clearFlags(256);
					stuck=!placeBalls(3,256);
				}
				path=null;
				// Erasure runs for a few ticks, and input stays blocked until the cooldown
				// expires.
				cooldown=5;
			}
		}
		
		// Erase ball formations
		if(cooldown!=0&&--cooldown==0){
			linesErased++;
			// Look for ball formations that escaped the first pass check
			if(checkLines(mode)){
				cooldown=5;
				
				if(mode==2){
					clearFlags(1024);
					stuck=!placeBalls(1,1024);
				}
			}
		}
		
		// Compute receivable score
		int score=linesErased;
		int bonusThreshold=(mode!=1)?5:4;
		// A bonus applies only to more than 4 balls at once (more than 5 outside mode 1). For
		// example, 6 balls in mode 0 give linesErased 60, so the score is 0 + 5*scoreTable[1] =
		// 75. The table index is capped at 8.
		if(linesErased>bonusThreshold*10){
			score=(linesErased&1)+bonusThreshold*scoreTable[((linesErased/10)-bonusThreshold<8)?((linesErased/10)-bonusThreshold):8];
		}
		if(mode==3)score*=2;
		
		return score;
	}
	
	// Path frame for each (incoming, outgoing) direction pair, 4 bits per entry
	private final static long pathFrames=1393371937891377729L;
	
	public final void paintBoard(Graphics g){
		// The full background is drawn only once, on the first paint after loading.
		if(background!=null){
			g.drawImage(background,screenWidth/2,screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);
			background=null;
		}
		
		// Redraw side borders after a full repaint request
		if(redrawBorders){
			g.drawImage(rightBorder,122,33,Graphics.TOP|Graphics.LEFT);
			g.drawImage(leftBorder,0,33,Graphics.TOP|Graphics.LEFT);
			redrawBorders=false;
		}
		
		for(int j=0;j<9;j++)for(int i=0;i<9;i++){
			// Only cells with the dirty flag are repainted, and the flag is cleared afterwards.
			if(!hasFlag(i,j,2048))continue;
			paintCell(g,i,j);
			clearFlag(i,j,2048);
		}
		
	}
	public final void paintPath(Graphics g){
		if(path==null)return;
		// Starts at the cell after the ball's current position. The extra entry past path[1] gives
		// the last cell an outgoing direction.
		for(int i=path[0]+2;i<=path[1];i+=2){
			// Incoming and outgoing steps, each encoded as dx+dy*2
			int prev=path[i+0]-path[i-2]+(path[i+1]-path[i-1])*2;
			int next=path[i+2]-path[i+0]+(path[i+3]-path[i+1])*2;
			
			// Map both steps to 0..3 and decode the frame from pathFrames
			{
				// A step of -2, -1, 1 or 2 maps to 2, 3, 0 or 1. For negative values, (v>>2)&1 is
				// 1 through sign extension, so -1 becomes -1+5-1=3. The shift is (p*4+n)*4 bits.
				int shift=((prev+((prev>>2)&1)*5-1)<<2|next+((next>>2)&1)*5-1)<<2;
				pathSprite.setFrame((int)(pathFrames>>shift&7L));
			}
			
			// Draw frame
			pathSprite.setRelativePosition(path[i+0]*13+5+6,path[i+1]*13+33+6);
			pathSprite.draw(g);
		}
	}
	public final void paintCells(Graphics g){
		int left=cursorX/13;
		int top=cursorY/13;
		// The cursor image can span several cells. Borders are redrawn when it reaches past the
		// last row or column.
		int right=(cursorX+cursorImages[0].getWidth()-1)/13;
		int bottom=(cursorY+cursorImages[0].getHeight()-1)/13;
		
		// Repaint parts of board that may be obscured by cursor
		if(right>=9){
			right=8;
			// 122 is the 5-pixel left margin plus the 117-pixel board.
			g.drawImage(rightBorder,122,33,Graphics.TOP|Graphics.LEFT);
		}
		if(bottom>=9){
			bottom=8;
			g.drawImage(bottomBorder,screenWidth/2,150,Graphics.HCENTER|Graphics.TOP);
		}
		
		for(int j=top;j<=bottom;j++)for(int i=left;i<=right;i++){
			paintCell(g,i,j);
		}
	}
	public final void paintCursor(Graphics g){
		// Draw cursor
		g.drawImage(cursorImages[0],cursorX+5,cursorY+33,Graphics.TOP|Graphics.LEFT);
	}
	public final void paintPreview(Graphics g,int currentScore,int offsetY,int mode){
		// Draw preview
		g.drawImage(headerImage,screenWidth/2,21+offsetY,Graphics.HCENTER|Graphics.TOP);
		Ui.drawSpriteText(g,(((mode!=3)?(char)(91+mode):('#'))+" ")+currentScore,screenWidth/2,21+offsetY,Graphics.HCENTER|Graphics.TOP,fonts[0],-1);
		for(int i=0;i<3;i++){
			nextBallSprite.setFrame(nextColors[i]);
			nextBallSprite.setRelativePosition((screenWidth-39)/2+i*13+6,6);
			nextBallSprite.draw(g);
		}
	}
	public final void markAllDirty(){
		redrawBorders=true;
		for(int j=0;j<9;j++)for(int i=0;i<9;i++){
			addFlag(i,j,2048);
		}
	}
	
	// Manipulate board properties
	private final int getCellBits(int col,int row){
		return grid[row][col]&0xFFFF;
	}
	private final void setCellBits(int col,int row,int bits){
		grid[row][col]&=~0xFFFF;
		grid[row][col]|=bits;
		grid[row][col]|=2048;
	}
	private final int getBall(int col,int row){
		if(col<0||col>=9||row<0||row>=9)return 255;
		return grid[row][col]&0xFF;
	}
	private final void setBall(int col,int row,int ball){
		// Skip when unchanged so the cell isn't marked dirty
		if((grid[row][col]&255)==ball)return;
		grid[row][col]&=~255;
		grid[row][col]|=ball;
		grid[row][col]|=2048;
	}
	private final boolean hasFlag(int col,int row,int flag){
		if(col<0||col>=9||row<0||row>=9)return false;
		return (grid[row][col]&flag)!=0;
	}
	private final void addFlag(int col,int row,int flag){
		grid[row][col]|=flag;
	}
	private final void clearFlag(int col,int row,int flag){
		grid[row][col]&=~flag;
	}
	private final void stashBall(int col,int row){
		// Drops the old stash and copies the low half into the high half.
		grid[row][col]&=0xFFFF;
		grid[row][col]|=grid[row][col]<<16;
	}
	private final void restoreBall(int col,int row){
		// The shift brings the stashed cell back and refills the stash with 255 (empty).
		grid[row][col]=(grid[row][col]>>16);
		grid[row][col]|=255<<16;
		grid[row][col]|=2048;
	}
	private final void clearFlags(int flag){
		for(int j=0;j<9;j++)for(int i=0;i<9;i++)clearFlag(i,j,flag);
	}
	
	// Randomly generate next batch of balls
	private boolean placeBalls(int numBalls,int flag){
		// Holds (col,row) pairs of empty cells. A used pair is marked by setting its column to -1.
		int[] coordinates=new int[9*9*2];
		int length=0;
		Random r=new Random();
		
		for(int j=0;j<9;j++)for(int i=0;i<9;i++)if(getBall(i,j)==255){
			coordinates[length+0]=i;
			coordinates[length+1]=j;
			length+=2;
		}
		// Returns false when too few empty cells remain, and callers treat that as the game being
		// stuck.
		if(length/2<numBalls)return false;
		
		int selection;
		for(int i=0;i<numBalls;i++){
			// Masking with 0xFFFF keeps the value non-negative, and &~1 aligns it to a pair start.
			selection=((r.nextInt()&0xFFFF)%length)&~1;
			// Duplicated selection, resample
			if(coordinates[selection]==-1){
				i--;
				continue;
			}
			nextColors[i]=(r.nextInt()&0xffff)%5;
			// colour+15 starts the ball three fade stages above its colour.
			setBall(coordinates[selection+0],coordinates[selection+1],nextColors[i]+15);
			addFlag(coordinates[selection+0],coordinates[selection+1],flag);
			coordinates[selection]=-1;
		}
		
		// After a partial refill, the preview is rebuilt from all flagged cells in row-major
		// order.
		if(numBalls!=3){
			int k=0;
			for(int j=0;j<9;j++)for(int i=0;i<9;i++)if(hasFlag(i,j,256)){
				nextColors[k++]=getBall(i,j)%5;
			}
		}
		
		return true;
	}
	
	private final void paintCell(Graphics g,int col,int row){
		int ball=getBall(col,row);
		
		// Paint empty tile
		g.drawImage(cellImage,col*13+5,row*13+33,Graphics.TOP|Graphics.LEFT);
		if(ball==255)return;
		
		// Paint ball
		ballSprite.setFrame(ball);
		ballSprite.setPosition(col*13+5,row*13+33);
		ballSprite.draw(g);
	}
	// Greedy depth-first path search with backtracking
	private int[] findPath(int srcX,int srcY,int dstX,int dstY){
		int[] path=new int[9*9*2];
		int path_p=0;
		int[] prevs=new int[9*9*2];
		int prev_p=0;
		
		// Header entry, later holds the current index and the path end
		path[0]=-1;
		path[1]=-1;
		path_p+=2;
		
		while(true){
			// Reached destination
			if(srcX==dstX&&srcY==dstY)break;
			
			// Add floor to stack
			path[path_p+0]=srcX;
			path[path_p+1]=srcY;
			path_p+=2;
			
			int dx=(dstX-srcX),dy=(dstY-srcY);
			// Prefer stepping along y axis
			if(Math.abs(dy)>=Math.abs(dx)){
				dy/=Math.abs(dy);
				// The current cell is excluded from the self-check by passing path_p-2.
				if(canStep(srcX,srcY+dy,path,path_p-2,prevs,prev_p)){
					srcY+=dy;
				}else{
					// Already in the target column, so pick a side by board half
					dx=(dx!=0)?dx/Math.abs(dx):((srcX<9/2)?+1:-1);
					if(canStep(srcX+dx,srcY,path,path_p-2,prevs,prev_p)){
						srcX+=dx;
					}
					else if(canStep(srcX-dx,srcY,path,path_p-2,prevs,prev_p)){
						srcX-=dx;
					}
					else if(canStep(srcX,srcY-dy,path,path_p-2,prevs,prev_p)){
						srcY-=dy;
					}
					// Dead end
					else{
						prevs[prev_p+0]=srcX;
						prevs[prev_p+1]=srcY;
						prev_p+=2;
						// The current and previous cells are both popped, then the previous cell
						// is pushed again at the top of the loop. When backtracking from the
						// source, path_p drops to 0.
						srcX=path[path_p-4];
						srcY=path[path_p-3];
						path_p-=4;
						// Give up all developed paths
						if(path_p<=0)return null;
						continue;
					}
				}
			}
			// Prefer stepping along x axis
			else{
				dx/=Math.abs(dx);
				if(canStep(srcX+dx,srcY,path,path_p-2,prevs,prev_p)){
					srcX+=dx;
				}else{
					// Already in the target row, so pick a side by board half
					dy=(dy!=0)?dy/Math.abs(dy):((srcX<9/2)?+1:-1);
					if(canStep(srcX,srcY+dy,path,path_p-2,prevs,prev_p)){
						srcY+=dy;
					}
					else if(canStep(srcX,srcY-dy,path,path_p-2,prevs,prev_p)){
						srcY-=dy;
					}
					else if(canStep(srcX-dx,srcY,path,path_p-2,prevs,prev_p)){
						srcX-=dx;
					}
					// Dead end
					else{
						prevs[prev_p+0]=srcX;
						prevs[prev_p+1]=srcY;
						prev_p+=2;
						srcX=path[path_p-4];
						srcY=path[path_p-3];
						path_p-=4;
						// Give up all developed paths
						if(path_p<=0)return null;
						continue;
					}
				}
			}
		}
		
		// Push final coordinates and one step beyond in the same direction
		path[path_p+0]=srcX;
		path[path_p+1]=srcY;
		path[path_p+2]=srcX*2-path[path_p-2];
		path[path_p+3]=srcY*2-path[path_p-1];
		
		// Path start and end
		path[0]=2;
		path[1]=path_p;
		return path;
	}
	private boolean canStep(int col,int row,int[] stack,int stackPtr,int[] prevs,int prevPtr){
		// Out of bounds
		if(col<0||col>=9||row<0||row>=9)return false;
		// Verifies not stepping on previous paths
		for(int i=0;i<prevPtr;i+=2)if(col==prevs[i+0]&&row==prevs[i+1])return false;
		// Path doubled back onto itself
		for(int i=2;i<stackPtr;i+=2)if(col==stack[i+0]&&row==stack[i+1])return false;
		
		// Reject non-open blocks
		int ball=getBall(col,row);
		// Allow only empty or transitional blocks
		if(ball!=255&&(ball<5||ball>=20))return false;
		
		return true;
	}
	private boolean checkLines(int mode){
		boolean bonusBall=(mode==2);
		boolean found=false;
		
		switch(mode){
			case 1:
				// Squares mode erases 2x2 squares
				found=checkSquares();
			break;
			default:
				found=scanLines(bonusBall);
			break;
		}
		
		return found;
		
	}
	private boolean scanLines(boolean bonusBall){
		int previous=0;
		int length=1;
		boolean found=false;
		
		// A mask of 0 makes hasFlag always false, so only exact colour matches extend a run.
		int bonusMask=bonusBall?1024:0;
		
		// Detect horizontal lines
		for(int j=0;j<9;j++){
			previous=getBall(0,j);
			length=1;
			// Going to 9 reads off the board, where getBall returns 255. This closes any run that
			// reaches the edge.
			for(int i=1;i<9+1;i++){
				int ball=getBall(i,j);
				// Continue scanning line if same color or flagged block
				if(previous!=255&&(ball==previous||hasFlag(i,j,bonusMask)))length++;
				else{
					previous=ball;
					// Runs of five or more
					if(length>4){
						found=markLine(i-length,j,length,1);
						length=1;
					}
					// A flagged block just before joins the new run
					else if(hasFlag(i-1,j,bonusMask))length=2;
					else length=1;
				}
			}
		}
		// Detect vertical lines
		for(int i=0;i<9;i++){
			previous=getBall(i,0);
			length=1;
			for(int j=1;j<9+1;j++){
				int ball=getBall(i,j);
				if(previous!=255&&(ball==previous||hasFlag(i,j,bonusMask)))length++;
				else{
					previous=ball;
					// Runs of five or more
					if(length>4){
						found=markLine(i,j-length,1,length);
						length=1;
					}
					// A flagged block just before joins the new run
					else if(hasFlag(i,j-1,bonusMask))length=2;
					else length=1;
				}
			}
		}
		// Detect diagonal (backslash) lines
		for(int j=0;j<9;j++){
			// Starting rows run from -4 to 4, so each diagonal long enough to hold five cells is
			// scanned. Off-board reads count as empty.
			previous=getBall(0,j-4);
			length=1;
			for(int i=1;i<9+1;i++){
				int ball=getBall(i,j-4+i);
				if(previous!=255&&(ball==previous||hasFlag(i,j-4+i,bonusMask)))length++;
				else{
					previous=ball;
					// Runs of five or more
					if(length>4){
						found=markLine(i-length,j-4+i-length,-length,-length);
						length=1;
					}
					// A flagged block just before joins the new run
					else if(hasFlag(i-1,j-4+i-1,bonusMask))length=2;
					else length=1;
				}
			}
		}
		// Detect diagonal (slash) lines
		for(int j=0;j<9;j++){
			previous=getBall(0,j+4);
			length=1;
			for(int i=1;i<9+1;i++){
				int ball=getBall(i,j+4-i);
				if(previous!=255&&(ball==previous||hasFlag(i,j+4-i,bonusMask)))length++;
				else{
					previous=ball;
					// Runs of five or more
					if(length>4){
						found=markLine(i-length,j+4-i+length,-length,length);
						length=1;
					}
					// A flagged block just before joins the new run
					else if(hasFlag(i-1,j+4-i+1,bonusMask))length=2;
					else length=1;
				}
			}
		}
		
		return found;
	}
	private boolean checkSquares(){
		boolean found=false;
		for(int j=0;j<8;j++)for(int i=0;i<8;i++){
			int ball;
			if((ball=getBall(i,j))==255)continue;
			if(ball==getBall(i+1,j)&&ball==getBall(i,j+1)&&ball==getBall(i+1,j+1)){
				found=markLine(i,j,2,2);
			}
		}
		return found;
	}
	private boolean markLine(int x1,int y1,int width,int height){
		// Negative sizes mean a diagonal of |height| cells. Each axis steps by the opposite sign
		// of its size, starting from the run's first cell.
		if(width<0||height<0)
			for(int i=0;i<Math.abs(height);i++)addFlag(x1+i*-(width/Math.abs(width)),y1+i*-(height/Math.abs(height)),512);
		else for(int j=y1;j<y1+height;j++)for(int i=x1;i<x1+width;i++)addFlag(i,j,512);
		return true;
	}

	private int screenWidth=0;
	private int screenHeight=0;
	private int[][] grid=new int[9][9];
	private Image[] cursorImages;
	private Image background;
	private Image cellImage;
	private Image headerImage;
	private Image rightBorder;
	private Image bottomBorder;
	private Image leftBorder;
	private TileSprite[] fonts;
	private TileSprite ballSprite;
	private TileSprite pathSprite;
	private TileSprite nextBallSprite;
	// Interface state
	private int cursorX;
	private int cursorY;
	private int selectedCol;
	private int selectedRow;
	private int[] path;
	private int lastKeys;
	private int rightHold;
	private int leftHold;
	private int downHold;
	private int upHold;
	private int[] nextColors=new int[3];
	private int cooldown;
	private boolean fireJustPressed;
	private boolean redrawBorders=false;
	
	/**
	 * Bonus multipliers, indexed by how many balls above the threshold were erased at once, capped
	 * at index 8.
	 */
	private static final int[] scoreTable=new int[]{10,15,23,34,51,76,114,171,256};
}
