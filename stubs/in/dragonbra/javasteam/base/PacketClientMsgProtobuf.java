// A stand-in for JavaSteam's PacketClientMsgProtobuf: a reply from Steam for one job, with its
// result and its protobuf body.
package in.dragonbra.javasteam.base;

import in.dragonbra.javasteam.enums.EResult;

public class PacketClientMsgProtobuf {
    private final long targetJobID;
    private final EResult result;
    private final byte[] body;

    public PacketClientMsgProtobuf(long targetJobID, EResult result, byte[] body) {
        this.targetJobID = targetJobID;
        this.result = result;
        this.body = body;
    }

    public long getTargetJobID() { return targetJobID; }

    public EResult getResult() { return result; }

    public byte[] getBody() { return body; }
}
