/*
 * Runs the game's screens: the static screen field picks whether the frame handler, the key
 * handler and paint act on the main menu, a round, the high scores or the link screen, and only
 * show changes it. Each frame, handleEvent first opens any screen GameState has asked for, then
 * passes every queued key event to handleKey, and then updates the current screen. A main-menu
 * choice comes back from the menu widget's scroller and goes to pick, which starts or resumes a
 * round or switches screen. A round updates, takes keys and draws through one of three game
 * classes, chosen by GameState.mode 0, 1 or anything else. The link screen opens the chosen link
 * on its own thread and shows an opening or failed view until that view is dismissed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the host starts: the main menu, the game screen of the three modes, the high scores
 * and the link screen, drawn through GameBoard's drawing layer and GemBoardView's menu widget.
 */
public final class PuzzleMidlet extends GameMidlet {

  static final int MENU=0;
  static final int GAME=1;
  static final int SCORES=2;
  static final int LINKS=4;

  /* main menu item commands */
  private static final int CONTINUE=3;
  /**
   * Commands 0 to 2 are the mode items' indexes from buildMenu, so the fixed commands start at 3;
   * pick treats any command not listed here as a mode.
   */
  private static final int HIGH_SCORES=4;
  private static final int MORE_GAMES=5;
  private static final int EXIT=6;

  /* tile colours by type; 8 wildcard, 9 and 10 specials */
  private static final int[] COLOURS={0x000000,0xE03030,0x30B040,0x3060E0,0xE0C020,0xA040C0,0x30C0C0,0xF08020,
      0xFFFFFF,0x202020,0xFF60FF};

  /**
   * Read by handleEvent, handleKey and paint; show treats any id other than GAME, SCORES and LINKS
   * as MENU.
   */
  static int screen;
  /**
   * Stays null until the first buildMenu, and paint checks for that.
   */
  static Object[] menu;
  /**
   * Slot 1 holds the score pages and slot 3 the page on screen, which gets the keys and is
   * painted.
   */
  static Object[] scoreState=new Object[4];
  /**
   * Non-null from the moment a link is chosen until a failed view is dismissed or show runs; while
   * it is set, keys do not move through the list.
   */
  private static Thread linkRequest;
  /**
   * The view last handed to the scroller, so that its scroll is reset only when another view takes
   * its place.
   */
  private static Object[] shownLink;
  private static final int[] event=new int[2];
  /**
   * Bounds from GameState.cellBounds; entries 0 and 1 are the cell's left and top.
   */
  private static final int[] rect=new int[4];

  /**
   * One single-label row per mode; a mode's number is its row index, and buildMenu reads only the
   * first label.
   */
  public String[][] getMenuItems() {
    return new String[][]{{GameState.getLabel(1)},{GameState.getLabel(2)},{GameState.getLabel(3)}};
  }

  public String getText(int n) {
    return Integer.toString(n);
  }

  public void onStateChanged(int state) {
    switch (state) {
      case 2: show(MENU); break;
      case 5: GameState.hideMessage(); break;
      default: break;
    }
  }

  /** Shows screen id: 0 (and 12, leaving a round) the main menu, 1 the game, 2 and 4 the others. */
  static void show(int id) {
    GameState.clearSoftKeys();
    switch (id) {
      case GAME:
        screen=GAME;
        // While a script is running, entering the round runs its current step instead of closing
        // the menu.
        if (MinesweeperGame.isScriptRunning()) MinesweeperGame.runCurrentScriptStep();
        else GameState.closeMenu();
        break;
      case SCORES:
        screen=SCORES;
        MinesweeperGame.onMenuSelect(scoreState,0);
        // Makes the selected score page current straight away, before any key arrives.
        turnScorePage();
        break;
      case LINKS:
        screen=LINKS;
        String[] links=LinkMenu.parseLinks();
        int[] labels=new int[links.length];
        int[] icons=new int[links.length];
        int[] smalls=new int[links.length];
        // Every link gets icon 36 and small image 147, and label 150 plus its index, so the third
        // link shows label 152.
        for (int i=0;i<links.length;i++) {
          labels[i]=150+i;
          icons[i]=36;
          smalls[i]=147;
        }
        LinkMenu.buildMenu(labels,icons,smalls,icons,links,0,0);
        // Re-entering starts at the first link in list view; with shownLink null, the first frame
        // resets the scroll.
        LinkMenu.selectedItem=0;
        LinkMenu.lastResult=0;
        linkRequest=null;
        shownLink=null;
        break;
      default:
        screen=MENU;
        buildMenu();
        break;
    }
  }

