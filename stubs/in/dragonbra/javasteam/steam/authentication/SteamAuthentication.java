// A stand-in for JavaSteam's SteamAuthentication: password sign-in at the local stand-in Steam,
// which checks the name and password at once (InvalidPassword when either is wrong).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import steamstandin.StandinSteam;

public class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) { this.client = client; }

    public CompletableFuture<CredentialsAuthSession> beginAuthSessionViaCredentials(AuthSessionDetails details) {
        StandinSteam steam = client.standin();
        if (steam == null) return CompletableFuture.failedFuture(new IOException("Not connected to Steam"));
        EResult result = steam.checkPassword(details.username, details.password);
        if (result != EResult.OK) return CompletableFuture.failedFuture(new AuthenticationException(result));
        return CompletableFuture.completedFuture(new CredentialsAuthSession(client, details));
    }
}
