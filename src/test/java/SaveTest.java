/*
 * Checks saving to and loading from the vault's three slots, and what happens when the game is
 * hidden and shown again. The save test writes slot 1 with keys, changes the live game, loads it
 * back through the menu, then flushes the store and reads it in a new Battle. The pause test hides
 * the board mid-race and checks the race stands still until it is resumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 15 and 16: the vault and Load Game, and the interruption of the game.
 */
public class SaveTest {

    @Test
    public void theVaultSavesASlotThatLoadGameRestores() {
        Game g = new Game().newGame();
        Unit horse = Game.horse("Jade Moon", 2, 77);
        horse.morale = 40;
        horse.races = 12;
        horse.wins = 5;
        horse.bonus = 1;
        horse.variant = 3;
        horse.turfAndDirt = true;
        g.battle.stable = new Unit[]{horse};
        g.battle.wealth = 123456;
        g.battle.day = 4;
        g.place(3);
        assertEquals(4, g.game.currentState);
        assertArrayEquals(new String[]{"-", "-", "-"}, g.battle.slotNames);
        // DOWN picks slot 1; FIRE asks to confirm (state 5) and FIRE saves.
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(5, g.game.currentState);
        g.key(Game.FIRE);
        assertEquals("Game saved", 23, g.game.currentState);
        // A slot is named by the day plus one: day 4 shows as DAY 5.
        assertEquals("DAY 5", g.battle.slotNames[1]);
        g.key(Game.FIRE);
        g.key(Game.RIGHT_SOFT);
        assertEquals(0, g.game.currentState);

        // Wealth and stable are changed so the load can be seen to restore them.
        g.battle.wealth = 5;
        g.battle.stable = new Unit[0];
        g.key(Game.RIGHT_SOFT);
        // Menu row 2 opens the load list (screen 13); the first FIRE lands on an empty slot, UP
        // then reaches slot 1.
        g.menuRow(2);
        assertEquals(13, g.screen());
        g.key(Game.FIRE);
        assertEquals("an empty slot loads nothing", 13, g.screen());
        g.key(Game.UP);
        g.key(Game.FIRE);
        assertEquals(11, g.screen());
        assertEquals(0, g.game.currentState);
        assertEquals(123456, g.battle.wealth);
        assertEquals(4, g.battle.day);
        Unit loaded = g.battle.stable[0];
        assertEquals("Jade Moon", loaded.label);
        assertEquals(2, loaded.rating);
        // Power and luck both read 77, the value Game.horse was given.
        assertEquals(77, loaded.power);
        assertEquals(77, loaded.luck);
        assertEquals(40, loaded.morale);
        assertEquals(12, loaded.races);
        assertEquals(5, loaded.wins);
        assertEquals(1, loaded.bonus);
        assertEquals(3, loaded.variant);
        assertTrue(loaded.turfAndDirt);

        g.battle.day = 9;
        g.place(3);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertEquals("a slot written twice keeps the last game", "DAY 10", g.battle.slotNames[1]);
        // flush writes the slots out so a new Battle can read them back.
        Battle.flush();
        Battle next = new Battle();
        assertArrayEquals("the store is read back", new String[]{"-", "DAY 10", "-"}, next.slotNames);
        next.loadGame(1);
        assertEquals(9, next.day);
        next.loadGame(0);
        assertEquals("an empty slot changes nothing", 9, next.day);
    }

    @Test
    public void aHiddenGameOpensItsPauseScreenAndResumesFromIt() {
        Game g = new Game().newGame();
        g.place(1);
        g.raceSlot(2);
        g.tick(50);
        // The leader's distance is noted before hiding, to check the race stands still.
        int lead = g.game.units[g.game.battleView.slotOrder[0]].distanceRun;
        g.dice.board.hideNotify();
        assertEquals(5, g.screen());
        g.tick(10);
        assertEquals("the race waits", lead, g.game.units[g.game.battleView.slotOrder[0]].distanceRun);
        // Showing the board again keeps the pause screen; only RIGHT_SOFT resumes.
        g.dice.board.showNotify();
        assertEquals(5, g.screen());
        g.key(Game.RIGHT_SOFT);
        assertEquals(11, g.screen());
        assertEquals(16, g.game.currentState);
        g.tick(5);
        assertTrue(g.game.units[g.game.battleView.slotOrder[0]].distanceRun > lead);

        // Hidden and shown from the menu, the game comes back to the menu, not to a pause screen.
        Game menu = new Game().toMenu();
        menu.dice.board.hideNotify();
        menu.dice.board.showNotify();
        assertEquals(3, menu.screen());
    }
}