  /** The main menu: one item per mode, Continue while a round is kept, High scores, More games, Exit. */
  private static void buildMenu() {
    String[][] modes=instance.getMenuItems();
    Vector labels=new Vector();
    Vector commands=new Vector();
    for (int i=0;i<modes.length;i++) {
      labels.addElement(modes[i][0]);
      commands.addElement(new Integer(i));
    }
    // Continue goes on top and moves each mode down one place, so a user needs one more down key
    // to reach a mode.
    if (GameState.resumable) {
      labels.insertElementAt(GameState.getLabel(4),0);
      commands.insertElementAt(new Integer(CONTINUE),0);
    }
    labels.addElement(GameState.getLabel(42));
    commands.addElement(new Integer(HIGH_SCORES));
    labels.addElement(GameState.getLabel(5));
    commands.addElement(new Integer(MORE_GAMES));
    labels.addElement(GameState.getLabel(6));
    commands.addElement(new Integer(EXIT));

    menu=new Object[23];
    GemBoardView.initSaveSlots(menu);
    GemBoardView.initRenderState(menu,0,labels.size(),1);
    GemBoardView.applyTheme(menu,3);
    GemBoardView.setTitle(menu,GameState.getLabel(0),null,1);
    for (int i=0;i<labels.size();i++) {
      GemBoardView.setItem(menu,i,0,(String) labels.elementAt(i),((Integer) commands.elementAt(i)).intValue());
    }
    ((int[]) menu[1])[0]=1;
    GemBoardView.layoutItems(menu,GameState.getScreenWidth(),GameState.getScreenHeight(),false);
    GemBoardView.resetScroll(menu);
  }

  /**
   * Continue resumes the kept round without a reset; any other unnamed command is a mode number
   * that becomes GameState.mode before the reset.
   */
  private void pick(int command) {
    switch (command) {
      case CONTINUE:
        GameState.resumeRound();
        show(GAME);
        break;
      case HIGH_SCORES:
        show(SCORES);
        break;
      case MORE_GAMES:
        show(LINKS);
        break;
      case EXIT:
        destroyApp(false);
        break;
      default:
        GameState.mode=command;
        GameState.reset();
        show(GAME);
        break;
    }
  }

  /** Puts the score page chosen on screen at once, so that the next key goes to it. */
  private static void turnScorePage() {
    Object[][] pages=(Object[][]) scoreState[1];
    if (pages==null || scoreState[3]!=pages[MinesweeperGame.highScoreDims[3]]) MinesweeperGame.handleMenu(scoreState,0);
  }

  /* ---- the link screen ---- */

  /** The selected link's view, the one that says it is opening, or the one that says it failed. */
  private static Object[] linkView() {
    // A lastResult of -1 means the request failed; any other value while a request exists shows
    // the opening view.
    if (linkRequest!=null) return LinkMenu.lastResult==-1 ? LinkMenu.failedView : LinkMenu.openingView;
    return LinkMenu.itemData[LinkMenu.selectedItem];
  }

  /**
   * Type 3 with key 5 leaves for the menu from any view. While a request exists, the only other
   * key that works is fire or a type-3 key, and only on the failed view.
   */
  private void linkKey(int type,int key) {
    if (type==3 && key==5) {
      show(MENU);
      return;
    }
    if (linkRequest!=null) {
      // The one-line view of a failed request goes back to the links.
      if (LinkMenu.lastResult==-1 && (type==3 || (type==0 && key==Canvas.KEY_NUM5))) {
        linkRequest=null;
      }
      return;
    }
    int count=LinkMenu.itemData.length;
    if (type==0 && (key==Canvas.KEY_NUM4 || key==Canvas.KEY_NUM6) && count>1) {
      // Adding count-1 modulo count steps back and wraps: with 3 links and item 0 selected, key 4
      // gives (0+2)%3=2.
      LinkMenu.selectedItem=(LinkMenu.selectedItem+(key==Canvas.KEY_NUM6 ? 1 : count-1))%count;
    } else if ((type==0 && key==Canvas.KEY_NUM5) || (type==3 && key==34)) {
      // The URL and a lastResult of 0 are set before the thread starts, so linkView shows the
      // opening view until the result becomes -1.
      LinkMenu.url=LinkMenu.links[LinkMenu.selectedItem];
      LinkMenu.lastResult=0;
      linkRequest=new Thread(new LinkMenu());
      linkRequest.start();
    }
  }

