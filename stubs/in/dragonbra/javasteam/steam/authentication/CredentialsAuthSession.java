// A stand-in for JavaSteam's CredentialsAuthSession: a sign-in whose password the stand-in Steam
// took. When the account has a Steam Guard code, it asks the IAuthenticator for it, saying so when
// the last one was wrong, and fails with TwoFactorCodeMismatch after three wrong codes; then Steam
// issues a new refresh token. The wait for a code ends when the connection or the result ends.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import steamstandin.StandinSteam;

public class CredentialsAuthSession {
    private static final int TRIES = 3;
    private final SteamClient client;
    private final AuthSessionDetails details;

    CredentialsAuthSession(SteamClient client, AuthSessionDetails details) {
        this.client = client;
        this.details = details;
    }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        CompletableFuture<AuthPollResult> result = new CompletableFuture<>();
        Thread poll = new Thread(() -> {
            try {
                result.complete(poll(result));
            } catch (ExecutionException e) {
                result.completeExceptionally(e.getCause());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, "Steam stand-in sign-in");
        poll.setDaemon(true);
        poll.start();
        return result;
    }

    private AuthPollResult poll(CompletableFuture<AuthPollResult> result) throws Exception {
        StandinSteam steam = client.standin();
        String code = steam == null ? null : steam.guardCode(details.username);
        for (int tries = 0; code != null; tries++) {
            if (tries == TRIES || details.authenticator == null)
                throw new AuthenticationException(EResult.TwoFactorCodeMismatch);
            CompletableFuture<String> asked = details.authenticator.getDeviceCode(tries > 0);
            String given = null;
            for (boolean answered = false; !answered; ) {
                if (result.isDone() || !client.isConnected()) throw new CancellationException("Sign-in ended");
                try {
                    given = asked.get(250, TimeUnit.MILLISECONDS);
                    answered = true;
                } catch (TimeoutException waiting) {
                }
            }
            if (given != null && code.equals(given.trim())) break;
        }
        steam = client.standin();
        if (steam == null) throw new IOException("Not connected to Steam");
        return new AuthPollResult(details.username, steam.newRefreshToken(details.username));
    }
}
