// A stand-in for JavaSteam's content (CDN) client: depot manifests and chunks from the local
// stand-in Steam, each request carrying the depot's key as Steam handed it out.
package in.dragonbra.javasteam.steam.cdn;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import steamstandin.StandinSteam;

public class Client {
    private final SteamClient steamClient;

    public Client(SteamClient steamClient) { this.steamClient = steamClient; }

    public CompletableFuture<DepotManifest> downloadManifest(int depotId, long manifestId, byte[] depotKey) {
        try {
            return CompletableFuture.completedFuture(steam().manifest(depotId, manifestId, depotKey));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<byte[]> downloadDepotChunk(int depotId, ChunkData chunk, byte[] depotKey) {
        try {
            return CompletableFuture.completedFuture(steam().chunk(depotId, chunk.getChunkID(), depotKey));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private StandinSteam steam() throws IOException {
        StandinSteam steam = steamClient.standin();
        if (steam == null) throw new IOException("Not connected to Steam");
        return steam;
    }
}
