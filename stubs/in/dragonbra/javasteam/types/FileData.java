// A stand-in for JavaSteam's FileData: one file of a depot manifest, its chunks and its SHA-1.
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.enums.EDepotFileFlag;

import java.util.EnumSet;
import java.util.List;

/**
 * Keeps the name, flags, size, chunks and hash exactly as passed, with no checks.
 */
public class FileData {
    private final String fileName;
    private final EnumSet<EDepotFileFlag> flags;
    private final long totalSize;
    private final List<ChunkData> chunks;
    private final byte[] fileHash;

    public FileData(String fileName, EnumSet<EDepotFileFlag> flags, long totalSize, List<ChunkData> chunks,
                    byte[] fileHash) {
        this.fileName = fileName;
        this.flags = flags;
        this.totalSize = totalSize;
        this.chunks = chunks;
        this.fileHash = fileHash;
    }

    public String getFileName() { return fileName; }

    public EnumSet<EDepotFileFlag> getFlags() { return flags; }

    public long getTotalSize() { return totalSize; }

    public List<ChunkData> getChunks() { return chunks; }

    public byte[] getFileHash() { return fileHash; }
}
