// A stand-in for JavaSteam's ClientMsgHandler: the base of the handlers a SteamClient holds.
package in.dragonbra.javasteam.handlers;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

public abstract class ClientMsgHandler {
    protected SteamClient client;

    public void setup(SteamClient client) { this.client = client; }
}
