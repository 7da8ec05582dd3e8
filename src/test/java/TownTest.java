/*
 * Checks the town of a new game and its shops, the horse market and the stable, by driving the
 * Game harness with keys and reading the town screen and the Battle. The town has four places: 0
 * stable, 1 racecourse, 2 market and 3 vault, reached with LEFT and RIGHT or with place(index).
 * The market sells horses into battle.stable, and the stable trains and retires the horses held
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 5 to 7: the town of a new game, the horse market and the stable.
 */
public class TownTest {

    @Test
    public void newGameTownHasItsPlacesTextsAndHints() {
        Game g = new Game().newGame();
        assertEquals(11, g.screen());
        assertEquals(0, g.game.currentState);
        assertEquals(50000, g.battle.wealth);
        assertEquals("50,000", g.town.moneyText);
        assertEquals(0, g.battle.day);
        // The cursor starts at place 0, whose hint heads the page.
        assertTrue(g.town.pageLines[0].startsWith("Stable --"));
        g.key(Game.RIGHT);
        assertTrue(g.town.pageLines[0].startsWith("Racecourse --"));
        // Two LEFTs from 1 go to 0 and then wrap to 3.
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        assertEquals("places wrap", 3, g.town.selected);
        assertTrue(g.town.pageLines[0].startsWith("Vault --"));
        g.key(Game.DOWN);
        assertEquals("a text that fits does not scroll", 0, g.town.textScroll);

        // With an empty stable place(0) stays in town and shows a hint instead.
        g.place(0);
        assertEquals("no horse: the stable stays shut", 0, g.game.currentState);
        assertTrue(g.town.pageLines[0].startsWith("You do not have any horses."));
        g.place(2);
        assertEquals(0, g.game.currentState);
        assertTrue(g.town.pageLines[0], g.town.pageLines[0].startsWith("Horse Market will be opened"));
        // Exactly 200,000 is still too little; the market opens only above it.
        g.battle.wealth = 200000;
        g.place(2);
        assertEquals("the market opens above $200,000 only", 0, g.game.currentState);
        g.place(3);
        assertEquals(4, g.game.currentState);
    }

