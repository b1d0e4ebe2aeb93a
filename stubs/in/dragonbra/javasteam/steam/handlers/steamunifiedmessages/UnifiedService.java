// A stand-in for JavaSteam's UnifiedService: a named Steam service whose replies it turns into
// ServiceMethodResponses.
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;

public abstract class UnifiedService {
    private final SteamUnifiedMessages unified;

    public UnifiedService(SteamUnifiedMessages unified) { this.unified = unified; }

    public abstract String getServiceName();

    public abstract void handleResponseMsg(String methodName, PacketClientMsgProtobuf packet);

    public abstract void handleNotificationMsg(String methodName, PacketClientMsgProtobuf packet);

    /** Answers the packet's job with its body read as that message type (unknown fields kept). */
    protected void postResponseMsg(Class<? extends Message> type, PacketClientMsgProtobuf packet) {
        try {
            Message.Builder body = Internal.getDefaultInstance(type).newBuilderForType().mergeFrom(packet.getBody());
            unified.complete(packet.getTargetJobID(), new ServiceMethodResponse(packet.getResult(), body));
        } catch (InvalidProtocolBufferException e) {
            unified.fail(packet.getTargetJobID(), e);
        }
    }
}
