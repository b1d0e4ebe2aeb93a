// A stand-in for JavaSteam's ChunkData: one chunk of a depot file, named by the SHA-1 of its bytes.
package in.dragonbra.javasteam.types;

public class ChunkData {
    private final byte[] chunkID;
    private final long offset;
    private final int uncompressedLength;

    public ChunkData(byte[] chunkID, long offset, int uncompressedLength) {
        this.chunkID = chunkID;
        this.offset = offset;
        this.uncompressedLength = uncompressedLength;
    }

    public byte[] getChunkID() { return chunkID; }

    public long getOffset() { return offset; }

    public int getUncompressedLength() { return uncompressedLength; }
}
