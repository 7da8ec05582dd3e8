/**
 * Routes a game's lifecycle, per-tick update, drawing and key input to one of two views: state 16
 * goes to battleView, every other state to mapView. A state change is queued in pendingState,
 * where -1 means none. update() hands a queued state to the view chosen by the current state
 * through commitPending(), and only then makes it current. render() and handleKey() do nothing
 * while a different state is still queued. The loading flag blocks update and key input until
 * render() has drawn one loading frame and cleared it.
 */
public final class GameScreen2 implements Screen {

    public Dice device;
    public Battle settings;
    public BattleScreen battleView;
    public GameScreen mapView;
    /**
     * State ids shared by both views; 16 selects the battle view.
     */
    public byte currentState;
    /**
     * -1 means no change is queued; any other value is handed to a view on the next update().
     */
    public byte pendingState;
    /**
     * When set, one commit leaves pendingState queued, so the next update() commits the same state
     * again before it becomes current.
     */
    public boolean skipTransition;
    boolean horseEntered;
    boolean bonusRace;
    public byte raceIndex;
    public byte nextState;
    boolean isBonusRace;
    public boolean raining;
    public boolean dirtTrack;
    public Unit[] units;
    public boolean loading;
    public boolean redraw;
    public Display textRenderer;

    public GameScreen2(Dice dev, Battle sett) {
        // Starts with five empty slots; nothing here creates the units.
        this.units = new Unit[5];
        this.device = dev;
        this.settings = sett;
        this.battleView = new BattleScreen(this.device, sett, this);
        this.mapView = new GameScreen(this.device, sett, this);
        this.textRenderer = new Display((short) 101, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
    }

    public final void start() {
        // State 0 clears both states. State 2 reloads the current state's fonts and rebuilds the
        // text renderer.
        switch (this.device.getStartMode()) {
            case 0:
                // Setting pendingState to 0 rather than -1 queues state 0, so the next update()
                // commits it to mapView.
                this.currentState = this.pendingState = 0;
                this.textRenderer = new Display((short) 0x65, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
                return;

            case 2:
                this.mapView.loadFonts(this.currentState);
                this.mapView.horseSelected = false;
                this.device.setGameMode((byte) 0);
                this.mapView.drawn = false;
                this.textRenderer = new Display((short) 0x65, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
                // Only state 0 starts audio after this start mode; other states resume silently.
                switch (this.currentState) {
                    case 0:
                        AudioManager.play(3, false);
                        return;

                    default:
                        return;

                }
        }
        return;
    }

    public final void hideNotify() {
        AudioManager.stop();
        this.device.setGameMode((byte) 1);
        this.device.setScreen((byte) 5);
    }

    public final void showNotify() {
        this.mapView.loadFonts(this.currentState);
        this.mapView.horseSelected = false;
    }

    public final void update() {
        try {
            if (this.loading) {
                return;
            }
            // A queued change takes the whole tick; neither view gets update() on that tick.
            if ((this.pendingState != -1) && (!this.loading)) {
                this.commitPending();
                // Consuming skipTransition keeps the queue as it is, so the following tick commits
                // the same state once more.
                if (this.skipTransition) {
                    this.skipTransition = false;
                } else {
                    this.currentState = this.pendingState;
                    this.pendingState = -1;
                }
            } else {
                switch (this.currentState) {
                    case 16:
                        this.battleView.update();
                        break;
                    default:
                        this.mapView.update();
                        break;
                }
            }
        } catch (Exception exception) {
            // Any exception from a view ends this tick quietly, with the states left as they were
            // at the throw.
            return;
        }
    }

    private void commitPending() {
        // Dispatch uses the current state, not the queued one, so leaving the battle is told to
        // battleView and entering it is told to mapView.
        if (this.currentState == 16) {
            this.battleView.onSelect(this.pendingState);
        } else {
            this.mapView.enterState(this.pendingState);
        }
        this.redraw = false;
    }

    public final void render(PackedImages packedImages) {
        if (this.loading) {
            packedImages.resetClip();
            packedImages.setColor(256);
            packedImages.fillRect(0, 0, 176, 208);
            // Right-aligned with a 5-pixel margin: x is 176 minus the text width minus 5.
            this.textRenderer.drawText(packedImages, (176 - this.textRenderer.stringWidth("LOADING...")) - 5, 188, "LOADING...");
            this.loading = false;
            return;
        }
        // While a different state is queued, this frame draws nothing.
        if ((this.pendingState != -1) && (this.pendingState != this.currentState)) {
            return;
        }
        if (this.currentState == 16) {
            this.battleView.draw(packedImages);
        } else {
            this.mapView.paint(packedImages);
        }
        if (this.settings.showDebug) {
            packedImages.resetClip();
            packedImages.setColor(1);
            packedImages.fillRect(2, 198, 88, 10);
            packedImages.setColor(0xfffffe);
            // Free and total heap bytes, joined by a colon, over the dark strip filled just above.
            packedImages.drawString(Runtime.getRuntime().freeMemory() + ":" + Runtime.getRuntime().totalMemory(), 2, 198);
        }
    }

    public final void handleKey(int i) {
        if ((this.pendingState != this.currentState) && (this.pendingState != -1)) {
            return;
        }
        if (this.loading) {
            return;
        }
        if (this.currentState == 16) {
            this.battleView.onKey(i);
        } else {
            this.mapView.handleKey(i);
        }
    }

    public final void handleKeyRelease(int i) {
        if ((this.pendingState != this.currentState) && (this.pendingState != -1)) {
            return;
        }
        try {
            // Releases always go to mapView, even in state 16, and any exception is swallowed.
            this.mapView.clearInput();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Sorts ascending in place by shifting larger values right; equal values keep their order.
     * Example: {3,1,2} becomes {1,3,2} at i=1, then {1,2,3} at i=2. Arrays of length 0 or 1 are
     * left untouched.
     */
    public static void insertionSort(int[] nums) {
        for (int i = 1; i < nums.length; i++) {
            int value = nums[i];
            int index = i;
            while ((index > 0) && (nums[index - 1] > value)) {
                nums[index] = nums[index - 1];
                index--;
            }
            nums[index] = value;
        }
    }
}
