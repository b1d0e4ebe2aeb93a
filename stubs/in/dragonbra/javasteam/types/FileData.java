// A stand-in for JavaSteam's FileData: one file of a depot manifest.
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.enums.EDepotFileFlag;

import java.util.EnumSet;

public class FileData {
    private final String fileName;
    private final EnumSet<EDepotFileFlag> flags;
    private final long totalSize;

    public FileData(String fileName, EnumSet<EDepotFileFlag> flags, long totalSize) {
        this.fileName = fileName;
        this.flags = flags;
        this.totalSize = totalSize;
    }

    public String getFileName() { return fileName; }

    public EnumSet<EDepotFileFlag> getFlags() { return flags; }

    public long getTotalSize() { return totalSize; }
}
