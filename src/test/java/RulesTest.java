/*
 * Checks the rules under race days by calling GameScreen and BattleScreen methods straight, on a
 * game placed at the racecourse, instead of going through keys. It covers the odds grid built from
 * horse scores, payOut of stakes and of the owner's prize, the order simulateRace returns, one
 * step of the finish, and which stable horses may be entered. Several tests write lineup, odds,
 * wagers or units by hand before the call, so each result can be worked out from known numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the race jobs rest on: odds, payout, prize by place, the simulated race and who may
 * enter.
 */
public class RulesTest {

    /**
     * A new game placed at the racecourse, where the odds, units and track of the day are read.
     */
    private static Game course() {
        Game g = new Game().newGame();
        g.place(1);
        return g;
    }

    @Test
    public void oddsFollowTheScoresAndPairCellsCombineTwoHorses() {
        GameScreen t = course().town;
        for (int i = 0; i < 5; i++) {
            // No horse's odds fall below 110.
            assertTrue(t.horseOdds[i] >= 110);
            for (int j = 0; j < 5; j++) {
                if (t.horseScores[i] > t.horseScores[j]) {
                    assertTrue("a stronger horse pays less", t.horseOdds[i] <= t.horseOdds[j]);
                }
            }
        }
        for (int i = 0; i < 25; i++) {
            int row = t.horseOdds[i / 5];
            // Diagonal cells are the row horse's odds over ten; other cells are row*column/1250
            // plus row/10. Rows 200 and 250 give a diagonal of 20 and a pair cell of 200*250/1250
            // + 20 = 60.
            assertEquals(i % 5 == i / 5 ? row / 10 : row * t.horseOdds[i % 5] / 1250 + row / 10, t.odds[i]);
        }
    }

    @Test
    public void theWinnersRowPaysAndThePlaceSetsTheOwnersPrize() {
        Game g = course();
        GameScreen t = g.town;
        // Race 0 places lanes 2, 4, 0, with -1 in the fourth byte.
        System.arraycopy(new byte[]{2, 4, 0, -1, 0}, 0, g.battle.lineup, 0, 5);
        // Cell 12 is lane 2 alone (2*5+2) and cell 14 is 2 then 4; cells 10 and 22 lose.
        t.odds[12] = 35;
        t.odds[14] = 50;
        t.odds[10] = 70;
        t.odds[22] = 99;
        t.wagers[12] = 1000;
        t.wagers[14] = 200;
        t.wagers[10] = 100;
        t.wagers[22] = 100;
        g.battle.wealth = 0;
        t.payOut(0);
        // 1000*35/10 + 200*50/10 = 3,500 + 1,000 = 4,500.
        assertEquals("the winner alone and the winner with the second pay", 4500, g.battle.wealth);
        assertEquals("4,500", t.moneyText);
        assertEquals("0", t.bonusText);
        assertEquals("paid stakes are cleared", 0, t.wagers[12]);

        g.game.horseEntered = true;
        g.game.isBonusRace = false;
        g.battle.conditionIndex = 0;
        byte[] lanes = {2, 4, 0, 1, 3};
        int[] factors = {10, 3, 1, 0, 0};
        for (int place = 0; place < 5; place++) {
            g.battle.pick = lanes[place];
            // With rating 1 the expected prize is 40000 * 2 * factor / 10: 80,000 first, 24,000
            // second, 8,000 third, none below.
            g.game.units[lanes[place]].rating = 1;
            g.battle.wealth = 0;
            t.payOut(0);
            assertEquals(40000 * 2 * factors[place] / 10, g.battle.wealth);
        }
        g.battle.pick = 2;
        g.game.isBonusRace = true;
        g.battle.wealth = 0;
        t.payOut(0);
        // In a bonus race the prize doubles to 160,000 and is paid once, not added to the normal
        // prize.
        assertEquals("a bonus race pays twice the prize", "160,000", t.bonusText);
        assertEquals("and pays it once", 160000, g.battle.wealth);
    }

    @Test
    public void aSimulatedRaceRanksByStrengthAndReportsAPlayerOutsideTheTopThree() {
        Game g = course();
        for (int lane = 0; lane < 5; lane++) {
            // Strength rises with the lane, 50 up to 90, so lanes 4, 3, 2 should take the top
            // three.
            g.game.units[lane] = Game.horse("Lane " + lane, 0, 50 + 10 * lane);
        }
        // Without the player, order[3] stays -1.
        byte[] order = g.town.simulateRace(false, 10);
        assertEquals(4, order[0]);
        assertEquals(3, order[1]);
        assertEquals(2, order[2]);
        assertEquals(-1, order[3]);

        // With lane 0 as the player's picked horse it runs last, so order[3] holds its place index
        // 4 and order[4] its lane.
        g.battle.stable = new Unit[]{g.game.units[0]};
        g.battle.selectedIndex = 0;
        g.battle.pick = 0;
        order = g.town.simulateRace(true, 10);
        assertEquals("fifth place", 4, order[3]);
        assertEquals(0, order[4]);
        // Morale drops by the 10 passed as distance: 50 - 10 = 40.
        assertEquals("the run costs the distance in morale", 40, g.game.units[0].morale);
        g.battle.pick = 2;
        // A pick that places in the top three leaves order[3] at -1.
        assertEquals("third is on the card already", -1, g.town.simulateRace(true, 10)[3]);
    }

    @Test
    public void inTheFinishARunnerBlockedFromBehindStepsAsideItself() {
        Game g = course();
        BattleScreen race = g.game.battleView;
        race.reset();
        // Lane 4 leads and lane 0 trails, so the finish takes the lanes in reverse order; lane 1
        // runs into lane 0's box just ahead and below it, while the other lanes are clear.
        int[] progress = {0, 6, 600, 1200, 1800};
        int[] reach = {20, 28, 50, 50, 50};
        for (int i = 0; i < 5; i++) {
            Unit u = g.game.units[i];
            u.distanceRun = progress[i];
            u.reach = (short) reach[i];
            u.pace = 0;
            u.luck = 100;
        }
        // Phase 5 is the finish step, run once by update.
        BattleScreen.phase = 5;
        race.update();
        // Lane 1's reach moves from 28 to 30 to get round lane 0.
        assertEquals("the blocked runner moves out", 30, g.game.units[1].reach);
        assertEquals("the leader keeps its lane", 50, g.game.units[4].reach);
        assertEquals(50, g.game.units[3].reach);
    }

    @Test
    public void onlyHorsesOfAGradeForTheTrackThatHaveNotRunTodayMayEnter() {
        Game g = new Game().newGame();
        Unit ran = Game.horse("Wild Card", 3, 80);
        ran.canRaceToday = false;
        g.battle.stable = new Unit[]{Game.horse("Sea Breeze", 0, 50), Game.horse("Iron Duke", 1, 60), ran};
        g.battle.day = 60;
        g.place(1);
        // With no horse for the track the prompt is skipped, and the race screen rolls it anew.
        int track = g.battle.track;
        // canSelect allows grade 0 only on track 0, grade 1 on tracks 0 and 1, and never a horse
        // that has run today.
        assertEquals(track == 0, g.town.canSelect[0]);
        assertEquals(track < 2, g.town.canSelect[1]);
        assertFalse(g.town.canSelect[2]);
        if (g.game.currentState == 9) {
            return;
        }
        assertEquals(11, g.game.currentState);
        // Two DOWNs reach the horse that ran, and FIRE leaves the picker open.
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals("a horse that ran today cannot be picked", 10, g.game.currentState);
    }
}
