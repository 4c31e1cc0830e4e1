/**
 * Receives the page timers: the result -1 drops the timer, 0 runs it again.
 */
public interface TimerListener {
    int handleMessage(int id);
}
