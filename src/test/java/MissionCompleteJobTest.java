import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// Job 7: a goal tile (missions 1, 3, 4) or the boss's death (missions 2, 5) completes a mission; the next
// one loads, and after mission 5 the game returns to the title.
class MissionCompleteJobTest {
    @Test
    void everyMissionCompletesIntoTheNextAndTheLastIntoTheTitle() {
        GameCanvas game = Host.startToTitle(-6);
        Host.startMission();
        for (int mission = 0; mission < 5; mission++) {
            assertEquals(mission, Host.get(game, "missionIndex"));
            Sprite2 player = Host.player();
            // Missions at index 1 and 4 end with a boss, types 4 and 5. One hit point lets the
            // next shot kill it.
            if (mission == 1 || mission == 4) {
                Host.unit(mission == 1 ? 4 : 5).hitPoints = 1;
                Host.key(-5);
            } else {
                Host.key(-1);
                Host.waitFor("the foot box facing up", () -> player.srcHitY == 25);
                // Two pixels into the first goal tile's column, after facing up so that the foot
                // box sits at y + 25.
                player.posX = ((int[]) Host.get(game, "goalX"))[0] * 36 + 2;
                player.posY = ((int[]) Host.get(game, "goalY"))[0] * 36;
                Host.key(-1);
            }
            Host.waitFor("mission complete", () -> GameCanvas.gameState == 7);
            int next = mission + 1;
            Host.waitFor("the next mission or the title", () -> next < 5 ? GameCanvas.gameState == 6 && (Integer) Host.get(game, "missionIndex") == next : GameCanvas.gameState == 2);
        }
    }
}
