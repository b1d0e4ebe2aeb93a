// A stand-in for JavaSteam's PlayingSessionStateCallback: whether the account may play here.
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

public class PlayingSessionStateCallback {
    private final boolean playingBlocked;

    public PlayingSessionStateCallback(boolean playingBlocked) { this.playingBlocked = playingBlocked; }

    public boolean isPlayingBlocked() { return playingBlocked; }
}
