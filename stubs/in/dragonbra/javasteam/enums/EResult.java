// A stand-in for JavaSteam's EResult: only the results the project's code tells apart.
package in.dragonbra.javasteam.enums;

public enum EResult {
    OK, AccessDenied, LoggedInElsewhere, InvalidPassword, TwoFactorCodeMismatch
}
