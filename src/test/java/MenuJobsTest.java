/*
 * Runs the menu paths on one headless start with sound refused at the splash. The tests share the
 * static game and each continues from the screen the previous one left, so Order(1) through
 * Order(7) is required. Menu position is read through the private menuIndex field, and keys -4 and
 * -3 step it forward and back through six items that wrap. The last test exits the app, so nothing
 * can follow it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.ui.Message;

// Jobs 1, 2, 3, 4, 12, 13 and 11 on one start of the host, in that order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest {
    /**
     * Set in the first test once the title appears; every later test relies on it.
     */
    static GameCanvas game;

    static int menuIndex() {
        return (Integer) Host.get(game, "menuIndex");
    }

    static int musicState() {
        return ((Player) Host.get(GameCanvas.class, "midiPlayer")).getState();
    }

    /**
     * Steps forward with -4 until menuIndex matches. With the six-item wrap that the second and
     * fifth tests check, this takes at most five presses.
     */
    static void toItem(int item) {
        while (menuIndex() != item) {
            Host.key(-4);
        }
    }

    @Test
    @Order(1)
    void splashAsksForSoundAndRightSoftTurnsItOffBeforeTheTitle() {
        Host.start();
        // Both splash images must already be loaded before any key is given.
        assertNotNull(Host.get(iApp.splash, "logo"));
        assertNotNull(Host.get(iApp.splash, "prompt"));
        Host.key(-7);
        // After -7 answers the sound question, the splash's stage counter must pass 10 before the
        // title is expected.
        Host.waitFor("the logo animation", () -> (Integer) Host.get(iApp.splash, "stage") > 10);
        Host.waitFor("the title", () -> iApp.display.getCurrent() == iApp.splash.gameView && GameCanvas.gameState == 2);
        game = iApp.splash.gameView;
        assertEquals(0, GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, musicState());
    }

    @Test
    @Order(2)
    void titleOpensTheMainMenuWhoseSixItemsCycleAndRightSoftGoesBack() {
        Host.waitForTitleKeys();
        // Key -2 opens the main menu at item 0. -3 from 0 wraps to 5, and -4 from 5 wraps back to
        // 0.
        Host.key(-2);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(0, menuIndex());
        Host.key(-3);
        assertEquals(5, menuIndex());
        Host.key(-4);
        assertEquals(0, menuIndex());
        Host.key(-4);
        assertEquals(1, menuIndex());
        // Key -7 in the menu returns to the title, and -5 opens the menu again at the index it
        // left.
        Host.key(-7);
        assertEquals(2, GameCanvas.gameState);
        Host.key(-5);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    @Order(3)
    void soundItemTogglesTheMusic() {
        toItem(1);
        // Each -5 on item 1 flips soundOn between 1 and 0 and starts or stops the midiPlayer.
        Host.key(-5);
        assertEquals(1, GameCanvas.soundOn);
        assertEquals(Player.STARTED, musicState());
        Host.key(-5);
        assertEquals(0, GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, musicState());
    }

    @Test
    @Order(4)
    void helpAndAboutOpenTheTextScreenAndReturnToTheMenu() {
        toItem(2);
        Host.key(-5);
        assertEquals(3, GameCanvas.gameState);
        assertTrue(String.join("", (String[]) Host.get(GameCanvas.class, "textLines")).contains("\u6309\u952e\u5e2e\u52a9"));
        Host.key(-7);
        assertEquals(4, GameCanvas.gameState);
        toItem(3);
        Host.key(-5);
        assertEquals(3, GameCanvas.gameState);
        // The About text must contain the support address. Here -5, not -7, closes the text screen
        // back to the menu.
        assertTrue(String.join("", (String[]) Host.get(GameCanvas.class, "textLines")).contains("support@company.example"));
        Host.key(-5);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    @Order(5)
    void hiddenCanvasAsksForAKeyThatOnlyRestoresIt() {
        // Covering the canvas clears focused. The first key after the canvas returns only sets
        // focused again and leaves menuIndex unchanged; the second key moves it to (item + 1) % 6.
        iApp.display.setCurrent(new Form("call"));
        Host.waitFor("hideNotify", () -> !(Boolean) Host.get(game, "focused"));
        iApp.display.setCurrent(game);
        Host.waitFor("the canvas again", () -> iApp.display.getCurrent() == game);
        int item = menuIndex();
        Host.key(-4);
        assertTrue((Boolean) Host.get(game, "focused"));
        assertEquals(item, menuIndex());
        Host.key(-4);
        assertEquals((item + 1) % 6, menuIndex());
    }

    @Test
    @Order(6)
    void negativePurchaseCountShowsTheScrollingPurchaseText() throws Exception {
        // With the memory RMS the store is new on each host start. A single record {-1} makes the
        // purchase count negative, which sends item 0 to the purchase screen (state 15) instead of
        // starting play.
        RecordStore store = RecordStore.openRecordStore("cs", true);
        store.addRecord(new byte[] {-1}, 0, 1);
        store.closeRecordStore();
        toItem(0);
        Host.key(-5);
        assertEquals(15, GameCanvas.gameState);
        Host.waitFor("the purchase text", () -> Host.get(game, "wrappedLines") != null);
        // Key -1 scrolls the wrapped text to 20, -2 scrolls it back to 0, and -7 leaves to the
        // menu.
        Host.key(-1);
        assertEquals(20, Host.get(GameCanvas.class, "scrollY"));
        Host.key(-2);
        assertEquals(0, Host.get(GameCanvas.class, "scrollY"));
        Host.key(-7);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    @Order(7)
    void moreGamesReturnsOrOpensTheChannelAndExits() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        toItem(4);
        Host.key(-5);
        assertEquals(9, GameCanvas.gameState);
        Host.key(-7);
        assertEquals(4, GameCanvas.gameState);
        // After -7 cancels the exit question, -5 asks it again, and -6 clears iApp.instance and
        // requests the channel link reported through the message listener.
        Host.key(-5);
        Host.key(-6);
        assertNull(iApp.instance);
        Host.waitFor("the URL request", () -> messages.stream().anyMatch(m -> m.endsWith("http://portal.example/gamecms/go/jpgd")));
    }
}
