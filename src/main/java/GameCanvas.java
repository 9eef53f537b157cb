import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas that shows the game. It queues key events (0 pressed, 1 released,
 * 2 repeated, 3 soft-key command) for the MIDlet's handleKey, which the frame loop drains, and
 * its paint calls the MIDlet's.
 */
public final class GameCanvas extends Canvas {

  /* the host's soft keys in full-screen mode */
  static final int SOFT_LEFT=-6;
  static final int SOFT_RIGHT=-7;

  /**
   * 64 ints hold 32 events, each stored as a {type, code} pair.
   */
  private final int[] queue=new int[64];
  private int head;
  private int size;

  GameCanvas() {
    setFullScreenMode(true);
  }

  protected void paint(Graphics g) {
    GameMidlet.instance.paint(g);
  }

  protected void keyPressed(int keyCode) {
    // A soft key sends the command shown above it, and nothing when none is shown.
    if (keyCode==SOFT_LEFT || keyCode==SOFT_RIGHT) {
      int command=GameState.softKeyCommand(keyCode==SOFT_LEFT ? 0 : 1);
      if (command>=0) post(3,command);
      return;
    }
    post(0,keyCode);
  }

  protected void keyReleased(int keyCode) {
    post(1,keyCode);
  }

  protected void keyRepeated(int keyCode) {
    post(2,keyCode);
  }

  /** Queues one event; when the queue is full the event is dropped. */
  synchronized void post(int type,int code) {
    // size counts events, not ints, so the queue is full at 32.
    if (size*2>=queue.length) return;
    // head and the length are both even, so i is even and i+1 stays in range.
    int i=(head+size*2)%queue.length;
    queue[i]=type;
    queue[i+1]=code;
    size++;
  }

  /** Takes the oldest event into out {type, code}; false when there is none. */
  synchronized boolean poll(int[] out) {
    if (size==0) return false;
    out[0]=queue[head];
    out[1]=queue[head+1];
    head=(head+2)%queue.length;
    size--;
    return true;
  }

  synchronized void clear() {
    // Dropping size empties the queue; head may stay wherever it is.
    size=0;
  }
}
