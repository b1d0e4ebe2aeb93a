/*
 * Exercises the Steam calls made from the engine side: the server directory, ticket authentication
 * and the game-played session. The steam.standin system property points each of them at a
 * temporary folder that holds an account, its token file and, in some tests, a server list. The
 * directory is started for a handle, polled for string events until "done" and then cancelled.
 * Auth is initialised with an identity provider, asked for a ticket and watched through its state,
 * which the tests treat as success at 3 and failure at -1. tearDown shuts both static services and
 * clears the property, so no test inherits another's state.
 */
package com.fennotro.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse.Server;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgIPAddress;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine-facing Steam calls against a stand-in Steam folder (-Dsteam.standin). */
public class GModSteamTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File steam;

    @Before
    public void standIn() throws IOException {
        steam = temp.newFolder("steam");
        write("accounts/alice", "secret");
        // refresh-1 is the token that the accepted tests present; the refused test presents
        // another token and expects AccessDenied.
        write("accounts/alice.tokens", "refresh-1\n");
        System.setProperty("steam.standin", steam.getPath());
    }

    @After
    public void tearDown() {
        GModSteamAuth.shutdown();
        GModServerDirectory.shutdown();
        System.clearProperty("steam.standin");
    }

    private void write(String path, String text) throws IOException {
        File file = new File(steam, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a provider that builds fresh log-on details with the test username and the given
     * access token on each call.
     */
    private static GModServerDirectory.IdentityProvider alice(String token) {
        return () -> {
            LogOnDetails details = new LogOnDetails();
            details.setUsername("alice");
            details.setAccessToken(token);
            return details;
        };
    }

    /**
     * Polls every 20 ms and fails the test once about ten seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /**
     * Each poll returns a batch of events, so they are gathered across calls until "done" arrives,
     * and then the handle is cancelled.
     */
    private static List<String> pollUntilDone(int handle) throws InterruptedException {
        List<String> events = new ArrayList<>();
        await(() -> {
            events.addAll(Arrays.asList(GModServerDirectory.poll(handle)));
            return events.contains("done");
        });
        GModServerDirectory.cancel(handle);
        return events;
    }

    @Test
    public void directoryGivesEachListedServerOnceThenDone() throws Exception {
        // The first address is listed twice but is expected to be reported once, in file order.
        write("servers.txt", "127.0.0.1:27015\n127.0.0.2:27016\n127.0.0.1:27015\n");
        assertEquals(Arrays.asList("address=127.0.0.1:27015", "address=127.0.0.2:27016", "done"),
                pollUntilDone(GModServerDirectory.start()));
    }

    @Test
    public void directoryWithoutSteamGivesAnErrorThenDone() throws Exception {
        // Without the property, the directory is expected to report exactly one error event
        // followed by done.
        System.clearProperty("steam.standin");
        List<String> events = pollUntilDone(GModServerDirectory.start());
        assertEquals(events.toString(), 2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error="));
        assertEquals("done", events.get(1));
    }

    @Test
    public void authGivesTheCookieAndIsAcceptedBySteam() throws Exception {
        GModSteamAuth.initialize(alice("refresh-1"));
        GModSteamAuth.request("127.0.0.1", 27015, 0L, true);
        await(() -> GModSteamAuth.state() == 3 || GModSteamAuth.state() == -1);
        assertEquals(GModSteamAuth.error(), 3, GModSteamAuth.state());
        byte[] cookie = GModSteamAuth.ticket();
        assertTrue(GModSteamAuth.steamID() != 0 && cookie.length > 8);
        // The cookie is expected to start with the SteamID as a little-endian long, followed by
        // more bytes.
        assertEquals(GModSteamAuth.steamID(), ByteBuffer.wrap(cookie).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    @Test
    public void authReportsARefusedLogOn() throws Exception {
        GModSteamAuth.initialize(alice("stolen"));
        GModSteamAuth.request("127.0.0.1", 27015, 0L, true);
        await(() -> GModSteamAuth.state() == -1);
        assertTrue(GModSteamAuth.error(), GModSteamAuth.error().startsWith("Steam 登录失败：AccessDenied"));
        // A refused log-on leaves no ticket behind.
        assertNull(GModSteamAuth.ticket());
    }

    @Test
    public void sessionAdvertisesTheServerAndClearsIt() throws Exception {
        GModSteamSession session = GModSteamSession.acquire(alice("refresh-1"));
        Object owner = new Object();
        try {
            assertTrue(session.advertise(owner, "127.0.0.1", 27015, 0L));
            // Clearing with an object other than the one that advertised is expected to leave the
            // advertisement in place.
            session.clearAdvertisement(new Object());
            session.clearAdvertisement(owner);
        } finally {
            session.release();
        }
        // The id is printed unsigned, because a SteamID can exceed the signed long range.
        String id = Long.toUnsignedString(session.userID());
        // games-played.txt gets one line with app 4000 and the address when advertising, then a
        // line with the id alone when cleared.
        assertEquals(Arrays.asList(id + " 4000 127.0.0.1:27015", id),
                Files.readAllLines(new File(steam, "games-played.txt").toPath()));
    }

    @Test
    public void directoryAddressesMergeDefaultsAndSkipUnusableEntries() throws IOException {
        Server defaults = Server.newBuilder().setServerIp(CMsgIPAddress.newBuilder().setV4(0x7f000001)).build();
        // A server without its own IP takes the IP from the defaults, here 0x7f000001, which is
        // 127.0.0.1.
        assertEquals("127.0.0.1:27015", GModServerDirectory.address(Server.newBuilder().setQueryPort(27015).build(), defaults));
        // The older 32-bit IP field is used when present: 0x0a000002 gives 10.0.0.2.
        assertEquals("10.0.0.2:27016", GModServerDirectory.address(
                Server.newBuilder().setDeprecatedServerIp(0x0a000002).setQueryPort(27016).build(), Server.getDefaultInstance()));
        // A port of 70000 lies outside 0–65535, so no address is produced.
        assertNull(GModServerDirectory.address(Server.newBuilder().setQueryPort(70000).build(), defaults));
        try {
            // A message without the query response is expected to be refused with an IOException.
            GModServerDirectory.response(CMsgClientGMSServerQuery.newBuilder().setUnknownFields(UnknownFieldSet.getDefaultInstance()));
            fail("a reply without its answer was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void ticketsOnlyCountForTheirOwnCrcAndSender() throws IOException {
        // The cookie is the first argument as 8 little-endian bytes, 0x102 giving 2, 1 and six
        // zeros, followed by the ticket bytes.
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 9}, GModSteamAuth.connectionCookie(0x102, new byte[]{9}));
        // An empty ticket, one of 2041 bytes and null are all expected to be rejected.
        for (byte[] ticket : new byte[][]{new byte[0], new byte[2041], null}) {
            try {
                GModSteamAuth.connectionCookie(1, ticket);
                fail("bad ticket taken");
            } catch (IOException expected) {
            }
        }
        // By these cases a report matches only when the first two arguments are equal, and then
        // only if the fourth is zero or the third equals the fifth.
        assertFalse(GModSteamAuth.ticketReportMatches(1, 2, 5, 0, 5));
        assertTrue(GModSteamAuth.ticketReportMatches(1, 1, 7, 0, 5));
        assertTrue(GModSteamAuth.ticketReportMatches(1, 1, 5, 9, 5));
        assertFalse(GModSteamAuth.ticketReportMatches(1, 1, 7, 9, 5));
    }

    @Test
    public void advertisingNeedsAnIpv4AddressAndPort() throws IOException {
        assertEquals(0x7f000001, GModSteamSession.ipv4("127.0.0.1"));
        // A trailing dot, an octet of 256, an IPv6 address and null are all expected to be
        // refused.
        for (String bad : new String[]{"127.0.0.", "256.0.0.1", "::1", null}) {
            try {
                GModSteamSession.ipv4(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        try {
            GModSteamSession.gamePlayed("127.0.0.1", 65536, 0);
            fail("port taken");
        } catch (IOException expected) {
        }
        // With the second flag true, advertising is expected only when the first flag is false.
        assertFalse(GModSteamSession.shouldAdvertise(true, true));
        assertTrue(GModSteamSession.shouldAdvertise(false, true));
        // Closing is expected once the count is zero and IDLE_CLOSE_MS has passed since the given
        // start; a count of 1, or a start time of 0, keeps the session open.
        assertTrue(GModSteamSession.shouldCloseIdle(0, 1000, 1000 + GModSteamSession.IDLE_CLOSE_MS));
        assertFalse(GModSteamSession.shouldCloseIdle(1, 1000, 1000 + GModSteamSession.IDLE_CLOSE_MS));
        assertFalse(GModSteamSession.shouldCloseIdle(0, 0, GModSteamSession.IDLE_CLOSE_MS));
    }
}
