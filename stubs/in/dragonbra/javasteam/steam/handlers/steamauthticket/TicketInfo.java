// A stand-in for JavaSteam's TicketInfo: an auth session ticket issued by the stand-in Steam;
// closing it cancels the ticket there.
package in.dragonbra.javasteam.steam.handlers.steamauthticket;

import java.util.zip.CRC32;

import steamstandin.StandinSteam;

public class TicketInfo {
    private final StandinSteam steam;
    private final byte[] ticket;

    TicketInfo(StandinSteam steam, byte[] ticket) {
        this.steam = steam;
        this.ticket = ticket;
    }

    public byte[] getTicket() { return ticket; }

    public long getTicketCRC$javasteam() { return crc(ticket); }

    public void close() { steam.cancelTicket(ticket); }

    static long crc(byte[] ticket) {
        CRC32 crc = new CRC32();
        crc.update(ticket);
        return crc.getValue();
    }
}
