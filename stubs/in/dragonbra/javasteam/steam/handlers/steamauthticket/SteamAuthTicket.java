// A stand-in for JavaSteam's SteamAuthTicket: auth session tickets from the local stand-in Steam,
// which confirms each ticket it issued a moment later (as once a game server has checked it) with
// a TicketAuthCompleteCallback.
package in.dragonbra.javasteam.steam.handlers.steamauthticket;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.callback.TicketAuthCompleteCallback;
import in.dragonbra.javasteam.types.SteamID;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import steamstandin.StandinSteam;

public class SteamAuthTicket extends ClientMsgHandler {
    public CompletableFuture<TicketInfo> getAuthSessionTicket(int appId) {
        StandinSteam steam = client.standin();
        SteamID user = client.getSteamID();
        if (steam == null || user == null) return CompletableFuture.failedFuture(new IOException("Not logged on"));
        byte[] ticket = steam.issueTicket();
        Thread confirm = new Thread(() -> {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            if (steam.issued(ticket)) client.postCallback(new TicketAuthCompleteCallback(
                    (int) TicketInfo.crc(ticket), user, EAuthSessionResponse.OK));
        }, "Steam stand-in ticket check");
        confirm.setDaemon(true);
        confirm.start();
        return CompletableFuture.completedFuture(new TicketInfo(steam, ticket));
    }
}
