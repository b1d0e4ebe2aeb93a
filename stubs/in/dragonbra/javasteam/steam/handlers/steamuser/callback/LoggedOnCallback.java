// A stand-in for JavaSteam's LoggedOnCallback: the result of a log-on, and the country Steam
// places the account in.
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

public class LoggedOnCallback {
    private final EResult result;
    private final String ipCountryCode;

    public LoggedOnCallback(EResult result, String ipCountryCode) {
        this.result = result;
        this.ipCountryCode = ipCountryCode;
    }

    public EResult getResult() { return result; }

    public String getIpCountryCode() { return ipCountryCode; }
}
