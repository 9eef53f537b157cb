import javax.microedition.lcdui.Canvas;

/**
 * Shared static base of the three modes (GameBoard, MinesweeperGame, GemBoardView): their boards
 * for each level, the key steps, the clear effect, the messages and the end of a round.
 */
public class GameBase {

  /**
   * Milliseconds on the effect clock that a cleared tile keeps fading.
   */
  static final int FADE_TIME=300;

  /* flags the modes reset; locked holds while an effect runs */
  static boolean dirty;
  static boolean locked;
  static boolean fading;

  /* scratch flags of the collapse mode's stuck check */
  static boolean[] reached;
  static boolean[] matchMask;

  /* scratch points the modes pass to the core */
  static int[] moveDelta=new int[2];
  static int[] tilePos=new int[2];
  static int[] tileSize=new int[4];
  static int[] tileBounds=new int[2];
  static int[] tileIndex=new int[2];
  static int[] tempPoint=new int[2];
  static int[] tempRect=new int[4];
  static int[] tempTarget=new int[2];
  static int[] tempCell=new int[2];

  /* encircle bonus spawns and jewel specials */
  static boolean allowBonusA;
  static boolean allowBonusB;
  static boolean dragging;
  static boolean specialFourEnabled;
  static boolean specialFiveEnabled;
  static boolean extraSpecialEnabled;

  /* the 6+ sweep starts after the clear effect */
  static int effectBaseDelay=FADE_TIME;

  /* clear effect: per cell x + y*width, the tile shown while it fades, when it began (-1 none)
     and when a scheduled sweep cell is due (-1 none), on the effect clock */
  static int[] fadeType;
  static int[] fadeStart;
  static int[] effectDue;
  static int effectClock;

  /**
   * Builds the board of GameState.mode for GameState.level: its size, buffers, tables and tiles.
   */
  static void startBoard()
  {
    int level=GameState.level;
    switch (GameState.mode)
    {
      case 0:
        GameState.setBoardSize(8,10);
        GameBoard.allocateBoardBuffers();
        // These must be sized after setBoardSize, because litCells is made there with one flag per
        // cell.
        reached=new boolean[GameState.litCells.length];
        matchMask=new boolean[GameState.litCells.length];
        // thresholds and rankThresholds are one shared array, so writing either writes both.
        GameState.thresholds=GameState.rankThresholds=new int[]{6,10,15};
        GameState.bonusTable=GameState.bonusMultipliers=new int[]{1,1,2,4,6,9,12,16,20,25,30};
        GameState.initialBoard=new int[8][10];
        // Level 1 gives 4 colours and level 3 or above gives 6, as tiles 1..colours.
        int colours=3+GameState.min(level,3);
        for (int x=0;x<8;x++)
          for (int y=0;y<10;y++) GameState.initialBoard[x][y]=1+GameState.random(colours);
        GameState.initialState=1;
        GameState.bonusTaken=false;
        GameBoard.resetGameState();
        // This runs after resetGameState, so it reads the cursor that the reset left.
        GameBoard.setFillCount(GameState.cursorPos[0],GameState.cursorPos[1]);
        break;
      case 1:
        GameState.setBoardSize(8,10);
        MinesweeperGame.allocateBoard();
        MinesweeperGame.resetGame();
        // setState dispatches to the mode's handler, so the board must already be reset.
        GameState.setState(1);
        MinesweeperGame.moveCursorTo(GameState.cursorPos[0],GameState.cursorPos[1]);
        break;
      default:
        GameState.setBoardSize(8,8);
        GemBoardView.resetBoard();
        GameState.tileTypes=new int[]{1,2,3,4,5,6};
        // Level 1 deals 5 kinds and level 2 or above deals all 6 from tileTypes.
        GameState.tileTypeCount=GameState.min(4+level,6);
        // fillGrid runs after tileTypeCount is set, so the deal uses this level's kinds.
        GemBoardView.fillGrid();
        GameState.rankThresholds=GameState.thresholds=new int[]{6,9,12};
        GameState.bonusMultipliers=GameState.bonusTable=new int[]{1,1,2,3,5,8,12};
        GameState.boardComplete=false;
        GameState.setState(1);
        break;
    }
  }

  /** Restores the start position: the board from the start board, then the start state. */
  static void setStart(int state,int[][] start)
  {
    // start may not have more columns than the board, nor any column longer than it.
    for (int x=0;x<start.length;x++) GameState.copyArray(start[x],0,GameState.board[x],0,start[x].length);
    GameState.setState(state);
  }

