/*
 * Contract for something that can be started, paused or resumed, and stopped.
 */
package unnamed;

public interface Playable {
    void start();

    void setPaused(boolean paused);

    void stop();
}
