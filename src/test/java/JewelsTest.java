import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class JewelsTest {

  @Before
  public void newRound() throws Exception {
    Host.start();
    Host.newRound(2);
  }

  /**
   * A background with no line of three (colour 1 + (x + 2y) % 4), then the given cells
   * {x, y, tile}; the cursor goes to (cx, cy).
   */
  static void board(final int cx,final int cy,final int[][] cells) throws Exception {
    Host.run(new Runnable() {
      public void run() {
        for (int x=0;x<8;x++)
          for (int y=0;y<8;y++) GameState.grid[x][y]=1+(x+2*y)%4;
        for (int i=0;i<cells.length;i++) GameState.grid[cells[i][0]][cells[i][1]]=cells[i][2];
        GameState.cursor[0]=cx;
        GameState.cursor[1]=cy;
      }
    });
  }

  /** Selects the tile under the cursor and swaps it one step with key. */
  static void swap(int key) throws Exception {
    Host.press(Host.FIRE);
    Host.press(key);
  }

  @Test
  public void aMatchingSwapClearsTheLineAndScores() throws Exception {
    // Moving (2, 1) up puts its 5 at (2, 0), after the 5s at (0, 0) and (1, 0).
    board(2,1,new int[][]{{0,0,5},{1,0,5},{2,1,5}});
    swap(Host.UP);
    // State 8 is read before the refill, while the cleared cells still hold 0.
    Host.until(8);
    for (int x=0;x<3;x++) {
      assertEquals(0,GameState.grid[x][0]);
      assertTrue(GemBoardView.isCleared(x,0));
    }
    assertFalse(GemBoardView.isCleared(3,0));
    // three cells newly cleared: 100 * table[2]
    assertEquals(200,GameState.score);
    Host.untilIdle();
    for (int x=0;x<8;x++)
      for (int y=0;y<8;y++) assertTrue(GameState.grid[x][y]!=0);
  }

  @Test
  public void aSwapThatMakesNoLineSwapsBack() throws Exception {
    // (5, 6) down would make a line, so a move is left after the swap back
    board(2,1,new int[][]{{0,0,5},{2,1,5},{5,6,6},{6,7,6},{7,7,6}});
    swap(Host.UP);
    Host.untilIdle();
    assertEquals(5,GameState.grid[2][1]);
    // The background colour at (2, 0) is 1+(2+0)%4 = 3.
    assertEquals(3,GameState.grid[2][0]);
    assertEquals(0,GameState.score);
  }

  @Test
  public void wildcardsJoinRunsAndCrossingRunsCountTheirCornerTwice() throws Exception {
    board(0,0,new int[][]{
        // a row 5 9 5 and, further on, 6 9 9 1: wildcards join the run of the tile before them
        {0,7,5},{1,7,9},{2,7,5},{4,7,6},{5,7,9},{6,7,9},{7,7,1},
        // an L of two three-runs sharing (0, 4)
        {0,2,6},{0,3,6},{0,4,6},{1,4,6},{2,4,6}});
    Host.run(new Runnable() {
      public void run() {
        GemBoardView.countMatches();
      }
    });
    // Two runs of 3 in row 7, and the L of 5 cells counts 6 with its corner twice.
    assertEquals(3+3+6,GameState.matchedTiles);
    boolean[] flags=GameState.matchedFlags;
    assertTrue(flags[0+7*8] && flags[1+7*8] && flags[2+7*8]);
    assertFalse(flags[3+7*8] || flags[7+7*8]);
    assertTrue(flags[4+7*8] && flags[5+7*8] && flags[6+7*8]);
    assertTrue(flags[0+4*8] && flags[0+2*8] && flags[2+4*8]);
  }

  @Test
  public void tilesThatPackIntoALineClearInACascade() throws Exception {
    // row 0 clears; columns 0..2 move up and (1, 2), (2, 2) join (3, 1) in row 1
    board(2,1,new int[][]{{0,0,5},{1,0,5},{2,1,5},{1,2,6},{2,2,6},{3,1,6}});
    swap(Host.UP);
    Host.untilIdle();
    assertTrue(GemBoardView.isCleared(3,1));
    assertTrue(GameState.score>=400);
  }

  @Test
  public void aLineOfFourLeavesASpecialWhereTheTileLanded() throws Exception {
    board(2,1,new int[][]{{0,0,5},{1,0,5},{3,0,5},{2,1,5}});
    swap(Host.UP);
    Host.until(10);
    assertEquals(9,GameState.grid[2][0]);
  }

  @Test
  public void sixOrMoreSweepTheWholeLine() throws Exception {
    board(3,0,new int[][]{{0,0,5},{1,0,5},{2,1,5},{2,2,5},{3,0,5}});
    // The 5 lands on (2, 0), finishing row 0 to (2, 0) and column 2 to (2, 2): 5 cells, 6 with the
    // corner counted twice.
    swap(Host.LEFT);
    Host.until(8);
    assertEquals(6,GameState.matchedTiles);
    Host.untilIdle();
    for (int x=0;x<8;x++) assertTrue(GemBoardView.isCleared(x,0));
  }

  @Test
  public void withNoMoveTheBoardIsReshuffledOnceThenTheRoundEnds() throws Exception {
    final int[][] none=new int[64][];
    // The same checker as the encircle background, types 1 to 4, so no swap makes a line.
    for (int i=0;i<64;i++) none[i]=new int[]{i%8,i/8,1+i%2+2*(i/8%2)};
    board(0,0,none);
    Host.run(new Runnable() {
      public void run() {
        GameState.setState(1);
      }
    });
    assertEquals(2,GemBoardView.getReshuffleCount());
    Host.untilIdle();
    assertEquals(1,GameState.getState());
    // The same stuck board a second time ends the round in state 14.
    board(0,0,none);
    Host.run(new Runnable() {
      public void run() {
        GameState.setState(1);
      }
    });
    assertEquals(14,GameState.getState());
    assertTrue(MinesweeperGame.isScriptRunning());
  }
}
