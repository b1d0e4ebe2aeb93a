// A stand-in for JavaSteam's DepotKeyCallback: Steam's answer to a depot key request.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EResult;

public class DepotKeyCallback {
    private final EResult result;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, byte[] depotKey) {
        this.result = result;
        this.depotKey = depotKey;
    }

    public EResult getResult() { return result; }

    public byte[] getDepotKey() { return depotKey; }
}
