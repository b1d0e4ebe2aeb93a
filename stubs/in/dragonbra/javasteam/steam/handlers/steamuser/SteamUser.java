// A stand-in for JavaSteam's SteamUser: log-on with a saved access token, or anonymously, at the
// local stand-in Steam. The answer carries the account's country; a good log-on is followed by the
// playing-session state (not blocked).
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.PlayingSessionStateCallback;
import in.dragonbra.javasteam.types.SteamID;

import steamstandin.StandinSteam;

public class SteamUser extends ClientMsgHandler {
    public void logOn(LogOnDetails details) {
        StandinSteam steam = client.standin();
        if (steam != null) loggedOn(steam.logOn(details.getUsername(), details.getAccessToken()),
                steam.country(details.getUsername()));
    }

    public void logOnAnonymous() {
        StandinSteam steam = client.standin();
        if (steam != null) loggedOn(steam.anonymous(), "");
    }

    private void loggedOn(long steamID, String country) {
        if (steamID != 0) client.setSteamID(new SteamID(steamID));
        client.postCallback(new LoggedOnCallback(steamID != 0 ? EResult.OK : EResult.AccessDenied, country));
        if (steamID != 0) client.postCallback(new PlayingSessionStateCallback(false));
    }
}
