/*
 * Checks movement, shot and goal rules directly on mission 1's map, with sound refused at the
 * splash. The game is held in the pause menu (state 11) so that the loop moves nothing while the
 * tests set positions and call canMove, checkHits and steerPlayer themselves. The tests run in
 * order on one host start: the second one loses the mission, and the third one starts and pauses
 * it again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// canMove, Sprite.checkHits and the goal-tile check of steerPlayer on mission 1's map, with the
// game held in the pause menu so that nothing moves meanwhile.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissionRulesTest {
    static GameCanvas game;

    @BeforeAll
    static void startMissionPaused() {
        // Runs once for the class. Key -7 refuses sound, so no music plays.
        game = Host.startToTitle(-7);
        startPaused();
    }

    static void startPaused() {
        Host.startMission();
        // Key -6 pauses at once. setAnimState(1) then turns the player so its foot box reaches
        // srcHitY 25, the y that spr.spr gives the player's foot box.
        Host.key(-6);
        assertEquals(11, GameCanvas.gameState);
        Host.player().setAnimState(1);
        Host.waitFor("the foot box facing up", () -> Host.player().srcHitY == 25);
    }

    /**
     * Builds a one-frame shot 2 pixels inside the target's corner, with the given team byte, and
     * runs checkHits on that target alone.
     */
    static void shoot(int team, Sprite2 target) {
        new Sprite(5, Host.player().frameSets[0][0], new int[] {10}, new int[] {target.posX + 2}, new int[] {target.posY + 2}, 1,
                new int[] {0}, new int[] {0}, (byte) team).checkHits(target);
    }

    @Test
    @Order(1)
    void canMoveStopsAtTheMapEdgeAndAtAnotherUnitAndTakesAPickupsWeapon() {
        Sprite2 player = Host.player();
        player.posX = 100;
        player.posY = 0;
        // At posY 0 on the top edge, the move is refused and collidedOwner stays -1, since no unit
        // was hit.
        assertFalse(game.canMove(player));
        assertEquals(-1, Host.get(game, "collidedOwner"));

        Sprite2 crate = Host.unit(8);
        player.posX = crate.posX;
        player.posY = crate.posY + 10;
        // Overlapping the crate refuses the move and records the crate's id as collidedOwner.
        assertFalse(game.canMove(player));
        assertEquals(crate.id, Host.get(game, "collidedOwner"));

        // The pickup is spawned one tile right of the crate's tile. Standing at the -4, -19 offset
        // from it allows the move, sets player.state to 1 for type 11 and removes the pickup.
        Sprite2 pickup = game.spawnUnit(11, 1, crate.posX / 36 + 1, crate.posY / 36);
        player.posX = pickup.posX - 4;
        player.posY = pickup.posY - 19;
        assertTrue(game.canMove(player));
        assertEquals(1, player.state);
        assertFalse(Host.units().contains(pickup));
    }

    @Test
    @Order(2)
    void shotsHurtOnlyTheOtherSideAndNeverPickupsAndThePlayersLastHitFailsTheMission() {
        Sprite2 player = Host.player();
        Sprite2 soldier = Host.unit(2);
        Sprite2 crate = Host.unit(8);
        Sprite2 pickup = game.spawnUnit(12, 1, 1, 1);
        // A team-0 shot leaves the soldier at 100 but takes 25 from the player, and a team-1 shot
        // takes 25 from the soldier and the crate (50 to 25). The type-12 pickup keeps its 1 hit
        // point.
        shoot(0, soldier);
        assertEquals(100, soldier.hitPoints);
        int hitPoints = player.hitPoints;
        shoot(0, player);
        assertEquals(hitPoints - 25, player.hitPoints);
        shoot(1, soldier);
        assertEquals(75, soldier.hitPoints);
        shoot(1, crate);
        assertEquals(25, crate.hitPoints);
        shoot(1, pickup);
        assertEquals(1, pickup.hitPoints);

        player.hitPoints = 1;
        // The player's last hit point sets dead and state 13 at once, even while paused.
        shoot(0, player);
        assertEquals(0, player.hitPoints);
        assertTrue(player.dead);
        assertEquals(13, GameCanvas.gameState);
        Host.waitFor("the title", () -> GameCanvas.gameState == 2);
    }

    @Test
    @Order(3)
    void onlyAGoalTileCompletesTheMission() {
        Host.waitForTitleKeys();
        startPaused();
        Sprite2 player = Host.player();
        // On row 0, tile column 5 does not end the mission while column 2 does. steerPlayer(2) is
        // called directly because the paused loop would not call it.
        player.posX = 5 * 36 + 2;
        player.posY = 0;
        Host.call(game, "steerPlayer", 2);
        assertEquals(11, GameCanvas.gameState);
        player.posX = 2 * 36 + 2;
        Host.call(game, "steerPlayer", 2);
        assertEquals(7, GameCanvas.gameState);
    }
}
