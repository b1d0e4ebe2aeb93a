// A stand-in for JavaSteam's AuthSessionDetails: what a password sign-in sends. The stand-in Steam
// keeps no sessions of its own, so persistentSession changes nothing there.
package in.dragonbra.javasteam.steam.authentication;

public class AuthSessionDetails {
    public String username;
    public String password;
    public boolean persistentSession;
    public IAuthenticator authenticator;
}
