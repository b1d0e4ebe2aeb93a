// A stand-in for JavaSteam's ServiceMethodResponse: the result and body of a service method call.
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback;

import com.google.protobuf.Message;

import in.dragonbra.javasteam.enums.EResult;

public class ServiceMethodResponse {
    private final EResult result;
    private final Message.Builder body;

    public ServiceMethodResponse(EResult result, Message.Builder body) {
        this.result = result;
        this.body = body;
    }

    public EResult getResult() { return result; }

    public Message.Builder getBody() { return body; }
}
