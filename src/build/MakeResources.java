// Build-time writer of every resource the game loads: blank solid-colour PNG placeholders, a minimal
// MIDI file for the music, the sprite table (spr.spr, spr.sps), the five maps, and the packs that hold
// them in the format ResourceBundle reads. The Maven build runs it in generate-resources:
//     java src/build/MakeResources.java <output folder>
// Nothing it writes is committed.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeResources {
    // One row a unit type, 0..14, in the order Sprite2's constructor reads spr.spr:
    // name, alias (frames alias minus "0.png" + n + ".png"), colour, frame width, frame height, then
    // unused, frameCount, hit points, straightFrames, diagonalFrames, speed, sight, damage, unused,
    // foot box x, y, w, h, last frame number.
    static final Object[][] SPRITES = {
        {"player",    "u0_0.png",  0x2050e0, 30, 35, new int[]{0, 1, 2000, 2, 1, 6, 0, 0, 0, 4, 25, 22, 8, 11}},
        {"soldier1",  "u1_0.png",  0xc02020, 30, 35, new int[]{0, 0, 100, 1, 1, 3, 4, 2, 0, 4, 25, 22, 8, 3}},
        {"soldier2",  "u2_0.png",  0xe04040, 30, 35, new int[]{0, 0, 100, 1, 1, 3, 4, 2, 0, 4, 25, 22, 8, 3}},
        {"soldier3",  "u3_0.png",  0xa01010, 30, 35, new int[]{0, 0, 150, 1, 1, 3, 4, 3, 0, 4, 25, 22, 8, 3}},
        {"boss1",     "u4_0.png",  0x800080, 120, 80, new int[]{0, 0, 600, 1, 1, 2, 0, 3, 0, 10, 60, 100, 12, 2}},
        {"boss2",     "u5_0.png",  0x600060, 140, 90, new int[]{0, 0, 800, 1, 1, 2, 0, 3, 0, 10, 70, 120, 12, 2}},
        {"crate1",    "u6_0.png",  0x8b5a2b, 30, 30, new int[]{0, 0, 50, 1, 1, 0, 0, 0, 0, 0, 0, 30, 30, 0}},
        {"crate2",    "u7_0.png",  0x8b5a2b, 30, 30, new int[]{0, 0, 50, 1, 1, 0, 0, 0, 0, 0, 0, 30, 30, 0}},
        {"crate3",    "u8_0.png",  0x8b5a2b, 30, 30, new int[]{0, 0, 50, 1, 1, 0, 0, 0, 0, 0, 0, 30, 30, 0}},
        {"crate4",    "u9_0.png",  0x8b5a2b, 30, 30, new int[]{0, 0, 50, 1, 1, 0, 0, 0, 0, 0, 0, 30, 30, 0}},
        {"weapon1",   "fst0.png",  0, 0, 0,      new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 23, 23, 0}},
        {"weapon2",   "snd0.png",  0, 0, 0,      new int[]{0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 23, 23, 0}},
        {"weapon3",   "thd0.png",  0, 0, 0,      new int[]{0, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 23, 23, 0}},
        {"weapon4",   "fth0.png",  0, 0, 0,      new int[]{0, 3, 1, 1, 1, 0, 0, 0, 0, 0, 0, 23, 23, 0}},
        {"bombcrate", "u14_0.png", 0xff8000, 30, 30, new int[]{0, 0, 50, 1, 1, 0, 0, 0, 0, 0, 0, 30, 30, 0}},
    };

    // map pack, map name, columns, rows (floor everywhere, tiles 1 and 2 in a checkerboard)
    static final Object[][] MAPS = {
        {"/0.pak", "0.map", 20, 24},
        {"/0.pak", "boss1.map", 7, 9},
        {"/1.pak", "1.map", 19, 25},
        {"/2.pak", "2.map", 24, 28},
        {"/2.pak", "boss2.map", 7, 9},
    };

    // tile pack, tile prefix, first and last tile number
    static final Object[][] TILES = {
        {"/M0.pak", "d1_", 1, 30}, {"/M1.pak", "d1_", 31, 60}, {"/M2.pak", "d1_", 61, 96},
        {"/M3.pak", "d2_", 1, 30}, {"/M4.pak", "d2_", 31, 60}, {"/M5.pak", "d2_", 61, 78},
        {"/M6.pak", "d0_", 1, 30}, {"/M7.pak", "d0_", 31, 60}, {"/M8.pak", "d0_", 61, 108},
    };

    /**
     * Set from args[0] before any write. file() resolves every path against it, so it must be set
     * before the first file() call, and a missing argument fails there.
     */
    static File out;
    /**
     * Maps each pack path to its entries by name. The LinkedHashMaps keep insertion order, so
     * entries land in each index, and packs are written, in the order put was first called. A
     * second put of the same name replaces the bytes but keeps the first position.
     */
    static final Map<String, Map<String, byte[]>> PAKS = new LinkedHashMap<>();

    /**
     * Loose images and MIDI files are written at once, while pack entries only collect in PAKS
     * until the loop at the end writes each pack.
     */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        // splash
        for (int i = 0; i < 6; i++) {
            // The red channel drops by 0x20 per logo. From i = 3 the int goes negative (0x40a0ff -
            // 0x600000), and since Color(int) keeps only the low 24 bits, logo3 becomes 0xe0a0ff,
            // logo4 0xc0a0ff and logo5 0xa0a0ff.
            file("/logo/logo" + i + ".png", png(60, 60, 0x40a0ff - i * 0x200000));
        }
        file("/logo/bg.png", png(240, 320, 0x101030));
        file("/logo/logo51.png", png(60, 60, 0xffd000));
        file("/logo/logo52.png", png(60, 60, 0xffa000));
        file("/logo.png", png(120, 60, 0xffffff));
        file("/soundAsk.png", png(240, 20, 0x808080));
        file("/sound1.mid", midi());
        // game
        file("/main.png", png(240, 320, 0x204020));
        file("/last.png", png(240, 320, 0x202040));
        file("/t1.png", png(60, 40, 0x406080));
        file("/t2.png", png(480, 40, 0x604020));
        file("/bg.mid", midi());

        put("/m.pak", "m0.png", png(12, 16, 0xffff00));
        put("/m.pak", "m1.png", png(12, 16, 0xffff00));
        put("/m.pak", "list.png", png(12, 12, 0x3060c0));
        put("/m.pak", "load0.png", png(130, 10, 0x404040));
        put("/m.pak", "load1.png", png(130, 10, 0x00c000));
        put("/m.pak", "role.png", png(20, 20, 0x2050e0));
        put("/m.pak", "hp.png", png(70, 8, 0xff0000));
        for (int i = 0; i < 8; i++) {
            put("/m.pak", "rf" + i + ".png", png(8, 8, 0xffff80));
        }
        put("/m.pak", "of0.png", png(8, 8, 0x80ffff));
        put("/m.pak", "pf0.png", png(8, 8, 0xff80ff));
        put("/m.pak", "ef0.png", png(8, 8, 0xffffff));

        for (int i = 0; i < 5; i++) {
            // The green byte rises by 0x20 per frame, from 0xff4000 for bomb0 to 0xffc000 for
            // bomb4.
            put("/co.pak", "bomb" + i + ".png", png(30, 30, 0xff4000 + i * 0x2000));
        }
        put("/co.pak", "shan0.png", png(40, 40, 0xffffff));
        put("/co.pak", "shan1.png", png(40, 40, 0xffff00));
        // The four weapon rows of SPRITES have width 0, so the sprite loop writes no frames for
        // them, and these 23 by 92 strips are the only images under their alias names.
        put("/co.pak", "fst0.png", png(23, 92, 0x00ff00));
        put("/co.pak", "snd0.png", png(23, 92, 0x00ffff));
        put("/co.pak", "thd0.png", png(23, 92, 0xff00ff));
        put("/co.pak", "fth0.png", png(23, 92, 0xffffff));
        for (int i = 0; i < 4; i++) {
            put("/co.pak", "nf" + i + ".png", png(6, 6, 0xff8080));
            put("/co.pak", "mf" + i + ".png", png(6, 6, 0xff8080));
        }
        put("/co.pak", "sf0.png", png(10, 10, 0xff40ff));
        put("/co.pak", "bf0.png", png(12, 12, 0xff40ff));
        put("/co.pak", "bf1.png", png(12, 12, 0xff40ff));

        // sprite table, and each unit's frames: the player's in m.pak, the others' in co.pak
        ByteArrayOutputStream spr = new ByteArrayOutputStream();
        // DataOutputStream writes each short big-endian.
        DataOutputStream data = new DataOutputStream(spr);
        // The sps text starts with U+FEFF, which becomes the three bytes EF BB BF when encoded as
        // UTF-8 below.
        StringBuilder sps = new StringBuilder("\uFEFF");
        // A short count of 15 comes first, followed by 14 shorts per type. spr.spr is therefore 2
        // + 15 × 28 = 422 bytes.
        data.writeShort(SPRITES.length);
        for (int type = 0; type < SPRITES.length; type++) {
            Object[] row = SPRITES[type];
            int[] record = (int[]) row[5];
            for (int value : record) {
                data.writeShort(value);
            }
            String alias = (String) row[1];
            // Entries are appended with no line breaks, so the text reads
            // player|u0_0.png|soldier1|u1_0.png|… to the end.
            sps.append(row[0]).append('|').append(alias).append('|');
            if ((int) row[3] > 0) {
                // Dropping the last five characters, "0.png", leaves the stem: "u0_0.png" gives
                // "u0_" and "u14_0.png" gives "u14_".
                String stem = alias.substring(0, alias.length() - 5);
                // Frames are numbered 0 through the last frame number inclusive. The player's 11
                // gives u0_0 to u0_11 (12 frames), a soldier's 3 gives 4 frames, a boss's 2 gives
                // 3, and a crate's 0 gives one.
                for (int i = 0; i <= record[13]; i++) {
                    put(type == 0 ? "/m.pak" : "/co.pak", stem + i + ".png", png((int) row[3], (int) row[4], (int) row[2]));
                }
            }
        }
        put("/m.pak", "spr.spr", spr.toByteArray());
        put("/m.pak", "spr.sps", sps.toString().getBytes(StandardCharsets.UTF_8));

        for (Object[] map : MAPS) {
            int cols = (int) map[2];
            int rows = (int) map[3];
            // The map holds four header bytes, then two bytes per cell. For example, 0.map at 20
            // by 24 takes 4 + 960 = 964 bytes.
            byte[] bytes = new byte[4 + 2 * cols * rows];
            // Columns and rows are each stored in one byte, so the sizes in MAPS must stay below
            // 256.
            bytes[0] = (byte) cols;
            bytes[1] = (byte) rows;
            // Both values are 36, the same size as the square tile images made below.
            bytes[2] = 36;
            bytes[3] = 36;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Cells are stored row-major. Only the first byte of each pair is set, to 1
                    // where r + c is even and 2 where it is odd, so (0,0) is 1 and (0,1) is 2; the
                    // second byte stays 0.
                    bytes[4 + 2 * (r * cols + c)] = (byte) ((r + c) % 2 + 1);
                }
            }
            put((String) map[0], (String) map[1], bytes);
        }
        for (Object[] tiles : TILES) {
            for (int n = (int) tiles[2]; n <= (int) tiles[3]; n++) {
                // Gives names such as d1_1.png through d1_30.png in M0.pak, with odd numbers in
                // the lighter green and even numbers in the darker one.
                put((String) tiles[0], tiles[1] + "" + n + ".png", png(36, 36, n % 2 == 1 ? 0x306030 : 0x285028));
            }
        }
        // This must run after every put, since a pack is encoded once from its entries at that
        // moment.
        for (Map.Entry<String, Map<String, byte[]>> pak : PAKS.entrySet()) {
            file(pak.getKey(), pak(pak.getValue()));
        }
    }

    static void put(String pak, String name, byte[] bytes) {
        PAKS.computeIfAbsent(pak, k -> new LinkedHashMap<>()).put(name, bytes);
    }

    static void file(String path, byte[] bytes) throws IOException {
        // Dropping the leading "/" makes "/logo/bg.png" resolve to logo/bg.png inside out rather
        // than at the file-system root.
        File file = new File(out, path.substring(1));
        // Creates folders such as logo under out when they are missing. Files.write then creates
        // or truncates the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so each image is one opaque colour filling the whole
        // rectangle.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // one short note, format 0
    static byte[] midi() {
        // The header chunk has length 6: format 0, one track, and 96 ticks per quarter note. The
        // track holds 12 bytes: note 60 on at delta 0, off at delta 96 (one quarter note), then
        // end of track at delta 0.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0,
        };
    }

    // three big-endian ints (file length, index length, entry count), the index (4-byte size, name,
    // byte 13 for each entry), then the entries' bytes in index order. ResourceBundle keeps a size as a
    // short: entries stay under 32768 bytes.
    static byte[] pak(Map<String, byte[]> entries) throws IOException {
        // Index and body are built apart so that both sizes are known before the header is
        // written.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            new DataOutputStream(index).writeInt(entry.getValue().length);
            // Names are encoded as US-ASCII, so they must be plain ASCII, as every name used here
            // is.
            index.write(entry.getKey().getBytes(StandardCharsets.US_ASCII));
            index.write(13);
            body.write(entry.getValue());
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(pak);
        // For one entry named a.png of 100 bytes, the index is 4 + 5 + 1 = 10 bytes, and the first
        // int is 12 + 10 + 100 = 122.
        header.writeInt(12 + index.size() + body.size());
        header.writeInt(index.size());
        header.writeInt(entries.size());
        index.writeTo(pak);
        body.writeTo(pak);
        return pak.toByteArray();
    }
}
