// Stand-in for the platform's miuix Environment: the framework Environment under the platform's name.
package miuix.os;

public class Environment extends android.os.Environment {
}
