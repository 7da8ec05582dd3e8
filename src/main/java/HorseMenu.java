/**
 * Front-end screens (sound prompt, splash, intro, main menu, settings, load, instructions, about),
 * chosen by host.getScreen(); each screen number has its own branch in start, update,
 * render and handleKey.
 */
public final class HorseMenu implements Screen {

    /**
     * Supplies the current screen number, the images, the game mode and the calls that switch
     * screens, quit or read application properties.
     */
    private Dice host;
    /**
     * Game state shared with the rest of the program; this class reads and sets its infoReady,
     * confirmed, loading, skipDraw and showDebug flags, and resets its stable, wealth and day for
     * a new game.
     */
    private Battle state;

    /**
     * Frame counter whose use depends on the screen: on screen 1 it drives the splash fade and the
     * move to screen 2, and on screen 2 it cycles 0..9 to blink the prompt.
     */
    private int timer;
    /**
     * Wrapped text rows for the settings, instructions and about screens, replaced by start and
     * loadText.
     */
    private String[] lines;
    private String title;
    /**
     * Meaning depends on the screen: the highlighted item on screen 3, the row on settings, the
     * save slot on screen 13, and the first visible text row on screens 7, 8 and 9.
     */
    private int selected;
    /**
     * Lowest selectable main-menu item, so the cursor can never move above it; start sets 0 when
     * the start mode is 1 and 1 otherwise, which leaves row 0 out of reach.
     */
    public int minIndex;

    /**
     * Instructions page, 0..3; handleIntroKey wraps it at both ends.
     */
    public int page;
    /**
     * Key held for auto-repeat, with -9999 meaning none; handleKeyRelease and start reset it to
     * -9999.
     */
    private int pendingKey;
    /**
     * Updates left before a held key repeats; handleKey sets it to HOLD_DELAY each time.
     */
    private int holdTimer;
    /**
     * Because the repeated handleKey call sets holdTimer back to 5, a held key acts again every 5
     * updates on screens 7, 8 and 9.
     */
    private static final int HOLD_DELAY = 5;
    private int textWidth = 0;
    private int areaHeight = 0;
    private int textOffsetX = 0;
    /**
     * Visible text rows; scrolling stops when selected reaches lines.length - rowsPerPage, so the
     * last page ends on the last line.
     */
    private int rowsPerPage;

    private int saveSlot;
    /**
     * Sound choice being edited on the settings screen; it is passed to AudioManager only when the
     * right soft key leaves the screen.
     */
    private boolean soundOn;
    /**
     * start sets this to 2, so the settings screen shows "N/A" for vibration.
     */
    private byte vibrationState; // 1=On, 0=Off, other=N/A
    
    /**
     * Static so the static paintYesNo can use it; it is set in the constructor, so each new menu
     * replaces it.
     */
    public static Display font;  
    public Display altFont,messageFont, titleFont;
    /**
     * Updates since the last reset, capped at 20; it drives the cursor slide and the confirm delay
     * on screen 3 and the first-frame skip in paintInfo.
     */
    int tick;
    String memoryInfo;
    /**
     * Main-menu row the cursor is sliding away from; paintBetting moves the marker from this row
     * toward selected.
     */
    public int prevCursor;
    /**
     * Sound index that keys 49 and 51 cycle through 0..5, wrapping at both ends.
     */
    byte horseIndex=0;

    /**
     * Builds three fonts from Battle's glyph data; the title and message fonts get a spacing of -1
     * so adjacent glyphs sit one pixel closer.
     */
    public HorseMenu(Dice host, Battle state) {
        this.host = host;
        this.state = state;
        titleFont = new Display((short)0x6b,Battle.fontDataC,(byte)0xa,Battle.fontMetricsC);
        titleFont.setSpacing(-1);
        font = new Display((short)0x4b,Battle.smallGlyphData,(byte)0x9,Battle.smallGlyphMap);
        messageFont = new Display((short)0x6b,Battle.fontDataC,(byte)0x9,Battle.fontMetricsC);
        messageFont.setSpacing(-1);
    }

