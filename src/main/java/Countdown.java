/**
 * The timer of the message box: GameMidlet.run adds each frame's time to elapsed while it runs,
 * and at duration sets state 1, stops it and calls onStateChanged(5).
 */
public final class Countdown {
  boolean running;
  int duration;
  int elapsed;
  /**
   * 0 while the message counts down and 1 once it has run out; hideMessage clears the message only
   * at 1.
   */
  int state;
}
