/*
 * A local stand-in for Steam's servers (a sign-in and content service that can't be had here),
 * reached by the JavaSteam stand-in in place of Steam. It serves the folder that the system property
 * steam.standin names (-Dsteam.standin=<folder>) and computes each answer from what is in it:
 *   accounts/<name>          the account's password; the account exists while this file does
 *   accounts/<name>.tokens   the refresh tokens that token log-on accepts, one a line; a password
 *                            sign-in adds a new one
 *   accounts/<name>.guard    the account's Steam Guard code, which a password sign-in then asks for
 *   accounts/<name>.profile  name=, country= and avatar=<SHA-1 in hex> lines: the persona (its name
 *                            is the account's without one) and the country log-on reports
 *   servers.txt              one ip:port a line, the master server list for every query
 *   games-played.txt         where games-played notices are recorded: a line each, the account's
 *                            SteamID, then for each game its app id and the server's ip:port
 *   apps/<appid>/<depotid>/  a depot's files. The app's info lists its depots, each with its public
 *                            manifest (id appid << 32 | depotid); a manifest lists the files and
 *                            folders, each file in 1 MiB chunks named by their SHA-1
 *   apps/<appid>/<depotid>.language  the depot's language, where it has one
 *   apps/<appid>/workshopdepot       the depot that serves the app's Workshop items (else the app id)
 *   workshop/<id>.json       an item's details: title, file_size (else its files' total),
 *                            time_updated, consumer_appid, tags (strings), children (ids),
 *                            hcontent_file (else the id, when workshop/<id>/ exists), filename,
 *                            file_url, preview_url
 *   workshop/<id>/           the item's files, the content of the manifest hcontent_file names
 * A name keeps one SteamID. Auth tickets and depot keys are fresh random bytes, known only to this
 * connection; an anonymous user gets keys only to Workshop depots, and the content served asks for
 * the depot's key. Without the property, or without that folder, Steam is out of reach.
 */
package steamstandin;

