// A stand-in for JavaSteam's LogOnDetails: the account and access token for a log-on.
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EOSType;

/**
 * Client OS type is fixed at AndroidUnknown here; JavaSteam's LogOnDetails lets callers set it.
 */
public class LogOnDetails {
    private String username;
    private String accessToken;
    private boolean shouldRememberPassword;
    private Integer loginID;

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getAccessToken() { return accessToken; }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public void setShouldRememberPassword(boolean shouldRememberPassword) {
        this.shouldRememberPassword = shouldRememberPassword;
    }

    public void setLoginID(Integer loginID) { this.loginID = loginID; }

    public EOSType getClientOSType() { return EOSType.AndroidUnknown; }
}
