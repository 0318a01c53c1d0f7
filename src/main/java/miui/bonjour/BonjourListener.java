/*
 * Reports the outcome of Bonjour.start and the end of Bonjour.stop.
 */
package miui.bonjour;

public interface BonjourListener {
    void onStarted(Bonjour bonjour);

    void onStartFailed(Bonjour bonjour);

    void onStopped(Bonjour bonjour);
}
