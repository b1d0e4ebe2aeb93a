// A stand-in for JavaSteam's SteamClient. It connects to the local stand-in Steam (StandinSteam);
// without one, connecting fails as an unreachable network would, with a DisconnectedCallback.
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.types.SteamID;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import steamstandin.StandinSteam;

public class SteamClient {
    private final Map<Class<?>, ClientMsgHandler> handlers = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private volatile StandinSteam steam;
    private volatile SteamID steamID;

    public SteamClient() {
        addHandler(new SteamUser());
        addHandler(new SteamApps());
        addHandler(new SteamFriends());
        addHandler(new SteamUnifiedMessages());
    }

    public void addHandler(ClientMsgHandler handler) {
        handler.setup(this);
        handlers.put(handler.getClass(), handler);
    }

    public <T extends ClientMsgHandler> T getHandler(Class<T> type) { return type.cast(handlers.get(type)); }

    public void connect() {
        try {
            steam = StandinSteam.reach();
            postCallback(new ConnectedCallback());
        } catch (IOException unreachable) {
            postCallback(new DisconnectedCallback());
        }
    }

    /**
     * Posts no DisconnectedCallback here, unlike JavaSteam, which posts one marked as
     * user-initiated.
     */
    public void disconnect() {
        steam = null;
        steamID = null;
    }

    public boolean isConnected() { return steam != null; }

    public SteamID getSteamID() { return steamID; }

    // For the handlers: the stand-in while connected (else null), the account and the callbacks.

    public StandinSteam standin() { return steam; }

    public void setSteamID(SteamID value) { steamID = value; }

    public void postCallback(Object callback) { callbacks.add(callback); }

    public Object waitCallback(long millis) throws InterruptedException {
        return callbacks.poll(millis, TimeUnit.MILLISECONDS);
    }
}
