/*
 * Wraps a raw Map in an AccessibilityNodeInfo.TouchDelegateInfo through its public constructor,
 * passing the caller's map straight to it.
 */
package app.reflect;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

/**
 * Factory for {@link AccessibilityNodeInfo.TouchDelegateInfo} instances.
 */
public final class TouchDelegateFactory {

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map delegateMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(delegateMap);
    }
}
