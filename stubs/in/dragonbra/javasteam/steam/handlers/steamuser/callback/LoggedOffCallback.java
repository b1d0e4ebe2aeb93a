// A stand-in for JavaSteam's LoggedOffCallback: Steam logged the account off, for this reason.
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

public class LoggedOffCallback {
    private final EResult result;

    public LoggedOffCallback(EResult result) { this.result = result; }

    public EResult getResult() { return result; }
}
