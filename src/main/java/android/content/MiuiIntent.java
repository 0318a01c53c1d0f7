/*
 * Holds two integer flag constants, 4 and 16, each a distinct single bit.
 */
package android.content;

public class MiuiIntent {
    public static final int FLAG_MIUI_SPLIT_ACTIVITY = 4;
    public static final int FLAG_MIUI_FORCE_SPLIT = 16;
}
