// A stand-in for JavaSteam's SteamFriends: asks the local stand-in Steam for an account's persona,
// which arrives as a PersonaStateCallback (none for an account it does not know).
package in.dragonbra.javasteam.steam.handlers.steamfriends;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.types.SteamID;

import steamstandin.StandinSteam;

public class SteamFriends extends ClientMsgHandler {
    public void requestFriendInfo(SteamID steamID) {
        StandinSteam steam = client.standin();
        PersonaStateCallback persona = steam == null ? null : steam.persona(steamID);
        if (persona != null) client.postCallback(persona);
    }
}