  /* ---- frames and keys ---- */

  public void handleEvent(int tick) {
    GameState.tick=tick;
    // The request is cleared before openScreen runs, so each request is handled once, and id 12
    // (leaving a round) opens the main menu.
    if (GameState.pendingScreen>=0) {
      int id=GameState.pendingScreen;
      GameState.pendingScreen=-1;
      GameState.openScreen(id==12 ? MENU : id,true);
    }
    while (GameState.canvas.poll(event)) handleKey(event[0],event[1]);
    switch (screen) {
      case GAME:
        GameState.updateFrame(tick);
        switch (GameState.mode) {
          case 0: GameBoard.updateBoardState(); break;
          case 1: MinesweeperGame.updateFrame(); break;
          default: GemBoardView.updateState(); break;
        }
        if (MinesweeperGame.isScriptRunning()) MinesweeperGame.renderUi();
        break;
      case SCORES:
        // A result of 1 leaves for the menu; any other result re-checks the page against the
        // selection.
        if (MinesweeperGame.handleMenu(scoreState,tick)==1) show(MENU);
        else turnScorePage();
        break;
      case LINKS:
        Object[] view=linkView();
        // The view changes when the selection moves or when a request starts or ends.
        if (view!=shownLink) {
          shownLink=view;
          GemBoardView.resetScroll(view);
        }
        GemBoardView.updateScroll(view,tick);
        break;
      default:
        // A non-null result whose first entry is 1 holds the chosen command in its second entry.
        int[] result=GemBoardView.updateScroll(menu,tick);
        if (result!=null && result[0]==1) pick(result[1]);
        break;
    }
  }

  public void handleKey(int type,int key) {
    // Only keys whose type is not 3 are mapped to game keys; type-3 keys keep their codes.
    if (type!=3) key=GameState.toGameKey(key);
    switch (screen) {
      case GAME:
        // A running script takes every key, the back key included.
        if (MinesweeperGame.isScriptRunning()) {
          MinesweeperGame.handleScriptInput(type,key);
        } else if (type==3 && key==5) {
          // The back key asks before it leaves a round; an ended round just leaves.
          if (GameState.isGameOver()) GameState.openScreen(MENU,true);
          else MinesweeperGame.appendScript(new int[]{54});
        } else if (GameState.mode==0) {
          GameBoard.handleKey(type,key);
        } else if (GameState.mode==1) {
          MinesweeperGame.handleInput(type,key);
        } else {
          GemBoardView.handleKey(type,key);
        }
        break;
      case SCORES:
        if (scoreState[3]!=null) GemBoardView.handleInput((Object[]) scoreState[3],key,type);
        break;
      case LINKS:
        linkKey(type,key);
        break;
      default:
        GemBoardView.handleInput(menu,key,type);
        break;
    }
  }

  /* ---- drawing ---- */

  public void paint(Graphics g) {
    // The Graphics object is set again on each paint, since MIDP's Graphics is only valid during
    // the paint call.
    int w=GameState.getScreenWidth();
    int h=GameState.getScreenHeight();
    GameState.graphics=g;
    GameBoard.initGraphics(g,w,h);
    // the menu widget's plain theme draws no background of its own: light behind it, dark behind the board
    GameBoard.setColor(screen==GAME ? 0x304050 : 0xE8EEF4);
    GameBoard.clearScreen();
    switch (screen) {
      case GAME:
        paintGame();
        MinesweeperGame.renderScriptUi();
        break;
      case SCORES:
        if (scoreState[3]!=null) GemBoardView.paint((Object[]) scoreState[3],g);
        break;
      case LINKS:
        paintLinks(g);
        break;
      default:
        if (menu!=null) GemBoardView.paint(menu,g);
        break;
    }
    // Resets the clip to the full screen so the soft-key bar draws whatever clip the screen left
    // behind.
    GameBoard.setClip(0,0,w,h);
    paintSoftKeys(w,h);
  }

