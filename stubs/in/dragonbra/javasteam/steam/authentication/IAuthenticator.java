// A stand-in for JavaSteam's IAuthenticator: how a sign-in asks the user for a Steam Guard code.
package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

public interface IAuthenticator {
    CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect);

    CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect);

    CompletableFuture<Boolean> acceptDeviceConfirmation();
}