    /**
     * Loads and tints the images the menus and game draw; it is slow, so update runs it only on
     * screen 14 after render has drawn the loading text.
     */
    private void buildBackground() {
        PackedImages m_image;
        m_image=this.host.getImages();
        m_image.preload();
        m_image.tint(0, 0, 90, 255, 255, 255);
        // Loads images 1 through 71, since the bound 73-1 is exclusive.
        for (int j = 1; j < 73-1; j++) {
            m_image.loadImage(j);
        }

        m_image.replaceColors(14, 100, new int[]{16711422}, new int[]{16472923});
        m_image.tint(80, 101, 100, 255, 255, 254);
        m_image.tint(80+4, 101+6, 100, 255, 254, 255);

        m_image.tint(80+4, 101+25, 100, 66, 65, 66);
        m_image.tint(80+4, 101+7, 100, 61, 92, 92);
        m_image.tint(80+2, 101+11, 100, 39, 107, 115);
        m_image.tint(80+2, 101+12, 100, 87, 33, 10);
        m_image.tint(80+4, 101+14, 100, 39, 107, 115);
        m_image.tint(80+4, 101+15, 100, 87, 33, 10);
        m_image.tint(80+4, 101+16, 100, 134, 42, 41);
        m_image.tint(80+4, 101+17, 100, 198, 255, 0);
        m_image.tint(80+2, 101+13, 100, 254, 255, 255);
        m_image.tint(80+1, 101+18, 100, 39, 107, 115);
        m_image.tint(80+1, 101+19, 100, 87, 33, 10);
        m_image.tint(80+1, 101+20, 100, 134, 42, 41);
        m_image.tint(80+1, 101+26, 100, 254, 0, 0);
        m_image.tint(80, 101+1, 100, 0, 145, 160);
        m_image.tint(80, 101+2, 100, 87, 33, 10);
        m_image.tint(80, 101+3, 100, 134, 42, 41);
        m_image.tint(80, 101+4, 100, 134, 95, 24);
        m_image.tint(80, 101+5, 100, 255, 254, 255);
        m_image.tint(79, 101+22, 100, 254, 255, 255);
    }

    @Override
    public void start() {
        // Clearing pendingKey stops a key held on the previous screen from auto-repeating on this
        // one.
        timer = 0;
        pendingKey = -9999;
        // Forces paintInfo to draw a full frame the first time.
        state.infoReady = false;
        textWidth = 176;
        // Screen size is 176x208; with a line height of 10 this gives 208 - 20 - 8 = 180 pixels,
        // and rowsPerPage becomes (180 - 8) / 12 = 14.
        areaHeight = 208 - font.lineHeight() * 2 - 8;
        // Evaluates to 0 because textWidth equals the screen width.
        textOffsetX = (176 - textWidth) / 2;
        rowsPerPage = (areaHeight - 8) / (font.lineHeight() + 2);

        switch (host.getScreen()) {
            case 2:
                AudioManager.play(0, false);
                break;
            // Start mode 1 makes row 0 (Resume Game) reachable; otherwise the cursor starts and
            // stops at row 1.
            case 3:
                tick=0;
                // Cleared so handleBettingKey accepts keys again and update does not act on an old
                // choice.
                state.confirmed = false;
                if(host.getStartMode() == 1){
                    selected=minIndex=0;
                    prevCursor=0;
                }
                else{
                    selected=minIndex=1;
                    prevCursor=1;
                }
                break;
            case 4:
            case 5:
                lines = new String[2];
                lines[0] = "Sound";
                // Copies the live audio setting so the screen shows the current state and the exit
                // code can tell whether it changed.
                soundOn = AudioManager.isEnabled();
                lines[1] = "Vibration";
                vibrationState = 2;
                selected = 0;
                title = "Settings";
                break;
            case 9: {
                StringBuffer sb = new StringBuffer();
                sb.append("Brightfield Games\nHorse Racing Master\n");
                String version = getVersionLabel();
                sb.append(version + "\n");
                sb.append("\nProgram by Brightfield Games.\n(c) Brightfield Games 2006.\nAll Rights Reserved.\nwww.brightfield.example");
                // The about text is wrapped with titleFont to 105 pixels, so rowsPerPage is
                // recomputed from that font; a line height of 10 gives 105 / 12 = 8 rows.
                lines = titleFont.wrap(sb.toString().toCharArray(), 105);
                rowsPerPage = 105 / (titleFont.lineHeight() + 2);
                selected = 0;
                title = "About";
                break;
            }
            case 7:
            case 8:
                selected = 0;
                page = 0;
                tick=0;
                // Same page 0 text and row count as loadText, so the instructions screen opens on
                // page 0.
                lines = titleFont.wrap("With the first sum of money at the beginning, start to achieve your goals in generating as much money as possible and take part in the races by buying your own horses.\n\nBetting\nVisit Racecourse and bet on your favourite horse. As a spectator, you can view horses' details at Race Info and refer to the odds for possible returns. There are odds showing returns of full tracks as well. Choose Start Race if you have confirmed your stake.\n\nPurchase of Horses\nWhen your balance of wealth reaches a certain level, you will be eligible to visit Horse Market to buy horses for races. You can arrange trainings to elevate their energy and stability levels.\n\nHorse's Status\nAfter buying a horse, it will be sent to the Stable. You can view their health and status there. View their status before sending them to races. You may get the horse retired if there is inadequate space for new horses.\n\nVault\nSave your records here.\n\nYour ultimate goal is to get the Champion and get a zillion of wealth. Make a sensible stake and get the huge returns! A special ever-winning horse will be rewarded as bonus upon acquisition of Championship.".toCharArray(), textWidth - 15);
                title = "Instructions";
                rowsPerPage = 13;
                break;
            case 13:
                title = "Load Game";
                // Made anew each time screen 13 starts; it draws only the slot names.
                altFont = new Display((short)0x7e,Battle.fontDataC,(byte)0xa,Battle.fontMetricsC);
                altFont.setSpacing(-1);
                break;
            case 14:
                PackedImages image;
                image = this.host.getImages();
                image.tint(84, 107, 100, 255, 254, 255);
                break;
        }
    }