  private static void paintLinks(Graphics g) {
    Object[] view=linkView();
    int arrow=0;
    // Arrows are shown only on a link's own view, and only when there is more than one link; the
    // menu text is then indented by the arrow width plus 5.
    if (view==LinkMenu.itemData[LinkMenu.selectedItem] && LinkMenu.linkCount>1) {
      arrow=GameBoard.getImageWidth(34)+5;
      int y=(GameState.getScreenHeight()-GameBoard.getImageHeight(34))/2;
      GameBoard.drawImage(34,2,y);
      GameBoard.drawImage(35,GameState.getScreenWidth()-GameBoard.getImageWidth(35)-2,y);
    }
    GemBoardView.paintMenu(view,g,arrow,0);
  }

  /**
   * The bar sits at the bottom; the left label is 3 pixels from the left edge and the right one
   * ends 3 pixels from the right edge, so on a 240-pixel screen a 40-pixel label starts at 197.
   */
  private static void paintSoftKeys(int w,int h) {
    int bar=GameState.getSoftKeyBarHeight();
    GameBoard.setColor(0xD0D8E0);
    GameBoard.fillRect(0,h-bar,w,bar);
    String left=GameState.softKeyLabel(0);
    String right=GameState.softKeyLabel(1);
    if (left!=null) GameBoard.drawString(2,left,3,h-bar+2);
    if (right!=null) GameBoard.drawString(2,right,w-3-GameBoard.getStringWidth(2,right),h-bar+2);
  }

