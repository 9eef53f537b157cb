/*
 * Tests mode 0 through real key events: each test starts a round from the main menu, lays out a
 * board with the cursor on one cell, presses fire, runs frames until the round rests, and then
 * checks the score, the cells, the level and the state. In these checks, state 1 is the round
 * waiting for a move and state 14 is a finished round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CollapseTest {

  @Before
  public void newRound() throws Exception {
    Host.start();
    Host.newRound(0);
  }

  /** Lays out the board from rows of digits (top row first, '.' empty) and puts the cursor on (x, y). */
  static void board(final int x,final int y,final String... rows) throws Exception {
    Host.run(new Runnable() {
      public void run() {
        for (int j=0;j<rows.length;j++)
          for (int i=0;i<rows[j].length();i++) {
            char c=rows[j].charAt(i);
            GameState.board[i][j]=c=='.' ? 0 : c-'0';
          }
        GameState.cursorPos[0]=x;
        GameState.cursorPos[1]=y;
        // Refreshes the cursor's group so that isCellLit matches the new board before any frame
        // runs.
        GameBoard.setFillCount(x,y);
      }
    });
  }

  /**
   * A stacked on B and B on A alternate, so no two touching cells match and no group exists.
   */
  private static final String A="12121212";
  private static final String B="21212121";
  private static final String EMPTY="........";

  @Test
  public void fireRemovesTheLitGroupAndTheCellsFall() throws Exception {
    // The cursor's 3 joins the 3 above it and the one to its right: a group of 3 scores 200.
    // Column 3 drops two cells, so board[3][9] now holds row 7's 1.
    board(3,9,A,B,A,B,A,B,A,B,"12131212","21233121");
    assertTrue(GameBoard.isCellLit(3,8));
    Host.press(Host.FIRE);
    Host.untilIdle();
    assertEquals(200,GameState.score);
    assertEquals(0,GameState.board[3][0]);
    assertEquals(0,GameState.board[3][1]);
    assertEquals(0,GameState.board[4][0]);
    // column 3 came down two cells, column 4 one
    assertEquals(1,GameState.board[3][9]);
    assertEquals(2,GameState.board[3][8]);
    assertEquals(1,GameState.board[4][9]);
    assertEquals(2,GameState.board[4][8]);
    assertEquals(1,GameState.getState());
  }

  @Test
  public void aSingleCellStaysUnlitAndFireDoesNothing() throws Exception {
    // Every cell is alone here, so fire has no group to remove.
    board(0,0,A,B,A,B,A,B,A,B,A,B);
    assertFalse(GameBoard.isCellLit(0,0));
    Host.press(Host.FIRE);
    Host.frames(5);
    assertEquals(0,GameState.score);
    assertEquals(1,GameState.board[0][0]);
    assertEquals(1,GameState.getState());
  }

  @Test
  public void aSquareGroupCountsEachCellOnce() throws Exception {
    board(0,0,"33121212","33212121",A,B,A,B,A,B,A,B);
    Host.press(Host.FIRE);
    Host.untilIdle();
    // a group of 4 reads table entry 3
    assertEquals(400,GameState.score);
  }

  @Test
  public void anEmptiedColumnIsClosedFromTheLeftAndAStuckBoardEndsTheRound() throws Exception {
    // Column 7 holds ten 3s. Once it is removed, columns 0 to 6 each move one to the right and
    // column 0 is left empty.
    String a="1212121"+"3";
    String b="2121212"+"3";
    board(7,0,a,b,a,b,a,b,a,b,a,b);
    Host.press(Host.FIRE);
    Host.untilIdle();
    // a group of 10 reads table entry 9
    assertEquals(2500,GameState.score);
    for (int y=0;y<10;y++) {
      assertEquals(0,GameState.board[0][y]);
      assertEquals(y%2==0 ? 1 : 2,GameState.board[7][y]);
      assertEquals(y%2==0 ? 1 : 2,GameState.board[1][y]);
    }
    // no group of two is left and the middle row is full: the round is over
    assertEquals(14,GameState.getState());
    assertFalse(GameState.hasMoreLevels);
    assertTrue(MinesweeperGame.isScriptRunning());
  }

  @Test
  public void emptyingTheMiddleRowDoublesTheScoreAndReachesTheNextLevel() throws Exception {
    // The 3 pair at the cursor goes first and scores 100; the 4s then fall into the cursor's cell
    // for the second fire.
    board(0,9,EMPTY,EMPTY,EMPTY,EMPTY,EMPTY,"..121212","..212121","..121212","44212121","33121212");
    Host.press(Host.FIRE);
    Host.untilIdle();
    assertEquals(100,GameState.score);
    assertTrue(GameState.bonusTaken);
    Host.press(Host.FIRE);
    Host.untilIdle();
    assertEquals(300,GameState.score);
    // level 1 ends its round with the next level offered; yes goes on to it with the score kept
    assertEquals(14,GameState.getState());
    assertTrue(GameState.hasMoreLevels);
    // This type-3 key 2 is the answer that takes the next level.
    Host.key(3,2);
    assertEquals(2,GameState.level);
    assertEquals(300,GameState.score);
    assertEquals(1,GameState.getState());
  }

  @Test
  public void fromLevelTwoAClearedBoardGoesStraightToTheNextLevel() throws Exception {
    Host.run(new Runnable() {
      public void run() {
        // Set on the event thread before the board is laid out, so the round plays as level 2.
        GameState.level=2;
      }
    });
    board(0,9,EMPTY,EMPTY,EMPTY,EMPTY,EMPTY,"..121212","..212121","..121212","..212121","33121212");
    Host.press(Host.FIRE);
    Host.untilIdle();
    assertEquals(3,GameState.level);
    assertEquals(1,GameState.getState());
    assertEquals(100,GameState.score);
    assertTrue(GameState.board[0][0]!=0);
  }
}