    @Override
    public void hideNotify() {
        // Silences audio while hidden; showNotify restarts the menu music for most screens.
        AudioManager.stop();
    }

    @Override
    public void showNotify() {
        // Clearing the flag makes paintInfo redraw after the display comes back.
        state.infoReady = false;
        switch (host.getScreen()) {
            case 0:
            case 1:
            // These screens do not restart the menu music when shown again.
            case 5: return;
        }
        AudioManager.play(0, false);
    }

    @Override
    public void update() {
        // The cap stops the counter from growing without bound; the checks that read it only test
        // values up to 20.
        if (tick < 20) {
            tick++;
        }
        switch (host.getScreen()) {
            case 1:
                // Timer 1..10 lowers the tint from (10-1)*100/10 = 90 down to 0, timer 11..20
                // holds it, and on the 21st update the screen moves to 2.
                if (++timer > 20) {
                    host.setScreen((byte) 2);
                } else if (timer <= 10) {
                    host.getImages().tint(0, 0, (10 - timer) * 100 / 10, 255, 255, 255);
                }
                break;
            case 2:
                // The counter runs 0..9, and paintIntro shows its prompt only while timer <= 6, so
                // the prompt is on for 7 of every 10 updates.
                timer++;
                timer %= 10;
                break;
            case 3:
                // Confirming resets tick to 0, so the action waits until tick passes 6, giving the
                // flashing highlight time to show before the screen changes.
                if(state.confirmed) {
                    if(tick > 6) {
                         switch(selected) {
                            case 0:// Resume Game
                                host.setGameMode((byte) 2);
                                host.setScreen((byte) 11);
                                break;
                            case 1:// New Game
                                host.setGameMode((byte) 0);
                                // A new game starts with an empty stable, 50000 wealth, day 0 and
                                // the warned flag cleared.
                                state.stable = new Unit[0];
                                state.wealth = 50000;
                                state.warned = false;
                                state.day = 0;
                                host.setScreen((byte) 11);
                                break;
                            case 2: // Load Game
                                host.setScreen((byte) 13);
                                break;
                            case 3: // Settings
                                host.setScreen((byte) 4);
                                break;
                            case 4: // Instructions
                                host.setScreen((byte) 8);
                                break;
                            case 5: // About
                                host.setScreen((byte) 9);
                                break;
                            case 6: // Quit
                                host.quit();
                                break;
                        }
                    }
                }
                break;
            case 7:
            case 8:
            case 9:
                // repeat the held key once the delay runs out
                if (pendingKey != -9999 && holdTimer > 0) {
                    holdTimer--;
                    if (holdTimer == 0) {
                        handleKey(pendingKey);
                    }
                }
                break;
            case 14:
                // render on screen 14 draws the loading text and then sets loading, so the slow
                // work starts on the next update with that text already shown.
                if(state.loading) {
                    buildBackground();
                    state.loading = false;
                    host.setScreen((byte) 1);
                }
                break;
        }
    }

    @Override
    public void render(PackedImages g) {
        switch (host.getScreen()) {
            case 0:
                paintSoundPrompt(g);
                break;
            case 1:
                paintSplash(g);
                break;
            case 2:
                paintIntro(g);
                break;
            case 13:
                paintLoadGame(g);
                break;
            case 3:
                paintBetting(g);
                break;
            case 14: {
                    g.resetClip();
                    g.setColor(0x100);
                    g.fillRect(0, 0, 176, 208);
                    String str = "LOADING...";
                    int width = messageFont.stringWidth(str);
                    messageFont.drawText(g, 176-width-5, 188, str);
                    // While this flag is set, handleKey ignores every key.
                    state.loading = true;
                }
                break;
            case 7:
            case 8:
                paintInfo(g);
                break;
            case 9:
                paintCredits(g);
                break;
            case 4:
            case 5:
                paintSettings(g);
                break;
        }
        if (state.showDebug) {
            // Debug overlay showing free and total heap bytes.
            memoryInfo = Runtime.getRuntime().freeMemory() + ":" + Runtime.getRuntime().totalMemory();
            g.drawString(memoryInfo, 2, 198);
        }
    }

