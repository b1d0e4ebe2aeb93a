// A stand-in for JavaSteam's TicketAuthCompleteCallback: Steam's verdict on an auth session ticket.
package in.dragonbra.javasteam.steam.handlers.steamauthticket.callback;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.types.SteamID;

/**
 * Takes three values directly; JavaSteam's also carries game, state and sequence.
 */
public class TicketAuthCompleteCallback {
    private final int ticketCRC;
    private final SteamID steamID;
    private final EAuthSessionResponse authSessionResponse;

    public TicketAuthCompleteCallback(int ticketCRC, SteamID steamID, EAuthSessionResponse authSessionResponse) {
        this.ticketCRC = ticketCRC;
        this.steamID = steamID;
        this.authSessionResponse = authSessionResponse;
    }

    public int getTicketCRC() { return ticketCRC; }

    public SteamID getSteamID() { return steamID; }

    public EAuthSessionResponse getAuthSessionResponse() { return authSessionResponse; }
}
