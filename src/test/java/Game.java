import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as the README's start command does with one,
 * then stops its loop so that a test ticks the canvas and presses its keys itself.
 */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    final Dice dice;
    final Battle battle;
    final GameScreen2 game;
    final GameScreen town;

    Game() {
        // A phone starts every run with fresh statics; the store of an earlier run is closed.
        Battle.flush();
        Headless.main(new String[]{"--appclassloader", "system", "Dice", "--propertiesjad", "HorseRacing.jad"});
        this.dice = (Dice) MIDletBridge.getCurrentMIDlet();
        this.dice.running = false;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        this.battle = this.dice.battle;
        this.game = this.dice.game;
        this.town = this.game.mapView;
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            this.dice.board.tick();
        }
    }

    void press(int code) {
        this.dice.board.keyPressed(code);
        this.dice.board.keyReleased(code);
    }

    /**
     * Presses a key, holds it for a tick, releases it and lets two more ticks pass.
     */
    void key(int code) {
        this.dice.board.keyPressed(code);
        tick(1);
        this.dice.board.keyReleased(code);
        tick(2);
    }

    /**
     * Walks the town's cursor to a place (0 Stable, 1 Racecourse, 2 Horse Market, 3 Vault) and
     * enters it.
     */
    void place(int place) {
        for (int i = 0; i < 4 && this.town.selected != place; i++) {
            key(RIGHT);
        }
        key(FIRE);
        tick(2);
    }

    /**
     * From the race screen, picks a slot (0 runners, 1 odds, 2 watch, 3 skip) and confirms it.
     */
    void raceSlot(int slot) {
        for (int i = 0; i < 4 && this.town.slot != slot; i++) {
            key(RIGHT);
        }
        key(FIRE);
        tick(2);
    }

    /**
     * Ticks until the watched race hands back its result, at most limit ticks; true if it did.
     */
    boolean runRace(int limit) {
        for (int i = 0; i < limit && this.game.currentState == 16; i++) {
            tick(1);
        }
        return this.game.currentState == 17;
    }

    /**
     * A horse of the given grade with every stat at value and full morale, free to race today.
     */
    static Unit horse(String name, int grade, int value) {
        Unit u = new Unit((byte) 0, false);
        u.label = name;
        u.rating = (byte) grade;
        u.power = u.vitality = u.agility = u.defense = u.luck = u.morale = (byte) value;
        u.dirt = u.turfAndDirt = false;
        u.canRaceToday = true;
        return u;
    }

    int screen() {
        return this.dice.getScreen();
    }

    /**
     * Answers the sound prompt with No and waits through the loading, the splash and the intro.
     */
    Game toMenu() {
        key(RIGHT_SOFT);
        tick(25);
        key('5');
        return this;
    }

    /**
     * Picks main menu row (1 New Game to 6 Quit) and waits out the confirm blink.
     */
    void menuRow(int row) {
        for (int i = ((Integer) field(this.dice.menu, "selected")).intValue(); i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        tick(8);
    }

    /**
     * From the menu, a new game in town.
     */
    Game newGame() {
        toMenu().menuRow(1);
        return this;
    }

    /**
     * Reads a private field, for state that no screen exposes.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
