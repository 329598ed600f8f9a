/*
 * Runs the exit path once on a fresh host with sound turned on at the splash. From the title, keys
 * -5, -3 and -5 reach the exit question (state 9), -6 backs out to the main menu (state 4), and -5
 * then -7 select choice 1 there. The final -6 must clear iApp.instance, report the portal request
 * through the host's messages, and leave one-byte records in the ROLE and SND stores.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

// Job 10: exit asks 否/是, then the portal screen; its 确认 opens the portal and exits, saving the game.
class ExitJobTest {
    @Test
    void exitAsksThenOpensThePortalAndSavesMissionAndSound() throws Exception {
        // The listener runs on the host's thread while waitFor streams over the list, so a
        // CopyOnWriteArrayList lets adds and reads overlap.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        GameCanvas game = Host.startToTitle(-6);
        Host.key(-5);
        Host.key(-3);
        Host.key(-5);
        assertEquals(9, GameCanvas.gameState);
        Host.key(-6);
        assertEquals(4, GameCanvas.gameState);
        Host.key(-5);
        Host.key(-7);
        assertEquals(1, Host.get(game, "exitChoice"));
        Host.key(-6);
        assertNull(iApp.instance);
        Host.waitFor("the URL request", () -> messages.stream().anyMatch(m -> m.endsWith("http://portal.example/gamecms/go/jpgd")));
        // SND record 1 is expected as 1 because sound was turned on with -6 at the splash; ROLE
        // record 1 is expected as 0, since this run never left mission 0.
        assertArrayEquals(new byte[] {0}, RecordStore.openRecordStore("ROLE", false).getRecord(1));
        assertArrayEquals(new byte[] {1}, RecordStore.openRecordStore("SND", false).getRecord(1));
    }
}
