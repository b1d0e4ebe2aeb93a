// A stand-in for JavaSteam's SteamUnifiedMessages: service method calls ("Service.Method#1") to the
// local stand-in Steam, whose reply goes to the service registered under that name.
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import com.google.protobuf.Message;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import steamstandin.StandinSteam;

/**
 * Unlike JavaSteam, which sends the call to a Steam server and completes the job when the reply
 * arrives later, sendMessage gets the reply at once and hands it to the service created under the
 * name before the dot. The returned future may therefore already be done, and a name with no
 * created service leaves it pending.
 */
public class SteamUnifiedMessages extends ClientMsgHandler {
    private final Map<String, UnifiedService> services = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<ServiceMethodResponse>> jobs = new ConcurrentHashMap<>();
    private final AtomicLong nextJob = new AtomicLong(1);

    public <T extends UnifiedService> T createService(Class<T> type) {
        try {
            T service = type.getConstructor(SteamUnifiedMessages.class).newInstance(this);
            services.put(service.getServiceName(), service);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public AsyncJobSingle<ServiceMethodResponse> sendMessage(Class<? extends Message.Builder> responseType,
                                                             String rpcName, Message message) {
        CompletableFuture<ServiceMethodResponse> future = new CompletableFuture<>();
        StandinSteam steam = client.standin();
        if (steam == null) {
            future.completeExceptionally(new IOException("Not connected to Steam"));
            return new AsyncJobSingle<>(future);
        }
        long job = nextJob.getAndIncrement();
        jobs.put(job, future);
        try {
            PacketClientMsgProtobuf reply = steam.call(job, rpcName, message.toByteArray());
            // "Service.Method#1": the reply goes to the service of that name, for that method.
            String[] names = rpcName.split("[.#]");
            UnifiedService service = services.get(names[0]);
            if (service != null) service.handleResponseMsg(names[1], reply);
        } catch (Exception e) {
            fail(job, e);
        }
        return new AsyncJobSingle<>(future);
    }

    void complete(long job, ServiceMethodResponse response) {
        CompletableFuture<ServiceMethodResponse> future = jobs.remove(job);
        if (future != null) future.complete(response);
    }

    void fail(long job, Exception e) {
        CompletableFuture<ServiceMethodResponse> future = jobs.remove(job);
        if (future != null) future.completeExceptionally(e);
    }
}