import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgIPAddress;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandinSteam {
    private final File root;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> depotKeys = new ConcurrentHashMap<>();
    /** The chunks of the manifests served on this connection, by depot and SHA-1. */
    private final Map<String, Chunk> chunks = new ConcurrentHashMap<>();
    private static final int CHUNK = 1 << 20;

    private StandinSteam(File root) { this.root = root; }

    /** A connection to the stand-in that steam.standin names; without one, Steam is unreachable. */
    public static StandinSteam reach() throws IOException {
        String folder = System.getProperty("steam.standin");
        if (folder == null || !new File(folder).isDirectory()) throw new IOException("Steam is unreachable");
        return new StandinSteam(new File(folder));
    }

    /** The account's file, or null for a name that is no account here. */
    private File account(String name) {
        File file = name == null || !name.matches("[A-Za-z0-9_]+") ? null : new File(root, "accounts/" + name);
        return file != null && file.isFile() ? file : null;
    }

    /** The file's text without surrounding white space, or null when there is no such file. */
    private static String text(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public EResult checkPassword(String name, String password) {
        File account = account(name);
        return account != null && text(account).equals(password) ? EResult.OK : EResult.InvalidPassword;
    }

    /** The account's Steam Guard code, or null when its sign-in asks for none. */
    public String guardCode(String name) {
        return account(name) == null ? null : text(new File(root, "accounts/" + name + ".guard"));
    }

    /** A new refresh token for the account, which token log-on accepts from now on. */
    public synchronized String newRefreshToken(String name) throws IOException {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Files.write(new File(root, "accounts/" + name + ".tokens").toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return token;
    }

    /** The lines of accounts/<name>.profile as keys and values (none without the file). */
    private Map<String, String> profile(String name) {
        Map<String, String> values = new HashMap<>();
        String lines = account(name) == null ? null : text(new File(root, "accounts/" + name + ".profile"));
        if (lines != null) for (String line : lines.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        return values;
    }

    public String country(String name) { return profile(name).getOrDefault("country", ""); }

    /** The persona of the account with that SteamID, or null for one the stand-in does not have. */
    public PersonaStateCallback persona(SteamID id) {
        String[] names = new File(root, "accounts").list();
        for (String name : names == null ? new String[0] : names) {
            if (account(name) == null || steamID(name) != id.convertToUInt64()) continue;
            Map<String, String> profile = profile(name);
            String avatar = profile.getOrDefault("avatar", "");
            byte[] hash = new byte[avatar.length() / 2];
            for (int i = 0; i < hash.length; i++) hash[i] = (byte) Integer.parseInt(avatar.substring(2 * i, 2 * i + 2), 16);
            return new PersonaStateCallback(id, profile.getOrDefault("name", name), hash);
        }
        return null;
    }

    /** The account's SteamID when the token is one of its refresh tokens, else 0 (refused). */
    public long logOn(String name, String token) {
        if (token == null || account(name) == null) return 0;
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

    private static KeyValue node(String name, KeyValue... children) {
        KeyValue node = new KeyValue(name);
        node.getChildren().addAll(Arrays.asList(children));
        return node;
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The app's info: its depots, each with its language and public manifest, and its Workshop depot. */
    public KeyValue appInfo(int app) throws IOException {
        File folder = new File(root, "apps/" + app);
        if (!folder.isDirectory()) throw new IOException("No such app: " + app);
        KeyValue depots = node("depots");
        for (File depot : sorted(folder)) {
            if (!depot.isDirectory() || !depot.getName().matches("[0-9]+")) continue;
            KeyValue entry = node(depot.getName(), node("manifests", new KeyValue("public",
                    Long.toUnsignedString((long) app << 32 | Long.parseLong(depot.getName())))));
            String language = text(new File(folder, depot.getName() + ".language"));
            if (language != null) entry.getChildren().add(node("config", new KeyValue("language", language)));
            depots.getChildren().add(entry);
        }
        String workshop = text(new File(folder, "workshopdepot"));
        if (workshop != null) depots.getChildren().add(new KeyValue("workshopdepot", workshop));
        return node("appinfo", depots);
    }

    /** The depot's key for this user, or null (access denied): anonymous users get Workshop depots only. */
    public byte[] depotKey(long steamID, int app, int depot) {
        String workshop = text(new File(root, "apps/" + app + "/workshopdepot"));
        boolean forWorkshop = Integer.toString(depot).equals(workshop != null ? workshop : Integer.toString(app));
        boolean anonymous = (steamID >>> 52 & 0xF) == 0xA;
        if (!forWorkshop && (anonymous || !new File(root, "apps/" + app + "/" + depot).isDirectory())) return null;
        return depotKeys.computeIfAbsent(depot, unused -> {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return key;
        });
    }

    private void checkKey(int depot, byte[] key) throws IOException {
        byte[] issued = depotKeys.get(depot);
        if (issued == null || !Arrays.equals(issued, key)) throw new IOException("HTTP 403: no key to depot " + depot);
    }

    /** The files an app depot's manifest or a Workshop item's content manifest lists, chunked. */
    public DepotManifest manifest(int depot, long manifestId, byte[] key) throws IOException {
        checkKey(depot, key);
        File folder = new File(root, "apps/" + (manifestId >>> 32) + "/" + (manifestId & 0xFFFFFFFFL));
        if ((manifestId & 0xFFFFFFFFL) != depot || !folder.isDirectory()) folder = workshopContent(manifestId);
        if (folder == null) throw new IOException("HTTP 404: no manifest " + Long.toUnsignedString(manifestId));
        List<FileData> files = new ArrayList<>();
        list(depot, folder, "", files);
        return new DepotManifest(files);
    }

    private void list(int depot, File folder, String prefix, List<FileData> files) throws IOException {
        for (File file : sorted(folder)) {
            String name = prefix + file.getName();
            if (Files.isSymbolicLink(file.toPath())) continue;
            if (file.isDirectory()) {
                files.add(new FileData(name, EnumSet.of(EDepotFileFlag.Directory), 0, List.of(), new byte[0]));
                list(depot, file, name + "/", files);
                continue;
            }
            MessageDigest whole = sha1();
            List<ChunkData> parts = new ArrayList<>();
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                for (long offset = 0; offset < input.length(); offset += CHUNK) {
                    byte[] bytes = new byte[(int) Math.min(CHUNK, input.length() - offset)];
                    input.readFully(bytes);
                    whole.update(bytes);
                    byte[] id = sha1().digest(bytes);
                    chunks.put(depot + ":" + Base64.getEncoder().encodeToString(id), new Chunk(file, offset, bytes.length));
                    parts.add(new ChunkData(id, offset, bytes.length));
                }
            }
            files.add(new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), file.length(), parts, whole.digest()));
        }
    }

    /** A chunk that a manifest served on this connection lists. */
    public byte[] chunk(int depot, byte[] id, byte[] key) throws IOException {
        checkKey(depot, key);
        Chunk chunk = chunks.get(depot + ":" + Base64.getEncoder().encodeToString(id));
        if (chunk == null) throw new IOException("HTTP 404: no such chunk");
        byte[] bytes = new byte[chunk.length];
        try (RandomAccessFile input = new RandomAccessFile(chunk.file, "r")) {
            input.seek(chunk.offset);
            input.readFully(bytes);
        }
        return bytes;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Chunk {
        final File file;
        final long offset;
        final int length;

        Chunk(File file, long offset, int length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
    }

    /** The folder of the Workshop item whose content manifest that is, or null. */
    private File workshopContent(long manifestId) throws IOException {
        for (File json : sorted(new File(root, "workshop"))) {
            String id = json.getName().replaceFirst("\\.json$", "");
            if (json.isFile() && id.matches("[0-9]+") && details(Long.parseUnsignedLong(id)).getHcontentFile() == manifestId)
                return new File(root, "workshop/" + id);
        }
        return null;
    }

    /** The item's details from workshop/<id>.json; result 9 (not found) without one. */
    public PublishedFileDetails details(long id) throws IOException {
        String name = Long.toUnsignedString(id);
        String text = text(new File(root, "workshop/" + name + ".json"));
        PublishedFileDetails.Builder item = PublishedFileDetails.newBuilder().setPublishedfileid(id);
        if (text == null) return item.setResult(9).build();
        File content = new File(root, "workshop/" + name);
        try {
            JSONObject json = new JSONObject(text);
            long size = 0;
            if (content.isDirectory())
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(content.toPath())) {
                    size = files.filter(java.nio.file.Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
                }
            item.setResult(1).setTitle(json.optString("title")).setFileSize(json.optLong("file_size", size))
                    .setTimeUpdated((int) json.optLong("time_updated")).setConsumerAppid(json.optInt("consumer_appid"))
                    .setHcontentFile(json.has("hcontent_file") ? Long.parseUnsignedLong(json.get("hcontent_file").toString())
                            : content.isDirectory() ? id : 0)
                    .setFilename(json.optString("filename")).setFileUrl(json.optString("file_url"))
                    .setPreviewUrl(json.optString("preview_url"));
            JSONArray tags = json.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++)
                item.addTags(PublishedFileDetails.Tag.newBuilder().setTag(tags.getString(i)));
            JSONArray children = json.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++)
                item.addChildren(PublishedFileDetails.Child.newBuilder()
                        .setPublishedfileid(Long.parseUnsignedLong(children.get(i).toString())));
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("Bad workshop/" + name + ".json", e);
        }
        return item.build();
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
        if (rpcName.equals("PublishedFile.GetDetails#1")) {
            CPublishedFile_GetDetails_Response.Builder reply = CPublishedFile_GetDetails_Response.newBuilder();
            for (long id : CPublishedFile_GetDetails_Request.parseFrom(body).getPublishedfileidsList())
                reply.addPublishedfiledetails(details(id));
            return new PacketClientMsgProtobuf(job, EResult.OK, reply.build().toByteArray());
        }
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
