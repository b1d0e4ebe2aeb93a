// A stand-in for JavaSteam's LoggedOnCallback: the result of a log-on.
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

public class LoggedOnCallback {
    private final EResult result;

    public LoggedOnCallback(EResult result) { this.result = result; }

    public EResult getResult() { return result; }
}
