/*
 * Checks that start-up with no resumable round shows the main menu, its mode entries and Exit, and
 * that DOWN moves the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  private static String item(int i) {
    return ((String[][]) PuzzleMidlet.menu[15])[i][0];
  }

  @Test
  public void startUpOpensTheMainMenuWithTheModes() throws Exception {
    Host.start();
    Host.run(new Runnable() {
      public void run() {
        // With resumable false the first entry is the first mode rather than Continue.
        GameState.resumable=false;
        PuzzleMidlet.show(PuzzleMidlet.MENU);
      }
    });
    assertEquals(PuzzleMidlet.MENU,PuzzleMidlet.screen);
    assertEquals("Collapse",item(0));
    assertEquals("Encircle",item(1));
    assertEquals("Jewels",item(2));
    assertEquals("Exit",item(5));
    int[] data=(int[]) PuzzleMidlet.menu[14];
    // Slot 43 of the menu's int data holds the selected entry.
    assertEquals(0,data[43]);
    Host.press(Host.DOWN);
    assertEquals(1,data[43]);
    assertTrue(GameState.getScreenWidth()>0);
  }
}
