/*
 * Drives whole race days through the Game harness: each test starts a new game, enters the
 * racecourse with place(1), then steps the game with key presses, race-slot picks and ticks. After
 * each step it checks game.currentState, the town's wagers, odds and cards, and the Battle's
 * wealth and lineup. lineup keeps five bytes per race and lineupNames four entries per race, which
 * assertPlaces and payout index by race number. BattleScreen.phase and Battle.finished are static,
 * so their values outlive a single Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 8 to 14: the racecourse, races and race days.
 */
public class RaceTest {

    /**
     * Lanes of the first three of a race: three different lanes of five.
     */
    private static void assertPlaces(Battle battle, int race) {
        // Each race owns a block of five bytes in lineup, so race 1 reads indices 5 to 9; only the
        // first three, the placed lanes, are checked here.
        byte[] l = battle.lineup;
        for (int i = 0; i < 3; i++) {
            assertTrue(l[race * 5 + i] >= 0 && l[race * 5 + i] < 5);
            // lineupNames steps by four per race, not five, so race 1's names start at index 4.
            assertTrue(battle.lineupNames[race * 4 + i].length() > 0);
        }
        // The three lanes must differ pairwise; lanes 2, 4, 0 pass, while 2, 2, 0 fails.
        assertTrue(l[race * 5] != l[race * 5 + 1] && l[race * 5] != l[race * 5 + 2] && l[race * 5 + 1] != l[race * 5 + 2]);
    }

    /**
     * A stake of 100 on every cell of the odds grid.
     */
    private static void stakeEverywhere(Game g) {
        // The grid has 25 cells, five rows of five: cell winner*5+second, with the diagonal cell
        // standing for a win alone.
        for (int i = 0; i < 25; i++) {
            g.town.wagers[i] = 100;
        }
        // Writing wagers directly skips the betting screen, so the 25 stakes of 100 are taken from
        // wealth by hand.
        g.battle.wealth -= 2500;
    }

    /**
     * What the stakes of stakeEverywhere win in a race: the winner alone and the winner with the
     * second.
     */
    private static int payout(int[] odds, Battle battle, int race) {
        // winner*6 equals winner*5+winner, the diagonal cell that bets on the winner alone.
        int winner = battle.lineup[race * 5];
        // Odds are held in tenths and each term is divided on its own: a stake of 100 at odds 35
        // returns 100*35/10 = 350; the second term is the pair cell of winner then runner-up, and
        // every other cell loses.
        return 100 * odds[winner * 6] / 10 + 100 * odds[winner * 5 + battle.lineup[race * 5 + 1]] / 10;
    }

