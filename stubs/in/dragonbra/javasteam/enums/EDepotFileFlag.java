// A stand-in for JavaSteam's EDepotFileFlag: only the flags the project's code checks.
package in.dragonbra.javasteam.enums;

public enum EDepotFileFlag {
    Directory, Symlink
}
