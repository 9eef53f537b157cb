import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game once per JVM in MicroEmulator's headless host (the MIDlet on the
 * system class loader, so tests see its static state) and runs test steps on the host's event
 * thread between frames.
 */
final class Host {

  private Host() {
  }

  static synchronized void start() throws Exception {
    // The host starts only once per JVM; later calls reuse the running MIDlet.
    if (GameMidlet.instance==null) {
      org.microemu.app.Headless.main(new String[]{"--appclassloader","system","PuzzleMidlet",
          "--propertiesjad","src/test/resources/test.jad"});
    }
    // Waits at most 200 x 20 ms = 4 s for the main menu and returns without error if it never
    // appears.
    for (int i=0;i<200 && PuzzleMidlet.menu==null;i++) Thread.sleep(20);
  }

  /** Runs step on the event thread, between two frames, and waits for it. */
  static void run(final Runnable step) throws Exception {
    final Throwable[] failure=new Throwable[1];
    final boolean[] done=new boolean[1];
    // callSerially runs the step on the event thread after the frame under way.
    Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
      public void run() {
        try {
          step.run();
        } catch (Throwable t) {
          failure[0]=t;
        }
        // The flag is set and notified under the same lock that the waiting loop holds, so the
        // wake-up cannot be missed.
        synchronized (done) {
          done[0]=true;
          done.notifyAll();
        }
      }
    });
    synchronized (done) {
      while (!done[0]) done.wait();
    }
    // Failures are rethrown on the test thread, so assertion errors inside a step fail the test.
    if (failure[0] instanceof Error) throw (Error) failure[0];
    if (failure[0]!=null) throw (Exception) failure[0];
  }

  static void frames(int count) throws Exception {
    // An empty step waits out one frame boundary.
    for (int i=0;i<count;i++) run(new Runnable() { public void run() { } });
  }

  /** Queues a key event as the canvas does and lets the frames take it and what it starts. */
  static void key(int type,int code) throws Exception {
    GameState.canvas.post(type,code);
    frames(3);
  }

  static void press(int code) throws Exception {
    key(0,code);
  }

  /** Runs frames until the round rests (read between frames): state 1 or 14, nothing moving, no effect. */
  static void untilIdle() throws Exception {
    final boolean[] idle=new boolean[1];
    for (int i=0;i<400;i++) {
      run(new Runnable() {
        public void run() {
          int s=GameState.getState();
          idle[0]=(s==1 || s==14) && !GameState.isAnimating() && !GameState.isLocked();
        }
      });
      if (idle[0]) return;
    }
    throw new AssertionError("the round did not come to rest, state "+GameState.getState());
  }

  /** Runs frames until the state (read between frames) is state. */
  static void until(final int state) throws Exception {
    final boolean[] reached=new boolean[1];
    for (int i=0;i<200 && !reached[0];i++) {
      run(new Runnable() {
        public void run() {
          reached[0]=GameState.getState()==state;
        }
      });
    }
    if (!reached[0]) throw new AssertionError("state "+state+" was not reached");
  }

  /** Starts a new round of mode as a user does: the main menu, down to the mode, fire. */
  static void newRound(int mode) throws Exception {
    run(new Runnable() {
      public void run() {
        PuzzleMidlet.show(PuzzleMidlet.MENU);
      }
    });
    // Continue, when shown, is the first item and pushes the modes down by one.
    int steps=mode+(GameState.resumable ? 1 : 0);
    for (int i=0;i<steps;i++) press(DOWN);
    press(FIRE);
    frames(2);
  }

  /* the host's key codes of the game actions */
  static final int UP=-1;
  static final int DOWN=-2;
  static final int LEFT=-3;
  static final int RIGHT=-4;
  static final int FIRE=-5;
}