    @Test
    public void spectatorReadsTheCardsAndPlacesAndCancelsStakes() {
        Game g = new Game().newGame();
        g.place(1);
        assertEquals(9, g.game.currentState);
        assertEquals("the day's first race shows its prompt", 4, g.town.mode);
        // Slot 0 opens the race cards; six DOWN presses are more than the scroll needs, and it
        // must rest at 3.
        g.raceSlot(0);
        assertEquals(15, g.game.currentState);
        for (int i = 0; i < 6; i++) {
            g.key(Game.DOWN);
        }
        assertEquals("two of five cards show", 3, g.town.textScroll);
        g.key('0');
        assertEquals(9, g.game.currentState);

        // Slot 1 opens the odds grid at cell 0; the moves below trace the wrapping: LEFT 0 to 4,
        // UP 4 to 24, RIGHT 24 to 20, DOWN 20 to 0.
        g.raceSlot(1);
        assertEquals(12, g.game.currentState);
        g.key(Game.LEFT);
        assertEquals("left wraps within the row", 4, g.town.selected);
        g.key(Game.UP);
        assertEquals("up wraps over the grid", 24, g.town.selected);
        g.key(Game.RIGHT);
        assertEquals(20, g.town.selected);
        g.key(Game.DOWN);
        assertEquals(0, g.town.selected);

        // FIRE on a cell opens the stake editor for that cell; the key run below edits its digits
        // to a stake of 2,500.
        g.key(Game.FIRE);
        assertEquals(13, g.game.currentState);
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        for (int i = 0; i < 5; i++) {
            g.key(Game.UP);
        }
        g.key(Game.LEFT);
        g.key(Game.UP);
        g.key(Game.UP);
        g.key(Game.FIRE);
        assertEquals(12, g.game.currentState);
        // Confirming takes the stake from wealth at once: 50,000 - 2,500 = 47,500.
        assertEquals(2500, g.town.wagers[0]);
        assertEquals(47500, g.battle.wealth);

        // On cell 1 the digits are pushed past what wealth allows, and the editor clamps the stake
        // to the 47,500 left.
        g.key(Game.RIGHT);
        g.key(Game.FIRE);
        g.key(Game.LEFT);
        g.key(Game.DOWN);
        // bets holds the stake's digits units first, so the sum rebuilds the number: digits 0, 0,
        // 5, 7, 4 give 47,500.
        assertEquals("a stake is capped at wealth", 47500,
                g.town.bets[0] + 10 * g.town.bets[1] + 100 * g.town.bets[2] + 1000 * g.town.bets[3] + 10000 * g.town.bets[4]);
        g.key(Game.FIRE);
        assertEquals(47500, g.town.wagers[1]);
        assertEquals(0, g.battle.wealth);

        // FIRE on cell 0, which already holds a stake, asks to cancel it (state 14), and FIRE
        // confirms.
        g.key(Game.LEFT);
        g.key(Game.FIRE);
        assertEquals(14, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(12, g.game.currentState);
        // The refund goes back to a wealth that the second stake had brought to 0.
        assertEquals(0, g.town.wagers[0]);
        assertEquals("cancelling refunds the stake", 2500, g.battle.wealth);
    }

    @Test
    public void watchedRaceRunsToTheFinishPaysAndTheDayGoesOn() {
        Game g = new Game().newGame();
        g.place(1);
        // Stakes on all 25 cells make sure some cell pays whichever lanes place.
        stakeEverywhere(g);
        // The odds are copied now so the payout can be checked against the grid as it stood when
        // the stakes were set.
        int[] odds = (int[]) g.town.odds.clone();
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        // FIRE is pressed on the board and held, not sent with key, so the loading frame is drawn
        // before the release moves the game on.
        g.dice.board.keyPressed(Game.FIRE);
        g.tick(1);
        int[] rgb = new int[1];
        // One pixel at (1,1) of the back buffer tells the loading frame apart.
        g.dice.board.buffer.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals("LOADING... is shown first", 0x000100, rgb[0] & 0xffffff);
        // The new state waits in pendingState until the key is released.
        assertEquals(16, g.game.pendingState);
        g.dice.board.keyReleased(Game.FIRE);
        g.tick(1);
        assertEquals(16, g.game.currentState);
        g.tick(60);
        assertTrue("the race starts", BattleScreen.phase >= 1);
        assertTrue(g.runRace(3000));
        assertPlaces(g.battle, 0);
        assertEquals("the card shows this race", 0, g.town.selected);
        // 47,500 is 50,000 less 25 stakes of 100; the two winning cells are added to it.
        assertEquals(47500 + payout(odds, g.battle, 0), g.battle.wealth);

        // After a race '5' goes to state 22, a second '5' back to the racecourse with raceIndex
        // moved on to 1.
        g.key('5');
        assertEquals(22, g.game.currentState);
        g.key('5');
        assertEquals(9, g.game.currentState);
        assertEquals(1, g.game.raceIndex);
        g.raceSlot(2);
        assertTrue(g.runRace(3000));
        assertEquals("the card follows the race", 1, g.town.selected);
        assertPlaces(g.battle, 1);

        g.key('5');
        // Slot 3 settles the rest of the day, and '5' then reaches the day's end, state 18.
        g.raceSlot(3);
        g.key('5');
        assertEquals(18, g.game.currentState);
        // A horse whose morale has fallen to 20 is put in the stable to check the rest given at
        // the turn of the day.
        Unit tired = Game.horse("Night Owl", 0, 80);
        tired.morale = 20;
        g.battle.stable = new Unit[]{tired};
        g.key('5');
        assertEquals(0, g.game.currentState);
        // A pixel at (100,60) must show the town's colour once the day is over.
        g.dice.board.buffer.getRGB(rgb, 0, 1, 100, 60, 1, 1);
        assertEquals("the town is drawn over the whole screen", 0x73ABA8, rgb[0] & 0xffffff);
        assertEquals(1, g.battle.day);
        // 20 + 80 * 3 / 5 = 68, with 80 the value passed to Game.horse.
        assertEquals("morale regains three fifths of vitality", 68, tired.morale);
    }

    @Test
    public void skippingSimulatesAndPaysTheRestOfTheDay() {
        Game g = new Game().newGame();
        g.place(1);
        stakeEverywhere(g);
        int[] odds = (int[]) g.town.odds.clone();
        // Slot 3 before any race is watched settles all five races at once and lands on the
        // results, state 17.
        g.raceSlot(3);
        assertEquals(17, g.game.currentState);
        for (int race = 0; race < 5; race++) {
            assertPlaces(g.battle, race);
            // The fourth byte of each block stays -1 since no player horse ran.
            assertEquals(-1, g.battle.lineup[race * 5 + 3]);
        }
        // raceIndex stands at 4, the last race, while the card still shows race 0.
        assertEquals(4, g.game.raceIndex);
        assertEquals(0, g.town.selected);
        // Only race 0 pays: the other four results add nothing to wealth.
        assertEquals("only the current race is paid", 47500 + payout(odds, g.battle, 0), g.battle.wealth);
        g.key('5');
        g.key('5');
        assertEquals(18, g.game.currentState);
    }

    /**
     * With a horse that can run, the racecourse opens on the entry prompt (11), FIRE moves to the
     * horse picker (10) and FIRE enters the horse and returns to 9.
     */
    private static Game entered(Unit horse) {
        Game g = new Game().newGame();
        g.battle.stable = new Unit[]{horse};
        g.place(1);
        assertEquals(11, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(10, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(9, g.game.currentState);
        return g;
    }

    @Test
    public void anEnteredHorseRunsSpursEarnsItsPrizeAndTires() {
        Unit horse = Game.horse("Gold Rush", 0, 70);
        Game g = entered(horse);
        // pick is the lane the entered horse was given, and game.units holds that very Unit at
        // that lane.
        byte lane = g.battle.pick;
        assertTrue(lane >= 0 && lane < 4);
        assertTrue(g.game.horseEntered);
        assertSame(horse, g.game.units[lane]);
        assertFalse("it runs once a day", horse.canRaceToday);

        g.raceSlot(2);
        g.tick(40);
        byte morale = horse.morale;
        // '5' in a race spurs the player's horse: it costs 2 morale and sets a spur timer of 10.
        g.press('5');
        assertEquals("the spur costs 2 morale", morale - 2, horse.morale);
        assertEquals(10, horse.spurTimer);
        int wealth = g.battle.wealth;
        assertTrue(g.runRace(3000));
        // The prize factor, in tenths, follows the place: 10 first, 3 second, 1 third, otherwise
        // 0.
        int factor = g.battle.lineup[0] == lane ? 10 : g.battle.lineup[1] == lane ? 3 : g.battle.lineup[2] == lane ? 1 : 0;
        // A second place earns 20000 * 2 * 3 / 10 = 12,000.
        assertEquals(20000 * 2 * factor / 10, g.battle.wealth - wealth);
        assertEquals(1, horse.races);
        assertEquals(factor == 10 ? 1 : 0, horse.wins);
        assertTrue(horse.morale < morale);
        if (factor == 0) {
            assertEquals("the fourth row shows the player's horse", lane, g.battle.lineup[4]);
        }
        // A placed horse adds one more result screen, so '5' is pressed once more.
        g.key('5');
        if (factor != 0) {
            g.key('5');
        }
        assertEquals("no horse left for today: no prompt", 9, g.game.currentState);
        assertFalse(g.game.horseEntered);
    }

    @Test
    public void inRaceKeysPauseLeaveResumeExplainAndFinish() {
        Game g = new Game().newGame();
        g.place(1);
        g.raceSlot(2);
        // RIGHT_SOFT pauses (screen 5); a second RIGHT_SOFT returns to the race (screen 11).
        g.tick(50);
        g.key(Game.RIGHT_SOFT);
        assertEquals(5, g.screen());
        g.key(Game.RIGHT_SOFT);
        assertEquals(11, g.screen());
        assertEquals(16, g.game.currentState);
        // LEFT_SOFT opens the menu (screen 3) with Resume at row 0, which menuRow(0) picks.
        g.key(Game.LEFT_SOFT);
        assertEquals(3, g.screen());
        assertEquals("Resume is offered", 0, g.dice.menu.minIndex);
        g.menuRow(0);
        assertEquals(11, g.screen());
        assertEquals(16, g.game.currentState);
        // '#' opens screen 7, and RIGHT_SOFT leaves it with the race still running.
        g.key('#');
        assertEquals(7, g.screen());
        g.key(Game.RIGHT_SOFT);
        assertEquals(16, g.game.currentState);
        // slotOrder[0] is the lane in the lead; its distanceRun must grow over five ticks.
        int lead = g.game.units[g.game.battleView.slotOrder[0]].distanceRun;
        g.tick(5);
        assertTrue("the race went on", g.game.units[g.game.battleView.slotOrder[0]].distanceRun > lead);
        g.key('0');
        assertEquals("0 finishes the race at once", 17, g.game.currentState);
        assertPlaces(g.battle, 0);

        g.key('5');
        g.raceSlot(2);
        Unit[] units = g.game.units;
        BattleScreen view = g.game.battleView;
        // Ticks on until the leader passes trackLengths[track] * 6 - 7200, less than 7,200 from
        // the end; the 3000 bound stops the loop if the race ends first.
        for (int i = 0; i < 3000 && g.game.currentState == 16
                && units[view.slotOrder[0]].distanceRun <= Battle.trackLengths[g.battle.track] * 6 - 7200; i++) {
            g.tick(1);
        }
        // At that distance '0' must leave the race running.
        g.press('0');
        g.tick(1);
        assertEquals("close to the finish 0 does nothing", 16, g.game.currentState);
        assertTrue(g.runRace(3000));
    }

    @Test
    public void everyTwentiethDayOpensWithABonusRace() {
        Unit horse = Game.horse("Storm King", 0, 100);
        Game g = new Game().newGame();
        g.battle.stable = new Unit[]{horse};
        // Days count from 0, so day 19 is the twentieth day and the racecourse opens with a bonus
        // race.
        g.battle.day = 19;
        g.place(1);
        assertTrue(g.game.bonusRace);
        int bonus = Battle.conditionBonus[g.battle.conditionIndex];
        // The race's condition text is wrapped to 156 as the town does, and its first line must
        // head the page.
        String[] condition = g.town.textFont.wrap(Battle.conditionNames[g.battle.conditionIndex].toCharArray(), 156);
        assertEquals(condition[0], g.town.pageLines[0]);
        // Two FIREs get through the prompt and the picker to enter the only horse.
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.raceSlot(3);
        assertEquals("a far stronger horse wins", g.battle.pick, g.battle.lineup[0]);
        g.key('5');
        // A bonus race win goes to the win screen, state 21, and counts a bonus win on the horse.
        assertEquals(21, g.game.currentState);
        assertEquals("the win screen names the race's condition", condition[0], g.town.pageLines[0]);
        assertEquals(1, horse.bonus);
        g.key('5');
        assertEquals(22, g.game.currentState);
        // The bonus text is gradePrizes[0] times the condition's bonus times 10 / 5, with a comma
        // before the last three digits.
        int prize = Battle.gradePrizes[0] * bonus * 10 / 5;
        assertEquals(prize / 1000 + "," + (prize % 1000 == 0 ? "000" : "" + prize % 1000), g.town.bonusText);
    }

    @Test
    public void theChampionshipRollsTheCreditsAndIsKept() {
        Unit horse = Game.horse("Brave Heart", 4, 100);
        // Stronger than any grade A rival can roll, so that it wins its third bonus race.
        horse.power = horse.defense = 127;
        // Two bonus wins already, so the win here is the third.
        horse.bonus = 2;
        Game g = new Game().newGame();
        g.battle.stable = new Unit[]{horse};
        g.battle.day = 19;
        g.place(1);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.raceSlot(3);
        g.key('5');
        g.key('5');
        // State 19 rolls the credits, and the championship sets both battle.warned and
        // Battle.finished.
        assertEquals(19, g.game.currentState);
        assertTrue(g.battle.warned);
        assertTrue(Battle.finished);
        // After 300 ticks the credits still run over a race; 400 more end them at state 22.
        g.tick(300);
        assertEquals("the credits run over a race", 19, g.game.currentState);
        assertTrue(g.game.units[0].distanceRun > 0);
        g.tick(400);
        assertEquals(22, g.game.currentState);

        // flush writes the store out, finished is cleared by hand, and a new Battle must read it
        // back as true.
        Battle.flush();
        Battle.finished = false;
        new Battle();
        assertTrue("the championship is kept", Battle.finished);
    }

    @Test
    public void noMoneyAndNoHorseEndTheGame() {
        Game g = new Game().newGame();
        // In the vault with no wealth and no horse, RIGHT_SOFT and two ticks reach game over,
        // state 24.
        g.place(3);
        g.battle.wealth = 0;
        g.key(Game.RIGHT_SOFT);
        g.tick(2);
        assertEquals(24, g.game.currentState);
        g.key('5');
        assertEquals(3, g.screen());
        // After game over the menu starts at row 1, so Resume is not offered.
        assertEquals("no Resume after game over", 1, g.dice.menu.minIndex);
    }
}
