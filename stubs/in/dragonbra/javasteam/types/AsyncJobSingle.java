// A stand-in for JavaSteam's AsyncJobSingle: the pending answer to one request sent to Steam.
package in.dragonbra.javasteam.types;

import java.util.concurrent.CompletableFuture;

public class AsyncJobSingle<T> {
    private final CompletableFuture<T> future;

    public AsyncJobSingle(CompletableFuture<T> future) { this.future = future; }

    public CompletableFuture<T> toFuture() { return future; }
}
