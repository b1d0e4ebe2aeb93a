// A stand-in for JavaSteam's EOSType: only the value the project's code sends.
package in.dragonbra.javasteam.enums;

public enum EOSType {
    AndroidUnknown
}
