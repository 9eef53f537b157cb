/*
 * Drives the application lifecycle and a frame loop that keeps running by posting itself again
 * with Display.callSerially. Each run initialises once, handles a pending resume, then passes the
 * average of the last eight frame times to the subclass's handleEvent as a tick, and advances the
 * shared countdown. startApp, pauseApp and destroyApp set the flags that run reads to decide
 * whether to queue itself again. repaintQueued, guarded by the instance lock, keeps startApp from
 * queuing a second loop while one is live.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable  {


  private long lastFrameTime;
  private int frameIndex;
  private int[] frameTimes;
  private int accumulatedTime;

  private boolean started;
  private boolean initialized;
  protected boolean quitting;
  private boolean forcedDestroy;
  private boolean paused;
  private boolean resumePending;
  private boolean repaintQueued;

  /**
   * Set by the constructor so that static code such as openUrl and the countdown expiry can reach
   * the running MIDlet.
   */
  static GameMidlet instance;

  /**
   * When set, the next frame skips the countdown update. run clears it after every frame.
   */
  static boolean skipFrame;

  
  protected GameMidlet() {
    instance=this;
    GameState.attach(this);
  }
  
  

  public abstract void paint(Graphics g);
  public abstract void handleEvent(int eventTick);
  public abstract void onStateChanged(int state);
  public abstract String[][] getMenuItems();
  public abstract void handleKey(int keyType, int keyCode);
  public abstract String getText(int labelIndex);


  public void run() {
    try {

      if (!initialized) 
      {
        frameTimes=new int[8];
        /* init timers */
        initTiming();
        GameState.initGame();
        onStateChanged(2);
        initialized=true;
      }
        
      // Resume work runs on the frame thread after startApp sets resumePending. paused is cleared
      // only here, so frames continue only after this has run.
      if (resumePending) 
      {
        onStateChanged(1);
        GameState.notifyState(1);
        
        paused=false;
        resumePending=false;
        GameState.flushFrame();
      }
      
      if (!paused && !quitting) 
      {
        /* calculate update variables */
        long now=System.currentTimeMillis();
        int frameTime=(int) (now-lastFrameTime);
        lastFrameTime=now;

        // accumulatedTime stays the sum of the eight stored times, each capped at 500: the oldest
        // is subtracted before the new one is added. Eight 40 ms frames give 320 and a tick of 40.
        // A single 1000 ms stall adds only 500, giving (280+500)>>3=97.
        accumulatedTime-=Math.min(frameTimes[frameIndex],500);
        accumulatedTime+=Math.min(frameTime,500);
        frameTimes[frameIndex]=frameTime;
        frameIndex=(frameIndex+1)&7;

        int tick=accumulatedTime>>3;

        if (!skipFrame) 
        {
          Countdown countdown=GameState.getCountdown();

          // frameIndex has already moved on, so the frame just stored is one slot back, wrapping
          // round to 7.
          int last=frameIndex-1;
          if (last<0) last=7;

          int frameTime1=frameTimes[last];

          // A duration of 0 means the countdown never expires. Once elapsed passes duration, the
          // countdown stops and state 5 is reported once.
          if (countdown.running && countdown.duration!=0) 
          {
            countdown.elapsed+=frameTime1;
            if (countdown.elapsed>countdown.duration) 
            {
              countdown.state=1;
              countdown.running=false;
              instance.onStateChanged(5);
            }
          }
        }
        
        skipFrame=false;
        
        handleEvent(tick);
        GameState.notifyState(2);
        GameState.flushFrame();
      }

      Thread.yield();

    } catch (Exception e) {
      /* a failing frame is skipped, the loop is queued again below */
    } finally {

      // When the loop stops, repaintQueued is cleared so that startApp can queue it again. The
      // check runs under the lock startApp takes, and a resume it has posted keeps the loop queued.
      synchronized(this) {
        if (!quitting && (!paused || resumePending)) Display.getDisplay(this).callSerially(this);
        else repaintQueued=false;
      }
    }
    
    // A quit that is not forced saves and exits from here, after the loop has stopped queuing
    // itself.
    if (quitting && !forcedDestroy) 
    {
      GameState.saveGame();
      GameState.clearCache();
      onStateChanged(3);
      notifyDestroyed();
    }
  }

  /**
   * Setting quitting stops the frame loop. A forced destroy reports state 3 at once, and run then
   * skips its own shutdown.
   */
  protected void destroyApp(boolean force)
  { 
    GameState.saveGame();
    GameState.clearCache();
    forcedDestroy=force;
    quitting=true;

    if (force) 
    {
      onStateChanged(3);
      return;
    }
  }

  protected void pauseApp()
  {
    if (!paused) 
    {
      GameState.stopMusic();
      GameState.saveGame();
      onStateChanged(0);
      GameState.notifyState(0);
      paused=true;
    }
  }

  /**
   * Resuming only sets resumePending and queues the loop again if it had stopped. The resume
   * itself is handled in run.
   */
  protected void startApp()
  {
    if (started && paused) 
    {
      /* update timers after pause */
      lastFrameTime=System.currentTimeMillis();
      resumePending=true;

      /* queue the frame loop */
      synchronized(this) {
        if (paused && !repaintQueued) 
        {
          repaintQueued=true;
          Display.getDisplay(this).callSerially(this);
        }
      }

      return;
    }

    if (!started) 
    {
      GameState.loadGame(true);
      synchronized(this) {
        if (!repaintQueued) 
        {
          repaintQueued=true;
          Display.getDisplay(this).callSerially(this);
        }
      }
    
      started=true;
    }
  }

  protected final void initTiming()
  {
    /* initialize game times */
    lastFrameTime=System.currentTimeMillis();
    frameIndex=0;

    // Seeding every slot with 40 ms makes the first ticks 40 rather than 0.
    for (int i=0;i<8;i++) frameTimes[i]=40;
    /* initialize tick */
    accumulatedTime=8*40;
  }


  public static boolean openUrl(String url) 
  {
    boolean available=true;

    try 
    {
      // On success the application is also told to quit without force, so run saves and exits on
      // its next pass. false is returned only when a call throws.
      instance.platformRequest(url);
      instance.destroyApp(false);

    } catch (Exception e) {

      available=false;
    }

    return available;
  }

}
