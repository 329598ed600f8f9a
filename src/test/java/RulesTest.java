/*
 * Tests the pack reader, the folding of key codes onto menu codes and the two text wrappers, with
 * methods called by name through Host.call. Host.start runs once before any test, because loading
 * images and measuring fonts need a started host. One test builds a two-entry pack in memory and
 * loads a separate copy of ResourceBundle through PieceLoader, so that its resource reads return
 * at most 100 bytes at a time.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The pack reader, the key folding of the menus and the text wrapping, in a started host (for
// MIDP's images and fonts).
class RulesTest {
    @BeforeAll
    static void startHost() {
        Host.start();
    }

    @Test
    void resourceBundleReadsItsEntriesAsBytesStringsAndImages() {
        ResourceBundle pak = new ResourceBundle("/m.pak");
        assertTrue(pak.findEntry("/spr.spr") >= 0);
        byte[] table = pak.loadBytes("/spr.spr");
        // The first two bytes form a big-endian record count of 15, and the table's length is
        // those 2 bytes plus 15 records.
        assertEquals(15, table[0] << 8 | table[1]);
        assertEquals(2 + 15 * GameCanvas.sprRecordSize, table.length);
        assertTrue(pak.loadString("/spr.sps").startsWith("player|u0_0.png|"));
        assertEquals(12, pak.loadImage("/list.png").getWidth());
        // A name not in the pack gives -1 from findEntry and null from each loader.
        assertEquals(-1, pak.findEntry("/none.png"));
        assertNull(pak.loadImage("/none.png"));
        assertNull(pak.loadString("/none.png"));
    }

    @Test
    void resourceBundleReadsAPackThatArrivesInPiecesAndOneOf32KBOrMore() throws Exception {
        // Two 20000-byte entries put the second one's data past 32768 bytes into the pack.
        byte[] entry = new byte[20000];
        Arrays.fill(entry, (byte) 7);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // Each index record is a 4-byte big-endian length, the name's bytes and a byte 13 that
        // ends the name.
        for (String name : new String[] {"a.bin", "b.bin"}) {
            new DataOutputStream(index).writeInt(entry.length);
            index.write(name.getBytes());
            index.write(13);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        // The header is the total length, the index size and the entry count. Here the index is 2
        // × (4 + 5 + 1) = 20 bytes, so the total is 12 + 20 + 40000 = 40032.
        out.writeInt(12 + index.size() + 2 * entry.length);
        out.writeInt(index.size());
        out.writeInt(2);
        index.writeTo(out);
        out.write(entry);
        out.write(entry);
        Class<?> inPieces = new PieceLoader(Map.of("big.pak", pak.toByteArray())).loadClass("ResourceBundle");

        Object game = inPieces.getConstructor(String.class).newInstance("/m.pak");
        // The game pack, read in 100-byte pieces, must give the same text as the ordinary class.
        assertEquals(new ResourceBundle("/m.pak").loadString("/spr.sps"), Host.call(game, "loadString", "/spr.sps"));
        Object big = inPieces.getConstructor(String.class).newInstance("/big.pak");
        // This class differs from the test's ResourceBundle type, so its instances are reached
        // only through Host.call.
        assertArrayEquals(entry, (byte[]) Host.call(big, "loadBytes", "/b.bin"));
    }

    /** Loads a ResourceBundle of its own whose resources come at most 100 bytes a read, as a jar's may. */
    static final class PieceLoader extends ClassLoader {
        /**
         * Maps resource names to the bytes served for them. Any other name is served from the
         * parent loader.
         */
        final Map<String, byte[]> served;

        PieceLoader(Map<String, byte[]> served) {
            super(RulesTest.class.getClassLoader());
            this.served = served;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only ResourceBundle is defined here, so every other class, Host included, is shared
            // with the tests.
            if (!name.equals("ResourceBundle")) {
                return super.loadClass(name, resolve);
            }
            // Reuses an earlier definition, since defining the same name twice in one loader
            // fails.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try (InputStream in = getParent().getResourceAsStream("ResourceBundle.class")) {
                    byte[] code = in.readAllBytes();
                    loaded = defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            byte[] bytes = served.get(name);
            return new FilterInputStream(bytes != null ? new ByteArrayInputStream(bytes) : getParent().getResourceAsStream(name)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each bulk read at 100 bytes, so the reader must loop until it has the
                    // full length.
                    return super.read(b, off, Math.min(len, 100));
                }
            };
        }
    }

    @Test
    void mapKeyCodeFoldsDigitsAndSoftKeysOntoMenuCodes() {
        // Each pair is a raw code and its expected result: 50 and -1 both give -1, and 49 gives
        // -100.
        int[][] folds = {{50, -1}, {-1, -1}, {56, -2}, {52, -3}, {54, -4}, {53, -5}, {-5, -5}, {-6, -5}, {-7, -7}, {49, -100}};
        for (int[] fold : folds) {
            assertEquals(fold[1], Host.call(GameCanvas.class, "mapKeyCode", fold[0]), "key " + fold[0]);
        }
    }

    @Test
    void wrapTextBreaksPastTheWidthAndWrapTextLooseAtIt() {
        // The width fits exactly three of the character.
        int width = 3 * GameCanvas.menuFont.charWidth('\u53e3');
        String five = "\u53e3\u53e3\u53e3\u53e3\u53e3";
        // From five characters, wrapText keeps three on the first line, which exactly fills the
        // width, while wrapTextLoose puts two first and three after.
        assertArrayEquals(new String[] {"\u53e3\u53e3\u53e3", "\u53e3\u53e3"}, (String[]) Host.call(GameCanvas.class, "wrapText", five, width));
        assertArrayEquals(new String[] {"\u53e3\u53e3", "\u53e3\u53e3\u53e3"}, (String[]) Host.call(GameCanvas.class, "wrapTextLoose", five, width));
        // A newline forces a break in both wrappers, even when the width is not reached.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) Host.call(GameCanvas.class, "wrapText", "a\nb", width));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) Host.call(GameCanvas.class, "wrapTextLoose", "a\nb", width));
    }
}
