import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start. It owns the game's data, the images and the screens, and
 * a full-screen canvas whose loop updates the current screen and draws it into an off-screen
 * buffer of the 176 by 208 screen. Screen 11 is the game (GameScreen2); every other number is a
 * front-end screen of HorseMenu.
 */
public final class Dice extends MIDlet {

    /**
     * Milliseconds per tick of the loop.
     */
    private static final int FRAME = 80;
    private static final Random random = new Random();

    Battle battle;
    PackedImages images;
    HorseMenu menu;
    GameScreen2 game;
    Board board;
    private Screen current;
    private byte screen;
    /**
     * 0 starts a new game, 2 resumes one, and 1 means a game is left running, so that the main
     * menu offers Resume.
     */
    private byte mode;
    volatile boolean running;

    protected void startApp() {
        if (this.board != null) {
            return;
        }
        this.battle = new Battle();
        this.images = new PackedImages((short) 128);
        this.menu = new HorseMenu(this, this.battle);
        this.game = new GameScreen2(this, this.battle);
        this.board = new Board();
        setScreen((byte) 0);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.board);
        this.running = true;
        new Thread(this.board).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        AudioManager.stop();
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * A random int from 0 to n - 1.
     */
    static int roll(int n) {
        return random.nextInt(n);
    }

    PackedImages getImages() {
        return this.images;
    }

    byte getScreen() {
        return this.screen;
    }

    /**
     * Makes screen n current and sets it up.
     */
    void setScreen(byte n) {
        this.screen = n;
        this.current = (n == 11) ? (Screen) this.game : this.menu;
        this.current.start();
    }

    byte getStartMode() {
        return this.mode;
    }

    void setGameMode(byte mode) {
        this.mode = mode;
    }

    /**
     * The canvas: its loop runs every FRAME milliseconds, and keys and visibility go to the
     * current screen. Ticks, keys and visibility changes take turns.
     */
    final class Board extends Canvas implements Runnable {

        final Image buffer = Image.createImage(176, 208);

        Board() {
            setFullScreenMode(true);
        }

        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                tick();
                long left = FRAME - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep((left > 0) ? left : 1);
                } catch (InterruptedException e) {
                }
            }
        }

        synchronized void tick() {
            current.update();
            // A new Graphics each tick starts with the whole screen as its clip.
            images.setGraphics(this.buffer.getGraphics());
            current.render(images);
            repaint();
        }

        protected void paint(Graphics g) {
            g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected synchronized void keyPressed(int key) {
            current.handleKey(key);
        }

        protected synchronized void keyReleased(int key) {
            current.handleKeyRelease(key);
        }

        protected synchronized void hideNotify() {
            current.hideNotify();
        }

        protected synchronized void showNotify() {
            current.showNotify();
        }
    }
}
