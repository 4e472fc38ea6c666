package jp.co.telbedor.panel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sewing machine's panel (a device; test class path only), answering the FeliCa
 * frames that the app's NfcFTransceiver sends through {@link ShadowPanelNfcF}.
 * <p>
 * Transport: a write (0x08) carries either the start block "$B$M" + length (6 hex digits) + "$N" +
 * chunk count (4 hex digits) or a chunk "$P" + number (4 hex digits) + "$" + up to 185 bytes. When
 * the last chunk is in, the request is answered and the reply waits, split the same way, for the
 * reads (0x06) that follow: the first read gets the start block, each next one a chunk.
 * <p>
 * Application frame, both ways: sender, receiver, command (2 bytes), sub-primitive, handshake
 * (REQ 0, ACK 4, NAK 8), body length (2 bytes), body. A request body starts with a MAC address (6)
 * and a date (6). An ACK carries the answer as body; a NAK carries its error code as sub-primitive.
 * <p>
 * SPR returns the pattern numbered {@code selected} (2-byte number, then its ELPD image); SPW stores
 * an image under the number sent, refused (NAK 2) when the number is taken and the sub-primitive
 * (overwrite) is 0; MSR/MSW read and store {@code memorySwitch}; MTR returns {@code maintenance}.
 * Reading something the panel does not hold is NAK 2 for a pattern, NAK 1 otherwise. While the
 * phone is not {@code registered}, every request but DIF (device info) is NAK 0xFF; DIF registers it
 * (NAK 14, registration success; NAK 13 when it already was).
 */
public class PanelStandIn {

    /** The panel that ShadowPanelNfcF talks to. */
    public static PanelStandIn current = new PanelStandIn();

    /** Patterns held, ELPD images by number. */
    public final Map<Integer, byte[]> patterns = new HashMap<>();

    /** Number of the pattern that SPR returns. */
    public int selected = 1;

    /** MSWD image. */
    public byte[] memorySwitch;

    /** ERDT image. */
    public byte[] maintenance;

    /** When false, the phone is unknown to the panel until it sends its device info. */
    public boolean registered = true;

    /** When true, the tag is out of reach: every exchange throws TagLostException. */
    public boolean lost;

    private static final int CHUNK = 185;

    private byte[] request;

    private int chunks;

    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    /** Puts a new, empty panel in reach and returns it. */
    public static PanelStandIn reset() {
        current = new PanelStandIn();
        return current;
    }

    /** Answers one FeliCa frame: [length, command, IDm(8), services, service code(2), blocks, ...]. */
    byte[] frame(byte[] f) {
        int blocks = f[13];
        byte[] answer;
        if (f[1] == 0x08) {
            received(Arrays.copyOfRange(f, 14 + 3 * blocks, 14 + 19 * blocks));
            answer = new byte[12];
        } else {
            answer = new byte[13 + 16 * blocks];
            answer[12] = (byte) blocks;
            byte[] next = replies.poll();
            if (next == null) {
                answer[10] = 1; // status flag: nothing to read
            } else {
                System.arraycopy(next, 0, answer, 13, Math.min(next.length, 16 * blocks));
            }
        }
        answer[0] = (byte) answer.length;
        answer[1] = (byte) (f[1] + 1);
        System.arraycopy(f, 2, answer, 2, 8);
        return answer;
    }

    private void received(byte[] data) {
        String text = new String(data, 0, 16, StandardCharsets.US_ASCII);
        if (text.startsWith("$B$M")) {
            request = new byte[Integer.parseInt(text.substring(4, 10), 16)];
            chunks = Integer.parseInt(text.substring(12, 16), 16);
            replies.clear();
        } else if (text.startsWith("$P")) {
            int n = Integer.parseInt(text.substring(2, 6), 16);
            int at = (n - 1) * CHUNK;
            System.arraycopy(data, 7, request, at, Math.min(CHUNK, request.length - at));
            if (n == chunks) {
                split(answer(ByteBuffer.wrap(request)));
            }
        }
    }

    private void split(byte[] reply) {
        int count = (reply.length + CHUNK - 1) / CHUNK;
        replies.add(String.format("$B$M%06x$N%04x", reply.length, count).getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < count; i++) {
            ByteBuffer chunk = ByteBuffer.allocate(7 + Math.min(CHUNK, reply.length - i * CHUNK));
            chunk.put(String.format("$P%04x$", i + 1).getBytes(StandardCharsets.US_ASCII));
            chunk.put(reply, i * CHUNK, chunk.remaining());
            replies.add(chunk.array());
        }
    }

    private byte[] answer(ByteBuffer req) {
        short command = req.getShort(2);
        byte sub = req.get(4);
        byte[] payload = new byte[req.getShort(6) - 12];
        req.position(8 + 12);
        req.get(payload);
        if (!registered && command != (short) 0xF311) {
            return reply(command, 0xFF, null);
        }
        switch (command) {
            case (short) 0xF300: // SPR
                byte[] image = patterns.get(selected);
                if (image == null) {
                    return reply(command, 2, null);
                }
                return reply(command, 0, ByteBuffer.allocate(2 + image.length)
                        .putShort((short) selected).put(image).array());
            case (short) 0xF301: // SPW
                int number = ByteBuffer.wrap(payload).getShort();
                if (sub == 0 && patterns.containsKey(number)) {
                    return reply(command, 2, null);
                }
                patterns.put(number, Arrays.copyOfRange(payload, 2, payload.length));
                return reply(command, 0, new byte[0]);
            case (short) 0xF302: // MSR
                return reply(command, 1, memorySwitch);
            case (short) 0xF303: // MSW
                memorySwitch = payload;
                return reply(command, 0, new byte[0]);
            case (short) 0xF304: // MTR
                return reply(command, 1, maintenance);
            case (short) 0xF311: // DIF
                int code = registered ? 13 : 14;
                registered = true;
                return reply(command, code, null);
            default:
                return reply(command, 1, null);
        }
    }

    /** ACK with the body, or when there is none NAK with the error code. */
    private byte[] reply(short command, int error, byte[] body) {
        boolean ack = body != null;
        ByteBuffer frame = ByteBuffer.allocate(8 + (ack ? body.length : 0));
        frame.put((byte) 5).put((byte) 15).putShort(command); // panel to tablet
        frame.put((byte) (ack ? 0 : error)).put((byte) (ack ? 4 : 8)).putShort((short) (ack ? body.length : 0));
        return ack ? frame.put(body).array() : frame.array();
    }
}
