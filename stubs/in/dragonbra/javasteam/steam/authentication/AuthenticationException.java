// A stand-in for JavaSteam's AuthenticationException: Steam refused a sign-in, for this reason.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;

public class AuthenticationException extends Exception {
    private final EResult result;

    public AuthenticationException(EResult result) {
        super("Authentication failed: " + result);
        this.result = result;
    }

    public EResult getResult() { return result; }
}
