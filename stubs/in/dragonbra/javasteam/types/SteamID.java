// A stand-in for JavaSteam's SteamID: a 64-bit Steam account id.
package in.dragonbra.javasteam.types;

public class SteamID {
    private final long value;

    public SteamID(long value) { this.value = value; }

    public long convertToUInt64() { return value; }
}
