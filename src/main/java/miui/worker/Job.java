/*
 * Base type for work items, each subclass naming itself by a type string.
 */
package miui.worker;

public abstract class Job {

    public abstract String getType();
}
