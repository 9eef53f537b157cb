import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The static core of the game: the host (canvas, keys, soft keys, strings, records), the one board
 * and state machine the three modes share, the tile animations, the message box, the dialog
 * layout and the saved game.
 */
public final class GameState {

  static GameCanvas canvas;
  static Graphics graphics;
  static int tick;

  /* the mode played: 0 collapse, 1 encircle, 2 jewels; -1 none */
  static int mode=-1;
  static int state;

  /* one board under each mode's names, [x][y], 0 = empty */
  static int[][] board, cellGrid, grid;
  static int boardWidth, cols, gridWidth;
  static int boardHeight, rows, gridHeight;
  static int[] cursorPos, cursor;
  /* highlighted cells, index x + y*width */
  static boolean[] litCells, revealedFlags, matchedFlags;

  static int[] thresholds, rankThresholds;
  static int[] bonusTable, bonusMultipliers;
  static int[] timeBonusTable;
  static int[] lifeBonusTable;
  static int[] levelLimits;
  static int levelIndex;

  static int score;
  static int level;
  static int lives;
  static int moveCount;
  static int threshold;
  static int fillCount;
  static int openCount;
  static int matchedTiles;
  static int[] tileTypes;
  static int tileTypeCount;
  static int newBoardCounter;
  static boolean bonusTaken;
  static boolean boardComplete;
  static boolean hasMoreLevels;
  static boolean resumable;
  static int initialState;
  static int[][] initialBoard;

  /* cell geometry: the board's pixel box {x, y, w, h} under each mode's names */
  static int cellWidth, tileWidth;
  static int cellHeight, tileHeight;
  static int[] boardLayout, tileSet, boardOrigin, boardArea;
  static int boardLeft;

  static int screenWidth;
  static int screenHeight;
  static int padding;
  static int lineHeight;

  /* hints of a round, and whether this turn's was shown */
  static int hintsLeft;
  static boolean hintShown;

  /* the selected jewel, the encircle target flash and its status */
  static int[] selection=new int[2];
  static boolean selected;
  static int targetFlash;
  static boolean targetCaptured;

  /* the rank this round's score holds in its table, -1 none */
  static int roundRank=-1;

  static boolean beepPending;
  static int pendingScreen=-1;
  private static long lastFlush;
  /* the round on record, read at start and not yet resumed */
  static Object[] savedRound;

  private static final Countdown countdown=new Countdown();
  static String[] message;

  private static final Random rnd=new Random();
  private static Hashtable strings;
  private static final String[] SUFFIXES={"","...", " >"};
  /**
   * -1 means that no command is shown on that side.
   */
  private static final int[] softKeys={-1,-1};
  private static final Vector sprites=new Vector();

  /* ---- the host ---- */

  /** Creates the full-screen canvas and shows it. */
  static void attach(GameMidlet midlet)
  {
    canvas=new GameCanvas();
    Display.getDisplay(midlet).setCurrent(canvas);
  }

  /** First frame: strings, screen, fonts, placeholder images and high scores. */
  static void initGame()
  {
    loadStrings();
    screenWidth=canvas.getWidth();
    screenHeight=canvas.getHeight();
    padding=GemBoardView.padding=3;
    GemBoardView.gap=8;
    GemBoardView.titleFont=font(Font.STYLE_BOLD,Font.SIZE_MEDIUM,0x000000);
    GemBoardView.menuFont=font(Font.STYLE_PLAIN,Font.SIZE_MEDIUM,0x000000);
    GemBoardView.labelFont=font(Font.STYLE_PLAIN,Font.SIZE_SMALL,0x000000);
    GameBoard.setTextData(new Object[][]{GemBoardView.titleFont,GemBoardView.menuFont,GemBoardView.labelFont});
    lineHeight=GemBoardView.getLineHeight(GemBoardView.labelFont);
    // No art ships: the images the code draws are blank placeholders.
    GemBoardView.scrollArrow=Image.createImage(12,12);
    GameBoard.loadImages(screenWidth,screenHeight);
    GameBoard.setImage(34,Image.createImage(10,20));
    GameBoard.setImage(35,Image.createImage(10,20));
    GameBoard.setImage(36,Image.createImage(16,16));
    MinesweeperGame.loadHighScores(PuzzleMidlet.scoreState);
  }