  /** The encircle board: every cell from pickTile, and the tables its scoring reads. */
  static void initGame(int level,int mode)
  {
    // cellGrid is the same array as board, so this fills the board itself.
    for (int x=0;x<GameState.cols;x++)
      for (int y=0;y<GameState.rows;y++) GameState.cellGrid[x][y]=pickTile(level,mode);
    GameState.bonusTable=GameState.bonusMultipliers=new int[]{1,1,2,3,5,7,10,14,18,24,30};
    GameState.timeBonusTable=new int[]{1,2,4,6,9,12,16,20};
    GameState.lifeBonusTable=new int[]{1,1,2,2,3,3,4,5};
    GameState.thresholds=GameState.rankThresholds=new int[]{2,5,9};
    GameState.levelLimits=new int[]{4};
    GameState.levelIndex=0;
  }

  /** A plain tile: more kinds as the level rises, up to seven. */
  static int pickTile(int level,int mode)
  {
    // random(n) gives 0..n-1, so tiles run 1..n: 4 kinds at level 1 and 7 from level 4 up.
    return 1+GameState.random(GameState.min(3+level,7));
  }

  /* key steps: {dx, dy} of a move key, 0 where the step would leave the board */
  static void moveBy(int[] delta,int type,int key)
  {
    // Both parts are zeroed first, so any other key and any step off the edge yields {0, 0}.
    delta[0]=0;
    delta[1]=0;
    int x=GameState.cursorPos[0];
    int y=GameState.cursorPos[1];
    if (key==Canvas.KEY_NUM4 && x>0) delta[0]=-1;
    if (key==Canvas.KEY_NUM6 && x<GameState.boardWidth-1) delta[0]=1;
    if (key==Canvas.KEY_NUM2 && y>0) delta[1]=-1;
    if (key==Canvas.KEY_NUM8 && y<GameState.boardHeight-1) delta[1]=1;
  }

  /** The specials 9 and 10 join any group or line. */
  static boolean isWildcard(int tile) { return tile==9 || tile==10; }

  /**
   * Removes the flagged cells (index x + y*width) from the board with the clear effect. The jewel
   * mode marks each cleared cell and then takes its drop bonus.
   */
  static void clearFlags(boolean[] flags)
  {
    int w=GameState.boardWidth;
    for (int i=0;i<flags.length;i++)
    {
      if (!flags[i]) continue;
      // startFade reads the tile before it is set to 0 on the next line, so this order is
      // required.
      startFade(i);
      GameState.board[i%w][i/w]=0;
      if (GameState.mode==2) GemBoardView.markCleared(i%w,i/w);
    }
    // The drop bonus is taken once, after every flagged cell has been marked.
    if (GameState.mode==2) GemBoardView.addDropBonus();
  }

  private static void startFade(int i)
  {
    fadeType[i]=GameState.board[i%GameState.boardWidth][i/GameState.boardWidth];
    fadeStart[i]=effectClock;
    fading=true;
    // locked holds until updateEffects finds no fade running and no sweep cell due.
    locked=true;
  }

  /** The 6+ sweep: cell (x, y) is cleared with the effect once delay ms have passed. */
  static void startCellEffect(int x,int y,int delay)
  {
    // A second call for the same cell replaces its earlier due time.
    effectDue[x+y*GameState.boardWidth]=effectClock+delay;
    locked=true;
  }

  /** Advances the effect clock: due sweep cells clear, finished fades end. */
  static void updateEffects(int tick)
  {
    effectClock+=tick;
    boolean fade=false;
    boolean due=false;
    int w=GameState.boardWidth;
    for (int i=0;i<fadeStart.length;i++)
    {
      // A cell cleared here starts its fade at the current clock, so the check below cannot end
      // that fade in the same pass.
      if (effectDue[i]>=0 && effectClock>=effectDue[i])
      {
        effectDue[i]=-1;
        // A cell that is already empty is passed over without a fade.
        if (GameState.board[i%w][i/w]!=0)
        {
          startFade(i);
          GameState.board[i%w][i/w]=0;
          if (GameState.mode==2) GemBoardView.markCleared(i%w,i/w);
        }
      }
      // A fade started at clock 1000 ends at the first update where the clock reaches 1300.
      if (fadeStart[i]>=0 && effectClock-fadeStart[i]>=FADE_TIME) fadeStart[i]=-1;
      fade|=fadeStart[i]>=0;
      due|=effectDue[i]>=0;
    }
    fading=fade;
    // Input stays locked while any fade runs or any sweep cell is still pending.
    locked=fade || due;
  }

