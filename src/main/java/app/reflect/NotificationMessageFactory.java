/*
 * Builds a MessagingStyle message from its text, timestamp and sender by calling the public
 * constructor directly, with no checks.
 */
package app.reflect;

import android.app.Notification;

/**
 * Factory for {@link Notification.MessagingStyle.Message} instances.
 */
public final class NotificationMessageFactory {

    public static Notification.MessagingStyle.Message newMessage(CharSequence text, long timestamp, CharSequence sender) {
        return new Notification.MessagingStyle.Message(text, timestamp, sender);
    }
}
