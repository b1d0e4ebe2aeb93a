// A stand-in for JavaSteam's SteamApps: games-played notices, app info and depot keys, answered by
// the local stand-in Steam.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import steamstandin.StandinSteam;

/**
 * Answers locally with already completed jobs, whereas JavaSteam's SteamApps sends requests to
 * Steam and waits for replies.
 */
public class SteamApps extends ClientMsgHandler {
    public void notifyGamesPlayed(List<GamePlayedInfo> gamesPlayed, EOSType clientOsType) {
        StandinSteam steam = client.standin();
        if (steam == null || client.getSteamID() == null) return;
        StringBuilder games = new StringBuilder();
        for (GamePlayedInfo game : gamesPlayed) {
            int ip = game.gameIp;
            games.append(' ').append(game.gameId).append(' ').append(ip >>> 24).append('.')
                    .append((ip >>> 16) & 0xff).append('.').append((ip >>> 8) & 0xff).append('.')
                    .append(ip & 0xff).append(':').append(game.gamePort);
        }
        steam.gamesPlayed(client.getSteamID().convertToUInt64(), games.toString());
    }

    /** The app's info (its depots), or a failure for an app the stand-in does not have. */
    public AsyncJobSingle<KeyValue> picsGetProductInfo(int appId) {
        StandinSteam steam = client.standin();
        try {
            if (steam == null) throw new IOException("Not connected to Steam");
            return new AsyncJobSingle<>(CompletableFuture.completedFuture(steam.appInfo(appId)));
        } catch (IOException e) {
            return new AsyncJobSingle<>(CompletableFuture.failedFuture(e));
        }
    }

    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depotId, int appId) {
        StandinSteam steam = client.standin();
        byte[] key = steam == null || client.getSteamID() == null ? null
                : steam.depotKey(client.getSteamID().convertToUInt64(), appId, depotId);
        return new AsyncJobSingle<>(CompletableFuture.completedFuture(
                new DepotKeyCallback(key != null ? EResult.OK : EResult.AccessDenied, key)));
    }
}
