// Stand-in for the platform's miui.app.Activity: the framework Activity.
package miui.app;

public class Activity extends android.app.Activity {
}
