/*
 * Follows startFriendlyMatch's menu path and checks the match it sets up: the chosen teams, the
 * friendly flag and easy difficulty, each player in its own half, and the human side serving first
 * with its server on its mark.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendlySetupTest extends GameHarness {
    @Test
    public void menusLeadToAMatchWithTheHumanServerWaiting() throws Exception {
        startFriendlyMatch();
        assertEquals("your team", 1, Bracket.scratchA);
        assertNotEquals("the computer's team differs", Bracket.scratchA, Bracket.scratchB);
        assertTrue("a friendly match", Bracket.friendlyMatch);
        assertEquals("easy", 1, canvas.levelIndex);

        for (int team = 0; team < 2; team++) {
            for (int area = 0; area < 2; area++) {
                Racer racer = canvas.manager.cells[team][area];
                // Positions are fixed point with 8 fraction bits, so the shift gives whole units.
                // Team 0 must lie at 512 or above it on screen, and team 1 at 511 or below it.
                int y = racer.posY >> 8;
                assertTrue("player in its half", team == 0 ? y <= 512 : y >= 511);
            }
        }
        // Team 1 is the human side, which is why server() reads cells[1].
        assertEquals("the human side serves first", 1, canvas.manager.servingTeam);
        Racer server = waitServer();
        // Once its state is 2, the server stands exactly on its target in whole units.
        assertEquals(server.target_x, server.posX >> 8);
        assertEquals(server.target_y, server.posY >> 8);
    }
}
