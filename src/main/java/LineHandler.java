/**
 * Callback pair: onLine receives input one line at a time, and isAlive reports liveness
 * separately.
 */
interface LineHandler {
    boolean onLine(String line);
    boolean isAlive();
}
