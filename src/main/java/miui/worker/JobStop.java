/*
 * A Job that reports the static TYPE value, "job#stop", as its type.
 */
package miui.worker;

public class JobStop extends Job {
    public static String TYPE = "job#stop";

    @Override
    public String getType() {
        return JobStop.TYPE;
    }
}