  /**
   * Layers are drawn in order so that later ones cover earlier ones: status line, board
   * background, then per cell the cleared shade, fading marker, tile, lit or open frame and marked
   * dot, then moving tiles, mode overlays, cursor frames and the message box.
   */
  private static void paintGame() {
    int w=GameState.getScreenWidth();
    int cw=GameState.cellWidth;
    int ch=GameState.cellHeight;
    int mode=GameState.mode;

    // status line: score, level and, in the encircle mode, lives and the lives won; it lights up
    // while the selection holds the target
    GameBoard.setColor(mode==1 && GameState.targetCaptured ? 0xFFE080 : 0xD0D8E0);
    GameBoard.fillRect(0,0,w,GameState.lineHeight+2);
    GameBoard.drawString(2,GameState.getLabel(10)+" "+GameState.score,2,1);
    String right=GameState.getLabel(11)+" "+GameState.level;
    if (mode==1) right="+"+MinesweeperGame.getPoints()+" "+GameState.getLabel(12)+" "+GameState.lives+" "+right;
    GameBoard.drawString(2,right,w-2-GameBoard.getStringWidth(2,right),1);

    int[] area=GameState.boardArea;
    GameBoard.setColor(0x101820);
    GameBoard.fillRect(area[0],area[1],area[2],area[3]);
    for (int x=0;x<GameState.boardWidth;x++) {
      for (int y=0;y<GameState.boardHeight;y++) {
        GameState.cellBounds(GameState.boardLayout,rect,x,y);
        // The row-major index that fadingTile takes.
        int i=x+y*GameState.boardWidth;
        if (mode==2 && GemBoardView.isCleared(x,y)) {
          GameBoard.setColor(0x405868);
          GameBoard.fillRect(rect[0],rect[1],cw,ch);
        }
        int fading=GameBase.fadingTile(i);
        if (fading!=0) {
          GameBoard.setColor(0xFFFFFF);
          GameBoard.fillRect(rect[0]+cw/4,rect[1]+ch/4,cw/2,ch/2);
        }
        // Arriving tiles are left to the sprite pass, so they are not drawn twice.
        if (!GameState.isArriving(x,y)) paintTile(GameState.board[x][y],rect[0],rect[1],cw,ch);
        boolean mark=mode==0 ? GameBoard.isCellLit(x,y) : mode==1 && MinesweeperGame.isCellOpen(x,y);
        if (mark) frame(rect[0],rect[1],cw,ch,0xFFFFFF,1);
        if (mode==1 && MinesweeperGame.isCellMarked(x,y)) {
          GameBoard.setColor(0xFFFFFF);
          GameBoard.fillRect(rect[0]+cw/2-2,rect[1]+ch/2-2,4,4);
        }
      }
    }
    // tiles on their way in show only inside the board
    GameBoard.setClip(area[0],area[1],area[2],area[3]);
    Vector sprites=GameState.sprites();
    for (int i=0;i<sprites.size();i++) {
      int[] s=(int[]) sprites.elementAt(i);
      int[] p=GameState.spritePosition(s);
      paintTile(s[0],p[0],p[1],cw,ch);
    }
    GameBoard.setClip(0,0,w,GameState.getScreenHeight());
    if (mode==0) {
      // In mode 0, a white line marks the top edge of the middle row across the board's width.
      GameState.cellBounds(GameState.boardLayout,rect,0,GameBoard.getMiddleRow());
      GameBoard.setColor(0xFFFFFF);
      GameBoard.fillHorizontalLine(rect[0],rect[1],area[2]);
    }
    if (mode==1 && MinesweeperGame.getCursor()[2]==1) {
      int[] target=MinesweeperGame.getCursor();
      GameState.cellBounds(GameState.boardLayout,rect,target[0],target[1]);
      // The target frame sits 2 pixels inside its cell, white while targetFlash is positive and
      // red otherwise.
      frame(rect[0]+2,rect[1]+2,cw-4,ch-4,GameState.targetFlash>0 ? 0xFFFFFF : 0xFF2020,2);
    }
    if (mode==2 && GameState.selected) {
      GameState.cellBounds(GameState.boardLayout,rect,GameState.selection[0],GameState.selection[1]);
      frame(rect[0],rect[1],cw,ch,0xFFFFFF,2);
    }
    for (int x=0;x<GameState.boardWidth;x++) {
      for (int y=0;y<GameState.boardHeight;y++) {
        // Mode 2 asks GemBoardView where the cursor is; the other modes use cursorPos. The frame
        // lies 1 pixel outside the cell.
        if (mode==2 ? GemBoardView.isCursorAt(x,y) : GameState.cursorPos[0]==x && GameState.cursorPos[1]==y) {
          GameState.cellBounds(GameState.boardLayout,rect,x,y);
          frame(rect[0]-1,rect[1]-1,cw+2,ch+2,0xFFFF00,2);
        }
      }
    }
    String[] message=GameState.message;
    if (message!=null) {
      int lh=GameBoard.getFontHeight(1);
      // The box is 4 pixels of padding above and below the lines, centred in the board: 2 lines of
      // 14 give bh 36, and a board area at y 20 that is 200 high gives by 102.
      int bh=message.length*lh+8;
      int by=area[1]+(area[3]-bh)/2;
      GameBoard.setColor(0xFFFFE0);
      int pad=GameState.padding;
      GameBoard.fillRect(pad,by,w-2*pad,bh);
      frame(pad,by,w-2*pad,bh,0x000000,1);
      for (int i=0;i<message.length;i++) {
        GameBoard.drawString(1,message[i],(w-GameBoard.getStringWidth(1,message[i]))/2,by+4+i*lh);
      }
    }
  }

  /**
   * Types 0 and below draw nothing; a tile is inset 1 pixel on each side.
   */
  private static void paintTile(int type,int x,int y,int w,int h) {
    if (type<=0) return;
    GameBoard.setColor(COLOURS[type]);
    GameBoard.fillRect(x+1,y+1,w-2,h-2);
    if (type>=8) {
      // the wildcard and the specials carry a dot in a contrasting colour
      GameBoard.setColor(type==8 ? 0x000000 : 0xFFFFFF);
      GameBoard.fillRect(x+w/2-2,y+h/2-2,4,4);
    }
  }

  /**
   * Draws thickness nested 1-pixel rectangles, each pass 1 pixel further in: thickness 2 on width
   * 20 draws widths 20 and 18.
   */
  private static void frame(int x,int y,int w,int h,int colour,int thickness) {
    GameBoard.setColor(colour);
    for (int i=0;i<thickness;i++) {
      GameBoard.fillHorizontalLine(x+i,y+i,w-2*i);
      GameBoard.fillHorizontalLine(x+i,y+h-1-i,w-2*i);
      GameBoard.fillRect(x+i,y+i,1,h-2*i);
      GameBoard.fillRect(x+w-1-i,y+i,1,h-2*i);
    }
  }
}
