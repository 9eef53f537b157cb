import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EncircleTest {

  @Before
  public void newRound() throws Exception {
    Host.start();
    Host.newRound(1);
  }

  /**
   * A background where no two touching cells (diagonals too) match, then the given cells of type
   * t; the cursor goes to the first of them and the selection is rebuilt there.
   */
  static void board(final int lives,final int[] target,final int[][] cells) throws Exception {
    Host.run(new Runnable() {
      public void run() {
        for (int x=0;x<8;x++)
          for (int y=0;y<10;y++) GameState.cellGrid[x][y]=3+x%2+2*(y%2);
        for (int i=0;i<cells.length;i++) GameState.cellGrid[cells[i][0]][cells[i][1]]=cells[i][2];
        GameState.lives=lives;
        int[] cursor=MinesweeperGame.getCursor();
        // The cursor array is {x, y, flag}; a flag of 1 is a placed target, and NO_TARGET leaves
        // none.
        for (int i=0;i<3;i++) cursor[i]=target[i];
        GameState.cursorPos[0]=cells[0][0];
        GameState.cursorPos[1]=cells[0][1];
        // The selection is rebuilt after the direct writes, starting at the first given cell.
        MinesweeperGame.moveCursorTo(cells[0][0],cells[0][1]);
      }
    });
  }

  /** A ring of type 1 around (3, 3), which holds pocket. */
  static int[][] ring(int pocket) {
    // Eight ring cells, then the pocket as the last entry.
    return new int[][]{{2,2,1},{3,2,1},{4,2,1},{2,3,1},{4,3,1},{2,4,1},{3,4,1},{4,4,1},{3,3,pocket}};
  }

  private static final int[] NO_TARGET={0,0,0};

  private static void commit() throws Exception {
    Host.press(Host.FIRE);
    Host.untilIdle();
  }

  @Test
  public void committingARingWinsTheCellsItEnclosesAndTheBoardRefills() throws Exception {
    board(10,NO_TARGET,ring(2));
    assertTrue(MinesweeperGame.isCellMarked(3,3));
    commit();
    // 100 * table[7] for 8 cells, plus 200 * table[0] for one enclosed cell
    assertEquals(1600,GameState.score);
    assertEquals(11,GameState.lives);
    // column 2 lost three cells; the two above fell into them
    assertEquals(5,GameState.cellGrid[2][4]);
    assertEquals(3,GameState.cellGrid[2][3]);
    // the enclosed cell stays and falls
    assertEquals(2,GameState.cellGrid[3][4]);
    for (int x=0;x<8;x++)
      for (int y=0;y<10;y++) assertTrue(GameState.cellGrid[x][y]!=0);
    // the first enclosure places a target
    assertEquals(1,MinesweeperGame.getCursor()[2]);
    assertEquals(1,GameState.getState());
  }

  @Test
  public void aTargetCapturedInsideTheRingGivesItsBonusAndGoes() throws Exception {
    board(10,new int[]{3,3,1},ring(2));
    commit();
    assertEquals(1600+5000,GameState.score);
    assertEquals(10+7+1,GameState.lives);
    assertEquals(0,MinesweeperGame.getCursor()[2]);
    assertNotNull(GameState.message);
  }

  @Test
  public void anEnclosedSpecialCountsAsAHitAndIsTaken() throws Exception {
    // a ring of 16 around a 3x3 pocket with a 9 in its middle
    int[][] cells=new int[17][];
    int n=0;
    for (int x=2;x<=6;x++)
      for (int y=2;y<=6;y++)
        if (x==2 || x==6 || y==2 || y==6) cells[n++]=new int[]{x,y,1};
    cells[n]=new int[]{4,4,9};
    board(10,NO_TARGET,cells);
    assertTrue(MinesweeperGame.isCellOpen(4,4));
    assertTrue(MinesweeperGame.isCellMarked(3,3));
    commit();
    // 100 * table[10] for 16 cells, 1000 for the hit, 200 * table[7] for 9 enclosed cells
    assertEquals(3000+1000+4000,GameState.score);
    // lifeBonusTable[7] for the enclosed cells, 4 for the hit
    assertEquals(10+5+4,GameState.lives);
  }

  @Test
  public void aSelectionFromEdgeToEdgeScoresItsSpanAndCostsNoLife() throws Exception {
    int[][] line=new int[8][];
    // Row 5 is all type 1, from column 0 to column 7.
    for (int x=0;x<8;x++) line[x]=new int[]{x,5,1};
    board(10,NO_TARGET,line);
    assertTrue(MinesweeperGame.isSpansWidth());
    commit();
    assertEquals(100*14+300,GameState.score);
    assertEquals(10,GameState.lives);
  }

  @Test
  public void aPlainSelectionCostsALifeAndTheLastLifeEndsTheRound() throws Exception {
    int[][] pair={{2,2,1},{3,2,1}};
    board(3,NO_TARGET,pair);
    commit();
    assertEquals(2,GameState.lives);
    // two lives left: the hint shows, in the lines wrapString gave it
    assertEquals(GameBase.wrapString(GameState.getLabel(69)).split("\\\\n").length,GameState.message.length);
    // The board is laid again with one life left, so this commit costs the last one.
    board(1,NO_TARGET,pair);
    commit();
    assertEquals(0,GameState.lives);
    assertEquals(14,GameState.getState());
    assertTrue(MinesweeperGame.isScriptRunning());
  }
}