    private void paintSoundPrompt(PackedImages g) {
        g.setColor(0xffffff - 1);
        g.fillRect(0, 0, 176, 208);
        // x 88 is the screen's horizontal middle, and y centres one text line vertically.
        font.drawText(g, 88, (208 - font.lineHeight()) >> 1, "Enable Sound?", (byte)1);
        paintYesNo(g, "Yes", "No");
    }

    private static void paintSplash(PackedImages g) {
        g.setColorRgb(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        if (g.images[0] != null) {
            // Centres image 0; for an image 100 pixels wide, x = (176 - 100) >> 1 = 38.
            g.drawImage(0, (176 - g.getWidth2(0)) >> 1, (208 - g.getHeight2(0)) >> 1);
            return;
        }
    }

    private void paintIntro(PackedImages g) {
        g.drawImage(71, 0, 0);
        g.drawImage(73, (176 - Sprites.imageWidths[73]) / 2, 2);
        g.drawImage(72, (176 - Sprites.imageWidths[72]) / 2, 30);
        if(timer<=6) {
            messageFont.drawText(g, 88, 156, "Press Any Key", (byte)1);
        }
    }

    private static int abs(int a) {
        return a>0 ? a : -a;
    }

    /**
     * Draws the main menu: seven rows 16 pixels apart from y 91, each with three sprite frames,
     * and a marker that slides between rows.
     */
    private void paintBetting(PackedImages g) {
        paintHeader(g);
        g.drawImage(72, (176 - Sprites.imageWidths[72]) / 2, 11);
        int eq = 0, idx, idxP;
        // The marker moves 4 pixels per tick from prevCursor's row toward selected, capped at one
        // 16-pixel row. Example: prevCursor 1, selected 2, tick 2 gives 91 + 16 + 8 = 115, and
        // from tick 4 on it rests at 123. Once confirmed, the full 16 is used at once.
        int posY = (prevCursor > selected) ? 91 + prevCursor * 16 - (((tick * 4) <= 16) && !state.confirmed ? (tick * 4) : 16)
                                         : ((prevCursor < selected) ? 91 + prevCursor * 16 + (((tick * 4) <= 16) && !state.confirmed ? (tick * 4) : 16) :  91 + prevCursor * 16);
        // Starts at minIndex, so row 0 is not drawn when it cannot be selected.
        for(int j = minIndex; j < 7; j++){
            // Frame 2 is used for rows not under the marker. Under the marker, within 4 pixels,
            // frame 1 is used at 3-4 pixels off and frame 0 when closer; once confirmed, frames 1
            // and 0 alternate each tick so the row flashes.
            if((selected==j || prevCursor==j) && abs(91 + j * 16 - posY)<=4) {eq = (abs(91 + j * 16 - posY)>2) ? 1 : ((state.confirmed) ? ((tick%2==0) ? 1 : 0) : 0 ); }
            else { eq=2; }
            idx = 88 + 3*j + eq;
            Sprites.drawSprite(g, idx, 49 - Sprites.widths[idx]/2, 91 + 16*j - Sprites.heights[idx]/2);
        }

        // Only the widths of these sprites are read, to place the marker's two dashes.
        idx = 88 + 3*selected + eq;
        idxP = 88 + 3*prevCursor + eq;

        g.setColor(-2);
        g.resetClip();
        // Within 10 pixels of the target row the dashes fit the selected item's width; farther
        // away they fit the previous item's width.
        if(abs(91 + selected * 16 - posY)<10) {
            g.drawLine(49 - Sprites.widths[idx]/2 - 8,  posY, 49 - Sprites.widths[idx]/2 - 3,  posY);
            g.drawLine(49 + Sprites.widths[idx]/2 + 2,  posY, 49 + Sprites.widths[idx]/2 + 5,  posY);
        } else {
            g.drawLine(49 - Sprites.widths[idxP]/2 - 8,  posY, 49 - Sprites.widths[idxP]/2 - 3,  posY);
            g.drawLine(49 + Sprites.widths[idxP]/2 + 2,  posY, 49 + Sprites.widths[idxP]/2 + 5,  posY);
        }
    }

    private void paintSettings(PackedImages g) {

        paintBackdrop(g);
        g.drawImage(72, (176 - Sprites.imageWidths[72]) / 2, 11);
        // The title tab is a bar as wide as the text plus 6 pixels, with image 58 joined to its
        // right end.
        g.fillRect(0, 0, titleFont.stringWidth("Settings")+6, 11);
        g.drawImage(58, titleFont.stringWidth("Settings")+6, 0);
        titleFont.drawText(g, 4, 1, "Settings");

        g.drawImage(64, 2, 198);
        g.drawImage(65, 132, 198);
        // Row selection
        int y = 125 + selected*10;
        // Rows are 10 pixels apart; the marker sits at y 125 + 10*row and each label one pixel
        // lower.
        g.drawImage(56, 2, y);
        for (int i = 0; i < lines.length; i++) {
            titleFont.drawText(g, 8, 126+i*10, lines[i]);
        }
        // Values go in a column at x 51: sound on row 0 at y 126 and vibration on row 1 at y 136.
        titleFont.drawText(g, 51, 126, soundOn ? "On" : "Off");
        if(vibrationState==1) {
            titleFont.drawText(g, 51, 136, "On");
        } else if(vibrationState==0) {
            titleFont.drawText(g, 51, 136, "Off");
        } else {
            titleFont.drawText(g, 51, 136, "N/A");
        }
    }

    /**
     * Clears the screen and right-aligns image 53 at the top.
     */
    private static void paintHeader(PackedImages g) {
        g.setColor(0x100);
        g.fillRect(0, 0, 176, 208);
        int w = Sprites.imageWidths[53];
        g.drawImage(53, 176 - w, 0);
    }

    private static void paintBackdrop(PackedImages g) {
        g.setColor(0x100);
        g.fillRect(0, 0, 176, 208);
        int w = Sprites.imageWidths[53];
        g.drawImage(53, 176 - w, 0);
        // Tiles image 57 over the right half, x 88 to 175, for the full height, stepping by the
        // image's own width and height.
        for (int i = 88; i < 176; 
            i += Sprites.imageWidths[57]) 
        {
        	for (int jj = 0; jj < 208; 
        		jj += Sprites.imageHeights[57]) 
    		{
        		g.drawImage(57, i, jj);
        	}
        }
        // Draws a 2-pixel border down the left edge and a 2-pixel border along the top from x 20.
        g.setColor(6514019);
        g.fillRect(0, 0, 2, 208);
        g.fillRect(20, 0, 156, 2);
    }

    private void paintLoadGame(PackedImages g) {

        paintBackdrop(g);
        g.drawImage(72, (176 - Sprites.imageWidths[72]) / 2, 11);
        g.fillRect(0, 0, titleFont.stringWidth(title)+6, 11);
        g.drawImage(58, titleFont.stringWidth(title)+6, 0);
        titleFont.drawText(g, 4, 1, title);

        // Three slots 30 pixels apart from y 97; the selected slot uses sprite 109 and the others
        // 110, and each name is centred on sprite 109's half width.
        for(int i = 0; i < 3; i++) {
            PackedImages image;
            int idx = 109;
            if(selected == i) {
                image = g;
            } else {
                image = g;
                idx = 110;
            }
            Sprites.drawSprite(image, idx, 11, 97+i*30);
            altFont.drawText(g, 11+Sprites.widths[109]/2, 97+i*30+7, state.slotNames[i], (byte)1);
        }

        g.drawImage(63, 0, 208-Sprites.imageHeights[63]);
        g.drawImage(65, 176-Sprites.imageWidths[65], 208-Sprites.imageHeights[65]);
    }

    private void paintInfo(PackedImages g) {

        // Draws once and then skips until infoReady is cleared; handleKey, start and
        // showNotify clear it.
        if(state.infoReady) { return; }
        // Skips the first frame after start resets tick.
        if(tick==0) { return; }

        // Pages 2 and 3 have their own layouts; pages 0 and 1 share the scrolling text layout.
        paintBackdrop(g);
        font.drawText(g, 2, 2, title);
        g.fillRect(0, 0, titleFont.stringWidth(title)+6, 11);
        g.drawImage(58, titleFont.stringWidth(title)+6, 0);
        titleFont.drawText(g, 4, 1, title);
        switch(page){
            case 2:
            {
                // Six x and six y values form the filled stat shape drawn between sprites 150 and
                // 147; the labels 1 to 5 are placed around it.
                int[]x={117,130,128,108,103,118}; int[]y={30,40,54,55,39,30};
                g.setColor(0x91a0);
                Sprites.drawSprite(g,150,100,25);g.fillPolygon(x,y);
                Sprites.drawSprite(g,147,99,24); g.resetClip();
                titleFont.drawText(g, 117, 15, "1", (byte)1);
                titleFont.drawText(g, 140, 36, "2", (byte)1);
                titleFont.drawText(g, 133, 58, "3", (byte)1);
                titleFont.drawText(g, 103, 58, "4", (byte)1);
                titleFont.drawText(g, 93, 36, "5", (byte)1);
                titleFont.drawText(g, 10, 15, "1. Speed");titleFont.drawText(g, 10, 26, "2. Thrust");
                titleFont.drawText(g, 10, 37, "3. Acceleration");titleFont.drawText(g, 10, 48, "4. Energy");
                titleFont.drawText(g, 10, 59, "5. Stability");
                // Shows 9 rows from y 77, matching the rowsPerPage of 9 that loadText sets for
                // page 2.
                for(int i = selected; i < selected+9; i++) {
                    if(i >= lines.length) { break; }
                    titleFont.drawText(g, 9, 77+(i-selected)*(titleFont.lineHeight()+2), lines[i]);
                }
                // The up arrow appears once scrolled, and the down arrow only while rows remain
                // below.
                if(selected!=0) { g.drawImageTransformed(54, 165, 72, 2); }
                if(selected!=lines.length-rowsPerPage && lines.length > rowsPerPage) { g.drawImage(54, 165, 182); }
            }
            break;
            case 3:
            {
                g.setColor(25455);
                titleFont.drawText(g, 8, 14, "Bet Table");
                // A 5x5 grid of 19x15 cells on a 21x17 pitch; each shadow is drawn one pixel right
                // and down before its cell. Cells where column equals row (i%5 == i/5, for example
                // i = 12 at column 2, row 2) get their own colour.
                for(int i = 0; i < 25; i++){
                    g.setColor(9005);
                    g.fillRect(38+21*(i%5), 26+17*(i/5), 19, 15);
                    g.setColor(6930123);
                    if(i%5==(i/5)) { g.setColor(0x91a0); }
                    g.fillRect(37+21*(i%5), 25+17*(i/5), 19, 15);
                }
                g.resetClip();
                // Shows six rows from y 115, matching the rowsPerPage of 6 that loadText sets for
                // page 3.
                for(int i = selected; i < selected+6; i++) {
                    if(i >= lines.length) { break; }
                    titleFont.drawText(g, 9, 115+(i-selected)*(titleFont.lineHeight()+2), lines[i]);
                }
            }
            break;
            default:
            {
                for(int i = selected; i < selected+rowsPerPage; i++) {
                    if(i >= lines.length) { break; }
                    titleFont.drawText(g, textOffsetX + 4, 28+(i-selected)*(titleFont.lineHeight()+2), lines[i]);
                }
                if(selected!=0) { g.drawImageTransformed(54, 165, 21, 2); }
                if(selected!=lines.length-rowsPerPage && lines.length > rowsPerPage) { g.drawImage(54, 165, 182); }
            }
        }
        g.drawImage(65, 176-Sprites.imageWidths[65], 208-Sprites.imageHeights[65]);

        // Page indicator such as "1/4", flanked by sprite 67 and its mirror.
        titleFont.drawText(g, 88, 188, (page+1)+"/"+4, (byte)1);
        Sprites.drawSprite(g, 67, 68, 188);
        Sprites.drawSpriteMirror(g, 67, 108-Sprites.widths[67], 188, 1);

        // Later frames skip drawing until a key, start or showNotify clears the flag.
        state.infoReady = true;
    }

    /**
     * Scrolls the about text from row selected, drawing rowsPerPage rows from y 99.
     */
    private void paintCredits(PackedImages g) {

        paintBackdrop(g);
        font.drawText(g, 2, 2, title);
        g.fillRect(0, 0, titleFont.stringWidth(title)+6, 11);
        g.drawImage(58, titleFont.stringWidth(title)+6, 0);
        titleFont.drawText(g, 4, 1, title);
        g.drawImage(72, (176 - Sprites.imageWidths[72]) / 2, 11);

        for(int i = selected; i < selected+rowsPerPage; i++) {
            if(i >= lines.length) { break; }
            titleFont.drawText(g, 15, 99+(i-selected)*(titleFont.lineHeight()+2), lines[i]);
        }

        g.drawImage(65, 176-Sprites.imageWidths[65], 208-Sprites.imageHeights[65]);
    }

    /**
     * The left label is drawn at x 2 and the right one at x 174 with flag 2; either label is
     * skipped when null.
     */
    private static void paintYesNo(PackedImages g, String left, String right) {
        if (left != null) {
            font.drawText(g, 2, 208 - font.lineHeight() - 1, left);
        }
        if (right != null) {
            font.drawText(g, 176 - 2, 208 - font.lineHeight() - 1, right, (byte)2);
        }
    }

    /**
     * Releasing any key stops auto-repeat.
     */
    public void handleKeyRelease(int key) {
        pendingKey = -9999;
    }

    public void handleKey(int key) {
    	// Cleared for every key, including auto-repeats, so paintInfo shows the result.
    	state.infoReady = false;
        if (state.loading) { return; }
        // Arms auto-repeat for this key; update acts on it only on screens 7, 8 and 9.
        pendingKey = key;
        holdTimer = HOLD_DELAY;
        switch (host.getScreen()) {
            case 0:
                handleSoundKey(key);
                break;
            case 1:
                break;
            case 2:
                // Any key on screen 2 stops the music and opens the main menu.
                AudioManager.stop();
                host.setScreen((byte) 3);
                break;
            case 7:
            case 8:
                handleIntroKey(key);
                break;
            case 3:
                handleBettingKey(key);
                break;
            case 4:
            case 5:
                handleSettingsKey(key);
                break;
            case 13:
                handleLoadKey(key);
                break;
            case 9:
                handleAboutKey(key);
                break;
        }
    }

    private void handleSoundKey(int key) {
        switch (key) {
            // Either answer sets the audio flag and goes to screen 14, which loads images and then
            // shows the splash.
            case -6: // left soft key: YES
                AudioManager.setEnabled(true);
                host.setScreen((byte) 14);
                break;
            case -7: // right soft key: NO
                AudioManager.setEnabled(false);
                host.setScreen((byte) 14);
                break;
        }
    }

    private void handleBettingKey(int key) {
        // After a confirm, keys are ignored until update changes the screen.
        if (state.confirmed) {
            return;
        }
        switch (key) {
            case -1: case 50: // k2
            	// Resetting tick and saving the old row start the marker's slide animation in
            	// paintBetting.
            	tick=0;
            	prevCursor=selected;
                selected--;
                if (selected < minIndex) selected = minIndex;
                break;
            case -2: case 56: // k8
            	tick=0;
            	prevCursor=selected;
                selected++;
                // Clamped to 6, the last row (Quit).
                if (selected > 6) selected = 6;
                break;
            case -6: case -5: case 53: // fire / KEY_NUM5
                // In debug mode the fire keys replay the chosen sound instead of confirming.
                if(state.showDebug) {
                	AudioManager.play(horseIndex, false);
                	memoryInfo = ""+horseIndex;
                } else {
                	// update reads confirmed and acts once tick passes 6.
                	state.confirmed = true;
                    state.skipDraw = true;
                	tick = 0;
                }
                break;
            case 49:
            	// Steps through sounds 0..5, wrapping 0 to 5, and plays the result.
            	horseIndex--;
            	if (horseIndex<0) horseIndex=5; 
            	memoryInfo = ""+horseIndex;
            	AudioManager.play(horseIndex, false);
    			break;
            case 51:
            	horseIndex++;
            	if (horseIndex>5) horseIndex=0; 
            	memoryInfo = ""+horseIndex;
            	AudioManager.play(horseIndex, false);
    			break;
        }
    }

    private void handleSettingsKey(int key) {
        switch (key) {
            case -2: case 56: // k8
                // With two rows, selected stays within 0..1.
                if(selected<lines.length-1){selected++;}
                break;
            case -1: case 50: // k2
                if(selected>0){selected--;}
                break;
            case -6: case -5: case 53: // fire / KEY_NUM5
                // Only row 0 toggles, and only the pending value; vibration cannot be changed.
                if(selected==0) {
                    if(soundOn) {soundOn = false;} else {soundOn = true;}
                }else if(selected==1) {
                   break;
                }
                break;
            case -7: // right soft key
                // AudioManager is changed only when the pending choice differs from its live
                // state.
                boolean wasSoundOn = AudioManager.isEnabled();
                
                if(!wasSoundOn && soundOn) {
                    AudioManager.setEnabled(true);
                } else if(wasSoundOn && !soundOn) {
                    AudioManager.setEnabled(false);
                }
                // Persist settings
                Battle.saveTo(saveSlot);
                Battle.flush();

                switch (host.getScreen()) {
                    // Screen 4 returns to the main menu and starts the music only if sound was
                    // just turned on; screen 5 stops the audio and returns to screen 11 in game
                    // mode 2.
                    case 4:
                        if(!wasSoundOn && soundOn) {
                            AudioManager.play(0, false);
                        }
                        host.setScreen((byte) 3);
                        break;
                    case 5:
                        host.setGameMode((byte) 2);
                        AudioManager.stop();
                        host.setScreen((byte) 11);
                        break;
                }
                break;
        }
    }

    private void handleAboutKey(int key) {
        switch (key) {
            case -2: case 56: // k8
                if (selected < lines.length - rowsPerPage) selected++;
                break;
            case -1: case 50: // k2
                if (selected > 0) selected--;
                break;
            case -7: // RSK → back to main menu
                host.setScreen((byte) 3);
                break;
        }
    }

    private void handleIntroKey(int key) {
        switch (key) {
            case -4: case 54: // k6
                // Pages wrap 3 to 0 and 0 to 3; loadText also resets scrolling to the top.
                page = ((page == 3) ? 0 : page+1);
                loadText();
                break;
            case -3: case 52: // k4
                page = ((page == 0) ? 3 : page-1);
                loadText();
                break;
            case -2: case 56: // k8
                if(selected<lines.length-rowsPerPage){selected++;}
                break;
            case -1: case 50: // k2
                if(selected>0){selected--;}
                break;
            case -7: // RSK: back to game or main menu
                // Screen 7 returns to the game, screen 11 in mode 2; screen 8 returns to the main
                // menu.
                if(host.getScreen() == 7) {
                    host.setGameMode((byte) 2);
                    host.setScreen((byte) 11);
                } else {
                    host.setScreen((byte) 3);
                }
                break;
        }
    }

    /**
     * Replaces the text and its visible row count for the current page; the page layouts in
     * paintInfo depend on these counts.
     */
    private void loadText() {
        switch(page) {
            case 0:
                lines = titleFont.wrap("With the first sum of money at the beginning, start to achieve your goals in generating as much money as possible and take part in the races by buying your own horses.\n\nBetting\nVisit Racecourse and bet on your favourite horse. As a spectator, you can view horses' details at Race Info and refer to the odds for possible returns. There are odds showing returns of full tracks as well. Choose Start Race if you have confirmed your stake.\n\nPurchase of Horses\nWhen your balance of wealth reaches a certain level, you will be eligible to visit Horse Market to buy horses for races. You can arrange trainings to elevate their energy and stability levels.\n\nHorse's Status\nAfter buying a horse, it will be sent to the Stable. You can view their health and status there. View their status before sending them to races. You may get the horse retired if there is inadequate space for new horses.\n\nVault\nSave your records here.\n\nYour ultimate goal is to get the Champion and get a zillion of wealth. Make a sensible stake and get the huge returns! A special ever-winning horse will be rewarded as bonus upon acquisition of Championship.".toCharArray(), textWidth - 15);
                rowsPerPage = 13;
                break;
            case 1:
                lines = titleFont.wrap("Keypads\n\n5/ Fire: Confirm/ Select\n0 : Back/ Cancel\nLeft Soft Key: Main Menu\nRight Soft Key: Pause Menu".toCharArray(), textWidth - 15);
                rowsPerPage = 13;
                break;
            case 2:
                lines = titleFont.wrap("1. Speed\nAn indicator to show the standard speed of the horse regardless the adverse conditions such as weather and track severity . Adverse conditions may lead to a 10% decrease in speed.\n\n2. Thrust\nAn indicator to show the thrusting strength of the horse. Spurring can increase the speed and reinforce thrust. However, energy will be decreased upon a spur.\n\n3. Acceleration\nAn indicator to show the level of acceleration capacity. A high level of acceleration capacity indicates the ability of the horse to accelerate in a very short time.\n\n4. Energy\nAn indicator to show the energy level of the horse. A high level of energy indicates its strong endurance in long distances race.\n\n5. Stability\nAn indicator to show stability of the horse's psychological status which may affect its performance. A high level of stability indicates its excellent psychological status.".toCharArray(), textWidth - 15);
                rowsPerPage = 9;
                break;
            case 3:
                lines = titleFont.wrap("The grid in the row stands for betting on a particular horse which runs at the first place. The grid in the column stands for betting on a particular horse which runs at the second place. ".toCharArray(), 161);
                rowsPerPage = 6;
                break;
            default:
                // Any page value outside 0..3 gives empty text.
                lines = titleFont.wrap("".toCharArray(), textWidth - 15);
        }
        // Each page change starts scrolled to the top.
        selected = 0;
    }

    private void handleLoadKey(int key) {
        switch (key) {
            case -1: case 50: // k2
                if(selected>0){selected--;}
                break;
            case -2: case 56: // k8
                // Three slots, so selected stays within 0..2.
                if(selected<2){selected++;}
                break;
            case -6: case -5: case 53: // fire / KEY_NUM5
                if(state.slotNames[selected] != "-") {
                    // Loads the chosen slot into state, then enters screen 11 in game mode 0.
                    state.loadGame(selected);
                    host.setGameMode((byte) 0);
                    host.setScreen((byte) 11);
                }
                break;
            // The right soft key or key 0 returns to the main menu.
            case -7: case 48: // right soft key
                host.setScreen((byte) 3);
                break;
        }
    }

    /**
     * Reads the application's version property. A value whose second character is '.', such as
     * "1.0.2", gives "V.1.0.2"; null, blank or other forms such as "10.1" give an empty label.
     */
    private String getVersionLabel() {
        String ver = host.getAppProperty("MIDlet-Version");
        if (ver == null || ver.trim().equals("")) {
            return "";
        }
        if (ver.length() >= 2 && ver.charAt(1) == '.') {
            return "V." + ver;
        }
        return "";
    }

}
