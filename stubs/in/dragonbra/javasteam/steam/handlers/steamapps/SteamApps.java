// A stand-in for JavaSteam's SteamApps: games-played notices, recorded by the local stand-in Steam.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;

import java.util.List;

import steamstandin.StandinSteam;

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
}
