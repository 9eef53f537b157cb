/*
 * Checks that a round survives a simulated restart and comes back through the menu's Continue
 * entry, and that pausing and resuming the midlet saves the round and keeps the effect clock
 * stopped and then running again. The restart helper saves the record, wipes the in-memory game
 * state, loads the record back and shows the menu, so anything that was never written to the
 * record is lost. State is changed only inside Host.run, on the host's thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

  @Before
  public void start() throws Exception {
    Host.start();
  }

  private static int[][] copy(int[][] board) {
    int[][] out=new int[board.length][];
    // Each row is cloned because restart nulls the board and later play writes into rows; cloning
    // only the outer array would share those rows.
    for (int i=0;i<board.length;i++) out[i]=(int[]) board[i].clone();
    return out;
  }

  /** What a restart leaves: the record only, read back at start, and the main menu. */
  private static void restart() throws Exception {
    Host.run(new Runnable() {
      public void run() {
        GameState.saveGame();
        GameState.mode=-1;
        GameState.resumable=false;
        GameState.score=0;
        GameState.board=GameState.cellGrid=GameState.grid=null;
        GameState.loadGame(true);
        PuzzleMidlet.show(PuzzleMidlet.MENU);
      }
    });
  }

  @Test
  public void aRoundOfEachModeComesBackThroughContinue() throws Exception {
    // Modes 0 to 2 are played in turn, each through a new round, one move and a fire before the
    // snapshot is taken.
    for (int mode=0;mode<3;mode++) {
      Host.newRound(mode);
      Host.press(Host.RIGHT);
      Host.press(Host.FIRE);
      // a jewel selected is let go again
      if (mode==2) Host.press(Host.FIRE);
      Host.untilIdle();
      Host.run(new Runnable() {
        public void run() {
          GameState.score=1234;
          if (GameState.mode==2) GemBoardView.markCleared(5,6);
        }
      });
      // The snapshot is taken after the host goes idle, so the values compared after the restart
      // are settled ones.
      int[] target=(int[]) MinesweeperGame.getCursor().clone();
      int points=MinesweeperGame.getPoints();
      int[][] board=copy(GameState.board);
      int[] cursor=(int[]) GameState.cursorPos.clone();
      int lives=GameState.lives;
      restart();
      // With a round saved, the first menu entry becomes Continue in place of the first mode's
      // name, and fire on it goes straight back into the game.
      assertTrue(GameState.resumable);
      assertEquals("Continue",((String[][]) PuzzleMidlet.menu[15])[0][0]);
      Host.press(Host.FIRE);
      assertEquals(PuzzleMidlet.GAME,PuzzleMidlet.screen);
      assertEquals(mode,GameState.mode);
      assertEquals(1234,GameState.score);
      assertEquals(lives,GameState.lives);
      for (int x=0;x<board.length;x++) assertArrayEquals(board[x],GameState.board[x]);
      assertArrayEquals(cursor,GameState.cursorPos);
      if (mode==1) {
        assertArrayEquals(target,MinesweeperGame.getCursor());
        assertEquals(points,MinesweeperGame.getPoints());
      }
      if (mode==2) assertTrue(GemBoardView.isCleared(5,6));
    }
  }

  @Test
  public void aRecordWithNoRoundOnOffersNoContinue() throws Exception {
    Host.newRound(0);
    Host.run(new Runnable() {
      public void run() {
        // Clearing the flag before the save writes a record with no round in it, so the load
        // leaves resumable false and the first entry keeps the mode name.
        GameState.resumable=false;
      }
    });
    restart();
    assertFalse(GameState.resumable);
    assertEquals("Collapse",((String[][]) PuzzleMidlet.menu[15])[0][0]);
  }

  @Test
  public void pauseSavesTheRoundAndResumeGoesOnWithIt() throws Exception {
    Host.newRound(2);
    final int[] clock=new int[1];
    Host.run(new Runnable() {
      public void run() {
        GameMidlet.instance.pauseApp();
        clock[0]=GameBase.effectClock;
      }
    });
    // While paused, the effect clock must stay unchanged across this sleep.
    Thread.sleep(200);
    assertEquals(clock[0],GameBase.effectClock);
    byte[] record=GameState.loadRecord("game");
    // eleven achievements and six badges, then the round flag
    assertEquals(1,record[17]);
    GameMidlet.instance.startApp();
    Host.frames(3);
    assertTrue(GameBase.effectClock>clock[0]);
    assertEquals(PuzzleMidlet.GAME,PuzzleMidlet.screen);
    assertEquals(2,GameState.mode);
    // The system pauses again and resumes the game while the next (paused) frame waits to end.
    Host.run(new Runnable() {
      public void run() {
        GameMidlet.instance.pauseApp();
        clock[0]=GameBase.effectClock;
        final Thread loop=Thread.currentThread();
        final CountDownLatch held=new CountDownLatch(1);
        new Thread() {
          public void run() {
            synchronized (GameMidlet.instance) {
              held.countDown();
              while (loop.getState()!=Thread.State.BLOCKED) Thread.yield();
              GameMidlet.instance.startApp();
            }
          }
        }.start();
        try {
          held.await();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    });
    Host.frames(3);
    assertTrue(GameBase.effectClock>clock[0]);
  }
}
