/*
 * Checks the links screen built from the test descriptor's link list: which segments get a view,
 * how each link's query string is completed, how the selection moves, and the way back to the main
 * menu. Each test starts the host and opens the links screen on its thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class LinksTest {

  @Before
  public void openMoreGames() throws Exception {
    Host.start();
    Host.run(new Runnable() {
      public void run() {
        PuzzleMidlet.show(PuzzleMidlet.LINKS);
      }
    });
  }

  private static String title(Object[] view) {
    // Slot 17 of a view holds its title strings, and the first of them is the heading.
    return ((String[]) view[17])[0];
  }

  @Test
  public void theScreenShowsOneViewPerLinkWithItsQueryCompleted() throws Exception {
    // Param-5 of the test JAD: a, none, an empty segment, b
    assertEquals(3,LinkMenu.linkCount);
    assertEquals(3,LinkMenu.itemData.length);
    assertEquals("http://example.com/a?x=1&aid=YOUR_APP_ID&clk=0&car=testcarrier&lng=en",LinkMenu.links[0]);
    assertEquals("http://example.com/b?aid=7&lng=de&clk=0&car=testcarrier",LinkMenu.links[2]);
    assertEquals("First game",title(LinkMenu.itemData[0]));
    assertEquals("Fourth game",title(LinkMenu.itemData[2]));
    assertEquals("Press fire to open >",((String[][]) LinkMenu.itemData[0][15])[0][0]);
    Host.press(Host.RIGHT);
    assertEquals(1,LinkMenu.selectedItem);
    // Selection wraps: from item 1, one LEFT gives 0 and the next gives the last item, 2.
    Host.press(Host.LEFT);
    Host.press(Host.LEFT);
    assertEquals(2,LinkMenu.selectedItem);
    Host.key(3,5);
    assertEquals(PuzzleMidlet.MENU,PuzzleMidlet.screen);
  }

  @Test
  public void aNoneSegmentGetsNoViewAndAnEmptyOneStaysNolink() throws Exception {
    // Four segments parse, but the one left null gets no view, so three views remain and the empty
    // segment's "nolink" sits at index 1.
    String[] parsed=LinkMenu.parseLinks();
    assertEquals(4,parsed.length);
    assertNull(parsed[1]);
    assertEquals("nolink",parsed[2]);
    assertEquals("nolink",LinkMenu.links[1]);
    assertEquals("Third game",title(LinkMenu.itemData[1]));
  }
}
