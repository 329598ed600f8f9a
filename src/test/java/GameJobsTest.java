/*
 * Drives one headless run through the start of mission 1, play, the bomb crate, an interruption,
 * the pause menu and a lost mission. The tests share the static game and the running host, and
 * each begins in the state the previous one left. Order(1) through Order(6) fixes that sequence,
 * so no test can run alone. Private fields and methods are read through Host.get and Host.call,
 * and the waits poll them under Host's time limit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Jobs 5, 6, 12 (in play), 9 and 8 on one start of the host, in that order, sound on.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsTest {
    /**
     * Set by the first test and reused by all later ones, because the host starts only once per
     * class.
     */
    static GameCanvas game;

    /**
     * midiPlayer is a static field, so the Class is passed to Host.get rather than the instance.
     */
    static int musicState() {
        return ((Player) Host.get(GameCanvas.class, "midiPlayer")).getState();
    }

    /**
     * isOnScreen is private; Host.call finds it by name and by one argument.
     */
    static boolean onScreen(Sprite2 unit) {
        return (Boolean) Host.call(game, "isOnScreen", unit);
    }

    @Test
    @Order(1)
    void startShowsTheLoadingBarThenTheMissionTitleThenPlaysItsMap() throws Exception {
        game = Host.startToTitle(-6);
        Host.key(-5);
        List<Integer> states = new CopyOnWriteArrayList<>();
        // States 8 and 14 can pass faster than a 2 ms waitFor poll, so a busy thread records every
        // change of gameState until play (6) begins. The starting state is not recorded.
        Thread watcher = new Thread(() -> {
            int last = GameCanvas.gameState;
            while (last != 6) {
                Thread.yield();
                if (GameCanvas.gameState != last) {
                    last = GameCanvas.gameState;
                    states.add(last);
                }
            }
        });
        watcher.start();
        Host.key(-5);
        // The join is bounded by Host.LIMIT. If the thread never sees 6, the list assertion that
        // follows fails instead of the test hanging.
        watcher.join(Host.LIMIT);
        assertEquals(List.of(8, 14, 6), states);
        assertEquals(10, Host.get(game, "loadStep"));
        assertEquals(20, game.mapCols);
        assertEquals(24, game.mapRows);
        // 27 units are spawned from the generated 20 by 24 map of mission 1.
        assertEquals(27, Host.units().size());
        // Positions are in pixels on 36-pixel tiles, so the player starts at tile column 18, row
        // 22.
        assertEquals(18 * 36, Host.player().posX);
        assertEquals(22 * 36, Host.player().posY);
    }

    @Test
    @Order(2)
    void playerMovesScrollsShootsACrateOpenAndTakesItsWeapon() {
        Sprite2 player = Host.player();
        int mapOffsetY = (Integer) Host.get(game, "mapOffsetY");
        int posY = player.posY;
        // Key 50 is held until the map scrolls, and the player's posY must then be smaller than
        // before.
        Host.hold(50, "the map to scroll", () -> (Integer) Host.get(game, "mapOffsetY") != mapOffsetY);
        assertTrue(player.posY < posY);
        Host.key(49);
        assertEquals(5, player.animState);

        // The type-2 soldier is moved 72 pixels, two tiles, to the player's left on the same row,
        // so that it turns (animState 4) and fires.
        Sprite2 soldier = Host.unit(2);
        soldier.posX = player.posX - 72;
        soldier.posY = player.posY;
        Host.waitFor("the soldier to turn to the player", () -> soldier.animState == 4);
        Host.waitFor("its shot to lower the HP bar", () -> player.hitPoints < player.maxHitPoints);

        Sprite2 crate = Host.unit(8);
        // Standing 44 pixels below the crate, the player faces it with -1, and key 53 turns
        // autoFire on until the crate is destroyed and a type-12 pickup appears.
        player.posX = crate.posX;
        player.posY = crate.posY + 44;
        Host.key(-1);
        Host.key(53);
        assertTrue((Boolean) Host.get(GameCanvas.class, "autoFire"));
        Host.waitFor("the crate to drop its weapon", () -> !Host.units().contains(crate) && Host.unit(12) != null);

        Sprite2 pickup = Host.unit(12);
        // These are the same -4 and -19 offsets MissionRulesTest uses. Walking onto the pickup
        // with -1 sets player.state to 2 for this type-12 pickup, where type 11 gives 1.
        player.posX = pickup.posX - 4;
        player.posY = pickup.posY - 19;
        Host.key(-1);
        assertEquals(2, player.state);
        assertFalse(Host.units().contains(pickup));
        Host.waitFor("the HUD's weapon icon", () -> ((Image[]) Host.get(GameCanvas.class, "skillImages"))[2] != null);
    }

    @Test
    @Order(3)
    void bombCrateFlashesAndTakes100HitPointsFromEveryUnitOnScreen() {
        Sprite2 player = Host.player();
        Sprite2 bomb = Host.unit(14);
        // The player is placed 42 pixels to the right of the type-14 bomb crate before key -3.
        player.posX = bomb.posX + 42;
        player.posY = bomb.posY;
        Host.key(-3);
        Host.waitFor("the flash", () -> (Boolean) Host.get(GameCanvas.class, "explosionActive"));
        // Key -6 opens the pause menu (state 11, as the pause-menu test shows), and the snapshot
        // of hit points is taken after that; -7 returns to play at the end.
        Host.key(-6);
        Map<Sprite2, Integer> hitPoints = new HashMap<>();
        for (Object unit : Host.units()) {
            hitPoints.put((Sprite2) unit, ((Sprite2) unit).hitPoints);
        }
        Host.waitFor("the flash to end", () -> !(Boolean) Host.get(GameCanvas.class, "explosionActive"));
        hitPoints.forEach((unit, before) -> {
            // Each unit other than the player loses exactly 100 if isOnScreen holds for it when
            // checked after the flash, and 0 otherwise. The message names the type and position of
            // a failing unit.
            int loss = unit != player && onScreen(unit) ? 100 : 0;
            assertEquals(before - loss, unit.hitPoints, "type " + unit.type + " at " + unit.posX + "," + unit.posY);
        });
        Host.key(-7);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    @Order(4)
    void interruptionStopsTheMusicAndPausesTheGameUntilAKey() {
        assertEquals(1, GameCanvas.soundOn);
        assertEquals(Player.STARTED, musicState());
        // Showing another Displayable hides the canvas, which must open the pause menu and stop
        // the music. Showing the canvas again and pressing -2 restores both.
        iApp.display.setCurrent(new Form("call"));
        Host.waitFor("the pause menu", () -> GameCanvas.gameState == 11);
        assertEquals(0, GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, musicState());
        iApp.display.setCurrent(game);
        Host.waitFor("the canvas again", () -> iApp.display.getCurrent() == game);
        Host.key(-2);
        assertEquals(1, GameCanvas.soundOn);
        assertEquals(Player.STARTED, musicState());
        Host.key(-7);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    @Order(5)
    void pauseMenuAndMissionTextAndTheWayBackToTheTitle() {
        // In the pause menu, -2 then -5 turns sound off; a second -2 then -5 opens the text screen
        // (state 3), which -7 closes back to the menu.
        Host.key(-6);
        assertEquals(11, GameCanvas.gameState);
        Host.key(-2);
        Host.key(-5);
        assertEquals(0, GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, musicState());
        Host.key(-2);
        Host.key(-5);
        assertEquals(3, GameCanvas.gameState);
        Host.key(-7);
        assertEquals(11, GameCanvas.gameState);
        Host.key(-5);
        assertEquals(6, GameCanvas.gameState);

        // From play, -7 opens the mission text (state 12), whose joined lines start with a fixed
        // heading, and -7 closes it again.
        Host.key(-7);
        assertEquals(12, GameCanvas.gameState);
        assertTrue(String.join("", (String[]) Host.get(GameCanvas.class, "textLines")).startsWith("\u4efb\u52a1\u4e00"));
        Host.key(-7);
        assertEquals(6, GameCanvas.gameState);

        // Two routes follow. -6, -1, -5 reaches the exit question (state 9), and -7 returns to the
        // pause menu. Then -1, -5, -6 leads back to the title (state 2).
        Host.key(-6);
        Host.key(-1);
        Host.key(-5);
        assertEquals(9, GameCanvas.gameState);
        Host.key(-7);
        assertEquals(11, GameCanvas.gameState);
        Host.key(-1);
        Host.key(-5);
        Host.key(-6);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    @Order(6)
    void hitPointsBelowZeroFailTheMissionAndReturnToTheTitle() {
        // The previous test ended on the title, so this one waits until the title takes keys and
        // then starts mission 1 again.
        Host.waitForTitleKeys();
        Host.startMission();
        Sprite2 player = Host.player();
        Sprite2 soldier = Host.unit(2);
        soldier.posX = player.posX - 72;
        soldier.posY = player.posY;
        // With 1 hit point left, the soldier's first shot ends the mission (state 13), and the
        // game then returns to the title by itself.
        player.hitPoints = 1;
        Host.waitFor("mission failed", () -> GameCanvas.gameState == 13);
        Host.waitFor("the title", () -> GameCanvas.gameState == 2);
    }
}
