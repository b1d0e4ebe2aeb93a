// A stand-in for JavaSteam's ConnectedCallback: the client reached Steam.
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class ConnectedCallback {
}
