// A stand-in for JavaSteam's EAuthSessionResponse: only the answers the project's code tells apart.
package in.dragonbra.javasteam.enums;

public enum EAuthSessionResponse {
    OK, VACCheckTimedOut, LoggedInElseWhere, VACBanned, NoLicenseOrExpired
}
