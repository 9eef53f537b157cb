/*
 * Checks the high score tables: recording a round's score at its rank, saving and loading the
 * tables, the end-of-round dialog and scripts queued behind it, dialog layout, and moving back
 * from the score screens. Before each test all six ranks of the three modes are cleared. The table
 * helper fills the first five ranks of one mode, and assertTable compares those five.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class ScoresTest {

  @Before
  public void start() throws Exception {
    Host.start();
    Host.run(new Runnable() {
      public void run() {
        for (int m=0;m<3;m++)
          for (int r=0;r<6;r++) MinesweeperGame.highScores[m][r][0]=0;
      }
    });
  }

  private static void table(final int mode,final int... scores) throws Exception {
    Host.run(new Runnable() {
      public void run() {
        for (int r=0;r<5;r++) MinesweeperGame.highScores[mode][r][0]=scores[r];
      }
    });
  }

  private static void assertTable(int mode,int... scores) {
    for (int r=0;r<5;r++) assertEquals("rank "+(r+1),scores[r],MinesweeperGame.highScores[mode][r][0]);
  }

  @Test
  public void theEndOfARoundRecordsTheScoreAndItsDialogStartsANewRound() throws Exception {
    table(0,5000,3000,2000,0,0);
    Host.newRound(0);
    String a="12121213";
    String b="21212123";
    // Alternating rows are put on the board so that the fire that follows ends the round.
    CollapseTest.board(7,0,a,b,a,b,a,b,a,b,a,b);
    Host.press(Host.FIRE);
    Host.untilIdle();
    assertEquals(14,GameState.getState());
    // The round's 2500 takes rank 3, 2000 moves down to rank 4 and the lowest 0 drops out.
    assertTable(0,5000,3000,2500,2000,0);
    // The stored record begins with the mode's scores as ints, so its first three reads match
    // ranks 1 to 3.
    DataInputStream stored=new DataInputStream(new ByteArrayInputStream(GameState.loadRecord("hs")));
    assertEquals(5000,stored.readInt());
    assertEquals(3000,stored.readInt());
    assertEquals(2500,stored.readInt());
    // the end dialog asks yes or no; yes starts a new round of the mode
    assertTrue(MinesweeperGame.isScriptRunning());
    assertEquals(2,GameState.softKeyCommand(0));
    assertEquals(7,GameState.softKeyCommand(1));
    // Accepting the dialog ends its script and starts a new round of the same mode with the score
    // at zero.
    Host.key(3,2);
    assertFalse(MinesweeperGame.isScriptRunning());
    assertEquals(1,GameState.getState());
    assertEquals(0,GameState.score);
    assertEquals(PuzzleMidlet.GAME,PuzzleMidlet.screen);
  }

  @Test
  public void aScoreTakesItsRankAndALaterScoreOfTheSameRoundReplacesIt() throws Exception {
    table(2,900,700,500,300,100);
    Host.run(new Runnable() {
      public void run() {
        PuzzleMidlet.show(PuzzleMidlet.MENU);
        GameState.mode=2;
        // A roundRank of -1 marks a round that holds no rank yet, so 600 is inserted at rank 3 and
        // 100 falls off the table.
        GameState.roundRank=-1;
        GameState.score=600;
        GameState.recordScore();
      }
    });
    assertTable(2,900,700,600,500,300);
    Host.run(new Runnable() {
      public void run() {
        // roundRank is left as set by the last call, so 800 replaces the round's own 600 rather
        // than adding a second entry: 900,800,700,500,300.
        GameState.score=800;
        GameState.recordScore();
      }
    });
    assertTable(2,900,800,700,500,300);
    Host.run(new Runnable() {
      public void run() {
        GameState.roundRank=-1;
        // A new round's 50 is below the lowest rank, 300, so the table stays as it was.
        GameState.score=50;
        GameState.recordScore();
      }
    });
    assertTable(2,900,800,700,500,300);
  }

  @Test
  public void theTablesComeBackFromTheirRecord() throws Exception {
    table(1,40,30,20,10,5);
    Host.run(new Runnable() {
      public void run() {
        MinesweeperGame.saveHighScores();
        // Rank 1 is overwritten after the save, so only the load can bring 40 back.
        MinesweeperGame.highScores[1][0][0]=0;
        MinesweeperGame.loadHighScores(PuzzleMidlet.scoreState);
      }
    });
    assertTable(1,40,30,20,10,5);
  }

  @Test
  public void codesQueuedWhileAScriptRunsFollowIt() throws Exception {
    Host.newRound(1);
    Host.run(new Runnable() {
      public void run() {
        // The second code is queued while the first script is still pending and runs after it.
        MinesweeperGame.appendScript(new int[]{60,0,99});
        MinesweeperGame.appendScript(new int[]{46});
      }
    });
    assertEquals(1,GameState.softKeyCommand(0));
    Host.press(Host.FIRE);
    assertTrue(MinesweeperGame.isScriptRunning());
    // the queued code is shown now; accepting it runs the script out and the game goes on
    Host.key(3,1);
    assertFalse(MinesweeperGame.isScriptRunning());
    assertEquals(PuzzleMidlet.GAME,PuzzleMidlet.screen);
    assertEquals(5,GameState.softKeyCommand(0));
  }

  @Test
  public void aDialogLaidOutAgainInItsBoxKeepsItsHeight() throws Exception {
    final int[] heights=new int[2];
    Host.run(new Runnable() {
      public void run() {
        // as a script line is shown: filled and placed, then placed again
        Object[] view=GameState.newObjectArray();
        int[] box={3,40,170,122};
        GameState.setMenuText(view,"Good!",box);
        // Slot 41 of the view's int data holds the laid-out height, read once after filling and
        // again after placing in the same box.
        heights[0]=((int[]) view[14])[41];
        GameState.setMenuState(view,box);
        heights[1]=((int[]) view[14])[41];
      }
    });
    assertEquals(heights[1],heights[0]);
  }

  @Test
  public void backFromAScorePageGoesToTheListAndFromTheListToTheMenu() throws Exception {
    table(1,70,0,0,0,0);
    Host.run(new Runnable() {
      public void run() {
        PuzzleMidlet.show(PuzzleMidlet.SCORES);
      }
    });
    // DOWN selects the second mode, Encircle, whose page lists its one score on the first line.
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Object[] page=(Object[]) PuzzleMidlet.scoreState[3];
    assertEquals("Encircle",((String[]) page[17])[0]);
    assertEquals("1. 70 ",((String[][]) page[15])[0][0]);
    Host.key(3,5);
    // The first key(3,5) closes the page and goes back to the list, leaving highScoreDims[3] at 0;
    // the second one leaves the list for the main menu.
    assertEquals(0,MinesweeperGame.highScoreDims[3]);
    Host.key(3,5);
    assertEquals(PuzzleMidlet.MENU,PuzzleMidlet.screen);
  }
}
