/*
 * Stand-in for the OpenStreetMap tile server (tile.openstreetmap.org): a local test server, not the
 * real thing, commanding no car. It draws a plain 256x256 PNG per zoom-16 tile, its colour computed
 * from x and y, with a darker edge so neighbouring tiles can be told apart.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import standin.server.Http.ApiError;
import standin.server.Http.Reply;
import standin.server.Http.Req;

/**
 * Answers only GET /16/x/y.png, drawing a 256x256 RGB PNG in one flat colour derived from x and y,
 * darker along the top row and left column; unlike the OpenStreetMap tile server, which serves map
 * imagery at zooms 0 to 19, every other zoom here gives 404.
 */
final class TileHost {
    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,6})/(\\d{1,6})\\.png");
    private static final int SIZE = 256;

    Reply handle(Req request) {
        Matcher m = TILE.matcher(request.path);
        if (!request.method.equals("GET") || !m.matches() || !m.group(1).equals("16")) {
            throw new ApiError(404, "not_found", "Tile inexistente.");
        }
        int x = Integer.parseInt(m.group(2));
        int y = Integer.parseInt(m.group(3));
        if (x >= 1 << 16 || y >= 1 << 16) throw new ApiError(404, "not_found", "Tile inexistente.");
        return new Reply(200, "image/png", png(x, y));
    }

    static byte[] png(int x, int y) {
        int r = 200 + (x * 37) % 40, g = 210 + (y * 53) % 36, b = 190 + ((x + y) * 11) % 50;
        byte[] raw = new byte[SIZE * (1 + SIZE * 3)];
        int at = 0;
        for (int row = 0; row < SIZE; row++) {
            raw[at++] = 0; // filter: none
            for (int col = 0; col < SIZE; col++) {
                boolean edge = row == 0 || col == 0;
                raw[at++] = (byte) (edge ? r - 60 : r);
                raw[at++] = (byte) (edge ? g - 60 : g);
                raw[at++] = (byte) (edge ? b - 60 : b);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(SIZE);
            h.writeInt(SIZE);
            h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter, no interlace
            chunk(out, "IHDR", header.toByteArray());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
                z.write(raw);
            }
            chunk(out, "IDAT", data.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
