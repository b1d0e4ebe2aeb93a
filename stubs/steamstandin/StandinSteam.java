/*
 * A local stand-in for Steam's servers (a sign-in and content service that can't be had here),
 * reached by the JavaSteam stand-in in place of Steam. It serves the folder that the system property
 * steam.standin names (-Dsteam.standin=<folder>) and computes each answer from what is in it:
 *   accounts/<name>          the account's password; the account exists while this file does
 *   accounts/<name>.tokens   the refresh tokens that token log-on accepts, one a line
 *   servers.txt              one ip:port a line, the master server list for every query
 *   games-played.txt         where games-played notices are recorded: a line each, the account's
 *                            SteamID, then for each game its app id and the server's ip:port
 * A name keeps one SteamID. Auth tickets are fresh random bytes, known only to this connection.
 * The layout's other parts (Steam Guard codes, apps/, workshop/) are served as their callers come.
 * Without the property, or without that folder, Steam is out of reach.
 */
package steamstandin;

import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgIPAddress;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class StandinSteam {
    private final File root;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    private StandinSteam(File root) { this.root = root; }

    /** A connection to the stand-in that steam.standin names; without one, Steam is unreachable. */
    public static StandinSteam reach() throws IOException {
        String folder = System.getProperty("steam.standin");
        if (folder == null || !new File(folder).isDirectory()) throw new IOException("Steam is unreachable");
        return new StandinSteam(new File(folder));
    }

    /** The account's SteamID when the token is one of its refresh tokens, else 0 (refused). */
    public long logOn(String name, String token) {
        if (name == null || !name.matches("[A-Za-z0-9_]+") || token == null
                || !new File(root, "accounts/" + name).isFile()) return 0;
        try {
            for (String line : Files.readAllLines(new File(root, "accounts/" + name + ".tokens").toPath()))
                if (line.trim().equals(token)) return steamID(name);
        } catch (IOException missing) {
            return 0;
        }
        return 0;
    }

    /** An anonymous user's SteamID, new for each log-on. */
    public long anonymous() {
        return 0x01A0000000000000L | (random.nextInt() & 0xFFFFFFFFL);
    }

    /** An individual account's SteamID, the same for a name every time. */
    static long steamID(String name) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        return 0x0110000100000000L | crc.getValue();
    }

    public byte[] issueTicket() {
        byte[] ticket = new byte[64];
        random.nextBytes(ticket);
        tickets.add(Base64.getEncoder().encodeToString(ticket));
        return ticket;
    }

    public boolean issued(byte[] ticket) { return tickets.contains(Base64.getEncoder().encodeToString(ticket)); }

    public void cancelTicket(byte[] ticket) { tickets.remove(Base64.getEncoder().encodeToString(ticket)); }

    /** Records a games-played notice: the SteamID, then the games as the client wrote them. */
    public synchronized void gamesPlayed(long steamID, String games) {
        try {
            Files.write(new File(root, "games-played.txt").toPath(),
                    (Long.toUnsignedString(steamID) + games + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A service method call; the reply answers the given job. */
    public PacketClientMsgProtobuf call(long job, String rpcName, byte[] body) throws IOException {
        if (!rpcName.equals("GameServers.MasterServerQuery#1")) throw new IOException("No such method: " + rpcName);
        return new PacketClientMsgProtobuf(job, EResult.OK, masterServerQuery(body));
    }

    /**
     * The query travels in unknown field 2 of a CMsgClientGMSServerQuery; the answer, servers.txt's
     * servers up to the query's maximum, goes back in unknown field 1 of one.
     */
    private byte[] masterServerQuery(byte[] body) throws IOException {
        List<com.google.protobuf.ByteString> inner = CMsgClientGMSServerQuery.parseFrom(body)
                .getUnknownFields().getField(2).getLengthDelimitedList();
        if (inner.size() != 1) throw new IOException("Malformed master server query");
        int max = CMsgClientGMSServerQuery.parseFrom(inner.get(0)).getMaxServers();
        CMsgGMSClientServerQueryResponse.Builder reply = CMsgGMSClientServerQueryResponse.newBuilder();
        File list = new File(root, "servers.txt");
        for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : List.<String>of()) {
            String[] parts = line.trim().split("[.:]");
            if (reply.getServersCount() >= max || parts.length != 5) continue;
            try {
                int ip = 0;
                for (int i = 0; i < 4; i++) ip = ip << 8 | Integer.parseInt(parts[i]) & 0xff;
                reply.addServers(CMsgGMSClientServerQueryResponse.Server.newBuilder()
                        .setServerIp(CMsgIPAddress.newBuilder().setV4(ip))
                        .setQueryPort(Integer.parseInt(parts[4])));
            } catch (NumberFormatException skipped) {
            }
        }
        return CMsgClientGMSServerQuery.newBuilder()
                .setUnknownFields(UnknownFieldSet.newBuilder()
                        .addField(1, UnknownFieldSet.Field.newBuilder()
                                .addLengthDelimited(reply.build().toByteString()).build())
                        .build())
                .build().toByteArray();
    }
}