  /** The tile fading at cell index i, or 0. */
  static int fadingTile(int i)
  {
    return fadeStart[i]>=0 ? fadeType[i] : 0;
  }

  static boolean isBusy() { return fading; }

  /** Rank message of tier 0..2. */
  static void awardRank(int tier)
  {
    GameState.showMessage(GameState.getLabel(60+tier),25);
  }

  /**
   * The round is over (state 14): the score goes into the high scores, the saved round ends and
   * the end dialog opens. The collapse mode goes on to the next level when its goal was reached,
   * the jewel mode when its board was completed.
   */
  static void endRound()
  {
    // The encircle mode, mode 1, never goes on to another level.
    GameState.hasMoreLevels=GameState.mode==0 ? GameBoard.canContinue() : GameState.mode==2 && GameState.boardComplete;
    GameState.recordScore();
    // This is cleared before saveGame, so the record it writes holds no round.
    GameState.resumable=false;
    GameState.saveGame();
    MinesweeperGame.startScript();
  }

  static int getLevel()
  {
    return GameState.level;
  }

  /** A new board for the next level; the score stays. */
  static void advanceLevel()
  {
    // Level is raised first because startBoard reads it; startBoard leaves the score alone.
    GameState.level++;
    startBoard();
    GameState.showMessage(GameState.getLabel(63),50);
  }

  static void playBeep()
  {
    GameState.beep();
  }

  /* encircle refill: the count of tiles to spawn */
  static int countEmptyCells()
  {
    int empty=0;
    for (int x=0;x<GameState.cols;x++)
      for (int y=0;y<GameState.rows;y++) if (GameState.cellGrid[x][y]==0) empty++;
    return empty;
  }

  /* jewel refill */
  static int getRefillMode() { return GameState.tileTypeCount; }

  static int randomTile(int count,int[] types)
  {
    return types[GameState.random(count)];
  }

  /** A reshuffle can help only while some kind of tile is there three times. */
  static boolean canReshuffle()
  {
    // Tile values must lie in 0..10 to index counts; empty cells are counted but can never return
    // true.
    int[] counts=new int[11];
    for (int x=0;x<GameState.gridWidth;x++)
      for (int y=0;y<GameState.gridHeight;y++) if (++counts[GameState.grid[x][y]]>=3 && GameState.grid[x][y]!=0) return true;
    return false;
  }

  static int getReshuffleCount() { return GameState.newBoardCounter; }

  /** Deals the tiles anew over their cells; lines the deal makes clear as a cascade. */
  static void reshuffleBoard()
  {
    GameState.newBoardCounter--;
    int w=GameState.gridWidth;
    // This is a Fisher-Yates shuffle over the cell indices. A swap touching an empty cell is
    // skipped, so empty cells stay where they are.
    for (int i=w*GameState.gridHeight-1;i>0;i--)
    {
      int j=GameState.random(i+1);
      int t=GameState.grid[i%w][i/w];
      if (t==0 || GameState.grid[j%w][j/w]==0) continue;
      GameState.grid[i%w][i/w]=GameState.grid[j%w][j/w];
      GameState.grid[j%w][j/w]=t;
    }
    GameState.showMessage(GameState.getLabel(67),40);
    // State 11 follows the deal, so lines the deal formed are handled from there.
    GameState.setState(11);
  }

  static void onBoardCleared()
  {
    GameState.showMessage(GameState.getLabel(66),50);
  }

  /** Breaks text into lines that fit the screen, joined by the two-character marker \n. */
  static String wrapString(String text)
  {
    GemBoardView.wrapFont=GemBoardView.menuFont;
    // The text width leaves two paddings of margin on each side.
    String[] lines=GemBoardView.wrapText(text,GameState.screenWidth-4*GameState.padding,0,0,true);
    // wrapText must return at least one line here.
    StringBuffer out=new StringBuffer(lines[0]);
    // "\\n" in source is a backslash and an n, not a newline.
    for (int i=1;i<lines.length;i++) out.append("\\n").append(lines[i]);
    return out.toString();
  }
}
