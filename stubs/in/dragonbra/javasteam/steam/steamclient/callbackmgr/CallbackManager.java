// A stand-in for JavaSteam's CallbackManager: hands a SteamClient's callbacks to their subscribers.
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.Closeable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Each callback goes to every subscription whose type it is an instance of, supertypes included,
 * in the order the subscriptions were made.
 */
public class CallbackManager {
    private final SteamClient client;
    private final CopyOnWriteArrayList<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) { this.client = client; }

    public <T> Closeable subscribe(Class<T> type, Consumer<T> handler) {
        Subscription<T> subscription = new Subscription<>(type, handler);
        subscriptions.add(subscription);
        return () -> subscriptions.remove(subscription);
    }

    /** Waits up to the timeout for one callback and runs its subscribers; an interrupt ends the wait. */
    public void runWaitCallbacks(long timeoutMillis) {
        Object callback;
        try {
            callback = client.waitCallback(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (callback == null) return;
        for (Subscription<?> subscription : subscriptions) subscription.offer(callback);
    }

    private static final class Subscription<T> {
        final Class<T> type;
        final Consumer<T> handler;

        Subscription(Class<T> type, Consumer<T> handler) {
            this.type = type;
            this.handler = handler;
        }

        void offer(Object callback) {
            if (type.isInstance(callback)) handler.accept(type.cast(callback));
        }
    }
}
