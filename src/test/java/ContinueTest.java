/*
 * Plays one tournament across two tests, which run in name order and share the running game and
 * the Bracket state. The first test wins round 0, wipes the team, round and difficulty as a fresh
 * start would, reloads the store and continues from the menus. The second test wins the remaining
 * rounds and walks the champion and bracket screens. recordAWin moves through menu rows with key
 * presses; the level asserts show that it leaves the player one round further on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A tournament continued after the game starts again, then won through screen 13. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameHarness {
    static final int TEAM = 5;

    /**
     * Two DOWNs and FIRE pick the third row of the tournament menu; on screen 13, one DOWN and
     * FIRE pick the second row.
     */
    static void recordAWin() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(13);
        press(DOWN);
        press(FIRE);
    }

    @Test
    public void a_continueAfterARestartKeepsTeamRoundAndDifficulty() throws Exception {
        newTournament(3, TEAM);
        recordAWin();
        waitScreen(12);
        assertEquals(1, Bracket.level);

        // What a new start holds before and after it loads the store (PadelCanvas.initLayout)
        Bracket.playerTeam = 0;
        // These values stand as a new start holds them, so the asserts below pass only if load and
        // the continue path bring back team 5, round 1 and difficulty 3.
        Bracket.level = 0;
        canvas.levelIndex = 1;
        Bracket.load();
        // SOFT_LEFT returns to the main menu, and its second row leads through screen 10 back to
        // the tournament menu on screen 12.
        press(SOFT_LEFT);
        waitScreen(1);
        press(DOWN);
        press(FIRE);
        waitScreen(10);
        press(FIRE);
        waitScreen(12);
        assertEquals("your team", TEAM, Bracket.playerTeam);
        assertEquals("the saved round", 1, Bracket.level);
        assertEquals("the saved difficulty", 3, canvas.levelIndex);
    }

    @Test
    public void b_winningTheFinalShowsTheChampionAndEndsTheTournament() throws Exception {
        // Rounds 1 and 2 return to the tournament menu. The third call wins round 3, the final,
        // which shows screen 15 instead and leaves the level at 4.
        for (int round = 1; round < 3; round++) {
            recordAWin();
            waitScreen(12);
        }
        recordAWin();
        waitScreen(15);
        assertEquals(4, Bracket.level);
        press(FIRE);
        waitScreen(17);
        // From screen 17, LEFT opens the bracket view at the final, whose two rows hold the
        // finalists.
        press(LEFT);
        waitScreen(14);
        assertEquals("the final", 3, Bracket.currentLevel);
        assertEquals(2, canvas.totalRows);
        press(RIGHT);
        waitScreen(17);
        press(FIRE);
        waitScreen(16);
        press(FIRE);
        // Choosing the tournament row again after the final lands on screen 16, not on the
        // tournament menu.
        waitScreen(1);
        press(DOWN);
        press(FIRE);
        waitScreen(10);
        press(FIRE);
        waitScreen(16);
    }
}
