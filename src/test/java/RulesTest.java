import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        assertEquals(15, table[0] << 8 | table[1]);
        assertEquals(2 + 15 * GameCanvas.version, table.length);
        assertTrue(pak.loadString("/spr.sps").startsWith("player|u0_0.png|"));
        assertEquals(12, pak.loadImage("/list.png").getWidth());
        assertEquals(-1, pak.findEntry("/none.png"));
        assertNull(pak.loadImage("/none.png"));
        assertNull(pak.loadString("/none.png"));
    }

    @Test
    void mapKeyCodeFoldsDigitsAndSoftKeysOntoMenuCodes() {
        int[][] folds = {{50, -1}, {-1, -1}, {56, -2}, {52, -3}, {54, -4}, {53, -5}, {-5, -5}, {-6, -5}, {-7, -7}, {49, -100}};
        for (int[] fold : folds) {
            assertEquals(fold[1], Host.call(GameCanvas.class, "mapKeyCode", fold[0]), "key " + fold[0]);
        }
    }

    @Test
    void wrapTextBreaksPastTheWidthAndWrapTextLooseAtIt() {
        int width = 3 * GameCanvas.menuFont.charWidth('\u53e3');
        String five = "\u53e3\u53e3\u53e3\u53e3\u53e3";
        assertArrayEquals(new String[] {"\u53e3\u53e3\u53e3", "\u53e3\u53e3"}, (String[]) Host.call(GameCanvas.class, "wrapText", five, width));
        assertArrayEquals(new String[] {"\u53e3\u53e3", "\u53e3\u53e3\u53e3"}, (String[]) Host.call(GameCanvas.class, "wrapTextLoose", five, width));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) Host.call(GameCanvas.class, "wrapText", "a\nb", width));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) Host.call(GameCanvas.class, "wrapTextLoose", "a\nb", width));
    }
}