  private static Object[] font(int style,int size,int colour)
  {
    Object[] record=new Object[3];
    GemBoardView.initFont(record,Font.getFont(Font.FACE_PROPORTIONAL,style,size),colour,-1);
    return record;
  }

  /** Host state: 0 paused, 1 resumed (stale keys dropped), 2 a frame ran (the beep plays). */
  static void notifyState(int hostState)
  {
    // Every host state except 2 drops the keys that are still queued.
    if (hostState!=2) canvas.clear();
    if (hostState==2 && beepPending)
    {
      beepPending=false;
      // The pending beep plays at most once, on the frame after it was asked for.
      javax.microedition.lcdui.AlertType.INFO.playSound(Display.getDisplay(GameMidlet.instance));
    }
  }

  /** Repaints, then holds the frame to the nominal 40 ms so that frame times are never 0. */
  static void flushFrame()
  {
    canvas.repaint();
    canvas.serviceRepaints();
    // If 15 ms have passed since the last flush, this sleeps for 25 ms.
    long wait=lastFlush+40-System.currentTimeMillis();
    if (wait>0)
    {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        /* the frame just ends sooner */
      }
    }
    // The time is taken after the sleep, so the next frame is measured from here.
    lastFlush=System.currentTimeMillis();
  }

  static Countdown getCountdown() { return countdown; }

  static void beep() { beepPending=true; }

  /** Nothing plays music; a beep not yet played is dropped. */
  static void stopMusic() { beepPending=false; }

  /** Releases the placeholder images, the animations and the message. */
  static void clearCache()
  {
    for (int i=34;i<=36;i++) GameBoard.releaseImage(i);
    sprites.removeAllElements();
    message=null;
  }

  static int getScreenWidth() { return screenWidth; }
  static int getScreenHeight() { return screenHeight; }

  /** The soft-key bar at the bottom: one label line. */
  static int getSoftKeyBarHeight() { return textHeight(getLayoutHeight(),lineHeight); }
  static int getLayoutHeight() { return 1; }
  /**
   * One line with lineHeight 16 gives a bar 20 pixels high.
   */
  static int textHeight(int lines,int height) { return lines*height+4; }

  /** Game actions UP, LEFT, RIGHT, DOWN, FIRE become the keypad keys 2, 4, 6, 8, 5; digits stay. */
  static int toGameKey(int key)
  {
    // Digit keys return at once, so keypad 2, 4, 6 and 8 are never remapped.
    if (key>=Canvas.KEY_NUM0 && key<=Canvas.KEY_NUM9) return key;
    int action;
    try {
      action=canvas.getGameAction(key);
    } catch (IllegalArgumentException e) {
      return key;
    }
    switch (action) {
      case Canvas.UP: return Canvas.KEY_NUM2;
      case Canvas.LEFT: return Canvas.KEY_NUM4;
      case Canvas.RIGHT: return Canvas.KEY_NUM6;
      case Canvas.DOWN: return Canvas.KEY_NUM8;
      case Canvas.FIRE: return Canvas.KEY_NUM5;
      default: return key;
    }
  }

  /* soft keys: the first command added goes left, the second right */
  static void clearSoftKeys()
  {
    softKeys[0]=softKeys[1]=-1;
  }

  static void setSoftKey(int command,int position)
  {
    // The slot follows call order, not position. Once the left is set, every further call replaces
    // the right.
    softKeys[softKeys[0]==-1 ? 0 : 1]=command;
  }

  static int softKeyCommand(int side) { return softKeys[side]; }

  /** The label of soft-key command k is string 300 + k. */
  static String softKeyLabel(int side)
  {
    return softKeys[side]<0 ? null : getLabel(300+softKeys[side]);
  }

  /* ---- strings, app properties, images ---- */

  /** Reads /strings.txt: one "id=text" a line. */
  private static void loadStrings()
  {
    strings=new Hashtable();
    try {
      InputStream in=GameState.class.getResourceAsStream("/strings.txt");
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      int b;
      while ((b=in.read())!=-1) bytes.write(b);
      in.close();
      String text=new String(bytes.toByteArray(),"UTF-8");
      int start=0;
      while (start<text.length())
      {
        int end=text.indexOf('\n',start);
        if (end==-1) end=text.length();
        // trim also removes the carriage return at the end of a CRLF line.
        String line=text.substring(start,end).trim();
        int eq=line.indexOf('=');
        // Lines without '=' or that start with it are skipped; only the first '=' splits, and the
        // text after it is kept as is.
        if (eq>0) strings.put(Integer.valueOf(line.substring(0,eq).trim()),line.substring(eq+1));
        start=end+1;
      }
    } catch (IOException e) {
      /* without the table every label is null */
    }
  }

  /** The string of id, or null when the table has none. */
  static String getLabel(int id) { return strings==null ? null : (String) strings.get(Integer.valueOf(id)); }

  static String getSuffix(int i) { return SUFFIXES[i]; }

  /** App property i from the JAD or manifest, named Param-i. */
  static String getParam(int i)
  {
    return GameMidlet.instance.getAppProperty("Param-"+i);
  }

  /** Images by id; ids above 0xFFFF name the same image as their low 16 bits. */
  static Image getImage(int id)
  {
    return GameBoard.getImage(id&0xFFFF);
  }

  /** No image atlas ships, so no image has a sub-rectangle. */
  static int[] getSpriteData(int set)
  {
    return new int[0];
  }

  /* ---- small helpers ---- */

  static void clearArray(boolean[] flags,int from,int count)
  {
    for (int i=from;i<from+count;i++) flags[i]=false;
  }

  static int min(int a,int b) { return a<b ? a : b; }
  static int max(int a,int b) { return a>b ? a : b; }

  /**
   * >>>1 makes the value non-negative, so the result lies in 0..n-1; n must be positive.
   */
  static int random(int n) { return (rnd.nextInt()>>>1)%n; }

  static void copyArray(int[] from,int fromIndex,int[] to,int toIndex,int count)
  {
    System.arraycopy(from,fromIndex,to,toIndex,count);
  }

  /* ---- the board and the state machine ---- */

  /** Sets the board size and makes the board, the cursor, the flags and the cell geometry. */
  static void setBoardSize(int w,int h)
  {
    boardWidth=cols=gridWidth=w;
    boardHeight=rows=gridHeight=h;
    board=cellGrid=grid=new int[w][h];
    litCells=revealedFlags=matchedFlags=new boolean[w*h];
    // On an 8x10 board the cursor starts at (4, 5).
    cursorPos=cursor=new int[]{w/2,h/2};
    GameBase.fadeType=new int[w*h];
    GameBase.fadeStart=new int[w*h];
    GameBase.effectDue=new int[w*h];
    // -1 in fadeStart or effectDue means no fade or no due time.
    for (int i=0;i<w*h;i++) GameBase.fadeStart[i]=GameBase.effectDue[i]=-1;
    int top=lineHeight+2;
    // With a 240x320 screen and lineHeight 16, top is 18 and the bar is 20, so size = min(236/8,
    // 278/10) = min(29, 27) = 27.
    int size=min((screenWidth-4)/w,(screenHeight-top-getSoftKeyBarHeight()-4)/h);
    cellWidth=tileWidth=cellHeight=tileHeight=size;
    // This centres the board: (240 - 8*27)/2 = 12.
    boardLeft=(screenWidth-w*size)/2;
    // All four names share one array, so moveCursor's change to [0] moves every one of them.
    boardLayout=tileSet=boardOrigin=boardArea=new int[]{boardLeft,top+2,w*size,h*size};
    // Sprites from an earlier board would point at cells of the old size.
    sprites.removeAllElements();
  }

  static int getState() { return state; }

  /** Sets the state and hands it to the active mode's handler. */
  static void setState(int s)
  {
    // state is set before the dispatch, so a handler that reads getState sees the new value.
    state=s;
    switch (mode) {
      case 0: GameBoard.handleEvent(s); break;
      case 1: MinesweeperGame.onMessage(s); break;
      case 2: GemBoardView.handleCommand(s); break;
      default: break;
    }
  }

  static boolean isGameOver() { return state==14; }

  static boolean isLocked() { return GameBase.locked; }

  /** The collapse turn ended: the move counts and a new hint may be shown. */
  static void endTurn()
  {
    moveCount++;
    hintShown=false;
  }

  static boolean canUseHint() { return hintsLeft>0 && !hintShown; }
  static boolean hasMoreHints() { return hintsLeft>0; }

  static void resetHint()
  {
    hintsLeft--;
    hintShown=true;
  }

  /* renderer callbacks of the jewel and encircle modes */
  static void onCellSelected()
  {
    selection[0]=cursor[0];
    selection[1]=cursor[1];
    selected=true;
  }

  static void onSelectionCleared() { selected=false; }

  /** The encircle target was placed (flash it) or cleared. */
  static void selectCell(int x,int y,boolean on)
  {
    // The flash lasts 600 ms and is counted down in updateFrame.
    targetFlash=on ? 600 : 0;
  }

  static void refreshStatus(boolean captured) { targetCaptured=captured; }

  /** The cursor moved: keep its column in view where the board is wider than the screen. */
  static void moveCursor(int column)
  {
    // When the board is narrower than the screen, the upper bound is negative and the offset
    // clamps to 0.
    int offset=max(0,min(column*cellWidth-(screenWidth-cellWidth)/2,boardWidth*cellWidth-screenWidth));
    boardLayout[0]=boardLeft-offset;
  }

  /** Pixel bounds {x, y, w, h} of cell (x, y). */
  static void cellBounds(int[] layout,int[] rect,int x,int y)
  {
    rect[0]=layout[0]+x*cellWidth;
    rect[1]=layout[1]+y*cellHeight;
    rect[2]=cellWidth;
    rect[3]=cellHeight;
  }

  /* ---- tile animations: {type, x0, y0, x1, y1, cellX, cellY, delay, time, duration} ---- */

  /** Moves a tile's sprite from cell to cell after delay ms. */
  static void animateMove(int type,int fromX,int fromY,int toX,int toY,int delay)
  {
    int[] a=new int[4];
    int[] b=new int[4];
    cellBounds(boardLayout,a,fromX,fromY);
    cellBounds(boardLayout,b,toX,toY);
    addSprite(type,a[0],a[1],b[0],b[1],toX,toY,delay);
  }

  /** Drops a new tile's sprite from a pixel point to its cell; the points carry the same inset. */
  static void animateDrop(int type,int[] from,int[] to,int[] cell,int delay)
  {
    int[] b=new int[4];
    cellBounds(boardLayout,b,cell[0],cell[1]);
    // from minus to is the inset, and it is carried onto the target cell's corner.
    addSprite(type,from[0]-to[0]+b[0],from[1]-to[1]+b[1],b[0],b[1],cell[0],cell[1],delay);
  }

  private static void addSprite(int type,int x0,int y0,int x1,int y1,int cx,int cy,int delay)
  {
    int distance=Math.abs(x1-x0)+Math.abs(y1-y0);
    // Each pixel takes 3 ms, with a floor of 100 ms: two 27-pixel cells make 54 pixels, so 162 ms.
    sprites.addElement(new int[]{type,x0,y0,x1,y1,cx,cy,delay,0,max(100,distance*3)});
  }

  static boolean isAnimating() { return !sprites.isEmpty(); }

  static Vector sprites() { return sprites; }

  /** Whether a moving tile is on its way to cell (x, y). */
  static boolean isArriving(int x,int y)
  {
    for (int i=0;i<sprites.size();i++)
    {
      int[] s=(int[]) sprites.elementAt(i);
      if (s[5]==x && s[6]==y) return true;
    }
    return false;
  }

  /** Where sprite s stands now: {x, y}. */
  static int[] spritePosition(int[] s)
  {
    // Until its delay has passed the sprite stays at its start; s[9] is at least 100, so the
    // division is safe.
    int t=max(0,min(s[8]-s[7],s[9]));
    return new int[]{s[1]+(s[3]-s[1])*t/s[9],s[2]+(s[4]-s[2])*t/s[9]};
  }

  /** One frame of the board: animations, effects, the target flash and the message box. */
  static void updateFrame(int elapsed)
  {
    // The loop runs backwards so that removing an element skips none of the rest.
    for (int i=sprites.size()-1;i>=0;i--)
    {
      int[] s=(int[]) sprites.elementAt(i);
      s[8]+=elapsed;
      if (s[8]>=s[7]+s[9]) sprites.removeElementAt(i);
    }
    GameBase.updateEffects(elapsed);
    targetFlash=max(0,targetFlash-elapsed);
  }

  /* ---- the message box, timed by the countdown ---- */

  /** Shows text, wrapped to the box, for time frames of the nominal 40 ms. */
  static void showMessage(String text,int time)
  {
    // A missing label shows nothing and leaves the current message up.
    if (text==null) return;
    GemBoardView.wrapFont=GemBoardView.menuFont;
    message=GemBoardView.wrapText(text,screenWidth-4*padding,0,0,true);
    // A time of 25 frames lasts 1000 ms.
    countdown.duration=time*40;
    countdown.elapsed=0;
    countdown.state=0;
    countdown.running=true;
  }

  /** The countdown ran out. */
  static void hideMessage()
  {
    if (countdown.state==1) message=null;
  }

  /* ---- the dialog: a view in text mode placed by a grid layout ---- */

  static Object[] newObjectArray()
  {
    Object[] view=new Object[23];
    GemBoardView.initSaveSlots(view);
    return view;
  }

  /** A layout of cols columns and rows rows: {widths, heights, xs, ys, offset}. */
  static int[][] newIntGrid(int cols,int rows)
  {
    return new int[][]{new int[cols],new int[rows],new int[cols],new int[rows],new int[2]};
  }

  /** axis 0 sets the width of column i, axis 1 the height of row i. */
  static void setLayoutCell(int[][] layout,int axis,int i,int size)
  {
    layout[axis][i]=size;
  }

  /** Shares total out over the columns (axis 0) or rows (axis 1) by their weights. */
  static void setLayoutRow(int[][] layout,int axis,int[] weights,int total)
  {
    int sum=0;
    for (int i=0;i<weights.length;i++) sum+=weights[i];
    // Integer division drops the remainder: weights {1, 2} over 100 give 33 and 66. The shares add
    // to any size that setLayoutCell set earlier.
    for (int i=0;i<weights.length;i++) layout[axis][i]+=total*weights[i]/sum;
  }

  static void setLayoutOffset(int[][] layout,int x,int y)
  {
    layout[4][0]=x;
    layout[4][1]=y;
  }

  static void finishLayout(int[][] layout)
  {
    for (int axis=0;axis<2;axis++)
    {
      int position=layout[4][axis];
      for (int i=0;i<layout[axis].length;i++)
      {
        // Positions are running sums from the offset: offset 10 with widths 30 and 40 gives x = 10
        // and 40.
        layout[axis+2][i]=position;
        position+=layout[axis][i];
      }
    }
  }

  /** out = {x, y, w, h} of cell (col, row). */
  static void setLayoutValues(int[][] layout,int[] out,int col,int row)
  {
    out[0]=layout[2][col];
    out[1]=layout[3][row];
    out[2]=layout[0][col];
    out[3]=layout[1][row];
  }

  /** Fills the view with text, wrapped to the box {x, y, w, h}. */
  static void setMenuText(Object[] view,String text,int[] box)
  {
    GemBoardView.initRenderState(view,1,1,0);
    GemBoardView.applyTheme(view,5);
    GemBoardView.setItem(view,0,1,text,0);
    setMenuState(view,box);
  }

  /** Places the view in the box and resets its scroll. */
  static void setMenuState(Object[] view,int[] box)
  {
    GemBoardView.setBounds(view,box[0],box[1],box[2],box[3]);
    GemBoardView.resetScroll(view);
  }

  static void handleMenuKey(Object[] view,int type,int key)
  {
    GemBoardView.handleInput(view,key,type);
  }

  static void renderMenu(Object[] view)
  {
    GemBoardView.updateScroll(view,tick);
  }

  static void drawMenu(Object[] view)
  {
    GemBoardView.paint(view,graphics);
  }

  /** The dialog is down: the game's own soft key comes back. */
  static void closeMenu()
  {
    clearSoftKeys();
    setSoftKey(5,0);
  }

  /* ---- screens ---- */

  /** Opens screen id (0 menu, 1 game); save keeps the round on record first. */
  static void openScreen(int id,boolean save)
  {
    if (save) saveGame();
    PuzzleMidlet.show(id);
  }

  /** Screen 3: the next level of the round. */
  static void startScreen(int id)
  {
    if (id==3)
    {
      // resumable is set before advanceLevel, so the new level counts as a round on record.
      resumable=true;
      GameBase.advanceLevel();
    }
    PuzzleMidlet.show(PuzzleMidlet.GAME);
  }

  /** Opens screen id on the next frame; 12 leaves the round for the menu. */
  static void setScreenDelayed(int id)
  {
    pendingScreen=id;
  }

  static void showNext()
  {
    PuzzleMidlet.show(PuzzleMidlet.GAME);
  }

  /** A new round of the current mode. */
  static void reset()
  {
    score=0;
    level=1;
    lives=0;
    moveCount=0;
    hintsLeft=3;
    hintShown=false;
    roundRank=-1;
    savedRound=null;
    selected=false;
    message=null;
    countdown.running=false;
    MinesweeperGame.clearScript();
    GameBase.startBoard();
    resumable=true;
  }

  /** Puts the score into the mode's table in rank order (replacing this round's earlier entry). */
  static void recordScore()
  {
    int[][][] table=MinesweeperGame.highScores;
    if (roundRank>=0)
    {
      // The round's earlier entry is taken out first, so a score that grows holds only one place
      // in the table.
      for (int j=roundRank;j<4;j++) table[mode][j][0]=table[mode][j+1][0];
      table[mode][4][0]=0;
    }
    roundRank=-1;
    for (int j=0;j<5;j++)
    {
      // The comparison is strictly greater, so a tie stays below the older entry.
      if (score>table[mode][j][0])
      {
        for (int k=4;k>j;k--) table[mode][k][0]=table[mode][k-1][0];
        table[mode][j][0]=score;
        roundRank=j;
        break;
      }
    }
    MinesweeperGame.saveHighScores();
  }

  /* ---- records and save streams ---- */

  static byte[] loadRecord(String name)
  {
    try {
      RecordStore store=RecordStore.openRecordStore(name,false);
      try {
        // Only record 1 is used; the store holds a single record.
        return store.getNumRecords()==0 ? null : store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // A missing store or any read failure gives null.
      return null;
    }
  }

  static void storeRecord(String name,byte[] data)
  {
    try {
      RecordStore store=RecordStore.openRecordStore(name,true);
      // The first record added to a fresh store gets ID 1, which the later setRecord(1) writes
      // over.
      if (store.getNumRecords()==0) store.addRecord(data,0,data.length);
      else store.setRecord(1,data,0,data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      /* a failed save keeps the last record */
    }
  }

  /* a stream is {DataOutputStream, ByteArrayOutputStream} or {DataInputStream} */
  static int readInt(Object[] s)
  {
    try {
      return ((DataInputStream) s[0]).readInt();
    } catch (IOException e) {
      // Wrapping in an unchecked exception lets loadGame and resumeRound catch every read failure
      // with one handler.
      throw new RuntimeException(e.toString());
    }
  }

  static int readByte(Object[] s)
  {
    try {
      return ((DataInputStream) s[0]).readByte();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  static void writeInt(Object[] s,int v)
  {
    try {
      ((DataOutputStream) s[0]).writeInt(v);
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  static void writeByte(Object[] s,int v)
  {
    try {
      ((DataOutputStream) s[0]).writeByte(v);
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Record "game": the achievements, then whether a round is on and, if so, its mode, score,
   * lives, level, moves, hints, flags, board, cursor, the state it resumes in and the mode's own
   * state.
   */
  static void saveGame()
  {
    // A round read at start and not yet resumed is on record as it is.
    if (savedRound!=null) return;
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    Object[] s={new DataOutputStream(bytes)};
    MinesweeperGame.saveAchievements(s);
    // A round is written only when it is resumable, a mode is in play and the round is not over.
    boolean on=resumable && mode>=0 && state!=14;
    writeByte(s,on ? 1 : 0);
    if (on)
    {
      writeByte(s,mode);
      writeInt(s,score);
      writeInt(s,lives);
      writeInt(s,level);
      writeInt(s,moveCount);
      writeInt(s,hintsLeft);
      writeInt(s,roundRank);
      writeByte(s,bonusTaken ? 1 : 0);
      writeByte(s,boardComplete ? 1 : 0);
      writeInt(s,newBoardCounter);
      // Cells are written as single bytes, so tile values must fit in a byte.
      for (int x=0;x<boardWidth;x++)
        for (int y=0;y<boardHeight;y++) writeByte(s,board[x][y]);
      writeInt(s,cursorPos[0]);
      writeInt(s,cursorPos[1]);
      // The jewel selection is not kept: a selected tile resumes unselected.
      writeByte(s,state==5 ? 1 : state);
      if (mode==1) MinesweeperGame.saveState(s);
      if (mode==2) GemBoardView.saveBoard(s);
    }
    storeRecord("game",bytes.toByteArray());
  }

  /** Reads record "game" at start: the achievements and, with round set, the round it holds. */
  static void loadGame(boolean round)
  {
    byte[] data=loadRecord("game");
    if (data==null) return;
    Object[] s={new DataInputStream(new ByteArrayInputStream(data))};
    try {
      MinesweeperGame.loadAchievements(s);
      // The flag byte is read even when round is false. savedRound keeps the stream just past that
      // byte for resumeRound.
      if (readByte(s)==1 && round)
      {
        savedRound=s;
        resumable=true;
      }
    } catch (RuntimeException e) {
      /* a broken record holds no round */
    }
  }

  /** Continue after a start: rebuilds the round on record in its mode, as it was left. */
  static void resumeRound()
  {
    Object[] s=savedRound;
    if (s==null) return;
    savedRound=null;
    try {
      // Fields are read in exactly the order saveGame writes them.
      mode=readByte(s);
      int savedScore=readInt(s);
      int savedLives=readInt(s);
      // level is set before startBoard, which builds that level's board. Score and lives are held
      // in locals and set after it, so the saved values win.
      level=readInt(s);
      GameBase.startBoard();
      score=savedScore;
      lives=savedLives;
      moveCount=readInt(s);
      hintsLeft=readInt(s);
      roundRank=readInt(s);
      bonusTaken=readByte(s)!=0;
      boardComplete=readByte(s)!=0;
      newBoardCounter=readInt(s);
      for (int x=0;x<boardWidth;x++)
        for (int y=0;y<boardHeight;y++) board[x][y]=readByte(s);
      cursorPos[0]=readInt(s);
      cursorPos[1]=readInt(s);
      int resumeState=readByte(s);
      if (mode==1) MinesweeperGame.loadState(s);
      if (mode==2) GemBoardView.restoreBoard(s);
      // The state is set only after the mode's own state is read back, so its handler sees the
      // restored board.
      setState(resumeState);
      // The fill count is taken after setState, from the restored cursor.
      if (mode==0) GameBoard.setFillCount(cursorPos[0],cursorPos[1]);
    } catch (RuntimeException e) {
      /* a broken record leaves no round to resume */
      resumable=false;
      // With mode -1, setState dispatches to no handler.
      mode=-1;
    }
  }
}
