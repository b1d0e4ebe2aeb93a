// A stand-in for JavaSteam's DisconnectedCallback: the client could not reach Steam or lost it.
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class DisconnectedCallback {
}
