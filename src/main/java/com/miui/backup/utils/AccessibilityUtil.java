/*
 * Each public method installs its own AccessibilityDelegate on the view, except
 * setNodeInfoImportance, which only sets a view flag. Because a view holds one delegate, the
 * setters do not combine: calling setNodeInfoStatus and then setNodeInfoChecked on the same view
 * leaves only the checked behaviour. Every method ignores a null view.
 */
package com.miui.backup.utils;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;

/**
 * Sets what accessibility services read for a view, through an AccessibilityDelegate that
 * changes the node the view reports.
 */
public class AccessibilityUtil {
    private AccessibilityUtil() {
    }

    /**
     * Reports the view with the given state text, e.g. expanded or collapsed.
     */
    public static void setNodeInfoStatus(View view, final CharSequence status) {
        if (view == null) {
            return;
        }
        // Replaces any delegate set earlier, including one from another method of this class.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The captured text is fixed at call time; call again to report a new state.
                info.setStateDescription(status);
            }
        });
    }

    /**
     * Reports the view with the given text in place of its own content.
     */
    public static void setNodeInfoContent(View view, final CharSequence content) {
        if (view == null) {
            return;
        }
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(content);
            }
        });
    }

    /**
     * Reports the view as selected or not, whatever its own selected state is.
     */
    public static void setNodeInfoSelected(View view, final boolean selected) {
        if (view == null) {
            return;
        }
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(selected);
            }
        });
    }

    /**
     * Reports the view as checkable; with asCheckBox it is also announced as a check box. The
     * checked state is the one of the check box inside the view.
     */
    public static void setNodeInfoChecked(View view, final boolean checkable, final boolean asCheckBox) {
        if (view == null) {
            return;
        }
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(checkable);
                // Looked up each time the node is built, so the reported checked state follows the
                // box as the user toggles it. With no check box inside, checked is left as the
                // view reports it.
                CheckBox checkBox = findCheckBox(host);
                if (checkBox != null) {
                    info.setChecked(checkBox.isChecked());
                }
                if (asCheckBox) {
                    info.setClassName(CheckBox.class.getName());
                }
            }
        });
    }

    /**
     * Controls whether the view shows up to accessibility at all; it installs no delegate, so it
     * can be combined with one of the setters above.
     */
    public static void setNodeInfoImportance(View view, boolean important) {
        if (view == null) {
            return;
        }
        view.setImportantForAccessibility(important ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Depth-first search that tries the view itself first and then its children in order, so the
     * first check box in layout order wins; returns null when there is none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = findCheckBox(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
