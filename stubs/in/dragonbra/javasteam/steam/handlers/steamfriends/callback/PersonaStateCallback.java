// A stand-in for JavaSteam's PersonaStateCallback: an account's persona name and avatar hash.
package in.dragonbra.javasteam.steam.handlers.steamfriends.callback;

import in.dragonbra.javasteam.types.SteamID;

/**
 * Keeps only ID, name and avatar; JavaSteam's carries more fields.
 */
public class PersonaStateCallback {
    private final SteamID friendID;
    private final String name;
    private final byte[] avatarHash;

    public PersonaStateCallback(SteamID friendID, String name, byte[] avatarHash) {
        this.friendID = friendID;
        this.name = name;
        this.avatarHash = avatarHash;
    }

    public SteamID getFriendID() { return friendID; }

    public String getName() { return name; }

    public byte[] getAvatarHash() { return avatarHash; }
}
