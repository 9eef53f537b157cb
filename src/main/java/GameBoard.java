/*
 * Runs the board logic of a same-colour group game and wraps drawing calls for the rest of the
 * program. Key events move a cursor and flood-fill the group under it into GameState.litCells.
 * Firing on a large enough group scores it and sets state 2. updateBoardState then steps through
 * states 2, 3 and 4: cells fall, empty columns are closed toward the right, and the board is
 * checked for any group that is left. floodFill shares the fillStack and visited buffers, so
 * allocateBoardBuffers must run once the board size is known. The drawing half uses a Graphics, a
 * clip rectangle and image and font tables that are set by initGraphics, loadImages, setImage and
 * setTextData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends GameBase {

	
  /**
   * Stack of (x, y) pairs for floodFill. One slot per board cell is enough, because a cell is
   * marked visited when it is pushed and so is pushed at most once.
   */
  private static int[][] fillStack=null;
  /**
   * Cells already pushed during the current floodFill, indexed x+y*boardWidth.
   */
  private static boolean[] visited=null;


  /**
   * Image slots by resource index. loadImages sizes this to 274 and setImage fills it.
   */
  private static Image[] images;
  private static Object[][] textData;
  private static Graphics screenGraphics;
  private static int screenWidth;
  private static int screenHeight;

  /**
   * Target of every drawing helper here. initGraphics points it at the screen Graphics.
   */
  private static Graphics graphics;
  private static int width;
  private static int height;
  /**
   * For each resource index below 273, the start in imageRects of its x offset, y offset, width
   * and height. The value is 0 when the index has no rectangle, which is why loadImages starts
   * filling at 1.
   */
  private static int[] imageIndex;
  private static short[] imageRects;
  
  /* clip region (x, y, width, height) */
  private static int[] clipRect = new int[4];


  public static final void allocateBoardBuffers()
  {
    // Both buffers are sized from the board dimensions, so this must run again if
    // GameState.boardWidth or boardHeight change.
    fillStack=new int[GameState.boardWidth*GameState.boardHeight][2];
    visited=new boolean[GameState.boardWidth*GameState.boardHeight];
  }
  
  
  public static final void resetGameState()
  {
    GameBase.setStart(GameState.initialState,GameState.initialBoard);
    dirty=false;
    locked=false;
    fading=false;
    // A group needs at least two cells to be shown lit in isCellLit and to be dropped by fire.
    GameState.threshold=2;
  }
  
  /**
   * eventType 0 is a press and 2 is a repeat. Any other value reaches no branch and does nothing.
   */
  public static void handleKey(int eventType,int keyCode) 
  {
    boolean keyPressed=eventType==0;
    boolean keyRepeated=eventType==2;
    boolean fire= keyPressed && keyCode==Canvas.KEY_NUM5;
    // The move keys count on press or repeat, fire only on press (eventType 0).
    boolean moveKey= keyPressed||keyRepeated?((keyCode==Canvas.KEY_NUM4) || (keyCode==Canvas.KEY_NUM6) || (keyCode==Canvas.KEY_NUM2) || (keyCode==Canvas.KEY_NUM8)):false;
    
    if (fire)
    {
      // Fire only acts in play (state 1, not game over) and when the lit group reaches the
      // threshold.
      if (isReadyToDrop() && GameState.fillCount>=GameState.threshold)
      {
        clearFlags(GameState.litCells);
        // The score uses bonusTaken as it stands before this drop. State 4 may set it afterwards.
        GameState.score+=calcScore(GameState.fillCount,GameState.bonusTaken);

        int count=GameState.fillCount;
        int type=-1;

        // Thresholds are checked from the highest down, so only the highest rank reached is
        // awarded. For example, with thresholds 5, 10 and 15, a group of 12 gives type 1 and a
        // group of 3 gives none.
        if (count>=GameState.thresholds[2])
          type=2;
        else if (count>=GameState.thresholds[1])
          type=1;
        else if (count>=GameState.thresholds[0])
          type=0;

        if (type>=0)
          GameBase.awardRank(type);
        
        // State 2 hands the board to updateBoardState for the fall sequence.
        GameState.setState(2);
      }
    } 
    else if (moveKey)
    {
      // moveBy writes the step for this key into GameBase.moveDelta, which is then added to the
      // cursor.
      moveBy(GameBase.moveDelta,eventType,keyCode);
      
      GameState.cursorPos[0]+=GameBase.moveDelta[0];
      GameState.cursorPos[1]+=GameBase.moveDelta[1];
      
      /* move cursor */
      if (GameBase.moveDelta[0]!=0 || GameBase.moveDelta[1]!=0)
      {
        // The lit group follows the cursor only while in play. Otherwise the highlight is cleared.
        if (isReadyToDrop()) 
          setFillCount(GameState.cursorPos[0],GameState.cursorPos[1]);
        else 
          GameState.clearArray(GameState.litCells,0,GameState.litCells.length);
        
        GameState.moveCursor(GameState.cursorPos[0]);
      }
    } 
    else if (keyPressed)
    {
      if (keyCode==Canvas.KEY_NUM0) showHintDialog();
    }
  }


  public static void showHintDialog()
  {
    // Hints work only during play. Label 64 is shown when a hint is used, label 65 when none are
    // left, and nothing is shown otherwise.
    if (!GameState.isGameOver() && GameState.getState()==1) 
    {
      if (GameState.canUseHint()) {
        GameState.resetHint();
        GameState.showMessage(GameState.getLabel(64),140);
      }
      else if (!GameState.hasMoreHints())
      {
        GameState.showMessage(GameState.getLabel(65),140);
      }
    }
  }

  /**
   * Only state 14 has an effect here: it ends the round through GameBase.endRound. Every other
   * state is ignored.
   */
  protected  static void handleEvent(int state) 
  {
    switch (state) 
    {
      case 1:
        return;

      case 14:
        GameBase.endRound();
        break;

      default:
        break;
    }

  }
  
  public static void updateBoardState()
  { 
    switch (GameState.getState()) 
    {
      case 1:
        break;

      // State 2 waits until GameBase is no longer busy, then lets every column fall in one pass
      // and moves on to state 3.
      case 2:
        if (!GameBase.isBusy()) 
        {
          /* move cells downwards */
          for (int x=0;x<GameState.boardWidth;x++) 
          {
            // offset counts the gaps met so far from the bottom and delays each move by 70 per
            // gap. For a column holding A at the bottom, then two gaps, then B on top, B moves
            // down two rows with delay 0, and the later empty rows only raise offset.
            int offset=0;
            for (int y=GameState.boardHeight-1;y>=0;y--) 
            {
              // Each empty cell pulls down the nearest filled cell above it. After the pass, each
              // column's cells sit together at the bottom in their old order.
              if (GameState.board[x][y]==0) 
              {
                for (int i=y-1;i>=0;i--) 
                {
                  if (GameState.board[x][i]!=0) 
                  {
                    GameState.animateMove(GameState.board[x][i],x,i,x,y,offset*70);
                    
                    GameState.board[x][y]=GameState.board[x][i];
                    GameState.board[x][i]=0;
                    break;
                  }
                }
                offset++;
              }
            }
          }
          GameState.setState(3);
        }
        break;

      // State 3 waits for the fall animations to finish. Because cells now rest at the bottom, an
      // empty bottom cell means the whole column is empty.
      case 3:
        if (!GameState.isAnimating()) 
        {
          int offset=0;
          // Scanning from the right, the nearest column to the left with a filled bottom is moved
          // whole into each empty column. x stops at 1 because column 0 has nothing to its left.
          for (int x=GameState.boardWidth-1;x>0;x--)
          {
            /* scan for column */
            if (GameState.board[x][GameState.boardHeight-1]==0) 
            {
              for (int i=x-1;i>=0;i--) 
              {
                if (GameState.board[i][GameState.boardHeight-1]==0) 
                  continue;

                int delay=offset*70;
                // Copying upward from the bottom stops at the first empty cell, which is the top
                // of the settled column.
                for (int y=GameState.boardHeight-1;(y>=0) && (GameState.board[i][y]!=0);y--) 
                {
                  GameState.animateMove(GameState.board[i][y],i,y,x,y,delay);

                  GameState.board[x][y]=GameState.board[i][y];
                  GameState.board[i][y]=0;
                }
                break;
              }
              // offset grows with each empty column found, so moves further left start 70 later
              // each.
              offset++;
            }
          }
          GameState.setState(4);
        }

        break;

      // State 4 waits for the column moves, returns to play, relights the group under the cursor
      // and then decides whether the round goes on.
      case 4:

        if (GameState.isAnimating()) break;

        GameState.setState(1);
        setFillCount(GameState.cursorPos[0],GameState.cursorPos[1]);

        int roundEnded=0;
        boolean groupLeft=false;

        /* check for stuck structure */
        {
          // reached accumulates every cell already covered by some group, so each group is
          // flood-filled only once. Empty cells return 0 and leave matchMask clear.
          GameState.clearArray(reached,0,reached.length);

          scan:
          for(int x=0;x<GameState.boardWidth;x++) {
            for(int y=0;y<GameState.boardHeight;y++) 
            {
              if (reached[x+y*GameState.boardWidth]) 
                continue;

              // floodFill marks the group at (x, y) in matchMask and returns its size. Any group
              // of two or more means a move is still possible, so the scan stops.
              if (floodFill(matchMask,x,y)>=2) 
              {
                groupLeft=true;
                break scan;
              }
              // The group just filled is merged into reached, so its other cells are skipped by
              // the scan.
              for(int i=0;i<GameState.boardWidth;i++) 
              {
                for(int j=0;j<GameState.boardHeight;j++) 
                {
                  reached[i+j*GameState.boardWidth]=reached[i+j*GameState.boardWidth] || matchMask[i+j*GameState.boardWidth];
                }
              }
            } // for(y)
          } // for(x)

        }

        // No group of two or more is left. The level advances when the middle row is empty and the
        // level is at least 2; otherwise state 14 is entered, which handleEvent turns into the end
        // of the round.
        if (!groupLeft) 
        {
          if (canContinue() && GameBase.getLevel()>=2) 
          {
            /* level up  */
            GameBase.advanceLevel();
          } 
          else 
          {
            GameState.setState(14);
            roundEnded=1;
          }
        }

        /* check for new bonus */
        if (isMidRowEmpty() && roundEnded<=0) 
        {
          // The beep plays only the first time the bonus is taken. Once bonusTaken is set,
          // calcScore doubles the points of later drops.
          if (!GameState.bonusTaken) GameBase.playBeep();
          GameState.bonusTaken=true;
        }

        /* end turn */
        GameState.endTurn();
        break;

      default:
        break;
    }
  }
  
  public static void requestDrop()
  {
  	 GameState.setState(2);
  }
  
  public static boolean canContinue()
  {
  	return isMidRowEmpty();
  }

  private final static int calcScore(int size,boolean bonus) {
    // The points per table entry are 200 with the bonus or for groups below the threshold, 100
    // otherwise. The entry index is size-threshold+1: with threshold 2 a group of 4 reads entry 3,
    // capped at the last index through min.
    if ((size<GameState.threshold) || bonus) 
    {
      return 200*GameState.bonusTable[GameState.min(GameState.bonusTable.length-1,size-GameState.threshold+1)];
    }
    return 100*GameState.bonusTable[GameState.min(GameState.bonusTable.length-1,size-GameState.threshold+1)];
  }


  private static boolean isMidRowEmpty() 
  {
    // Rows count from the top. A height of 10 gives 10-1-5=4, the upper of the two middle rows,
    // and a height of 9 gives 9-1-4=4, the exact middle.
    int row=GameState.boardHeight-1-GameState.boardHeight/2;
    for (int x=0;x<GameState.boardWidth;x++) 
    {
      if (GameState.board[x][row]!=0) 
        return false;
    }
    
    return true;
  }
  
  public static final int getMiddleRow()
  {
  	// This gives boardHeight/2, for example 5 for a height of 10, while isMidRowEmpty checks row 4
  	// for that height.
  	return GameState.boardHeight/2;
  }
  
  private static boolean isReadyToDrop()
  {
    if (GameState.isGameOver() || GameState.getState() != 1) 
      return false;
    return true;
  }

  /* fill flood utilities */
  protected static void setFillCount(int cx,int cy)
  {
    // Stores the size of the group at the cursor and marks its cells in litCells. An empty cell
    // gives 0.
    GameState.fillCount=floodFill(GameState.litCells,cx,cy);
  }
  

  /**
   * Find cells for selection - group is connected up, down, left and right 
   * and can include "special" cells
   */
  private static int floodFill(boolean[] flags,int cx,int cy)
  {
    int count=0;
    // Both flag arrays are cleared before the empty-cell check, so an empty start leaves flags all
    // false.
    GameState.clearArray(flags,0,flags.length);
  int p=0;
    GameState.clearArray(visited,0,visited.length);

    if (GameState.board[cx][cy]==0) 
      return 0;

    // The colour comes from the start cell. Wildcard neighbours join whatever their value, but
    // their own neighbours are still compared with this colour.
    int color=GameState.board[cx][cy];

    // The fill is depth-first with an explicit stack. The returned count is the number of cells
    // popped, which is the group size.
    fillStack[p][0]=cx;
    fillStack[p][1]=cy;
    p++;

    while (p>0) 
    {
      cx=fillStack[p-1][0];
      cy=fillStack[p-1][1];
      p--;

      flags[cx+cy*GameState.boardWidth]=true;
      count++;
      visited[cx+cy*GameState.boardWidth]=true;

      /* left cell */
      if (cx>0 && ((GameState.board[cx-1][cy]==color) || GameBase.isWildcard(GameState.board[cx-1][cy])) && !visited[cx-1+cy*GameState.boardWidth])
      {
        fillStack[p][0]=cx-1;
        fillStack[p][1]=cy;
        visited[cx-1+cy*GameState.boardWidth]=true;
        p++;
      }
      /* right cell */
      if (cx<GameState.boardWidth-1 && (GameState.board[cx+1][cy]==color || GameBase.isWildcard(GameState.board[cx+1][cy])) && !visited[cx+1+cy*GameState.boardWidth])
      {
        fillStack[p][0]=cx+1;
        fillStack[p][1]=cy;
        visited[cx+1+cy*GameState.boardWidth]=true;
        p++;
      }
      /* top cell */
      if (cy>0 && (GameState.board[cx][cy-1]==color || GameBase.isWildcard(GameState.board[cx][cy-1])) && !visited[cx+(cy-1)*GameState.boardWidth])
      {
        fillStack[p][0]=cx;
        fillStack[p][1]=cy-1;
        visited[cx+(cy-1)*GameState.boardWidth]=true;
        p++;
      }
      /* bottom cell */
      if (cy<GameState.boardHeight-1 && (GameState.board[cx][cy+1]==color || GameBase.isWildcard(GameState.board[cx][cy+1])) &&  !visited[cx+(cy+1)*GameState.boardWidth])
      {
        fillStack[p][0]=cx;
        fillStack[p][1]=cy+1;
        visited[cx+(cy+1)*GameState.boardWidth]=true;
        p++;
      }

    }
    
    return count;
  }
  
  /* params:
   * column - cell column index
   * row - cell row index
   * return value:
   * true  - if cell is lit
   * false - otherwise
   */
  public static boolean isCellLit(int column,int row)
  {
    // Cells show as lit only during play and only when the group is big enough to drop.
    if (GameState.getState()==1 && GameState.fillCount>=GameState.threshold) return GameState.litCells[column+row*GameState.boardWidth];
    return false;
  }

  
     
  
  public static int getWidth() {
    return width;
  }

  public static int getHeight() {
    return height;
  }


  public static void setColor(int color) {
    graphics.setColor(color);
  }

  public static void clearScreen() {
    graphics.fillRect(0,0,width,height);
  }

  public static void fillRect(int x,int y,int w,int h) {
    graphics.fillRect(x,y,w,h);
  }

  public static void fillHorizontalLine(int x,int y,int w) {
    graphics.fillRect(x,y,w,1);
  }


  /* index = resource image index */
  public static int getImageWidth(int index) {
    // A resource at index 273 or above, or one with no stored rectangle, reports the Image's own
    // size. Otherwise the stored width at offset 2 is used.
    if (index<273 && imageIndex[index]>0) return imageRects[imageIndex[index]+2];
    return images[index].getWidth();
  }

  /* index = resource image index */
  public static int getImageHeight(int index) {
    if (index<273 && imageIndex[index]>0) return imageRects[imageIndex[index]+3];
    return images[index].getHeight();
  }


  /* x - image x image position
   * y - image y image position
   * index = resource image index */
  public static void drawImage(int index,int x,int y) {
    // Stored offsets shift the drawing position. Anchor 0 is treated by MIDP as TOP|LEFT.
    if (index<273 && imageIndex[index]>0)
    {
      x+=imageRects[imageIndex[index]+0];
      y+=imageRects[imageIndex[index]+1];
    }
    Image image=images[index];
    graphics.drawImage(image,x,y,0);
  }

  public static void releaseImage(int index) {
    images[index]=null;
  }

  /* index = font type
   * return value =  font height */
  public static int getFontHeight(int index) {
    // The font helpers pass the textData entry for the given font index to GemBoardView.
    return GemBoardView.getLineHeight(textData[index]);
  }

  /* params:
   * index = font type index
   * characterCode = character unicode (see java.lang.Character)
   *
   * return value = character width
   */
  public static int getCharWidth(int index,char characterCode) {
    return GemBoardView.charWidth(textData[index],characterCode);
  }

  public static int getStringWidth(int index,String string) {
    return GemBoardView.stringWidth(textData[index],string);
  }

  public static void drawString(int index,String string,int x,int y) {
    GemBoardView.drawText(textData[index],graphics,string,x,y,Graphics.TOP|Graphics.LEFT);
  }

  public static int getClipX() {
    return clipRect[0];
  }

  public static int getClipY() {
    return clipRect[1];
  }

  public static int getClipWidth() {
    return clipRect[2];
  }

  public static int getClipHeight() {
    return clipRect[3];
  }


  /**
   * A copy of the clip is kept so that the getClip methods can report it without asking Graphics.
   */
  public static void setClip(int x,int y,int width,int height) {

    // store updated clip rectangle
    clipRect[0]=x;
    clipRect[1]=y;
    clipRect[2]=width;
    clipRect[3]=height;

    applyClip();
  }

  private static void applyClip() {
    graphics.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
  }
  

  /* index = resource image index
   * return value = image */
  public static Image getImage(int index) {
    return images[index];
  }


 /* width = screen width
  * height = screen height */
  public static void loadImages(int width,int height)
  {
    // There are 274 slots, but only indices below 273 can carry rectangles.
    images=new Image[274];
    GameBoard.width=width;
    GameBoard.height=height;
    // load image rectangle array

    int[] rects=GameState.getSpriteData(0);

    imageIndex=new int[273];
    // One unused slot plus four shorts per entry gives room for 273 entries: 1+4*273=1093.
    imageRects=new short[1093];
    int ri=1;

    // Sprite data is read in groups of five: the resource index, then x offset, y offset, width
    // and height. A later group for the same index overwrites the earlier start.
    for (int i=0;i<rects.length;) 
    {
      imageIndex[rects[i++]]=ri;
      for (int j=0;j<4;j++) imageRects[ri++]=(short) rects[i++];
    }
  }


  public static void setImage(int index,Image image) {
    images[index]=image;
  }

  public static void setTextData(Object[][] fonts) {
    textData=fonts;
  }


 /* graphics = device graphics
  * width = screen width
  * height = screen height */
  public static void initGraphics(Graphics graphics, int width, int height) {
    // The screen Graphics and size are stored and also made the current target, and the clip is
    // reset to the whole screen.
    screenGraphics=graphics;
    screenWidth=width;
    screenHeight=height;

    GameBoard.graphics=screenGraphics;
    GameBoard.width=screenWidth;
    GameBoard.height=screenHeight;

    clipRect[0]=0;
    clipRect[1]=0;
    clipRect[2]=width;
    clipRect[3]=height;

    applyClip();
  }

}
