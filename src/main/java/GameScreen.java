/**
 * Runs the menu, betting and race-result screens of a horse racing game and holds its rules for
 * creating horses, pricing stats, computing odds, simulating races and paying out. paint draws the
 * screen named by state.currentState, handleKey turns a key into field changes and screen
 * requests, and update advances timers, held-key repeats and deferred confirmations on each tick.
 * setScreen only records a request in state.pendingState. enterState(screen) prepares the new
 * screen while state.currentState still names the screen being left, so many of its branches
 * depend on where the player came from. The drawn flag caches a finished frame: paint skips static
 * screens while it is set, and handleKey and enterState clear it. Fields such as selected,
 * pageStart, slot, textScroll, bets and pageLines are shared by many screens and mean different
 * things on each.
 */
public final class GameScreen
  {
    /**
     * Receives the requests that leave these screens: setGameMode and setScreen(3) from the hub,
     * and setScreen(3) from the game-over screen.
     */
    public Dice controller;
    /**
     * Shared game data read and written by every screen: wealth, the player's stable, day, track,
     * race lineups, save slot names and the chosen lane in pick.
     */
    public Battle data;
    /**
     * Shared screen state: currentState selects what paint and handleKey do, pendingState and
     * redraw carry screen requests, and nextState picks the sprite set used for frames, footers
     * and buttons.
     */
    public GameScreen2 state;
    /**
     * The market offer of six horses, rebuilt by enterState(1) unless keepMarket is set; its
     * indexes match bets while the market is open.
     */
    public Unit[] horses;
    /**
     * Amount being spent: the training cost in state 7 and the bet total assembled from the slip
     * digits in state 13. drawMoneyBar switches to moneyFont when it exceeds wealth.
     */
    public int stake;
    /**
     * Reused array: in the market it holds the price of each offered horse, at the same index as
     * horses; on the betting slip it holds nine stake digits with bets[0] the units digit.
     */
    public int[] bets;
    /**
     * Owner's prize of the last payOut as formatted text, "0" when the entered horse did not
     * place; enterState(22) skips the payout screen when this and moneyText are both "0".
     */
    public String bonusText;
    /**
     * Formatted wealth on the hub; after payOut it holds the bet winnings instead, shown on the
     * payout screen.
     */
    public String moneyText;
    /**
     * The nine digits of wealth, least significant first, filled by enterState(13) for the betting
     * slip.
     */
    public int[] moneyDigits;
    /**
     * Points added to each stat during training, in the same order as baseStats; each entry stays
     * between 0 and the amount that takes its stat to 100.
     */
    public int[] trainingGains;
    /**
     * Stats of the selected stable horse when the detail screen opens, ordered power, defense,
     * agility, vitality, luck; applyTraining writes them back in that order plus the gains.
     */
    public int[] baseStats;
    /**
     * Training row under the cursor, 0 to 4, indexing baseStats and trainingGains.
     */
    public int selectedStat;
    /**
     * Odds of the 25 bet cells in tenths; cell i bets on lane i / 5 winning with lane i % 5 first
     * or second, and the diagonal cells bet on one lane winning.
     */
    public int[] odds = new int[25];
    /**
     * Stake placed on each bet cell; wealth is charged when a stake is placed, and payOut and
     * createRivals reset every cell to 0.
     */
    public int[] wagers = new int[25];
    /**
     * Fonts are created by loadFonts for the screen being entered, and each screen's case creates
     * only some of them; a draw method may use only fonts its screen or an earlier screen has
     * created.
     */
    public Display labelFont;
    public Display smallFont;
    public Display headingFont;
    public Display buttonFont;
    public Display altButtonFont;
    public Display priceFont;
    public Display nameFont;
    public Display textFont;
    public Display captionFont;
    public Display digitFont;
    public Display numberFont;
    public Display moneyFont;
    /**
     * Set when the hub sends the player to the racecourse; enterState(9) or enterState(11) then
     * starts audio track 1 once and clears it.
     */
    boolean actionPending;
    /**
     * Grade the training would give, (sum of stats - 250) / 50 capped at 4, compared with the
     * horse's rating so drawHorseDetail can blink the new grade.
     */
    byte tier;
    public int textScroll;
    public int visibleLines;
    public String[] pageLines;
    public String[] horseNames;
    /**
     * Tick counter for blinking and timed text; in states 7, 9 and 15 it wraps back by 1000 once
     * it passes 1000.
     */
    public int frame;
    /**
     * Pages of the ending text, shown one at a time while state 19 runs.
     */
    public String[] creditLines;
    /**
     * Number of frames the current ending page stays visible, ten per line of the page.
     */
    public int textTimer = 45;
    /**
     * Cursor shared by all screens: hub place 0 to 3, list entry, save slot 0 to 2, bet cell 0 to
     * 24, or race 0 to 4 on the result and summary cards.
     */
    public int selected;
    /**
     * Highlighted tab on the racecourse, 0 to 3, or 0 for UPGRADE and 1 for RETIRE on the horse
     * detail screen; -1 highlights no tab.
     */
    public int slot;
    /**
     * Slip digit under the cursor, 0 for units up to 4, indexing bets.
     */
    public int statIndex;
    /**
     * Index of the top one of the two list rows on screen; lists show entries pageStart and
     * pageStart + 1.
     */
    public int pageStart;
    /**
     * What the racecourse panel shows: 0 the runner cards, 1 the odds grid, 4 the lines in
     * pageLines.
     */
    public byte mode;
    /**
     * Race index saved when the player skips to results, -1 on a new day; enterState(17) pays that
     * race and leaves selected on it.
     */
    public byte savedIndex;
    /**
     * X position of the scrolling banner on the ending screen.
     */
    public int bannerX;
    /**
     * Set by handleKey and acted on in update, so the choice follows the current selected or slot
     * on the next tick.
     */
    boolean confirmPending;
    /**
     * Held-key flags for training: handleKey sets one of them and update changes trainingGains
     * while it stays set.
     */
    boolean decreasePending;
    boolean increasePending;
    /**
     * Once no adjustment is pending, update recomputes stake while these flags are still set,
     * clearing secondPass on one tick and firstPass on the next; clearInput sets both again.
     */
    boolean secondPass;
    boolean firstPass;
    /**
     * Set when the racecourse is entered from the hub, a result card or the day summary, so
     * enterState(9) rolls new conditions once.
     */
    boolean needsReset;
    /**
     * One flag per stable horse telling whether it may enter the current race; rebuilt by
     * rollRaceConditions from canRaceToday, rating and track.
     */
    boolean[] canSelect;
    /**
     * Counts the key press and every tick after it; adjustments happen on the first count and then
     * on each tick once the count passes 5.
     */
    int repeatCount;
    /**
     * On the training screen, tells drawHorseList that its fixed parts are drawn, so later paints
     * redraw only the horse panel; clearing it forces a full redraw.
     */
    boolean horseSelected;
    boolean drawn;
    Unit currentHorse;
    /**
     * Set when the buy confirmation is declined, so enterState(1) keeps the current offer and
     * prices instead of rolling new horses.
     */
    boolean keepMarket;
    /**
     * Countdown on the ending screen: starts at 0, runners are started while it is 0, and it drops
     * by 2 per tick until -1300.
     */
    public int creditsTimer;
    /**
     * Odds of each runner winning, in hundredths and at least 110; computeOdds builds the grid
     * odds from them.
     */
    public int[] horseOdds;
    public int[] horseScores;

    /**
     * Only stores the three shared objects; every font stays null until loadFonts creates it.
     */
    public GameScreen(Dice g, Battle b, GameScreen2 gs)
      {
        controller = g;
        data = b;
        state = gs;
      }

    /**
     * Each static screen draws once and sets drawn, so later calls do nothing until handleKey or
     * enterState clears it; the racecourse, ending and game-over screens draw again on every call.
     */
    public final void paint(PackedImages g)
      {

        // skipDraw suppresses exactly one paint: it is cleared and nothing is drawn.
        if (data.skipDraw == true)
          {
            data.skipDraw = false;
            return;
          }

        // States -1 and 0 are the hub, 1 and 2 the market, 4, 5 and 23 the vault, 6, 8, 10 and 20
        // the stable menus, and 7 the training screen.
        switch (state.currentState)
          {
            case -1:
            case 0:
              if (drawn)
                return;
              drawBackground(g);
              drawn = true;
              return;
            case 1:
            case 2:
              if (drawn)
                return;
              drawBuyScreen(g);
              drawn = true;
              return;
            case 4:
            case 5:
            case 23:
              if (drawn)
                return;
              drawSaveScreen(g);
              drawn = true;
              return;

            case 6:
            case 8:
            case 20:
              if (drawn)
                return;
              drawHorseMenu(g);
              drawn = true;
              return;
            case 7:
              if (drawn)
                return;
              drawHorseList(g);
              drawn = true;
              // falls through
            case 15:
              // Runner list: two cards starting at textScroll, with the scroll bar that drawSlots
              // adds.
              if (drawn)
                return;
              drawHeader(g);
              drawSlots(g);
              if (state.currentState != 9)
                drawLabeledButton(g, 66, 188, 44, "BACK", '@');
              drawFooter(g);
              g.setColor(0xFF000D);
              g.resetClip();
              g.drawImage(70, 157, 72);
              drawn = true;
              return;
            // The racecourse is drawn while drawn is clear; the panel content depends on mode and
            // the tab marker is drawn by drawStatusIcons.
            case 9:
              if (drawn)
                break;
              drawHeader(g);
              switch (mode)
                {
                  case 0:
                    drawSlots(g);
                    break;
                  case 1:
                    drawInvestment(g);
                    break;
                  case 4:
                    drawCreditsList(g);
                    break;
                }
              drawFooter(g);
              drawStatusIcons(g);
              return;

            case 10:
              if (drawn)
                return;
              drawHorseMenu(g);
              drawn = true;
              return;

            case 11:
              if (drawn)
                return;
              drawHeader(g);
              // On the day's bonus race the condition text in pageLines is shown above the
              // question, which moves down to make room.
              if (state.isBonusRace)
                {
                  Sprites.drawSprite(g, 44, (176 - Sprites.widths[44]) / 2, 81);
                  for (int i = 0; i < pageLines.length; i++)
                    textFont.drawText(g, 88, 93 + i * 11, pageLines[i], (byte) 1);

                  captionFont.drawText(g, 88, 121, "Do you want to arrange", (byte) 1);
                  captionFont.drawText(g, 88, 135, "your horse to this race?", (byte) 1);
                }
              else
                {
                  captionFont.drawText(g, 88, 111, "Do you want to arrange", (byte) 1);
                  captionFont.drawText(g, 88, 124, "your horse to this race?", (byte) 1);
                }
              // YES is the left half and NO the right half of one bar; the line at x 85 divides
              // the halves.
              drawLabeledButton(g, 45, 155, 40, "YES", '~', false);
              drawLabeledButton(g, 85, 155, 40, "NO", '@', true);
              g.setColor(0x232D);
              g.drawLine(85, 155, 85, 165);
              drawFooter(g);
              drawn = true;
              return;

            case 12:
              // Odds grid: the buttons show Cancel when the highlighted cell already has a stake,
              // because 5 then opens the cancel prompt instead of the slip.
              if (drawn)
                break;
              drawHeader(g);
              drawInvestment(g);
              if (state.currentState != 9)
                {
                  if (wagers[selected] > 0)
                    drawLabeledButton(g, 126, 156, 46, "Cancel", '~', false);
                  else
                    drawLabeledButton(g, 126, 156, 46, "Bet", '~', false);
                  drawLabeledButton(g, 126, 169, 46, "Back", '@', false);
                }
              drawFooter(g);
              drawn = true;
              break;
            // Betting slip, where the stake is entered digit by digit.
            case 13:
              if (drawn)
                return;
              drawBettingSlip(g);
              drawFooter(g);
              drawn = true;
              return;
            case 14:
              if (drawn)
                return;
              drawHeader(g);
              g.resetClip();
              textFont.drawText(g, 88, 106, "Do you want to", (byte) 1);
              textFont.drawText(g, 88, 118, "cancel your stake?", (byte) 1);
              drawLabeledButton(g, 45, 144, 42, "OK", '~', false);
              drawLabeledButton(g, 85, 144, 45, "BACK", '@', true);
              g.setColor(0x232D);
              g.drawLine(85, 144, 85, 155);
              drawFooter(g);
              drawn = true;
              break;
            // State 17 shows the result of one race and state 18 the day summary with arrows for
            // choosing among the five races.
            case 17:
            case 18:
              if (drawn)
                break;
              drawRaceCard(g);
              drawn = true;
              return;
            case 19:
              // Ending screen, drawn on every call because its text appears by frame.
              drawResults(g);
              break;

            case 21:
              if (drawn)
                break;
              drawHorseSummary(g);
              drawn = true;
              return;

            case 22:
              if (drawn)
                break;
              drawRetireConfirm(g);
              drawn = true;
              return;

            // Game-over screen: black fill with the centered message lines.
            case 24:
              g.setColor(0x100);
              g.fillRect(0, 0, 176, 208);
              for (int i = 0; i < pageLines.length; i++)
                textFont.drawText(g, 88, 74 + i * 11, pageLines[i], (byte) 1);
              break;
          }

      }

    /**
     * Blinks the marker over the active racecourse tab: it is drawn when (frame % 4) / 2 is 0,
     * which is frames 0 and 1 of every 4, and on every frame after 9; handleKey resets frame on a
     * tab change.
     */
    private void drawStatusIcons(PackedImages g)
      {
        if ((frame % 4) / 2 == 0 || frame > 9)
          {
            g.setColor(0xFF000D);
            g.resetClip();
            int y = -1;

            // Maps tab 0 to 3 to the marker's y; any other slot, such as -1, draws no marker.
            if (slot == 0)
              y = 25;
            else if (slot == 1)
              y = 70;
            else if (slot == 2)
              y = 117;
            else if (slot == 3)
              y = 156;

            if (y != -1)
              g.drawImage(70, y, 53);
          }

        // After ten frames the marker stays on, so the frame is marked finished.
        if (frame > 9)
          drawn = true;
      }


    /**
     * Draws the slip as two boxes: the stake digits in bets on top and the wealth digits in
     * moneyDigits below, both right to left from the units digit.
     */
    private void drawBettingSlip(PackedImages g)
      {
        drawHeader(g);

        g.setColor(0x232D);
        g.drawRect(32, 94, 110, 24);
        g.drawLine(32, 94 + 8, 142, 94 + 8);
        g.drawImage(42, 33, 94 + 9);

        g.drawRect(32, 94 + 31, 110, 24);
        g.drawLine(32, 94 + 31 + 8, 142, 94 + 31 + 8);
        g.drawImage(42, 33, 94 + 31 + 9);
        Sprites.drawSprite(g, 53, 134 - Sprites.widths[53], 94 + 2);
        Sprites.drawSprite(g, 54, 134 - Sprites.widths[54], 94 + 31 + 2);

        Sprites.drawSprite(g, 49, 35, 94 + 12);
        Sprites.drawSprite(g, 49, 35, 94 + 31 + 12);
        g.resetClip();

        digitFont.drawText(g, 48, 106, "$");
        digitFont.drawText(g, 48, 106 + 31, "$");


        drawLabeledButton(g, 45, 157, 42, "OK", '~', false);
        drawLabeledButton(g, 85, 157, 45, "BACK", '@', true);
        g.setColor(0x232D);
        g.drawLine(85, 157, 85, 168);

        // Digit i sits at 135 - 8i - 7(i / 3): each digit is 8 px left of the previous and every
        // third one leaves 7 more for a comma, so digit 2 is at 119 and digit 3 at 104, with the
        // comma at 111 between them.
        for (int i = 0; i < 5; i++)
          digitFont.drawText(g, 135 - i * 8 - i / 3 * 7, 94 + 12, "" + bets[i]);

        digitFont.drawText(g, 111, 106, ",");

        // The same spacing for the nine wealth digits puts digit 5 at 88 and digit 6 at 73, which
        // is why the commas below are drawn at 81 and 111.
        for (int i = 0; i < 9; i++)
          digitFont.drawText(g, 135 - i * 8 - i / 3 * 7, 94 + 12 + 31, "" + moneyDigits[i]);

        // cursor marks above and below the digit being edited
        g.setColor(0xFF000D);
        // The marks use the digit formula plus 2, so for statIndex 3 they are centered at x 137 -
        // 24 - 7 = 106.
        g.drawLine(137 - statIndex * 8 - statIndex / 3 * 7, 94 + 9,
            137 - statIndex * 8 - statIndex / 3 * 7, 94 + 9);
        g.drawLine(136 - statIndex * 8 - statIndex / 3 * 7, 94 + 10,
            138 - statIndex * 8 - statIndex / 3 * 7, 94 + 10);

        g.drawLine(136 - statIndex * 8 - statIndex / 3 * 7, 94 + 22,
            138 - statIndex * 8 - statIndex / 3 * 7, 94 + 22);
        g.drawLine(137 - statIndex * 8 - statIndex / 3 * 7, 94 + 23,
            137 - statIndex * 8 - statIndex / 3 * 7, 94 + 23);

        digitFont.drawText(g, 88 - 7, 137, ",");
        digitFont.drawText(g, 88 + 23, 137, ",");

      }

    /**
     * Shows the top finishers of race selected; data.lineup holds five bytes per race and
     * data.lineupNames four names per race.
     */
    private void drawRaceCard(PackedImages g)
      {
        drawHeader(g);
        Sprites.drawSprite(g, 165, 27, 95);
        g.resetClip();
        // The day summary and the single result card use different title sprites.
        if (state.currentState == 18)
          Sprites.drawSprite(g, 77, (176 - Sprites.widths[77]) / 2, 83);
        else
          Sprites.drawSprite(g, 78, (176 - Sprites.widths[78]) / 2, 83);
        Sprites.drawSprite(g, 55, 29, 98);
        Sprites.drawSprite(g, 59 + selected, 62, 98);
        Sprites.drawSprite(g, 56, 23, 111);
        Sprites.drawSprite(g, 58, 112, 111);
        Sprites.drawSprite(g, 57, 143, 111);

        for (int i = 0; i < 3; i++)
          {
            Sprites.drawSprite(g, 144, 26, 142 - i * 11);
            Sprites.drawSprite(g, 143, 143, 142 - i * 11);
            Sprites.drawSprite(g, 52, 52, 142 - i * 11);
          }

        g.resetClip();
        for (int i = 0; i < 3; i++)
          {
            smallFont.drawText(g, 28, 121 + i * 11, Integer.toString(i + 1));
            // lineup[5r + i] is the lane of place i, shown counted from 1, and lineupNames[4r + i]
            // the runner's name.
            smallFont.drawText(g, 145, 121 + i * 11, Integer.toString(data.lineup[i + 5 * (selected)] + 1));
            captionFont.drawText(g, 138, 121 + i * 11, data.lineupNames[i + 4 * (selected)], (byte) 2);
          }

        // lineup[5r + 3] is -1 unless the player's horse finished outside the top three; then it
        // holds that place and lineup[5r + 4] the lane, shown as an extra row.
        if (data.lineup[5 * (selected) + 3] != -1)
          {

            Sprites.drawSprite(g, 51, 26, 153);
            Sprites.drawSprite(g, 145, 26, 153);
            Sprites.drawSprite(g, 146, 143, 153);
            g.resetClip();
            smallFont.drawText(g, 28, 154, Integer.toString(data.lineup[5 * (selected) + 3] + 1));
            smallFont.drawText(g, 145, 154, Integer.toString(data.lineup[5 * (selected) + 4] + 1));
            smallFont.drawText(g, 138, 154, data.lineupNames[3 + 4 * (selected)], (byte) 2);
          }

        // The button label is the first entry of pageLines.
        drawLabeledButton(g, 56, 172, 63, pageLines[0], '~');

        if (state.currentState == 18)
          {
            // Arrows on both sides tell that left and right change the race on the day summary.
            Sprites.drawSprite(g, 50, 9, 136);
            Sprites.drawSpriteMirror(g, 50, 162, 136, 1);
          }

        drawFooter(g);

      }

    /**
     * Ending screen: the race background, a banner scrolling at bannerX and the current page of
     * the ending text over a tiled area.
     */
    private void drawResults(PackedImages g)
      {
        g.resetClip();
        state.battleView.drawBackground(g);

        g.setColor(1);
        g.resetClip();
        g.fillRect(0, 0, 176, 16);

        textFont.drawText(g, bannerX, 4, "CONGRATULATIONS!");

        // Tiles image 57 over the whole area below the 16 px banner.
        for (int i = 0; i < 176; i += Sprites.imageWidths[57])
          for (int j = 16; j < 208; j += Sprites.imageHeights[57])
            g.drawImage(57, i, j);

        for (int i = 0; i < pageLines.length; i++)
          {
            if (frame > 5 + i * 5 && frame < textTimer + i * 5)
              smallFont
                  .drawText(g, 88, (208 - pageLines.length * 12) / 2 + i * 12, pageLines[i], (byte) 1);
          }

        // The last page is a single space, and then a centered image is shown instead of text.
        if (pageLines[0].compareTo(" ") == 0)
          g.drawImage(0, (176 - Sprites.imageWidths[0]) / 2, (208 - Sprites.imageHeights[0]) / 2);
      }

    /**
     * Payout screen: the winner of the chosen race, the bet winnings (moneyText) and the owner's
     * prize (bonusText), both set by payOut.
     */
    private void drawRetireConfirm(PackedImages g)
      {
        drawHeader(g);
        Sprites.drawSprite(g, 78, (176 - Sprites.widths[78]) / 2, 83);

        Sprites.drawSprite(g, 165, 28, 96);

        Sprites.drawSprite(g, 55, 29, 99);
        Sprites.drawSprite(g, 59 + selected, 62, 99);
        Sprites.drawSprite(g, 56, 23, 110);
        Sprites.drawSprite(g, 58, 112, 110);
        Sprites.drawSprite(g, 57, 143, 110);

        Sprites.drawSprite(g, 144, 26, 118);
        Sprites.drawSprite(g, 143, 143, 118);
        Sprites.drawSprite(g, 52, 52, 118);

        g.resetClip();
        smallFont.drawText(g, 28, 119, "1");
        // Only the winner is listed: its lane, counted from 1, and its name.
        smallFont.drawText(g, 145, 119, Integer.toString(data.lineup[5 * (selected)] + 1));
        captionFont.drawText(g, 138, 119, data.lineupNames[4 * (selected)], (byte) 2);

        Sprites.drawSprite(g, 172, 40, 130);
        Sprites.drawSprite(g, 172, 40, 154);

        Sprites.drawSprite(g, 173, 134 - Sprites.widths[173], 132);
        Sprites.drawSprite(g, 174, 134 - Sprites.widths[174], 156);

        Sprites.drawSprite(g, 49, 42, 140);
        Sprites.drawSprite(g, 49, 42, 164);

        digitFont.drawText(g, 54, 140, "$");
        digitFont.drawText(g, 54, 164, "$");
        // Both amounts are drawn right-aligned at x 130, next to the dollar signs at x 54.
        digitFont.drawText(g, 130, 140, moneyText, (byte) 2);
        digitFont.drawText(g, 130, 164, bonusText, (byte) 2);

        drawLabeledButton(g, 56, 183, 63, pageLines[0], '~');

        drawFooter(g);

      }

    /**
     * Screen shown after the entered horse wins the bonus race: the condition text wrapped into
     * pageLines and, below it, the name of the stable horse at data.selectedIndex.
     */
    private void drawHorseSummary(PackedImages g)
      {
        g.drawImage(71, 0, 0);
        g.drawImage(74, (176 - Sprites.imageWidths[74]) / 2, 3);
        Sprites.drawSprite(g, 44, (176 - Sprites.widths[44]) / 2, 26);

        for (int i = 0; i < pageLines.length; i++)
          digitFont.drawText(g, 88, 37 + i * 12, pageLines[i], (byte) 1);

        headingFont.drawText(g, 88, 39 + pageLines.length * 12, data.stable[data.selectedIndex].label, (byte) 1);
      }

    /**
     * Hub screen: the picture and title of the place at selected, then drawFrame for the wealth,
     * day and description text.
     */
    private void drawBackground(PackedImages g)
      {
        g.setColor(0x73ABA8);
        g.fillRect(0, 0, 176, 208);

        Sprites.drawSprite(g, 24, 176 - Sprites.widths[24], 0);

        Sprites.drawSprite(g, 33 + selected, 36, 27);

        Sprites.drawSprite(g, 29, 20, 8);
        for (int i = 0; i < 4; i++)
          Sprites.drawSprite(g, 32, 20 + Sprites.widths[29] + i * Sprites.widths[32], 8);

        Sprites.drawSprite(g, 30, 20 + Sprites.widths[29] + 4 * Sprites.widths[32], 8);
        Sprites.drawSpriteRegion(g, 31, 22, 9, 9, 16);
        for (int i = 0; i < 4; i++)
          Sprites.drawSprite(g, 31, 27 + 5 * i, 9);
        for (int i = 0; i < 4; i++)
          Sprites.drawSprite(g, 31, 120 + 5 * i, 9);
        Sprites.drawSpriteRegion(g, 31, 140, 9, 9, 18);
        Sprites.drawSpriteRegion(g, 31, 144, 12, 9, 15);

        // The title sprite is centered on x 88 using its own width.
        Sprites.drawSprite(g, 73 + selected, 88 - Sprites.widths[73 + selected] / 2, 14);

        g.resetClip();
        g.setColor(0x100);
        g.drawLine(35, 27, 35, 92);
        g.drawLine(140, 27, 140, 96);
        g.drawLine(32, 96, 139, 96);

        g.setColor(0x59BFCE);
        g.drawLine(31, 27, 31, 96);
        g.drawLine(35, 92, 137, 92);
        g.drawLine(136, 27, 136, 95);

        g.setColor(0x107175);
        g.fillRect(32, 27, 3, 69);
        g.fillRect(137, 27, 3, 69);
        g.fillRect(35, 93, 102, 3);

        Sprites.drawSprite(g, 27, 19, 51);
        Sprites.drawSprite(g, 28, 176 - Sprites.widths[28] - 19, 51);

        drawFrame(g);

      }

    /**
     * Training screen: the first paint after horseSelected is cleared draws the whole screen,
     * later paints only clear and redraw the horse panel inside the clip 4, 68, 168, 120.
     */
    private void drawHorseList(PackedImages g)
      {
        if (!horseSelected)
          {
            g.drawImage(34, 0, 0);
            g.setColor(-2);
            g.fillRect(3, 59, 170, 140);
            drawUpgradeButtons(g);
            Sprites.drawSprite(g, 142, 3, 58);
            smallFont.drawText(g, 7, 59, (selected + 1) + "/" + data.stable.length);
            g.setColor(-2);
            g.fillRect(4, 69, 170, 140);
            // The money bar lies outside the clip, so a new stake only shows when update clears
            // horseSelected for a full redraw.
            drawMoneyBar(g);
            drawFooter(g);
            horseSelected = true;
          }
        else
          {
            g.setColor(-2);
            g.setClipRect(4, 68, 168, 120);
            g.fillRect(4, 68, 168, 120);
          }

        g.setClipRect(4, 68, 168, 120);

        currentHorse = data.stable[selected];
        Sprites.drawSprite(g, 41, 10, 71);
        drawHorseCard(g, selected, 9, 70);
        for (int i = 0; i < currentHorse.bonus; i++)
          Sprites.drawSprite(g, 44, 8 + i * (Sprites.widths[44] + 1), 155);

        drawHorseDetail(g);

      }

    /**
     * Stable menus: state 6 lists the horses, 8 shows one horse with UPGRADE and RETIRE, 10 lists
     * horses for race entry and 20 asks to retire the horse.
     */
    private void drawHorseMenu(PackedImages g)
      {
        g.resetClip();
        g.drawImage(34, 0, 0);

        g.setColor(-2);
        g.fillRect(3, 59, 170, 145);

        g.resetClip();

        switch (state.currentState)
          {
            case 6:
              drawSelectExit(g);
              break;
            case 8:
              drawUpgradeButtons(g);
              drawHorseDetail(g);
              drawLabeledButton(g, 64, 188, 48, "BACK", '@');
              break;
            case 10:
              drawSelectCancel(g);
              break;
            case 20:
              drawUpgradeButtons(g);
              drawRetireView(g);
              break;

          }

        // Position in the stable, counted from 1, drawn over the tab bar.
        Sprites.drawSprite(g, 142, 3, 58);
        smallFont.drawText(g, 7, 59, (selected + 1) + "/" + data.stable.length);

        drawFooter(g);
      }

    /**
     * Slot 0 highlights UPGRADE and slot 1 RETIRE by swapping the two tab sprites and fonts.
     */
    private void drawUpgradeButtons(PackedImages g)
      {

        if (slot == 0)
          {
            Sprites.drawSprite(g, 65, 89, 58);
            Sprites.drawSprite(g, 64, 130, 58);
            altButtonFont.drawText(g, 91, 60, "UPGRADE");
            buttonFont.drawText(g, 137, 60, "RETIRE");
          }
        else
          {
            Sprites.drawSprite(g, 64, 89, 58);
            Sprites.drawSprite(g, 65, 131, 58);
            buttonFont.drawText(g, 91, 60, "UPGRADE");
            altButtonFont.drawText(g, 137, 60, "RETIRE");
          }

      }

    /**
     * Draws the stable horse at selected with its stats; in state 8 only the values, in state 7
     * also the row highlight, the arrows and the UPGRADE and CANCEL buttons.
     */
    private void drawHorseDetail(PackedImages g)
      {
        currentHorse = data.stable[selected];
        Sprites.drawSprite(g, 41, 10, 71);

        drawHorseCard(g, selected, 9, 70);
        for (int i = 0; i < currentHorse.bonus; i++)
          Sprites.drawSprite(g, 44, 8 + i * (Sprites.widths[44] + 1), 155);

        // Only the training screen gets the cursor bar, which moves 15 px per selectedStat row.
        if (state.currentState != 8)
          {
            g.resetClip();
            g.setColor(0xDE7542);
            g.drawRect(52, 99 + selectedStat * 15, 115, 7);
            g.setColor(0xFFB28C);
            g.fillRect(53, 100 + selectedStat * 15, 114, 6);

            for (int i = 0; i < 5; i++)
              {
                Sprites.drawSprite(g, 67, 58, 101 + i * 15);
                Sprites.drawSpriteMirror(g, 67, 159, 101 + i * 15, 1);
              }

            Sprites.drawSprite(g, 49, 6, 204 - Sprites.heights[48]);
            Sprites.drawSprite(g, 49, 89, 204 - Sprites.heights[48]);
            drawLabeledButton(g, 30, 170, 60, "UPGRADE", '~', false);
            drawLabeledButton(g, 90, 170, 55, "CANCEL", '@', true);
            g.setColor(0x522008);
            g.drawLine(90, 170, 90, 181);
          }

        // Names wrapped into two lines fill both slots of horseNames; a one-line name leaves the
        // second slot empty.
        if (horseNames[selected * 2 + 1] != "")
          {
            nameFont.drawText(g, 51, 73, horseNames[selected * 2]);
            nameFont.drawText(g, 51, 81, horseNames[selected * 2 + 1]);
          }
        else
          {
            nameFont.drawText(g, 51, 73, horseNames[selected * 2]);
          }

        // the upgraded grade blinks while training is being set up
        if (tier > currentHorse.rating && state.currentState != 8)
          {
            // The new grade is drawn on three frames of every six, which makes it blink.
            if (frame % 6 < 3)
              labelFont.drawText(g, 9, 116, gradeLetter(tier));
          }
        else
          {
            labelFont.drawText(g, 9, 116, gradeLetter(currentHorse.rating));
          }
        labelFont.drawText(g, 21, 116, "Grade");

        if (currentHorse.turfAndDirt)
          labelFont.drawText(g, 9, 126, "TURF/DIRT");
        else if (currentHorse.dirt)
          labelFont.drawText(g, 9, 126, "DIRT");
        else
          labelFont.drawText(g, 9, 126, "TURF");

        labelFont.drawText(g, 9, 136, currentHorse.races + "Race");
        labelFont.drawText(g, 9, 146, currentHorse.wins + "Win");

        Sprites.drawSprite(g, 116, 60, 93);
        Sprites.drawSprite(g, 117, 60, 93 + 15);
        Sprites.drawSprite(g, 118, 60, 93 + 15 * 2);
        Sprites.drawSprite(g, 119, 60, 93 + 15 * 3);
        Sprites.drawSprite(g, 120, 60, 93 + 15 * 4);

        g.resetClip();
        for (int i = 0; i < 5; i++)
          {
            // Bar length is 94 px times the trained value over 100, so a stat of 75 gives 70 px
            // and a stat of 100 fills the bar.
            g.drawImageOffset(69, 63, 101 + i * 15, 94 * (trainingGains[i] + baseStats[i]) / 100, 4, 0, 0);
            labelFont.drawText(g, 131, 92 + i * 15, Integer.toString(baseStats[i]), (byte) 1);

            // The new value and its arrow appear only when the stat has gained points.
            if (trainingGains[i] > 0)
              {
                Sprites.drawSpriteMirror(g, 67, 140, 93 + i * 15, 1);
                g.resetClip();
                labelFont.drawText(g, 153, 92 + i * 15, Integer.toString(baseStats[i] + trainingGains[i]),
                    (byte) 1);
              }
          }

        for (int i = 0; i < 5; i++)
          Sprites.drawSprite(g, 66, 62, 100 + i * 15);

      }

    /**
     * Bottom bar of the training screen: stake on the left, wealth on the right.
     */
    private void drawMoneyBar(PackedImages g)
      {
        g.resetClip();
        g.setColor(0xDE7542);
        g.drawLine(3, 188, 173, 188);

        g.setColor(0xB56139);
        g.fillRect(3, 189, 170, 18);

        g.setColor(0x522008);
        g.drawLine(5, 193, 85, 193);
        g.drawLine(87, 193, 169, 193);
        g.drawLine(5, 193, 5, 202);
        g.drawLine(87, 193, 87, 202);

        g.setColor(-2);
        g.fillRect(6, 194, 80, 9);
        g.fillRect(88, 194, 82, 9);

        // An unaffordable stake is drawn in moneyFont; handleKey only accepts training when wealth
        // is at least the stake.
        Display target = (stake > data.wealth) ? moneyFont : priceFont;

        target.drawText(g, 83, 195, formatMoney(stake), (byte) 2);

        priceFont.drawText(g, 167, 195, formatMoney(data.wealth), (byte) 2);
        priceFont.drawText(g, 88 - 69, 195, "$");
        priceFont.drawText(g, 88 + 14, 195, "$");

        Sprites.drawSprite(g, 49, 7, 194);
        Sprites.drawSprite(g, 49, 88, 194);

      }

    /**
     * Retire confirmation: the horse card with grade, surface and record, then the question and
     * YES/NO buttons.
     */
    private void drawRetireView(PackedImages g)
      {
        Unit u = data.stable[selected];

        Sprites.drawSprite(g, 41, 20, 70);
        drawHorseCard(g, selected, 19, 69);
        g.resetClip();
        labelFont.drawText(g, 117, 91, gradeLetter(u.rating) + " " + "Grade");

        if (u.turfAndDirt)
          labelFont.drawText(g, 117, 101, "TURF/DIRT");
        else if (u.dirt)
          labelFont.drawText(g, 117, 101, "DIRT");
        else
          labelFont.drawText(g, 117, 101, "TURF");

        labelFont.drawText(g, 64, 91, u.races + "Race");
        labelFont.drawText(g, 64, 101, u.wins + "Win");

        textFont.drawText(g, 88, 127, "Are you sure you want to", (byte) 1);
        textFont.drawText(g, 88, 137, "retire this horse?", (byte) 1);

        drawLabeledButton(g, 45, 154, 40, "YES", '~', false);
        drawLabeledButton(g, 85, 154, 45, "NO", '@', true);
        g.setColor(0x522008);
        g.drawLine(85, 154, 85, 165);
      }

    /**
     * Horse list with SELECT and EXIT; the highlight is drawn behind the top row when selected
     * equals pageStart and behind the bottom row otherwise.
     */
    private void drawSelectExit(PackedImages g)
      {
        drawLabeledButton(g, 40, 184, 53, "SELECT", '~', false);
        drawLabeledButton(g, 91, 184, 45, "EXIT", '@', true);
        g.setColor(0x522008);
        g.drawLine(92, 184, 92, 195);

        if (pageStart == selected)
          for (int i = 0; i < 4; i++)
            g.drawImage(43, 3, 71 + Sprites.imageHeights[43] * i);
        else
          for (int i = 0; i < 4; i++)
            g.drawImage(43, 3, 128 + Sprites.imageHeights[43] * i);

        // At most two rows are drawn, fewer when the stable has fewer horses.
        for (int i = 0; i < 2 && i < data.stable.length; i++)
          drawHorseRow(g, (byte) (i + pageStart), 14, 72 + i * 57);

        drawHorseScrollBar(g);
      }

    /**
     * Race-entry list: the same rows as drawSelectExit, with horses that may not enter this race
     * covered by image 78.
     */
    private void drawSelectCancel(PackedImages g)
      {
        drawLabeledButton(g, 36, 190, 53, "SELECT", '~', false);
        drawLabeledButton(g, 85, 190, 55, "CANCEL", '@', true);
        g.setColor(0x522008);
        g.drawLine(86, 190, 86, 201);

        if (pageStart == selected)
          for (int i = 0; i < 4; i++)
            g.drawImage(43, 3, 71 + Sprites.imageHeights[43] * i);
        else
          for (int i = 0; i < 4; i++)
            g.drawImage(43, 3, 128 + Sprites.imageHeights[43] * i);

        for (int i = 0; i < 2 && i < data.stable.length; i++)
          {
            drawHorseRow(g, (byte) (i + pageStart), 14, 72 + i * 57);
            if (!canSelect[i + pageStart])
              g.drawImage(78, 8, 86 + i * 57);
          }

        textFont.drawText(g, 88, 180, "SELECT A HORSE", (byte) 1);

        drawHorseScrollBar(g);
      }

    /**
     * State 1 lists the offer with prices, state 2 asks to confirm the purchase over the same
     * background.
     */
    private void drawBuyScreen(PackedImages g)
      {
        g.drawImage(33, 0, 0);
        g.setColor(-2);
        g.fillRect(3, 59, 170, 145);

        if (state.currentState != 2)
          {
            drawLabeledButton(g, 40, 178, 42, "BUY", '~', false);
            drawLabeledButton(g, 82, 178, 54, "EXIT", '@', true);
            g.setColor(0x522008);
            g.drawLine(82, 178, 82, 189);

            if (pageStart == selected)
              for (int i = 0; i < 4; i++)
                g.drawImage(44, 3, 70 + Sprites.imageHeights[44] * i);
            else
              for (int i = 0; i < 4; i++)
                g.drawImage(44, 3, 127 + Sprites.imageHeights[44] * i);

            for (int i = 0; i < 2; i++)
              {
                drawRaceEntry(g, (byte) (i + pageStart), 8, 72 + i * 57);
                // Horses priced above the current wealth are covered by image 78.
                if (data.wealth < bets[i + pageStart])
                  g.drawImage(78, 8, 86 + i * 57);
              }

            g.setColor(0xDE3831);
            g.fillRect(3, 192, 167, 12);
            g.setColor(0x232D);
            g.drawLine(5, 193, 85, 193);
            g.drawLine(87, 193, 162, 193);
            g.drawLine(5, 193, 5, 202);
            g.drawLine(87, 193, 87, 202);
            g.drawLine(164, 192, 164, 203);
            g.setColor(-2);
            g.fillRect(6, 194, 80, 9);
            g.fillRect(88, 194, 75, 9);

            priceFont.drawText(g, 83, 195, formatMoney(bets[selected]), (byte) 2);
            priceFont.drawText(g, 162, 195, formatMoney(data.wealth), (byte) 2);
            priceFont.drawText(g, 88 - 69, 195, "$");
            priceFont.drawText(g, 88 + 14, 195, "$");

            Sprites.drawSprite(g, 49, 7, 194);
            Sprites.drawSprite(g, 49, 88, 194);

            for (int i = 59; i < 208; i += Sprites.heights[127])
              Sprites.drawSprite(g, 128, 165, i);

            Sprites.drawSprite(g, 122, 165, 59);
            Sprites.drawSprite(g, 125, 165, 199);

            // Scroll thumb over a 135 px track: with six horses and pageStart 0 it runs from 0 to
            // 135 * 2 / 6 = 45, with pageStart 4 from 90 to 135.
            int start = 135 * pageStart / horses.length;
            int end = 135 * (pageStart + 2 > horses.length ? horses.length : pageStart + 2)
                / horses.length;

            g.resetClip();
            g.setColor(0x842829);
            g.fillRect(165, 65 + start, 7, end - start);
            g.setColor(0xDE3831);
            g.fillRect(165, 65 + start, 6, end - start - 1);
            g.setColor(0xFF716B);
            g.fillRect(165, 65 + start, 1, end - start);


          }
        else
          {
            textFont.drawText(g, 88, 110, "Do you want to buy this horse?", (byte) 1);
            drawLabeledButton(g, 45, 142, 42, "YES", '~', false);
            drawLabeledButton(g, 87, 142, 45, "NO", '@', true);
            g.setColor(0x522008);
            g.drawLine(85, 142, 85, 153);
          }

        drawFooter(g);

      }

    /**
     * Vault screen: three slots with the highlighted one framed in the light color; state 4
     * selects, 5 asks to save, and any other state shows the saved message.
     */
    private void drawSaveScreen(PackedImages g)
      {
        g.drawImage(35, 0, 0);
        g.setColor(-2);
        g.fillRect(3, 59, 170, 145);

        g.resetClip();
        for (int i = 0; i < 3; i++)
          {
            if (selected == i)
              {
                g.setColor(0xF3C288);
                g.drawRect(30, 70 + 25 * i, 116, 15);
                g.setColor(0xB87E2F);
              }
            else
              {
                g.setColor(0xB87E2F);
                g.drawRect(30, 70 + 25 * i, 116, 15);
                g.setColor(0xF3C288);
              }
            g.fillRect(31, 71 + 25 * i, 115, 14);
            smallFont.drawText(g, 88, 75 + 25 * i, data.slotNames[i], (byte) 1);
          }

        if (state.currentState == 5)
          {
            textFont.drawText(g, 88, 152, "Do you want to save?", (byte) 1);
            drawLabeledButton(g, 40, 170, 46, "YES", '~', false);
            drawLabeledButton(g, 86, 170, 45, "NO", '@', true);
            g.setColor(0x724A0D);
            g.drawLine(85, 170, 85, 181);
          }
        else if (state.currentState == 4)
          {
            textFont.drawText(g, 88, 152, "Select a slot and press 5 to save", (byte) 1);
            drawLabeledButton(g, 64, 170, 48, "EXIT", '@');
          }
        else
          {
            textFont.drawText(g, 88, 152, "Game saved", (byte) 1);
            drawLabeledButton(g, 54, 170, 68, "CONTINUE", '~');

          }

        drawFooter(g);

      }

    /**
     * Rating 0 to 3 maps to E, D, C and B; every other value, including 4, gives A.
     */
    private static String gradeLetter(byte r)
      {
        switch (r)
          {
            case 0:
              return "E";
            case 1:
              return "D";
            case 2:
              return "C";
            case 3:
              return "B";
            default:
              return "A";
          }
      }

    /**
     * Draws the racecourse header; day, race, distance and surface are left out on the result
     * card, the day summary and the payout screen.
     */
    private void drawHeader(PackedImages g)
      {
        g.setColor(-2);
        g.fillRect(3, 70, 170, 140);

        g.drawImage(24, 0, 0);
        g.drawImage(38, 0, 45);

        g.drawImage(2, 0, -11);
        Sprites.drawSprite(g, 176, 106, 38);
        g.resetClip();
        g.drawImage(37, 60, 1);

        if (state.currentState != 17 && state.currentState != 18 && state.currentState != 22)
          {
            Sprites.drawSprite(g, (state.raining) ? 46 : 45, 123, 26);
            g.resetClip();
            headingFont.drawText(g, 173, 17, "DAY" + (data.day + 1), (byte) 2);
            headingFont.drawText(g, 173, 17 + 9, "RACE" + (state.raceIndex + 1), (byte) 2);
            // Distance is the track length divided by 6, followed by M.
            headingFont.drawText(g, 173, 17 + 9 * 2, Battle.trackLengths[data.track] / 6 + "M", (byte) 2);
            headingFont.drawText(g, 173, 17 + 9 * 3, (state.dirtTrack) ? "DIRT" : "TURF", (byte) 2);
          }
        g.drawImage(45, 4, 59);

        // The clip rectangle covers only the active tab, whose width is that tab sprite's width,
        // so the highlight image drawn next shows over that tab alone.
        if (slot == 0)
          g.setClipRect(4, 59, Sprites.widths[79], 12);
        else if (slot == 1)
          g.setClipRect(4 + Sprites.widths[79], 59, Sprites.widths[80], 12);
        else if (slot == 2)
          g.setClipRect(4 + Sprites.widths[79] + Sprites.widths[80], 59, Sprites.widths[81], 12);
        else if (slot == 3)
          g.setClipRect(4 + Sprites.widths[79] + Sprites.widths[80] + Sprites.widths[81], 59, Sprites.widths[82], 12);

        if (slot >= 0 && slot <= 3)
          g.drawImage(46, 4, 59);

        g.resetClip();
      }

    /**
     * Side and edge sprites are chosen by state.nextState, which enterState sets per place: 0
     * racecourse and hub, 1 stable, 2 market, 3 vault.
     */
    private void drawFooter(PackedImages g)
      {

        Sprites.drawSprite(g, 134 + state.nextState, 0, 55);
        Sprites.drawSprite(g, 130 + state.nextState, 176 - Sprites.widths[130], 55);

        Sprites.drawSprite(g, 138 + state.nextState, (Sprites.widths[134]), 55);
        Sprites.drawSprite(g, 138 + state.nextState, (Sprites.widths[134]), 208 - Sprites.heights[138]);

      }

    /**
     * Draws two runner cards starting at textScroll, so textScroll 0 to 3 covers all five runners.
     */
    private void drawSlots(PackedImages g)
      {
        for (byte i = 0; i < 2; i++)
          drawRunnerCard(g, (byte) (i + textScroll), 8, 85 + 53 * i);

        drawHorseScrollBarA(g);
      }

    private void drawCreditsList(PackedImages g)
      {
        for (int i = 0; i < pageLines.length; i++)
          labelFont.drawText(g, 88, 119 + 12 * i, pageLines[i], (byte) 1);
      }

    /**
     * Odds grid with lane sprites across and down, then the investment bar showing wealth and the
     * stake on the highlighted cell.
     */
    private void drawInvestment(PackedImages g)
      {
        g.resetClip();
        g.setColor(0x0091A0);
        g.fillRect(20, 73, 102, 12);
        g.fillRect(6, 87, 12, 94);

        for (int i = 0; i < 5; i++)
          Sprites.drawSprite(g, 83 + i, 26 + i * 21, 75);

        for (int i = 0; i < 5; i++)
          Sprites.drawSprite(g, 83 + i, 9, 91 + i * 19);

        g.resetClip();
        drawGrid(g);

        g.setColor(0x69BECB);
        g.drawLine(3, 183, 173, 183);
        g.setColor(0x0091A0);
        g.fillRect(3, 184, 170, 22);

        g.setColor(0x404C);
        g.drawLine(5, 193, 85, 193);
        g.drawLine(87, 193, 169, 193);
        g.drawLine(5, 193, 5, 202);
        g.drawLine(87, 193, 87, 202);

        g.setColor(-2);
        g.fillRect(6, 194, 80, 9);
        g.fillRect(88, 194, 82, 9);

        priceFont.drawText(g, 167, 195, formatMoney(data.wealth), (byte) 2);
        priceFont.drawText(g, 83, 195, formatMoney(wagers[selected]), (byte) 2);
        priceFont.drawText(g, 88 - 69, 195, "$");
        priceFont.drawText(g, 88 + 14, 195, "$");

        smallFont.drawText(g, 43, 185, "INVESTMENT", (byte) 1);
        smallFont.drawText(g, 129, 185, "AMOUNT", (byte) 1);

        Sprites.drawSprite(g, 49, 6, 204 - Sprites.heights[48]);
        Sprites.drawSprite(g, 49, 89, 204 - Sprites.heights[48]);
      }

    /**
     * Each action accepts either a negative key code or the matching keypad digit. drawn is
     * cleared first so any key repaints. While state.loading is set, no key has any effect.
     */
    public final void handleKey(int key)
      {
        // Clearing drawn first makes every key redraw the current screen.
        drawn = false;
        if (state.loading)
          return;
        switch (state.currentState)
          {
            case -1:
            case 0:
              switch (key)
                {
                  // Leaving the hub stops the audio and hands control back to the controller.
                  case -7:
                    controller.setGameMode((byte) 1);
                    AudioManager.stop();
                    controller.setScreen((byte) 3);
                    break;
                  case -6:
                  case -5:
                  case '5':
                    // The choice is made in update on the next tick, using selected at that time.
                    confirmPending = true;
                    state.redraw = true;
                    break;
                  case -4:
                  case '6':
                    // Moves to the next of the four places, wrapping 3 to 0, and wraps its
                    // description to 150 px.
                    selected++;
                    if (selected == 4)
                      selected = 0;
                    if (selected == 0)
                      pageLines =
                          labelFont
                              .wrap("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                                      .toCharArray(),
                                  150);
                    else if (selected == 1)
                      pageLines =
                          labelFont
                              .wrap("Racecourse -- Attend the race as a spectator and bet on your favorite horses."
                                      .toCharArray(),
                                  150);
                    else if (selected == 2)
                      pageLines =
                          labelFont.wrap("Horse Market -- Buy your favourite horses here.".toCharArray(),
                              150);
                    else
                      pageLines =
                          labelFont
                              .wrap("Vault -- Save all records on horses and betting activities.".toCharArray(),
                                  150);
                    break;
                  case -3:
                  case '4':
                    // Same as the right key in the other direction, wrapping 0 to 3.
                    selected--;
                    if (selected < 0)
                      selected = 3;
                    if (selected == 0)
                      pageLines =
                          labelFont
                              .wrap("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                                      .toCharArray(),
                                  150);
                    else if (selected == 1)
                      pageLines =
                          labelFont
                              .wrap("Racecourse -- Attend the race as a spectator and bet on your favorite horses."
                                      .toCharArray(),
                                  150);
                    else if (selected == 2)
                      pageLines =
                          labelFont.wrap("Horse Market -- Buy your favourite horses here.".toCharArray(),
                              150);
                    else
                      pageLines =
                          labelFont
                              .wrap("Vault -- Save all records on horses and betting activities.".toCharArray(),
                                  150);
                    break;
                  case -2:
                  case '8':
                    // Scrolls only while lines remain below the window: with 8 lines and 6
                    // visible, textScroll stops at 2.
                    if (textScroll + visibleLines < pageLines.length)
                      textScroll++;
                    break;
                  case -1:
                  case '2':
                    if (textScroll > 0)
                      textScroll--;
                    break;

                }
              break;
            case 1:
              switch (key)
                {
                  case -7:
                  case '0':
                    setScreen((byte) 0);
                    break;
                  case -5:
                  case '5':
                    // An empty stable may be null here, and an empty array lets the length checks
                    // below work.
                    if (data.stable == null)
                      data.stable = new Unit[0];
                    // A purchase needs fewer than three horses and wealth strictly above the price
                    // of the highlighted horse.
                    if (data.stable.length < 3 && data.wealth > bets[selected])
                      setScreen((byte) 2);
                    break;
                  case -2:
                  case '8':
                    // Moving down shifts pageStart only when selected is already on the bottom
                    // row, so the cursor stays among the two visible rows: with six entries, 0 to
                    // 1 keeps pageStart 0 and 1 to 2 sets it to 1.
                    if (selected < horses.length - 1)
                      {
                        if (selected > pageStart && pageStart < horses.length - 2)
                          pageStart++;
                        selected++;
                      }
                    break;
                  case -1:
                  case '2':
                    if (selected > 0)
                      {
                        // Moving up shifts pageStart only when selected is on the top row and is
                        // not the last entry.
                        if (selected == horses.length - 1 || selected != pageStart)
                          ;
                        else
                          pageStart--;
                        selected--;
                      }
                    break;
                }
              break;
            case 2:
              switch (key)
                {
                  case -7:
                  case '0':
                    // Declining keeps the offer, so enterState(1) does not roll new horses or
                    // prices.
                    keepMarket = true;
                    break;
                  case -5:
                  case '5':
                    {
                      keepMarket = false;
                      // Grows the stable by one entry and appends the highlighted horse, then
                      // charges its price.
                      Unit u[] = new Unit[data.stable.length];
                      System.arraycopy(data.stable, 0, u, 0, u.length);
                      data.stable = new Unit[u.length + 1];
                      System.arraycopy(u, 0, data.stable, 0, u.length);
                      data.stable[u.length] = horses[selected];
                      data.wealth -= bets[selected];
                      break;
                    }
                  default:
                    // Any other key neither buys nor leaves the confirmation.
                    return;
                }
              // Both answers return to the market list; keepMarket decides whether its offer is
              // rolled again.
              setScreen((byte) 1);
              break;
            case 4:
              switch (key)
                {
                  case -7:
                  case '0':
                    setScreen((byte) 0);
                    break;
                  case -5:
                  case '5':
                    setScreen((byte) 5);
                    break;
                  case -2:
                  case '8':
                    if (selected < 2)
                      selected++;
                    break;
                  case -1:
                  case '2':
                    if (selected > 0)
                      selected--;
                    break;
                }
              break;
            case 5:
              switch (key)
                {
                  case -7:
                  case '0':
                    setScreen((byte) 4);
                    break;
                  case -5:
                  case '5':
                    // Saves into the highlighted slot and rereads the slot names so the saved
                    // screen shows the new label.
                    data.saveGame(selected);
                    data.readSlotNames();
                    setScreen((byte) 23);
                    break;
                }
              break;
            case 6:
              switch (key)
                {
                  case -7:
                  case '0':
                    setScreen((byte) 0);
                    break;
                  case -5:
                  case '5':
                    setScreen((byte) 8);
                    break;
                  case -2:
                  case '8':
                    if (selected < data.stable.length - 1)
                      {
                        if (selected > pageStart && pageStart < data.stable.length - 2)
                          pageStart++;
                        selected++;
                      }
                    break;
                  case -1:
                  case '2':
                    if (selected > 0)
                      {
                        if (selected == data.stable.length - 1 || selected != pageStart)
                          ;
                        else
                          pageStart--;
                        selected--;
                      }
                    break;
                }
              break;
            case 7:
              switch (key)
                {
                  case -7:
                    break;
                  case -6:
                  case -5:
                  case '5':
                    // Training is paid and applied only when wealth covers the stake;
                    // applyTraining writes the new stats before the detail screen reloads them.
                    if (data.wealth >= stake)
                      {
                        data.wealth -= stake;
                        stake = 0;
                        applyTraining();
                        setScreen((byte) 8);
                      }
                    break;
                  case -4:
                  case '6':
                    // The change itself happens in update, which repeats it while the flag stays
                    // set; repeatCount decides when repeats start.
                    increasePending = true;
                    firstPass = false;
                    repeatCount++;
                    break;
                  case -3:
                  case '4':
                    decreasePending = true;
                    secondPass = false;
                    repeatCount++;
                    break;
                  case -2:
                  case '8':
                    // Training rows are 0 to 4 and the cursor stops at both ends.
                    if (selectedStat < 4)
                      selectedStat++;
                    break;
                  case -1:
                  case '2':
                    if (selectedStat > 0)
                      selectedStat--;
                    break;
                  case '0':
                    setScreen((byte) 8);
                    break;
                }
              break;
            case 8:
              switch (key)
                {
                  case -7:
                    break;
                  case -6:
                  case -5:
                  case '5':
                    // Slot 0 opens training, slot 1 the retire confirmation.
                    if (slot == 0)
                      setScreen((byte) 7);
                    else
                      setScreen((byte) 20);
                    break;
                  case -4:
                  case '6':
                    slot = 1;
                    break;
                  // Going back to the list also resets slot to UPGRADE through the next case.
                  case '0':
                    setScreen((byte) 6);
                    // falls through
                  case -3:
                  case '4':
                    slot = 0;
                    break;
                }
              break;
            case 9:
              // Cleared on any racecourse key, so the next training screen draws in full.
              horseSelected = false;
              switch (key)
                {
                  case -7:
                    break;
                  case -6:
                  case -5:
                  case '5':
                    confirmPending = true;
                    break;
                  case -4:
                  case '6':
                    // Tabs cycle 0 to 3; resetting frame restarts the marker blink.
                    slot++;
                    frame = 0;
                    if (slot == 4)
                      slot = 0;
                    break;
                  case -3:
                  case '4':
                    slot--;
                    frame = 0;
                    if (slot < 0)
                      slot = 3;
                    break;
                }
              break;
            case 10:
              switch (key)
                {
                  case -5:
                  case '5':
                    // Only horses marked in canSelect may enter. The lane is random, and clearing
                    // canRaceToday keeps the horse out of later races today.
                    if (canSelect[selected])
                      {
                        data.pick = (byte) Dice.roll(4);
                        data.selectedIndex = (byte) selected;
                        data.stable[selected].canRaceToday = false;
                        setScreen((byte) 9);
                        state.horseEntered = true;
                      }
                    break;
                  case -2:
                  case '8':
                    if (selected < data.stable.length - 1)
                      {
                        if (selected > pageStart && pageStart < data.stable.length - 2)
                          pageStart++;
                        selected++;
                      }
                    break;
                  case -1:
                  case '2':
                    if (selected > 0)
                      {
                        if (selected == data.stable.length - 1 || selected != pageStart)
                          ;
                        else
                          pageStart--;
                        selected--;
                      }
                    break;
                  case '0':
                    // Entering no horse: pick -1 tells createRivals and payOut that the player has
                    // no runner.
                    data.pick = -1;
                    setScreen((byte) 9);
                    break;
                }
              break;
            case 11:
              switch (key)
                {
                  case -5:
                  case '5':
                    setScreen((byte) 10);
                    break;
                  case '0':
                    setScreen((byte) 9);
                    break;
                }
              break;
            case 12:
              switch (key)
                {
                  case -5:
                  case '5':
                    // A cell that already has a stake opens the cancel prompt; otherwise the slip
                    // opens to enter a stake.
                    if (wagers[selected] > 0)
                      setScreen((byte) 14);
                    else
                      setScreen((byte) 13);
                    break;
                  case -4:
                  case '6':
                    // Moves right within a row of five, wrapping to its start: 9 goes to 5 because
                    // (9 + 1) / 5 differs from 9 / 5, and 24 goes to 20.
                    if (selected == 24)
                      selected = 20;
                    else if ((selected + 1) / 5 != selected / 5)
                      selected = selected / 5 * 5;
                    else
                      selected++;
                    break;
                  case -3:
                  case '4':
                    // Moves left within the row, wrapping to its end: 0 goes to 4 and 5 goes to 9.
                    if (selected == 0)
                      selected = 4;
                    else if ((selected - 1) / 5 != selected / 5)
                      selected = selected / 5 * 5 + 4;
                    else
                      selected--;
                    break;
                  case -2:
                  case '8':
                    // Moves a row down, wrapping from the bottom to the top row: 22 goes to 2.
                    selected += 5;
                    if (selected >= 25)
                      selected -= 25;
                    break;
                  case -1:
                  case '2':
                    // Moves a row up, wrapping from the top to the bottom row: 2 goes to 22.
                    selected -= 5;
                    if (selected < 0)
                      selected += 25;
                    break;
                  case '0':
                    setScreen((byte) 9);
                    break;
                }
              break;
            case 13:
              switch (key)
                {
                  case -5:
                  case '5':
                    {
                      // Digit i counts 10 to the power i, so digits 0, 0, 5, 2, 0 give a stake of
                      // 2500.
                      stake = 0;
                      int mul = 1;
                      for (int i = 0; i < 5; i++)
                        {
                          stake += bets[i] * mul;
                          mul *= 10;
                        }

                      // A stake above wealth keeps the slip open with nothing placed.
                      if (stake > data.wealth)
                        return;
                      // The stake is stored on the highlighted cell of the grid.
                      wagers[selected] = stake;

                      // Wealth is charged when the bet is placed. payOut later pays
                      // wager times odds.
                      data.setWealth(data.wealth - stake);
                      setScreen((byte) 12);
                      break;
                    }
                  case -4:
                  case '6':
                    // Right moves to the next less significant digit, wrapping from units back to
                    // the top digit.
                    statIndex--;
                    if (statIndex < 0)
                      statIndex = 4;
                    break;
                  case -3:
                  case '4':
                    // Left moves to the next more significant digit, wrapping from digit 4 to
                    // units.
                    statIndex++;
                    if (statIndex == 5)
                      statIndex = 0;
                    break;
                  case -2:
                  case '8':
                    // Down lowers the digit with 0 wrapping to 9, and clampBetDigits then limits
                    // the total to wealth.
                    if (bets[statIndex] == 0)
                      bets[statIndex] = 9;
                    else
                      bets[statIndex]--;
                    clampBetDigits();
                    break;
                  case -1:
                  case '2':
                    // Up raises the digit with 9 wrapping to 0, then the total is limited to
                    // wealth.
                    if (bets[statIndex] == 9)
                      bets[statIndex] = 0;
                    else
                      bets[statIndex]++;
                    clampBetDigits();
                    break;
                  case '0':
                    // Leaves the slip without placing anything.
                    stake = 0;
                    setScreen((byte) 12);
                    break;
                }
              break;
            case 14:
              switch (key)
                {
                  case -6:
                  case -5:
                  case '5':
                    // Refunds the stake to wealth and clears the cell, then returns to the grid as
                    // the back key does.
                    data.setWealth(data.wealth + wagers[selected]);
                    wagers[selected] = 0;
                    // falls through
                  case -7:
                  case '0':
                    setScreen((byte) 12);
                    break;
                }
              break;
            case 15:
              switch (key)
                {
                  case -2:
                  case '8':
                    if (textScroll < 3)
                      textScroll++;
                    break;
                  case -1:
                  case '2':
                    if (textScroll > 0)
                      textScroll--;
                    break;
                  case '0':
                    setScreen((byte) 9);
                    break;
                }
              break;
            case 17:
              // After a race, a bonus race won by the entered horse shows its summary first; every
              // other case goes to the payout screen.
              if (key == '5' || key == -5)
                if (state.bonusRace && state.horseEntered && data.pick == data.lineup[0])
                  setScreen((byte) 21);
                else
                  setScreen((byte) 22);
              break;
            case 18:
              switch (key)
                {
                  case -5:
                  case '5':
                    // Back to the hub; enterState(0) sees the day summary as the previous screen
                    // and advances the day.
                    state.raceIndex = 0;
                    setScreen((byte) 0);
                    state.horseEntered = false;
                    break;
                  case -4:
                  case '6':
                    // Chooses which of the five races the summary shows, wrapping at both ends.
                    selected++;
                    if (selected > 4)
                      selected = 0;
                    break;
                  case -3:
                  case '4':
                    selected--;
                    if (selected < 0)
                      selected = 4;
                    break;
                }
              break;
            case 19:
              // The ending can be left early with 0 or the right soft key.
              if (key == '0' || key == -7)
                setScreen((byte) 22);
              break;
            case 20:
              switch (key)
                {
                  case -7:
                    break;
                  case -6:
                  case -5:
                  case '5':
                    {
                      // Retiring copies every other horse into a stable one shorter and renumbers
                      // level to the new position.
                      Unit u[] = new Unit[data.stable.length];
                      System.arraycopy(data.stable, 0, u, 0, u.length);
                      data.stable = new Unit[data.stable.length - 1];
                      int k = 0;
                      for (int i = 0; i < u.length; i++)
                        if (i != selected)
                          {
                            data.stable[k] = u[i];
                            data.stable[k].level = (byte) k;
                            k++;
                          }
                      // Names are rebuilt because positions shifted: ten strings hold two wrapped
                      // lines for each of up to five horses.
                      horseNames = new String[10];
                      for (int i = 0; i < horseNames.length; i++)
                        horseNames[i] = "";
                      for (int i = 0; i < data.stable.length; i++)
                        {
                          String[] temp = textFont.wrap(data.stable[i].label.toCharArray(), 62);
                          System.arraycopy(temp, 0, horseNames, i * 2, temp.length);
                        }
                      // An empty stable returns to the hub, otherwise the detail screen shows the
                      // first horse.
                      selected = 0;
                      if (data.stable.length == 0)
                        setScreen((byte) 0);
                      else
                        setScreen((byte) 8);
                      break;
                    }
                  case '0':
                    setScreen((byte) 8);
                    break;
                }
              break;
            case 21:
              // Any key leaves the bonus summary, unless warnStake switches to the ending first.
              if (warnStake() == true)
                return;
              setScreen((byte) 22);
              break;
            case 22:
              // Confirm is ignored while state.redraw is set, which setScreen sets for every
              // screen request.
              if (key == '5' || key == -5)
                if (!state.redraw)
                  {
                    if (warnStake() == true)
                      return;
                    proceed();
                  }
              break;
            case 23:
              switch (key)
                {
                  case -5:
                  case '5':
                    setScreen((byte) 4);
                    break;
                }
              break;
            case 24:
              // Any key leaves the game-over screen.
              controller.setScreen((byte) 3);
              break;
          }
      }

    /**
     * Lowers the entered stake digits to the current wealth when they exceed it.
     */
    private void clampBetDigits()
      {
        // Builds the total from the digits, units first, with the same weights as the slip.
        int total = 0;
        int mul = 1;
        for (int i = 0; i < 5; i++)
          {
            total += bets[i] * mul;
            mul *= 10;
          }
        if (total > data.wealth)
          {
            // Writes the wealth back into the digits from its last character, so wealth 1234 gives
            // 4, 3, 2, 1 and 0 in every higher digit.
            char wealthDigits[] = Integer.toString(data.wealth).toCharArray();
            for (int i = 0; i < bets.length; i++)
              {
                if (i >= wealthDigits.length)
                  bets[i] = 0;
                else
                  bets[i] = wealthDigits[wealthDigits.length - 1 - i] - '0';
              }
          }
      }

    /**
     * Moves on after the payout screen. raceIndex 4 is the day's last race, which leads to the day
     * summary (18).
     */
    private void proceed()
      {
        // When the ending is enabled, a warnStake switch to the ending stops the move on.
        if (data.endingEnabled && warnStake() == true)
          return;
        // Race indexes run 0 to 4, so after race 4 the day summary follows.
        if (state.raceIndex >= 4)
          {
            setScreen((byte) 18);
          }
        else
          {
            state.raceIndex++;
            // canRaceToday marks horses that have not raced today. If any remain, the entry prompt (11)
            // comes before the next race.
            boolean anyCanRace = false;
            for (int i = 0; i < data.stable.length; i++)
              if (data.stable[i].canRaceToday)
                anyCanRace = true;
            // A stable with no horse left to race today goes straight to the racecourse.
            if (data.stable.length > 0 && anyCanRace)
              setScreen((byte) 11);
            else
              setScreen((byte) 9);
          }
        // The entry flag is cleared for every outcome, so the next race starts without the
        // player's horse.
        state.horseEntered = false;
      }

    private boolean warnStake()
      {
        // Looks for a stable horse with three bonus wins at rating 4 while data.warned is still
        // false; the first one found switches to the ending.
        for (int i = 0; i < data.stable.length; i++)
          {
            if (data.stable[i].bonus >= 3 && data.stable[i].rating == 4 && data.warned == false)
              {
                setScreen((byte) 19);
                // data.warned makes the switch happen once; state.loading makes handleKey ignore
                // keys while it is set.
                data.warned = true;
                state.loading = true;
                return true;
              }
          }
        return false;
      }

    public final void clearInput()
      {
        // Clears every held-key flag and sets both pass flags, so update recomputes the training
        // cost on the next two ticks without a pending change.
        confirmPending = false;
        secondPass = true;
        firstPass = true;
        decreasePending = false;
        increasePending = false;
        repeatCount = 0;
      }

    /**
     * Prepares the screen being entered; state.currentState still holds the screen being left,
     * which several cases below test.
     */
    public final void enterState(byte screen)
      {
        drawn = false;
        horseSelected = false;
        switch (screen)
          {
            case 0:
              // The hub shows the current wealth formatted with commas.
              moneyText = formatMoney(data.wealth);
              state.nextState = 0;
              // No money and no horses ends the game: the game-over screen is requested without
              // the usual transition.
              if (data.wealth == 0 && data.stable.length == 0)
                {
                  state.skipTransition = true;
                  setScreen((byte) 24);
                  return;
                }
              // labelFont is built here because the description below is wrapped before loadFonts
              // runs.
              labelFont = new Display((short) 84, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              labelFont.setSpacing(-1);
              selected = 0;
              pageLines =
                  labelFont
                      .wrap("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                              .toCharArray(),
                          150);
              visibleLines = 6;
              textScroll = 0;
              // Every horse may race again on each visit to the hub.
              for (int i = 0; data.stable != null && i < data.stable.length; i++)
                data.stable[i].canRaceToday = true;
              // Fonts are chosen by state.pendingState, the screen requested, rather than by
              // screen.
              loadFonts(state.pendingState);
              data.rebuildLineups();
              state.raceIndex = 0;
              state.horseEntered = false;
              data.pick = -1;
              savedIndex = -1;
              keepMarket = false;

              if (state.currentState == 18)
                {
                  // Only a hub entered from the day summary starts a new day; day 998 wraps to 0,
                  // so the header goes from DAY 999 back to DAY 1.
                  data.day = (short) ((data.day < 998) ? data.day + 1 : 0);
                  for (int i = 0; data.stable != null && i < data.stable.length; i++)
                    {
                      if (data.stable[i].morale < 0)
                        data.stable[i].morale = 0;
                      // Morale recovers by three fifths of vitality, capped at vitality: with
                      // vitality 80, morale 20 becomes 68 and morale 50 becomes 80.
                      data.stable[i].morale =
                          (data.stable[i].morale + data.stable[i].vitality * 3 / 5 > data.stable[i].vitality)
                              ? data.stable[i].vitality
                              : (byte) (data.stable[i].morale + data.stable[i].vitality * 3 / 5);
                    }
                }
              AudioManager.play(3, false);
              break;

            case 1:
              selected = 0;
              pageStart = 0;
              state.nextState = 2;
              data.resetRoster();
              // Unless the offer is kept, six horses are rolled with ratings 0, 0, 1, 1, 2, 2 from
              // index / 2.
              if (!keepMarket)
                {
                  bets = new int[6];
                  horses = new Unit[6];
                  byte i;
                  // An empty stable puts a fixed starter horse in the first place of the offer.
                  if (data.stable.length == 0)
                    {
                      // a cheap starter horse is offered when the stable is empty
                      horses[0] = new Unit((byte) 0, data.finished);
                      // All five starter stats are 55 and its price is fixed at 200000; priced by
                      // the formula below it would cost 5 * priceOf(55) = 365000.
                      horses[0].power = 55;
                      horses[0].agility = 55;
                      horses[0].defense = 55;
                      horses[0].vitality = 55;
                      horses[0].luck = 55;
                      horses[0].morale = horses[0].vitality;
                      horses[0].label = Battle.drawName();
                      bets[0] = 200000;
                      i = 1;
                    }
                  else
                    i = 0;
                  for (; i < horses.length; i++)
                    {
                      // Each other horse gets rating i / 2 and a drawn name.
                      horses[i] = createHorse((byte) (i / 2), i, data.finished);
                      horses[i].label = Battle.drawName();

                      // Price is the sum of priceOf over the five stats.
                      bets[i] = priceOf(horses[i].power);
                      bets[i] += priceOf(horses[i].agility);
                      bets[i] += priceOf(horses[i].defense);
                      bets[i] += priceOf(horses[i].vitality);
                      bets[i] += priceOf(horses[i].luck);
                      horses[i].morale = horses[i].vitality;
                    }
                }

              loadFonts(screen);
              // Each horse gets two name slots, the name wrapped at 62 px, with unused slots left
              // as "".
              horseNames = new String[(horses.length) * 2];
              for (int i = 0; i < horseNames.length; i++)
                horseNames[i] = "";
              for (int i = 0; i < horses.length; i++)
                {
                  try
                  {
                    String[] temp = textFont.wrap(horses[i].label.toCharArray(), 62);
                    System.arraycopy(temp, 0, horseNames, i * 2, temp.length);
                  }
                  catch (Exception e)
                  {
                  }
                }
              // The market tune restarts except when returning from the buy confirmation.
              if (state.currentState != 2)
                {
                  AudioManager.play(2, false);
                }
              break;

            case 4:
              state.nextState = 3;
              selected = 0;
              loadFonts(screen);
              break;

            case 6:
              slot = 0;
              // A missing stable is replaced by three new horses with ratings 0, 1 and 2.
              if (data.stable == null)
                {
                  data.stable = new Unit[3];
                  for (byte i = 0; i < 3; i++)
                    data.stable[i] = createHorse(i, i, false);
                }
              // horseCount counts only the filled stable places.
              data.horseCount = 0;
              for (int i = 0; i < data.stable.length; i++)
                {
                  if (data.stable[i] != null)
                    data.horseCount++;
                }
              state.nextState = 1;

              loadFonts(screen);

              selected = 0;
              pageStart = 0;
              // Ten slots hold two wrapped name lines for each of up to five horses.
              horseNames = new String[10];
              for (int i = 0; i < horseNames.length; i++)
                horseNames[i] = "";
              for (int i = 0; i < data.stable.length; i++)
                {
                  String[] temp = textFont.wrap(data.stable[i].label.toCharArray(), 62);
                  System.arraycopy(temp, 0, horseNames, i * 2, temp.length);
                }

              // The stable tune restarts except when returning from training, the detail screen or
              // the retire prompt.
              if (state.currentState != 7 && state.currentState != 8 && state.currentState != 20)
                AudioManager.play(4, false);

              break;

            case 7:
              {
                // tier starts at the current grade, for example stats summing to 300 give (300 -
                // 250) / 50 = 1, grade D.
                int total = 0;
                for (int i = 0; i < 5; i++)
                  total += baseStats[i];
                tier = (byte) ((total - 250) / 50);
                if (tier > 4)
                  tier = 4;
                break;
              }

            case 8:
              // Takes the highlighted horse's stats in power, defense, agility, vitality, luck
              // order; gains, cursor row and stake start at 0.
              baseStats = new int[5];
              baseStats[0] = data.stable[selected].power;
              baseStats[1] = data.stable[selected].defense;
              baseStats[2] = data.stable[selected].agility;
              baseStats[3] = data.stable[selected].vitality;
              baseStats[4] = data.stable[selected].luck;
              trainingGains = new int[]{0, 0, 0, 0, 0};
              selectedStat = 0;
              stake = 0;
              break;

            case 9:
              horseSelected = false;

              loadFonts(screen);
              // Returning from a result or the payout screen clears the lane the player had
              // entered.
              if (state.currentState == 17 || state.currentState == 22)
                data.pick = -1;

              // Arriving from the hub, a result card or the day summary marks that new conditions
              // are needed and resets the battle view.
              switch (state.currentState)
                {
                  case 0:
                  case 17:
                  case 18:
                  case 22:
                    needsReset = true;
                    state.battleView.ready = false;
                    break;
                }

              state.nextState = 0;
              switch (state.currentState)
                {
                  case 0:
                  case 10:
                  case 11:
                  case 17:
                  case 18:
                  case 22:
                    // Racecourse entries from these screens reset the tab and roll conditions once
                    // if needed.
                    slot = 0;
                    if (needsReset)
                      {
                        rollRaceConditions();
                        needsReset = false;
                      }
                    // The player's horse runs only when arriving from horse selection with a lane
                    // chosen.
                    createRivals(state.currentState == 10 && data.pick != -1);
                    mode = 0;
                    switch (state.currentState)
                      {
                        case 0:
                        case 10:
                        case 11:
                          // The first race of the day, entered from the hub or the entry prompts,
                          // opens with pageLines in the panel.
                          if (state.raceIndex == 0)
                            mode = 4;
                          break;
                      }
                    break;
                }
              // pageLines holds the confirm prompt, which mode 4 shows.
              pageLines = labelFont.wrap("Press 5 to confirm.".toCharArray(), 136);
              frame = 0;
              selected = 0;
              // The racecourse tune plays once after coming from the hub.
              if (actionPending)
                {
                  AudioManager.play(1, false);
                  actionPending = false;
                }

              break;

            case 10:
              selected = 0;
              pageStart = 0;

              // Horse selection uses the stable sprite set and the stable's names.
              state.nextState = 1;
              horseNames = new String[10];
              for (int i = 0; i < horseNames.length; i++)
                horseNames[i] = "";
              for (int i = 0; i < data.stable.length; i++)
                {
                  String[] temp = textFont.wrap(data.stable[i].label.toCharArray(), 62);
                  System.arraycopy(temp, 0, horseNames, i * 2, temp.length);
                }
              loadFonts(screen);

              break;

            case 11:
              {
                horseSelected = false;
                // The entry prompt rolls the race conditions now, since canSelect is needed to
                // know if any horse may enter.
                data.pick = -1;

                rollRaceConditions();
                needsReset = false;
                boolean canPick = false;
                for (int i = 0; canPick == false && i < canSelect.length; i++)
                  if (canSelect[i] == true)
                    canPick = true;

                // With no eligible horse the prompt is skipped and the racecourse opens without a
                // transition.
                if (canPick == false)
                  {
                    state.skipTransition = true;
                    setScreen((byte) 9);
                    break;
                  }

                state.nextState = 0;
                loadFonts(screen);
                // The condition text of the current conditionIndex, shown when this is the bonus
                // race.
                pageLines = textFont.wrap(Battle.conditionNames[data.conditionIndex].toCharArray(), 156);
                if (actionPending)
                  {
                    AudioManager.play(1, false);
                    actionPending = false;
                  }
                break;
              }
            case 12:
              // Returning from the slip or the cancel prompt keeps the cursor on the same cell;
              // other entries start at cell 0.
              switch (state.currentState)
                {
                  case 13:
                  case 14:
                    textScroll = 0;
                    return;
                  default:
                    selected = 0;
                    textScroll = 0;
                    return;
                }

            case 13:
              {
                // Nine slip digits start at 0.
                bets = new int[9];
                moneyDigits = new int[9];
                for (int i = 0; i < bets.length; i++)
                  bets[i] = 0;
                int wealth = data.wealth;
                // Splits wealth into digits, units first: 1234567 gives 7, 6, 5, 4, 3, 2, 1, 0, 0.
                for (int i = 0; i < 9; i++)
                  {
                    moneyDigits[i] = wealth % 10;
                    wealth /= 10;
                  }
                loadFonts(screen);
                break;
              }

            case 15:
              selected = 0;
              break;
            case 16:
              // The watched race starts with the audio stopped and the battle view reset.
              AudioManager.stop();
              state.battleView.reset();
              break;

            case 17:
              horseSelected = false;
              loadFonts(state.pendingState);
              // No tab is highlighted on the result card.
              slot = -1;
              selected = savedIndex;
              // Coming from a watched race pays and counts that race: savedIndex when a race was
              // saved, otherwise raceIndex.
              if (state.currentState != 9)
                {
                  if (savedIndex == -1)
                    {
                      payOut(state.raceIndex);
                      countResult(state.raceIndex);
                    }
                  else
                    {
                      payOut(savedIndex);
                      countResult(savedIndex);
                    }
                }
              else
                {
                  // the race was skipped: simulate the remaining races of the day
                  loadFonts(state.pendingState);
                  state.mapView.pageLines[0] = "CONTINUE";
                  // The skipped race keeps its index in savedIndex for the payout and the card
                  // shown.
                  savedIndex = state.raceIndex;
                  // Simulates every remaining race of the day, filling lineup and lineupNames for
                  // each.
                  while (state.raceIndex < 5)
                    {
                      // Race distance in the same units as simulateRace uses: track length * 6 /
                      // 800.
                      int dist = Battle.trackLengths[data.track] * 6 / 800;

                      // The player's horse runs only in the skipped race, and only if it was
                      // entered.
                      byte rankings[] =
                          state.mapView.simulateRace(
                              (state.raceIndex == savedIndex && state.horseEntered), dist);
                      // Each race stores its five result bytes at 5 * raceIndex.
                      System.arraycopy(rankings, 0, data.lineup, 5 * state.raceIndex, 5);
                      for (int i = 0; i < 3; i++)
                        {
                          data.lineupNames[4 * state.raceIndex + i] = state.units[rankings[i]].label;
                        }
                      // The fourth name slot of the race holds the player's runner when a lane was
                      // chosen.
                      if (data.pick != -1)
                        data.lineupNames[4 * state.raceIndex + 3] = state.units[data.pick].label;
                      // Only the skipped race is paid, because the stakes in wagers were placed on
                      // it.
                      if (state.raceIndex == savedIndex)
                        {
                          payOut(savedIndex);
                          countResult(savedIndex);
                        }
                      // New conditions and rivals are rolled for each following race; the last
                      // race needs none. They are rolled as the following race, which is never the
                      // day's first.
                      state.raceIndex++;
                      if (state.raceIndex < 5)
                        {
                          rollRaceConditions();
                          createRivals(false);
                        }
                    }
                  // raceIndex is left at 4 so that proceed() ends the day.
                  state.raceIndex = 4;
                  Battle.shuffle();
                }
              // The card shows the skipped race, or -1 when no race was saved.
              selected = savedIndex;
              break;
            case 18:
              selected = 0;
              // The day summary button reads EXIT.
              state.mapView.pageLines[0] = "EXIT";
              loadFonts(state.pendingState);
              break;

            case 19:
              creditsTimer = 0;
              // Marks the game finished; new horses are created with this flag from now on.
              data.finished = true;
              data.finishGame();
              state.battleView.reset();
              // The ending pages; the last one is a single space, which drawResults replaces by an
              // image.
              creditLines =
                  new String[]{
                      "CONGRATULATIONS!\n\nYOU HAVE\nFINISHED THE GAME",
                      "Credits",
                      "Program Design\n\nAlex Reed",
                      "Graphic Design\n\nMia Lord",
                      "Graphic Producer\n\nTom Hale\nJo Bright",
                      "Program Producer\n\nLeo Marsh",
                      "Scripts\n\nAnna Vale\nRuth Cole",
                      "Sound FX\n\nDean Frost",
                      "Game Producer\n\nTom Hale\nJo Bright\nMia Lord\nSam Quill\nLeo Marsh\nAlex Reed",
                      "Game Design\n\nMia Lord\n Alex Reed",
                      "Developer & Publisher\n\nBrightplay Studio",
                      " "};
              textScroll = 0;
              // textScroll is the index of the page shown, and each page stays ten frames per line
              // plus five.
              pageLines = smallFont.wrap(creditLines[textScroll].toCharArray(), 136);
              textTimer = pageLines.length * 10 + 5;
              break;
            case 21:
              loadFonts(screen);
              // Bonus summary text: the condition name wrapped at 166 px.
              pageLines = digitFont.wrap(Battle.conditionNames[data.conditionIndex].toCharArray(), 166);
              AudioManager.play(5, false);
              break;
            case 22:
              // With no winnings and no prize the payout screen is skipped and play moves on at
              // once.
              if (bonusText.compareTo("0") == 0 && moneyText.compareTo("0") == 0)
                {
                  proceed();
                  state.skipTransition = true;
                  break;
                }

              loadFonts(screen);
              // The payout button reads CONTINUE.
              state.mapView.pageLines[0] = "CONTINUE";
              break;
            case 24:
              // Game-over text, wrapped at 156 px and drawn centered by paint.
              pageLines = textFont.wrap("You run out of money.\n\n\nGAME OVER!".toCharArray(), 156);
              loadFonts(screen);
              break;
          }

        // Every screen starts scrolled to the top.
        textScroll = 0;
      }

    private void rollRaceConditions()
      {
        // Only the first race of a day can be the bonus race, and state.isBonusRace stays set just
        // for that race.
        if (state.raceIndex == 0)
          {
            // every 20th day starts with a bonus race
            if (data.day % 20 != 19)
              state.bonusRace = false;
            else
              {
                // bonusRace stays set for the whole day so later code can tell the day had a bonus
                // race.
                state.bonusRace = true;
                state.isBonusRace = true;
                // A new conditionIndex is drawn. The prize in payOut and the entry
                // prompt text both read it.
                data.conditionIndex = Dice.roll(Battle.conditionNames.length);
              }
          }
        else
          state.isBonusRace = false;

        // raining lowers race scores to 70% and switches the header icon. dirtTrack shows DIRT in the
        // header and changes the surface factor in raceScore.
        state.raining = Dice.roll(5) < 1;
        // The surface rolled here is shown in the header and used by raceScore.
        state.dirtTrack = Dice.roll(4) < 1;

        // The race level limits the tracks: level 0 always uses track 0, levels 1 and 2 one of two
        // tracks, levels 3 and 4 one of three.
        switch (data.raceLevel())
          {
            case 0:
              data.track = 0;
              break;
            case 1:
            case 2:
              data.track = (byte) Dice.roll(2);
              break;
            case 3:
            case 4:
              data.track = (byte) Dice.roll(3);
              break;
          }

        // canSelect is rebuilt with one entry per stable horse for each race.
        canSelect = new boolean[data.stable.length];
        for (int i = 0; i < data.stable.length; i++)
          {
            canSelect[i] = false;
            // A horse may enter only if it has not raced today; rating above 2 allows any track,
            // rating 1 or 2 tracks 0 and 1, rating 0 only track 0, so a D horse cannot enter on
            // track 2.
            if (data.stable[i].canRaceToday
                && (data.stable[i].rating > 2 || (data.stable[i].rating > 0 ? data.track < 2 : data.track == 0)))
              canSelect[i] = true;
          }
      }

    private void createRivals(boolean withPlayer)
      {
        // With the player's horse, five rivals are made at its rating and the one in lane pick is
        // then replaced by the stable horse itself.
        if (withPlayer)
          {
            for (int i = 0; i < 5; i++)
              {
                state.units[i] = createHorse(data.stable[selected].rating, (byte) i, false);
                state.units[i].prepare();
                state.units[i].label = Battle.drawRivalName();
              }
            state.units[data.pick] = data.stable[selected];
            // The player's horse takes its lane as level and is marked selected so it can be told
            // apart.
            state.units[data.pick].level = data.pick;
            state.units[data.pick].selected = true;
          }
        else
          {
            // Without the player, all five runners are made at the current race level.
            for (int i = 0; i < 5; i++)
              {
                state.units[i] = createHorse(data.raceLevel(), (byte) i, false);
                state.units[i].prepare();
                state.units[i].label = Battle.drawRivalName();
              }
          }
        // Odds depend on the runners just created.
        computeOdds();
        // New runners mean no stake stands, so all 25 cells are cleared.
        wagers = new int[25];
        // Names of the five runners, two wrapped lines each, in lane order.
        horseNames = new String[10];
        for (int i = 0; i < horseNames.length; i++)
          horseNames[i] = "";
        for (int i = 0; i < state.units.length; i++)
          {
            try
            {
              String[] temp = textFont.wrap(state.units[i].label.toCharArray(), 62);
              System.arraycopy(temp, 0, horseNames, i * 2, temp.length);
            }
            catch (Exception e)
            {
            }
          }
        // The cursor and list start at the top for the new race.
        selected = 0;
        pageStart = 0;
      }

    public final void update()
      {
        // First advances frame and timers; then handles held keys on the training screen and any
        // confirmation left by handleKey.
        switch (state.currentState)
          {
            case 7:
            case 9:
            case 15:
              // These screens animate, so drawn is cleared on every tick.
              drawn = false;
              frame++;
              if (frame > 1000)
                frame -= 1000;
              break;
            // Ending screen: pages, banner and countdown advance here.
            case 19:
              frame++;
              // A page is replaced twenty frames after its last line was due.
              if (frame > textTimer + 20)
                {
                  try
                  {
                    // The last page stays; otherwise the next one is wrapped and timed at ten
                    // frames per line.
                    if (textScroll < creditLines.length - 1)
                      {
                        pageLines = labelFont.wrap(creditLines[++textScroll].toCharArray(), 156);
                        textTimer = pageLines.length * 10;
                      }
                    frame = 0;
                  }
                  catch (NullPointerException e)
                  {
                    creditLines =
                        new String[]{
                            "CONGRATULATIONS!\n\nYOU HAVE\nFINISHED THE GAME",
                            "Credits",
                            "Program Design\n\nAlex Reed",
                            "Graphic Design\n\nMia Lord",
                            "Graphic Producer\n\nTom Hale\nJo Bright",
                            "Program Producer\n\nLeo Marsh",
                            "Scripts\n\nAnna Vale\nRuth Cole",
                            "Sound FX\n\nDean Frost",
                            "Game Producer\n\nTom Hale\nJo Bright\nMia Lord\nSam Quill\nLeo Marsh\nAlex Reed",
                            "Game Design\n\nMia Lord\n Alex Reed",
                            "Developer & Publisher\n\nBrightplay Studio",
                            " "};
                    if (textScroll < creditLines.length)
                      pageLines = labelFont.wrap(creditLines[++textScroll].toCharArray(), 136);
                  }
                }
              // On the first tick the runners shown behind the ending are started.
              if (creditsTimer == 0)
                {
                  for (int i = 0; i < state.units.length; i++)
                    state.units[i].start();
                }
              state.battleView.stepOpening();
              // The ending runs 650 ticks, 2 per tick from 0 to -1300, and then moves to the
              // payout screen.
              if (creditsTimer > -1300)
                {
                  // The banner moves 2 px per tick and restarts just left of the screen once it
                  // passes x 176.
                  creditsTimer -= 2;
                  // scroll the banner and wrap it around the screen
                  if (bannerX < 176)
                    bannerX += 2;
                  else
                    bannerX = -textFont.stringWidth("CONGRATULATIONS!");
                  break;
                }
              setScreen((byte) 22);
              return;
          }

        switch (state.currentState)
          {
            case 7:
              if (decreasePending)
                {
                  // Acts on the tick after the key press, when repeatCount is 1, waits four ticks,
                  // and repeats on every tick once the count passes 5.
                  if (repeatCount > 5 || repeatCount == 1)
                    {
                      drawn = false;
                      // Only added points can be removed, so a stat never drops below its base.
                      if (trainingGains[selectedStat] > 0)
                        {
                          trainingGains[selectedStat]--;
                          int total = 0;
                          for (int i = 0; i < 5; i++)
                            total += trainingGains[i] + baseStats[i];
                          // The grade preview follows the new total.
                          tier = (byte) ((total - 250) / 50);
                        }
                    }
                  repeatCount++;
                  break;
                }
              if (increasePending)
                {
                  if (repeatCount > 5 || repeatCount == 1)
                    {
                      drawn = false;
                      // A stat gains points only while base plus gain is below 100.
                      if (trainingGains[selectedStat] + baseStats[selectedStat] < 100)
                        {
                          trainingGains[selectedStat]++;
                          int total = 0;
                          for (int i = 0; i < 5; i++)
                            total += trainingGains[i] + baseStats[i];
                          // The preview grade is the new total less 250 over 50, capped at 4: a
                          // total of 400 gives 3, grade B.
                          tier = (byte) ((total - 250) / 50);
                          if (tier > 4)
                            tier = 4;
                        }
                    }
                  repeatCount++;
                  break;
                }
              // Without a pending change the cost is recomputed on two ticks after clearInput,
              // then nothing is done.
              if (secondPass)
                {
                  stake = trainingCost();
                  secondPass = false;
                }
              else
                {
                  if (!firstPass)
                    break;
                  stake = trainingCost();
                  firstPass = false;
                }
              // A recomputed cost needs the money bar redrawn, so the next paint redraws the whole
              // screen.
              horseSelected = false;
              break;
          }

        if (confirmPending)
          {
            switch (state.currentState)
              {
                case 0:
                  // Stable opens only with horses; otherwise the hint replaces the description and
                  // the redraw asked for by handleKey is dropped.
                  if (selected == 0)
                    {
                      if (data.stable != null && data.stable.length > 0)
                        {
                          setScreen((byte) 6);
                          break;
                        }
                      pageLines =
                          labelFont.wrap("You do not have any horses. Buy a horse at the Horse Market.".toCharArray(),
                              150);
                      state.redraw = false;
                      break;
                    }
                  if (selected == 1)
                    {
                      // The racecourse goes through the entry prompt when there are horses, else
                      // straight to the track.
                      actionPending = true;
                      if (data.stable != null && data.stable.length > 0)
                        setScreen((byte) 11);
                      else
                        setScreen((byte) 9);
                      break;
                    }
                  if (selected == 2)
                    {
                      // The market opens only with wealth above 200000.
                      if (data.wealth > 200000)
                        {
                          setScreen((byte) 1);
                          break;
                        }
                      pageLines =
                          labelFont.wrap("Horse Market will be opened only if your wealth reaches $200,000."
                              .toCharArray(), 150);
                      state.redraw = false;
                      break;
                    }
                  if (selected == 3)
                    setScreen((byte) 4);
                  break;
                case 9:
                  // Racecourse tabs: 0 runner list, 1 odds grid, 2 watch the race, 3 skip to the
                  // results.
                  if (slot == 0)
                    {
                      setScreen((byte) 15);
                      mode = 0;
                    }
                  else if (slot == 1)
                    {
                      setScreen((byte) 12);
                      mode = 1;
                    }
                  else if (slot == 2)
                    {
                      setScreen((byte) 16);
                      // state.loading makes handleKey ignore keys until it is cleared.
                      state.loading = true;
                    }
                  else if (slot == 3)
                    setScreen((byte) 17);
                  break;
              }
            // A confirmation is used once.
            confirmPending = false;
          }
      }

    private void drawLabeledButton(PackedImages g, int x, int y, int width, String label, char key,
        boolean rightHalf)
      {
        // Draws one half of a split button and its label centered on the half, as label followed
        // by the key character in angle brackets.
        drawButtonHalf(g, x, y, width, rightHalf);
        g.resetClip();
        smallFont.drawText(g, x + width / 2, y + 3, label + "<" + key + ">", (byte) 1);
      }

    private void drawLabeledButton(PackedImages g, int x, int y, int width, String label, char key)
      {
        // Whole button: frame and a centered label with its key character.
        drawButtonFrame(g, x, y, width);
        smallFont.drawText(g, x + width / 2, y + 3, label + "<" + key + ">", (byte) 1);
      }

    private void drawButtonFrame(PackedImages g, int x, int y, int width)
      {
        // Left cap, then middle pieces while they end before the right cap, then the right cap at
        // the button's right edge; the sprite set follows state.nextState.
        Sprites.drawSprite(g, 153 + state.nextState, x, y);
        int px = x;
        int step = Sprites.widths[153];
        int next;
        while ((next = px + step) < x + width - Sprites.widths[161 + state.nextState])
          {
            Sprites.drawSprite(g, 157 + state.nextState, next, y);
            px = next;
            step = Sprites.widths[157 + state.nextState];
          }
        Sprites.drawSprite(g, 161 + state.nextState, x + width - Sprites.widths[161 + state.nextState], y);
      }

    /**
     * Draws the left part of a button, or the middle and right parts when rightHalf is set.
     */
    private void drawButtonHalf(PackedImages g, int x, int y, int width, boolean rightHalf)
      {
        // The right half is middle pieces from x and the right cap, with no left cap, so it joins
        // the left half drawn at the same x.
        if (rightHalf)
          {
            for (int px = x; px < x + width - Sprites.widths[161 + state.nextState];
                px += Sprites.widths[157 + state.nextState])
              Sprites.drawSprite(g, 157 + state.nextState, px, y);
            Sprites.drawSprite(g, 161 + state.nextState, x + width - Sprites.widths[161 + state.nextState], y);
            return;
          }
        // The left half has the left cap and middle pieces up to x + width, with no right cap.
        Sprites.drawSprite(g, 153 + state.nextState, x, y);
        int px = x;
        int sprite = 153;
        int next;
        while ((next = px + Sprites.widths[sprite + state.nextState]) < x + width)
          {
            Sprites.drawSprite(g, 157 + state.nextState, next, y);
            px = next;
            sprite = 157;
          }
      }

    private void drawRunnerCard(PackedImages g, byte index, int x, int y)
      {
        g.resetClip();
        // Runner card for lane index, read from state.units.
        Unit u = state.units[index];
        // stat chart polygon
        int[] xs = {130 + x, 18 * (u.defense - 40) / 60 + 130 + x, 13 * (u.agility - 40) / 60 + 130 + x,
            -11 * (u.vitality - 40) / 60 + 130 + x, -16 * (u.luck - 40) / 60 + 130 + x, 131 + x};
        // Stat chart: each stat maps as (stat - 40) / 60 of its spoke, so 40 sits at the center
        // and 100 at full length; power 100 puts the top vertex at y + 4, power 40 at y + 22. The
        // sixth vertex closes the shape.
        int[] ys = {-18 * (u.power - 40) / 60 + 22 + y, -5 * (u.defense - 40) / 60 + 22 + y,
            14 * (u.agility - 40) / 60 + 22 + y, 14 * (u.vitality - 40) / 60 + 22 + y,
            -5 * (u.luck - 40) / 60 + 22 + y, -18 * (u.power - 40) / 60 + 22 + y};
        // Chart color follows the sprite set in state.nextState.
        if (state.nextState == 0)
          g.setColor(0x0091A0);
        else if (state.nextState == 1)
          g.setColor(0xA76B47);
        Sprites.drawSprite(g, 150, x + 114, y + 5);
        g.fillPolygon(xs, ys);
        Sprites.drawSprite(g, 147, x + 113, y + 4);
        Sprites.drawSprite(g, 143, x, y - Sprites.heights[143]);
        Sprites.drawSprite(g, (state.nextState == 0) ? 42 : 41, x + 1, y + 1);
        Sprites.drawSprite(g, 37 + state.units[index].variant, x + 4, y + 1);
        // Name frame sprite depends on whether the name needs two lines.
        Sprites.drawSprite(g, (horseNames[index * 2 + 1] != "") ? 166 : 169, x + 40, y);
        g.resetClip();
        // The player's entered runner is framed in red.
        g.setColor((state.horseEntered && index == data.pick) ? 0xFF000D : 0x232D);
        g.drawRect(x, y, Sprites.widths[37] + 4, Sprites.heights[37] + 1);
        smallFont.drawText(g, x + 2, y - 8, (index + 1) + "");
        if (horseNames[index * 2 + 1] != "")
          {
            nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
            nameFont.drawText(g, x + 42, y + 11, horseNames[index * 2 + 1]);
          }
        else
          nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
        labelFont.drawText(g, x + 43, y + 22, u.races + "Race" + ":" + u.wins + "Win");
        if (u.turfAndDirt)
          labelFont.drawText(g, x + 43, y + 31, "TURF/DIRT");
        else if (u.dirt)
          labelFont.drawText(g, x + 43, y + 31, "DIRT");
        else
          labelFont.drawText(g, x + 43, y + 31, "TURF");
      }

    private void drawHorseRow(PackedImages g, byte index, int x, int y)
      {
        g.resetClip();
        // Same card as drawRunnerCard, but for a stable horse and drawn with drawHorseCard.
        Unit u = data.stable[index];
        int[] xs = {130 + x, 18 * (u.defense - 40) / 60 + 130 + x, 13 * (u.agility - 40) / 60 + 130 + x,
            -11 * (u.vitality - 40) / 60 + 130 + x, -16 * (u.luck - 40) / 60 + 130 + x, 131 + x};
        int[] ys = {-18 * (u.power - 40) / 60 + 22 + y, -5 * (u.defense - 40) / 60 + 22 + y,
            14 * (u.agility - 40) / 60 + 22 + y, 14 * (u.vitality - 40) / 60 + 22 + y,
            -5 * (u.luck - 40) / 60 + 22 + y, -18 * (u.power - 40) / 60 + 22 + y};
        g.setColor(0xA76B47);
        Sprites.drawSprite(g, 151, x + 114, y + 5);
        g.fillPolygon(xs, ys);
        Sprites.drawSprite(g, 148, x + 113, y + 4);
        drawHorseCard(g, index, x, y);
        labelFont.drawText(g, x + 43, y + 22, u.races + "Race" + ":" + u.wins + "Win");
        if (u.turfAndDirt)
          labelFont.drawText(g, x + 43, y + 31, "TURF/DIRT");
        else if (u.dirt)
          labelFont.drawText(g, x + 43, y + 31, "DIRT");
        else
          labelFont.drawText(g, x + 43, y + 31, "TURF");
      }

    private void drawHorseCard(PackedImages g, int index, int x, int y)
      {
        // Portrait, name and stamina bar of stable horse index.
        Unit u = data.stable[index];
        Sprites.drawSprite(g, 41, x + 1, y + 1);
        Sprites.drawSprite(g, 37 + u.variant, x + 4, y + 1);
        Sprites.drawSprite(g, (horseNames[index * 2 + 1] != "") ? 167 : 170, x + 40, y);
        g.resetClip();
        g.setColor(0x5A3421);
        g.drawRect(x, y, Sprites.widths[37] + 4, Sprites.heights[37] + 1);
        // stamina bar
        g.setColor(0xA76B47);
        // Stamina bar: 37 px times morale over vitality, so morale 40 of vitality 80 gives 18 px.
        g.drawRect(x, y + 39, 39, 3);
        g.setColor(0xFF000D);
        g.drawRect(x + 1, y + 41, 37 * u.morale / u.vitality, 0);
        g.setColor(0xF4C8C8);
        g.drawRect(x + 1, y + 40, 37 * u.morale / u.vitality, 0);
        if (horseNames[index * 2 + 1] != "")
          {
            nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
            nameFont.drawText(g, x + 42, y + 11, horseNames[index * 2 + 1]);
          }
        else
          nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
      }

    private void drawRaceEntry(PackedImages g, byte index, int x, int y)
      {
        g.resetClip();
        // Market row: the chart, portrait, name, price and surface of offered horse index.
        Unit u = horses[index];
        int[] xs = {130 + x, 18 * (u.defense - 40) / 60 + 130 + x, 13 * (u.agility - 40) / 60 + 130 + x,
            -11 * (u.vitality - 40) / 60 + 130 + x, -16 * (u.luck - 40) / 60 + 130 + x, 131 + x};
        int[] ys = {-18 * (u.power - 40) / 60 + 22 + y, -5 * (u.defense - 40) / 60 + 22 + y,
            14 * (u.agility - 40) / 60 + 22 + y, 14 * (u.vitality - 40) / 60 + 22 + y,
            -5 * (u.luck - 40) / 60 + 22 + y, -18 * (u.power - 40) / 60 + 22 + y};
        g.setColor(0xB14660);
        Sprites.drawSprite(g, 152, x + 114, y + 5);
        g.fillPolygon(xs, ys);
        Sprites.drawSprite(g, 41, x + 1, y + 1);
        Sprites.drawSprite(g, 37 + u.variant, x + 4, y + 1);
        Sprites.drawSprite(g, (horseNames[index * 2 + 1] != "") ? 168 : 171, x + 40, y);
        Sprites.drawSprite(g, 149, x + 113, y + 4);
        g.resetClip();
        g.setColor(0x100);
        g.drawRect(x, y, Sprites.widths[37] + 4, Sprites.heights[37] + 1);
        if (horseNames[index * 2 + 1] != "")
          {
            nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
            nameFont.drawText(g, x + 42, y + 11, horseNames[index * 2 + 1]);
          }
        else
          nameFont.drawText(g, x + 42, y + 3, horseNames[index * 2]);
        priceFont.drawText(g, x + 42, y + 31, "$ " + formatMoney(bets[index]));
        if (u.turfAndDirt)
          labelFont.drawText(g, x + 43, y + 22, "TURF/DIRT");
        else if (u.dirt)
          labelFont.drawText(g, x + 43, y + 22, "DIRT");
        else
          labelFont.drawText(g, x + 43, y + 22, "TURF");
      }

    private void drawGrid(PackedImages g)
      {
        g.setColor(0x636F);
        // Later colors override earlier ones, so the highlighted cell beats a cell with a stake,
        // which beats a diagonal cell.
        for (int i = 0; i < 25; i++)
          {
            g.setColor(0x232D);
            g.fillRect(21 + 21 * (i % 5), 88 + 19 * (i / 5), 19, 17);
            g.setColor(0x69BECB);
            if (i % 5 == i / 5)
              g.setColor(0x0091A0);
            if (wagers[i] > 0)
              g.setColor(0xFF000D);
            if (selected == i && state.currentState != 9)
              g.setColor(0xF9928D);
            g.fillRect(20 + 21 * (i % 5), 87 + 19 * (i / 5), 19, 17);
            // odds are kept in tenths; large values are rounded to whole numbers
            String s = odds[i] / 10 >= 10 ? Integer.toString(odds[i] / 10 + (odds[i] % 10 > 5 ? 1 : 0))
                : odds[i] / 10 + "." + odds[i] % 10;
            // Odds under 10.0 show one decimal, 35 as 3.5; larger odds round to whole numbers with
            // a tenth above 5 rounding up, so 133 shows 13 and 136 shows 14.
            numberFont.drawText(g, 20 + 21 * (i % 5) + 2, 87 + 19 * (i / 5) + 5, s);
          }
      }

    private void drawHorseScrollBarA(PackedImages g)
      {
        // Scroll bar for the five runners with two visible, over a 122 px track.
        for (int i = 75; i < 208; i += Sprites.heights[127])
          Sprites.drawSprite(g, 127, 165, i);
        Sprites.drawSprite(g, 121, 165, 71);
        Sprites.drawSprite(g, 124, 165, 199);
        // textScroll 3 gives a thumb from 122 * 3 / 5 = 73 to 122.
        int start = 122 * textScroll / 5;
        int end = 122 * (textScroll + 2 > 5 ? 5 : textScroll + 2) / 5;
        g.resetClip();
        g.setColor(0x100);
        g.fillRect(165, 77 + start, 7, end - start);
        g.setColor(0x0091A0);
        g.fillRect(165, 77 + start, 6, end - start - 1);
        g.setColor(0x5ABECE);
        g.fillRect(165, 77 + start, 1, end - start);
      }

    private void drawHorseScrollBar(PackedImages g)
      {
        // Scroll bar for the stable list, over a 135 px track divided by the number of horses.
        for (int i = 59; i < 208; i += Sprites.heights[129])
          Sprites.drawSprite(g, 129, 165, i);
        Sprites.drawSprite(g, 123, 165, 59);
        Sprites.drawSprite(g, 126, 165, 199);
        int start = 135 * pageStart / data.stable.length;
        int end = 135 * (pageStart + 2 > data.stable.length ? data.stable.length : pageStart + 2)
            / data.stable.length;
        g.resetClip();
        g.setColor(0x522008);
        g.fillRect(165, 65 + start, 7, end - start);
        g.setColor(0xB56139);
        g.fillRect(165, 65 + start, 6, end - start - 1);
        g.setColor(0xDE7542);
        g.fillRect(165, 65 + start, 1, end - start);
      }

    private void applyTraining()
      {
        // Keeps the horse's health percentage: morale 40 of vitality 80 is 50%, so a trained
        // vitality of 90 gives morale 45.
        int health = data.stable[selected].morale * 100 / data.stable[selected].vitality;
        data.stable[selected].power = (byte) (trainingGains[0] + baseStats[0]);
        data.stable[selected].defense = (byte) (trainingGains[1] + baseStats[1]);
        data.stable[selected].agility = (byte) (trainingGains[2] + baseStats[2]);
        data.stable[selected].vitality = (byte) (trainingGains[3] + baseStats[3]);
        data.stable[selected].luck = (byte) (trainingGains[4] + baseStats[4]);
        data.stable[selected].morale = (byte) (data.stable[selected].vitality * health / 100);

        int total = 0;
        for (int i = 0; i < 5; i++)
          total += trainingGains[i] + baseStats[i];
        byte oldRating = data.stable[selected].rating;
        // The rating comes from the trained total as (total - 250) / 50, capped at 4.
        data.stable[selected].rating = (byte) ((total - 250) / 50);
        if (data.stable[selected].rating > 4)
          data.stable[selected].rating = 4;
        // A change of rating resets the count of bonus wins.
        if (data.stable[selected].rating != oldRating)
          data.stable[selected].bonus = 0;
        stake = 0;
      }

    private int trainingCost()
      {
        int cost = 0;
        // Each stat costs the price of its new value less the price of its base, plus 10%: 55 to
        // 60 is (106000 - 73000) * 11 / 10 = 36300.
        for (int i = 0; i < baseStats.length; i++)
          cost += (priceOf(baseStats[i] + trainingGains[i]) - priceOf(baseStats[i])) * 11 / 10;
        return cost;
      }

    /**
     * Price of a single stat; the cost per point grows in steps of ten points above 50.
     */
    private static int priceOf(int stat)
      {
        // Starts at 40000 for a stat of 50; each band of ten points above costs more per point:
        // 6600, 15400, 35200, 114400 and 176000.
        int price = 40000;
        stat -= 50;
        // A stat below 60 is priced in the first band, 59 costing 40000 + 9 * 6600 = 99400; a stat
        // below 50 lowers the price, 45 costing 7000.
        if (stat < 10)
          return price + stat * 6600;
        // Each full band adds ten times its rate, so 60 costs 106000, 70 costs 260000 and 80 costs
        // 612000.
        price += 66000;
        stat -= 10;
        if (stat < 10)
          return price + stat * 15400;
        price += 154000;
        stat -= 10;
        if (stat < 10)
          return price + stat * 35200;
        price += 352000;
        stat -= 10;
        if (stat < 10)
          return price + stat * 114400;
        price += 1144000;
        stat -= 10;
        if (stat < 10)
          return price + stat * 176000;
        // 100 and above cost the same, 3516000.
        return price + 1760000;
      }

    /**
     * Formats an amount with comma separated thousands.
     */
    private static String formatMoney(int amount)
      {
        // Starts with the last three digits, so amounts under 1000 come back unpadded: 5 gives
        // "5".
        String s = "" + amount % 1000;
        if (amount >= 1000)
          {
            // Pads the last group to three digits: 1005 gives "005" and then "1,005".
            while (s.length() < 3)
              s = "0" + s;
            if (amount < 1000000)
              s = amount / 1000 + "," + s;
            else
              {
                // Millions take the thousands group padded to three digits: 1005000 gives
                // "005,000" and then "1,005,000".
                s = amount / 1000 % 1000 + "," + s;
                while (s.length() < 7)
                  s = "0" + s;
                s = amount / 1000000 + "," + s;
              }
          }
        return s;
      }

    private Unit createHorse(byte rating, byte level, boolean finished)
      {
        int points;
        // Rerolls until at least 25 points are available to spread over the five stats.
        while ((points = Dice.roll(75)) < 25)
          {
          }
        Unit u = new Unit(level, finished);
        u.rating = rating;
        // Every stat starts from a base of 10 * (rating + 4) + 5, 45 for rating 0 and 85 for
        // rating 4.
        int base = 10 * (rating + 4) + 5;
        // Each stat in turn takes a random share of the points left, at most 23, or 15 for rating
        // 4.
        int power = rollStat(points, rating);
        points -= power;
        int vitality = rollStat(points, rating);
        points -= vitality;
        int agility = rollStat(points, rating);
        points -= agility;
        int luck = rollStat(points, rating);
        points -= luck;
        int defense = rollStat(points, rating);
        points -= defense;
        // spread the remaining points over the stats that are not capped
        while (points > 0)
          {
            // Points left over go one at a time in turn to each stat that is still at most 23, or
            // 15 for rating 4.
            for (int i = 0; i < 5 && points > 0; i++)
              {
                switch (i)
                  {
                    case 0:
                      if (statCapped(rating, power))
                        continue;
                      power++;
                      break;
                    case 1:
                      if (statCapped(rating, vitality))
                        continue;
                      vitality++;
                      break;
                    case 2:
                      if (statCapped(rating, agility))
                        continue;
                      agility++;
                      break;
                    case 3:
                      if (statCapped(rating, luck))
                        continue;
                      luck++;
                      break;
                    case 4:
                      if (statCapped(rating, defense))
                        continue;
                      defense++;
                      break;
                    default:
                      continue;
                  }
                points--;
              }
          }
        // Stats are the rolled points plus the base, so a rating 0 horse with 20 power points gets
        // power 65.
        u.power = (byte) (power + base);
        u.vitality = (byte) (vitality + base);
        u.agility = (byte) (agility + base);
        u.luck = (byte) (luck + base);
        u.defense = (byte) (defense + base);
        u.morale = u.vitality;
        return u;
      }

    private static boolean statCapped(int rating, int stat)
      {
        // Rating 4 limits each stat to 15 points before the base, every other rating to 23.
        if (rating == 4)
          {
            if (stat > 15)
              return true;
          }
        else if (stat > 23)
          return true;
        return false;
      }

    /**
     * Runs one race and returns the finishing order; entries 3 and 4 hold the
     * player's place and lane when the player's horse finished outside the top three.
     */
    public final byte[] simulateRace(boolean withPlayer, int distance)
      {
        // Each runner's score is computed, lanes are sorted by score and the best is put first.
        byte[] order = new byte[5];
        int[] scores = new int[5];
        for (int i = 0; i < scores.length; i++)
          {
            // State 16 is the race being watched, where each runner's distance is reduced by its
            // own distanceRun. In every other state the caller's distance applies to all five
            // runners.
            if (state.currentState == 16)
              scores[i] = raceScore(state.units[i],
                  (Battle.trackLengths[data.track] * 6 - state.units[i].distanceRun) / 800);
            else
              scores[i] = raceScore(state.units[i], distance);
            int luck = Dice.roll(40);
            // The factor is integer division: 1 while luck is below 40 and 2 from 40 up.
            scores[i] *= (luck + 40) / 40;
          }
        // keep the lane in the low bits so it survives sorting
        for (int i = 0; i < scores.length; i++)
          scores[i] = (scores[i] << 3) + i;
        // Scores shifted left by 3 keep the lane in the low three bits: score 120 in lane 2
        // becomes 962.
        GameScreen2.insertionSort(scores);
        // order is filled from the end of the sorted scores, so the last sorted entry becomes
        // place 0.
        for (int i = 0; i < scores.length; i++)
          order[scores.length - 1 - i] = (byte) (scores[i] & 7);
        boolean found = false;
        if (withPlayer && data.pick != -1)
          {
            // The player's lane is looked for only in places 3 and 4; a place in the top three
            // leaves order[3] at -1.
            for (byte place = 3; !found && place < order.length; place++)
              {
                if (order[place] == data.pick)
                  {
                    found = true;
                    order[3] = place;
                    order[4] = data.pick;
                  }
              }
            if (!found)
              order[3] = -1;
          }
        else
          order[3] = -1;
        // The entered horse loses morale equal to the distance run. In a watched race that is the
        // track distance less its distanceRun plus a random part; otherwise it is the caller's
        // distance. Morale never goes below 0.
        if (withPlayer && data.pick != -1)
          {
            int drain = (Battle.trackLengths[data.track] * 6 - state.units[data.pick].distanceRun) / 800 + Dice.roll(15);
            Unit u = data.stable[data.selectedIndex];
            u.morale = (byte) (u.morale - (state.currentState == 16 ? drain : distance));
            if (data.stable[data.selectedIndex].morale < 0)
              data.stable[data.selectedIndex].morale = 0;
          }
        return order;
      }

    private static int rollStat(int points, int rating)
      {
        // Rating 4 allows at most 15 points per stat, other ratings 23, never more than the points
        // left.
        int cap = rating == 4 ? 15 : 23;
        if (cap > points)
          cap = points;
        return Dice.roll(cap + 1);
      }

    private void computeOdds()
      {
        // Odds are rebuilt for the five runners now in state.units.
        odds = new int[25];
        horseOdds = new int[5];
        horseScores = new int[5];
        Unit[] runners = state.units;
        // Same distance units as the race: track length * 6 / 800.
        int distance = Battle.trackLengths[data.track] * 6 / 800;
        int total = 0;
        for (int i = 0; i < 5; i++)
          {
            horseScores[i] = oddsScore(runners[i], distance);
            // Each score is raised by a random percentage before the odds are set.
            horseScores[i] = horseScores[i] * (100 + Dice.roll(20)) / 100;
            total += horseScores[i];
          }
        for (int i = 0; i < 5; i++)
          {
            try
            {
              // A runner's odds are what the others' scores, after a 10% margin on the total, pay
              // per point of its own, in hundredths: five scores of 100 give (450 - 100) * 100 /
              // 100 = 350.
              horseOdds[i] = (total * 9 / 10 - horseScores[i]) * 100 / horseScores[i];
              if (horseOdds[i] < 110)
                horseOdds[i] = 110;
            }
            catch (ArithmeticException e)
            {
              horseOdds[i] = 110;
            }
          }
        // diagonal cells are single-horse bets, the others are pairs
        for (int i = 0; i < 25; i++)
          {
            // Single bets take the runner's odds in tenths; pairs combine both: with 350 each, the
            // diagonal is 35 and a pair is 350 * 350 / 1250 + 35 = 133.
            if (i % 5 == i / 5)
              odds[i] = horseOdds[i % 5] / 10;
            else
              odds[i] = horseOdds[i / 5] * horseOdds[i % 5] / 1250 + horseOdds[i / 5] / 10;
          }
      }

    private static int oddsScore(Unit u, int distance)
      {
        // par is 40 + 10 * rating, so for rating 2 only power plus defense above 120 counts; 70 +
        // 66 gives 16. Tired horses are scaled by morale / distance, the score floors at 1, and
        // each win adds 50.
        int par = 40 + 10 * u.rating;
        // Only power and defense above twice the par for the rating count towards the odds.
        int speed = u.power + u.defense - par * 2;
        int score = u.morale > distance ? speed * (100 + Dice.roll(10))
            : speed * 100 * u.morale / distance + Dice.roll(10);
        if (score <= 0)
          score = 1;
        // Each win adds 50 on top of the floored score.
        return score + u.wins * 50;
      }

    private int raceScore(Unit u, int distance)
      {
        int par = 40 + 10 * u.rating;
        // Ability weights power and defense fully, agility by half and luck by a fifth, less par
        // weighted the same way: at rating 0 par costs 80 + 20 + 8 = 108, so four stats of 60 give
        // 162 - 108 = 54.
        int ability = u.power + u.defense + u.agility / 2 + u.luck / 5 - (par * 2 + par / 2 + par / 5);
        if (ability <= 0)
          ability = 1;
        // Morale of 0 counts as 1 here. A horse whose morale does not exceed the distance is
        // scaled down by morale / distance. raining multiplies by 70 instead of 100.
        int score = (u.morale > distance ? ability * (100 + Dice.roll(10))
            : ability * 100 * (u.morale > 0 ? u.morale : (byte) 1) / distance + Dice.roll(10))
            * (state.raining ? 70 : 100);
        // The surface factor follows the label shown for the horse. On a DIRT day (dirtTrack), TURF
        // horses get 80 and DIRT or TURF/DIRT horses get 90. On a TURF day, DIRT horses get 80 and
        // the rest 100. Dividing by 10000 removes this percentage and the 70-or-100 factor.
        int surface;
        if (state.dirtTrack)
          surface = (!u.dirt && !u.turfAndDirt) ? 80 : 90;
        else
          surface = u.dirt ? 80 : 100;
        return score * surface / 10000;
      }

    private void drawFrame(PackedImages g)
      {
        // Hub text panel: borders, a scroll bar, wealth and day, and the visible lines of
        // pageLines.
        g.resetClip();
        g.setColor(0x59BFCE);
        g.drawLine(0, 106, 176, 106);
        g.drawLine(173, 109, 173, 109);
        g.drawLine(0, 205, 176, 205);
        g.setColor(0x107175);
        g.fillRect(1, 107, 2, 99);
        g.fillRect(2, 107, 172, 2);
        g.fillRect(173, 107, 3, 99);
        g.fillRect(2, 205, 170, 3);
        g.setColor(0x100);
        g.drawRect(3, 109, 168, 98);
        g.fillRect(175, 106, 1, 98);
        g.setColor(-2);
        g.fillRect(4, 110, 162, 95);
        for (int i = 0; i < 3; i++)
          Sprites.drawSprite(g, 127, 165, 110 + Sprites.heights[127] * i);
        Sprites.drawSprite(g, 121, 165, 110);
        Sprites.drawSprite(g, 124, 165, 190);
        // Thumb over a 74 px track: 8 lines with 6 visible and textScroll 2 give a thumb from 18
        // to 74.
        int start = 74 * textScroll / pageLines.length;
        int end = 74 * (textScroll + visibleLines > pageLines.length ? pageLines.length : textScroll + visibleLines)
            / pageLines.length;
        g.resetClip();
        g.setColor(0x414A);
        g.fillRect(165, 116 + start, 7, end - start);
        g.setColor(0x107175);
        g.fillRect(165, 116 + start, 6, end - start - 1);
        g.setColor(0x5ABECE);
        g.fillRect(165, 116 + start, 1, end - start);
        labelFont.drawText(g, 10, 113, "$" + moneyText);
        labelFont.drawText(g, 161, 113, "DAY " + (data.day + 1), (byte) 2);
        // Shows at most visibleLines lines starting at textScroll.
        for (int i = 0; i < visibleLines && i + textScroll < pageLines.length; i++)
          labelFont.drawText(g, 9, 131 + i * 11, pageLines[textScroll + i]);
        Sprites.drawSprite(g, 25, 0, 208 - Sprites.heights[25]);
        Sprites.drawSprite(g, 26, 176 - Sprites.widths[26], 208 - Sprites.heights[26]);
      }

    /**
     * Creates the fonts the given screen draws with; fonts not named in its case keep what an
     * earlier screen made, and screens without a case create none.
     */
    public final void loadFonts(byte screen)
      {
        switch (screen)
          {
            case 0:
              priceFont = new Display((short) 81, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              priceFont.setSpacing(-1);
              nameFont = new Display((short) 101, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              captionFont = new Display((short) 108, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              captionFont.setSpacing(-1);
              labelFont = new Display((short) 84, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              labelFont.setSpacing(-1);
              smallFont = new Display((short) 107, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              smallFont.setSpacing(-1);
              headingFont = new Display((short) 83, Battle.headingFontData, (byte) 13, Battle.headingFontMetrics);
              headingFont.setSpacing(1);
              buttonFont = new Display((short) 82, Battle.buttonFontData, (byte) 6, Battle.buttonFontMetrics);
              return;
            case 1:
            case 2:
              labelFont = new Display((short) 117, Battle.fontDataC, (byte) 9, Battle.fontMetricsC);
              labelFont.setSpacing(-1);
              priceFont = new Display((short) 121, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              priceFont.setSpacing(-1);
              moneyFont = new Display((short) 127, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              moneyFont.setSpacing(-1);
              textFont = new Display((short) 104, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              return;
            case 4:
            case 5:
              textFont = new Display((short) 105, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              return;
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
              labelFont = new Display((short) 116, Battle.fontDataC, (byte) 9, Battle.fontMetricsC);
              labelFont.setSpacing(-1);
              buttonFont = new Display((short) 114, Battle.buttonFontData, (byte) 6, Battle.buttonFontMetrics);
              altButtonFont = new Display((short) 113, Battle.buttonFontData, (byte) 6, Battle.buttonFontMetrics);
              textFont = new Display((short) 103, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              priceFont = new Display((short) 120, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              priceFont.setSpacing(-1);
              moneyFont = new Display((short) 127, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              moneyFont.setSpacing(-1);
              return;
            case 9:
            case 11:
            case 12:
            case 15:
              buttonFont = new Display((short) 114, Battle.buttonFontData, (byte) 6, Battle.buttonFontMetrics);
              altButtonFont = new Display((short) 112, Battle.buttonFontData, (byte) 6, Battle.buttonFontMetrics);
              labelFont = new Display((short) 115, Battle.fontDataC, (byte) 9, Battle.fontMetricsC);
              labelFont.setSpacing(-1);
              priceFont = new Display((short) 119, Battle.priceFontData, (byte) 8, Battle.priceFontMetrics);
              priceFont.setSpacing(-1);
              textFont = new Display((short) 102, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              smallFont = new Display((short) 107, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              smallFont.setSpacing(-1);
              numberFont = new Display((short) 77, Battle.oddsFontData, (byte) 7, Battle.oddsFontMetrics);
              numberFont.setSpacing(-1);
              nameFont = new Display((short) 101, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              return;
            case 13:
              digitFont = new Display((short) 123, Battle.digitFontData, (byte) 10, Battle.priceFontMetrics);
              return;
            case 16:
              labelFont = new Display((short) 118, Battle.fontDataC, (byte) 13, Battle.fontMetricsC);
              return;
            case 17:
            case 18:
              headingFont = new Display((short) 83, Battle.headingFontData, (byte) 13, Battle.headingFontMetrics);
              headingFont.setSpacing(1);
              captionFont = new Display((short) 108, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              captionFont.setSpacing(-1);
              return;
            case 22:
              digitFont = new Display((short) 123, Battle.digitFontData, (byte) 10, Battle.priceFontMetrics);
              // falls through
            case 19:
              textFont = new Display((short) 106, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              smallFont = new Display((short) 107, Battle.fontDataC, (byte) 10, Battle.fontMetricsC);
              smallFont.setSpacing(-1);
              return;
            case 21:
              digitFont = new Display((short) 76, Battle.bonusFontData, (byte) 13, Battle.bonusFontMetrics);
              return;
            case 24:
              textFont = new Display((short) 101, Battle.textFontData, (byte) 9, Battle.textFontMetrics);
              return;
          }
      }

    private void setScreen(byte screenCode)
      {
        // Only records the request and raises state.redraw; code after a setScreen call still runs
        // with the old state.currentState.
        state.pendingState = screenCode;
        state.redraw = true;
      }

    /**
     * Pays out the winning stakes and the owner's prize for the given race.
     */
    public final void payOut(int race)
      {
        // winnings gathers every paying cell of the race before wealth is credited once.
        int winnings = 0;
        bonusText = "0";
        for (int i = 0; i < wagers.length; i++)
          {
            // A cell pays when its row lane won and its column lane won or came second; with
            // winner 2 and second 4, cells 12 and 14 pay.
            if (wagers[i] > 0 && i / 5 == data.lineup[race * 5]
                && (i % 5 == data.lineup[race * 5] || i % 5 == data.lineup[race * 5 + 1]))
              winnings += wagers[i] * state.mapView.odds[i] / 10;
          }
        data.setWealth(data.wealth + winnings);
        moneyText = formatMoney(winnings);
        // The prize is paid only when a stable horse ran in the race.
        if (state.horseEntered)
          {
            // Place factor 10 for first, 3 for second, 1 for third, 0 otherwise.
            int placeFactor = data.lineup[race * 5] == data.pick ? 10
                : data.lineup[race * 5 + 1] == data.pick ? 3
                : data.lineup[race * 5 + 2] == data.pick ? 1 : 0;
            if (placeFactor != 0)
              {
                int prize;
                // state.isBonusRace marks the day's bonus race, whose prize uses divisor 5 instead
                // of 10.
                if (state.isBonusRace)
                  {
                    // Prize is the grade prize times the condition bonus times the place factor;
                    // the bonus race divides by 5, so it pays twice the usual amount.
                    prize = Battle.gradePrizes[state.units[data.pick].rating] * Battle.conditionBonus[data.conditionIndex]
                        * placeFactor / 5;
                  }
                else
                  {
                    prize = Battle.gradePrizes[state.units[data.pick].rating] * Battle.conditionBonus[data.conditionIndex]
                        * placeFactor / 10;
                  }
                data.setWealth(data.wealth + prize);
                bonusText = formatMoney(prize);
              }
          }
        // Stakes and grid odds are cleared once the race is paid, so no stake is paid twice.
        for (int i = 0; i < wagers.length; i++)
          {
            wagers[i] = 0;
            odds[i] = 0;
          }
      }

    /**
     * Updates the race and win counts of the player's horse after the given race.
     */
    public final void countResult(int race)
      {
        if (state.horseEntered)
          {
            // races is shown with "Race" and counts races entered; wins is shown with "Win"
            // and counts wins. Both stop at 99.
            data.stable[data.selectedIndex].races++;
            // races counts every race entered and stops at 99.
            if (data.stable[data.selectedIndex].races > 99)
              data.stable[data.selectedIndex].races = 99;
            // A win is counted only when the winning lane is the player's lane.
            if (data.lineup[race * 5] == data.pick)
              {
                if (state.isBonusRace)
                  {
                    // Bonus races won are counted up to 3; warnStake looks for horses at that
                    // count.
                    data.stable[data.selectedIndex].bonus++;
                    if (data.stable[data.selectedIndex].bonus > 3)
                      data.stable[data.selectedIndex].bonus = 3;
                  }
                data.stable[data.selectedIndex].wins++;
                if (data.stable[data.selectedIndex].wins > 99)
                  data.stable[data.selectedIndex].wins = 99;
              }
          }
      }
  }