    @Test
    public void marketOffersSixHorsesAndSellsThemWhileWealthAndRoomLast() {
        Game g = new Game().newGame();
        g.battle.wealth = 1000000;
        g.place(2);
        assertEquals(1, g.game.currentState);
        assertEquals(6, g.town.horses.length);
        // bets holds the offer prices here; offer 0 is the starter horse at 200,000 since the
        // stable is empty.
        assertEquals("the starter horse, for an empty stable", 200000, g.town.bets[0]);
        assertEquals(55, g.town.horses[0].power);
        for (int i = 1; i < 6; i++) {
            assertTrue(g.town.bets[i] > 0);
            assertTrue(g.town.horses[i].label.length() > 0);
        }
        // Eight DOWNs stop at the last offer, 5; two offers show at a time, so the page starts at
        // 4.
        for (int i = 0; i < 8; i++) {
            g.key(Game.DOWN);
        }
        assertEquals(5, g.town.selected);
        assertEquals("two offers show at a time", 4, g.town.pageStart);
        g.key(Game.UP);
        assertEquals(4, g.town.selected);
        assertEquals(4, g.town.pageStart);
        // The page scrolls back only once the cursor moves above it.
        g.key(Game.UP);
        assertEquals(3, g.town.pageStart);
        for (int i = 0; i < 8; i++) {
            g.key(Game.UP);
        }
        assertEquals(0, g.town.selected);
        assertEquals(0, g.town.pageStart);

        Unit starter = g.town.horses[0];
        // FIRE asks to confirm (state 2) and FIRE buys: 1,000,000 - 200,000 = 800,000.
        g.key(Game.FIRE);
        assertEquals(2, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(1, g.game.currentState);
        assertEquals(800000, g.battle.wealth);
        assertEquals(1, g.battle.stable.length);
        assertSame(starter, g.battle.stable[0]);

        Unit offer = g.town.horses[0];
        // Wealth equal to the price is refused, as at the market's gate.
        g.battle.wealth = g.town.bets[0];
        g.key(Game.FIRE);
        assertEquals("wealth must be above the price", 1, g.game.currentState);
        g.battle.wealth = 10000000;
        g.key(Game.FIRE);
        g.key('0');
        assertEquals("NO keeps the offers", 1, g.game.currentState);
        assertSame(offer, g.town.horses[0]);
        // Two purchases fill the stable to three; a further FIRE stays in the market.
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertSame(offer, g.battle.stable[1]);
        assertEquals(3, g.battle.stable.length);
        g.key(Game.FIRE);
        assertEquals("three horses fill the stable", 1, g.game.currentState);
        g.key(Game.RIGHT_SOFT);
        assertEquals(0, g.game.currentState);
    }

    private static Game stableOf(Unit[] horses) {
        Game g = new Game().newGame();
        g.battle.stable = horses;
        g.place(0);
        return g;
    }

    @Test
    public void stableTrainsAHorseForItsCostAndGrade() {
        Unit horse = Game.horse("Gold Rush", 0, 55);
        // Morale 11 and two bonus wins are set to check what training keeps and what it clears.
        horse.morale = 11;
        horse.bonus = 2;
        Game g = stableOf(new Unit[]{horse});
        assertEquals(6, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(8, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals(7, g.game.currentState);
        // Five RIGHTs raise power's gain to 5, from 55 toward 60.
        for (int i = 0; i < 5; i++) {
            g.key(Game.RIGHT);
        }
        assertEquals(5, g.town.trainingGains[0]);
        assertEquals("(60 costs 106,000 - 55 costs 73,000) * 1.1", 36300, g.town.stake);
        g.key(Game.LEFT);
        assertEquals(4, g.town.trainingGains[0]);

        g.key(Game.DOWN);
        // RIGHT held for 10 ticks steps once, then once each tick after the fifth, for 6 in all.
        g.dice.board.keyPressed(Game.RIGHT);
        g.tick(10);
        g.dice.board.keyReleased(Game.RIGHT);
        g.tick(2);
        assertEquals("a held key steps once, then every tick after five", 6, g.town.trainingGains[1]);
        g.key(Game.DOWN);
        // Fifty RIGHTs on agility stop at 45, since 55 + 45 = 100.
        for (int i = 0; i < 50; i++) {
            g.key(Game.RIGHT);
        }
        assertEquals("a stat stops at 100", 45, g.town.trainingGains[2]);
        assertEquals("a total of 330 previews grade D", 1, g.town.tier);

        // One short of the cost keeps the screen open and charges nothing.
        g.battle.wealth = g.town.stake - 1;
        g.key(Game.FIRE);
        assertEquals("unpaid training stays open", 7, g.game.currentState);
        g.battle.wealth = g.town.stake + 5;
        g.key(Game.FIRE);
        assertEquals(8, g.game.currentState);
        // Only the cost is taken, leaving the 5 added above.
        assertEquals(5, g.battle.wealth);
        // Gains are added to 55: 55+4 = 59, 55+6 = 61, 55+45 = 100.
        assertEquals(59, horse.power);
        assertEquals(61, horse.defense);
        assertEquals(100, horse.agility);
        assertEquals(1, horse.rating);
        assertEquals("a new grade clears the bonus wins", 0, horse.bonus);
        assertEquals("morale keeps its share of vitality", 11, horse.morale);
    }

    @Test
    public void stableRetiresHorsesUntilNoneIsLeft() {
        Unit first = Game.horse("Red Arrow", 0, 50);
        Unit second = Game.horse("Night Owl", 1, 60);
        Game g = stableOf(new Unit[]{first, second});
        // DOWN picks the second horse; FIRE, RIGHT and FIRE reach the retire prompt, state 20.
        g.key(Game.DOWN);
        assertEquals(1, g.town.selected);
        g.key(Game.FIRE);
        g.key(Game.RIGHT);
        g.key(Game.FIRE);
        assertEquals(20, g.game.currentState);
        g.key('0');
        assertEquals("NO keeps the horse", 8, g.game.currentState);
        // YES retires the second horse and leaves the first.
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertEquals(8, g.game.currentState);
        assertEquals(1, g.battle.stable.length);
        assertSame(first, g.battle.stable[0]);
        // Retiring the last horse takes the game back to town.
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertEquals("the last horse retired returns to town", 0, g.game.currentState);
        assertEquals(0, g.battle.stable.length);
    }
}
