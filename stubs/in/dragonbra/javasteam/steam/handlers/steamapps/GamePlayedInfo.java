// A stand-in for JavaSteam's GamePlayedInfo: one game of a games-played notice. The stand-in keeps
// what a notice reports (the app and the game server's address); the other arguments are details
// it does not keep.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import java.net.InetAddress;
import java.util.List;

public class GamePlayedInfo {
    final long gameId;
    final int gameIp;
    final int gamePort;

    public GamePlayedInfo(Long serverSteamId, Long gameId, int gameIp, int gamePort, boolean b5,
                          byte[] a6, String s7, byte[] a8, int i9, int i10, int i11, int i12,
                          String s13, String s14, int i15, int i16, String s17, int i18, int i19,
                          long l20, int i21, int i22, InetAddress address23, int i24, int i25,
                          int i26, int i27, String s28, int i29, String s30, int i31, List<?> list32) {
        this.gameId = gameId;
        this.gameIp = gameIp;
        this.gamePort = gamePort;
    }
}
