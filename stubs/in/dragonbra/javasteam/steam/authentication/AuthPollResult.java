// A stand-in for JavaSteam's AuthPollResult: the account and refresh token of a finished sign-in.
package in.dragonbra.javasteam.steam.authentication;

public class AuthPollResult {
    private final String accountName;
    private final String refreshToken;

    public AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() { return accountName; }

    public String getRefreshToken() { return refreshToken; }
}
