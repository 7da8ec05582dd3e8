/*
 * Drives the front end through the headless Game harness by pressing keys and ticking the canvas
 * by hand, then checks the screen number Dice reports along with state read from HorseMenu, Battle
 * and AudioManager. Each test builds a fresh Game, and most skip ahead with toMenu, which answers
 * the sound prompt with No. The screens seen are 0 the sound prompt, 14 loading, 1 splash, 2
 * intro, 3 main menu and 11 the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 4: the start, the main menu, the settings, the instructions and About.
 */
public class FrontEndTest {

    /**
     * Reads the image's top-left pixel with its alpha byte masked off, so colours from different
     * ticks compare directly.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void soundPromptLoadingSplashAndIntroLeadToTheMenu() {
        Game g = new Game();
        assertEquals(0, g.screen());
        g.press(Game.LEFT_SOFT);
        assertTrue(AudioManager.isEnabled());
        assertEquals(14, g.screen());
        g.tick(1);
        assertTrue("LOADING... is drawn before the images are built", g.battle.loading);
        g.tick(2);
        assertEquals(1, g.screen());
        int faded = pixel(g.dice.images.images[0]);
        g.tick(9);
        int clear = pixel(g.dice.images.images[0]);
        // The low byte is blue, so a fade from white starts with a higher blue value than the
        // settled splash.
        assertTrue("the splash fades in from white", faded != clear && (faded & 0xff) > (clear & 0xff));
        g.tick(12);
        assertEquals(2, g.screen());
        g.key('7');
        assertEquals(3, g.screen());

        Game silent = new Game();
        silent.press(Game.RIGHT_SOFT);
        assertFalse(AudioManager.isEnabled());
        assertEquals(14, silent.screen());
    }

    @Test
    public void menuRowsOpenTheirScreensAndResumeAppearsOnlyForALeftGame() {
        Game g = new Game().toMenu();
        assertEquals(3, g.screen());
        assertEquals("no Resume without a game", 1, g.dice.menu.minIndex);
        // With Resume hidden, UP must not move the selection above minIndex 1.
        g.key(Game.UP);
        assertEquals(1, ((Integer) Game.field(g.dice.menu, "selected")).intValue());
        // Maps each menu row to the screen it opens; the loop checks rows 2 to 5, and RIGHT_SOFT
        // returns each one to menu 3.
        int[] opens = {0, 11, 13, 4, 8, 9};
        for (int row = 2; row <= 5; row++) {
            g.menuRow(row);
            assertEquals(opens[row], g.screen());
            g.key(Game.RIGHT_SOFT);
            assertEquals(3, g.screen());
        }
        g.key(Game.FIRE);
        assertTrue(g.battle.confirmed);
        // This DOWN falls inside the confirm blink, so the selection must stay put until the eight
        // ticks have passed.
        g.key(Game.DOWN);
        assertEquals("keys wait while the choice blinks", 1, ((Integer) Game.field(g.dice.menu, "selected")).intValue());
        g.tick(8);
        assertEquals(11, g.screen());
        g.tick(2);
        // Leaving a running game keeps it alive, so minIndex drops to 0 and row 0 becomes Resume.
        g.key(Game.RIGHT_SOFT);
        assertEquals(3, g.screen());
        assertEquals("Resume is offered", 0, g.dice.menu.minIndex);
        g.menuRow(0);
        assertEquals(11, g.screen());
        assertEquals(0, g.game.currentState);
    }

    @Test
    public void quitEndsTheMidlet() {
        Game g = new Game().toMenu();
        g.menuRow(6);
        assertFalse(g.dice.running);
        assertNotSame(g.dice, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsToggleSoundAndStoreItOnLeaving() throws Exception {
        Game g = new Game().toMenu();
        g.menuRow(3);
        g.key(Game.FIRE);
        // FIRE only changes the shown choice; toMenu had switched sound off, and leaving with
        // RIGHT_SOFT applies the toggle.
        assertFalse("changed only on leaving", AudioManager.isEnabled());
        g.key(Game.RIGHT_SOFT);
        assertTrue(AudioManager.isEnabled());
        assertEquals(3, g.screen());
        RecordStore store = RecordStore.openRecordStore("horseracing", false);
        // Byte 0 of record 1 is the sound flag that Battle.saveTo(0) writes.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void instructionsTurnFourPagesAndScrollWithinTheText() {
        Game g = new Game().toMenu();
        g.menuRow(4);
        assertEquals(8, g.screen());
        g.key(Game.LEFT);
        // LEFT from the first page wraps to page 3, the last of four.
        assertEquals("pages wrap", 3, g.dice.menu.page);
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        assertEquals(1, g.dice.menu.page);
        g.key(Game.LEFT);
        String[] lines = (String[]) Game.field(g.dice.menu, "lines");
        // Pressing DOWN past the end shows that the scroll stops once the last line sits on the
        // bottom row; with 20 lines, for example, it stops at a top line of 7.
        for (int i = 0; i < lines.length + 5; i++) {
            g.key(Game.DOWN);
        }
        assertEquals("the last line ends on the bottom row", lines.length - 13,
                ((Integer) Game.field(g.dice.menu, "selected")).intValue());
        g.key(Game.UP);
        assertEquals(lines.length - 14, ((Integer) Game.field(g.dice.menu, "selected")).intValue());
    }

    @Test
    public void aboutShowsTheVersionOfTheDescriptorAndScrolls() {
        Game g = new Game().toMenu();
        g.menuRow(5);
        assertEquals(9, g.screen());
        String[] lines = (String[]) Game.field(g.dice.menu, "lines");
        // The third About line carries the version read from HorseRacing.jad.
        assertEquals("V.1.0.0", lines[2]);
        g.key(Game.DOWN);
        assertEquals(1, ((Integer) Game.field(g.dice.menu, "selected")).intValue());
        g.key(Game.RIGHT_SOFT);
        assertEquals(3, g.screen());
    }
}
