/**
 * Runs one race screen as a phase machine that update() advances once per tick: phase 0 counts in,
 * 1 opens, 2 regroups, 3 moves, 4 is the stretch and 5 records the finish. Each step method moves
 * the five units by distanceRun and reach. It then re-sorts slotOrder (leader first, by
 * distanceRun) and turnOrder (ascending reach) and pushes overlapping screen boxes apart. Finish
 * places go into selection, chosen and formation, and onSelect(17) or loadRow copies them into
 * battle.lineup and lineupNames. draw() renders by phase, sharing scrollOffset, offsetY, delay and
 * introDone with the step methods. phase is static, so every instance shares it, and reset() sets
 * it to 0.
 */
public final class BattleScreen {
    public Battle battle;

    public Dice dice;

    public Unit[] units;

    /**
     * Unit indexes in ascending reach, rewritten by sortByWidth; turnOrder[0] has the smallest
     * reach.
     */
    public byte[] turnOrder={0,1,2,3,4};

    /**
     * Unit indexes in descending distanceRun, rewritten by sortBySpeed; slotOrder[0] is the leader
     * that every screen position is measured from.
     */
    public byte[] slotOrder={0,1,2,3,4};

    /**
     * Order shown by drawQueue and written to the lineup: a copy of slotOrder outside phase 5, and
     * finished units first in phase 5.
     */
    public byte[] formation={0,1,2,3,4};

    /**
     * Count of filled entries in selection, used as the next free index.
     */
    public byte comboCount;

    /**
     * Per unit index, true once that unit has been written into selection.
     */
    public boolean[] chosen=new boolean[5];

    /**
     * Finish order by unit index, created with all -1 when the leader first finishes in
     * stepStretch.
     */
    public byte[] selection;

    /**
     * Queue icon sprite per unit index, read by drawQueue.
     */
    public static final int[] iconIds={6,7,8,9,10};

    /**
     * Count of 600-unit marks (distanceRun/6) the leader has passed; reaching the finish in
     * stepStretch adds one more.
     */
    public int stage;

    /**
     * Set by drawBackground to 64 minus the leader's remaining distance, capped at 64, and read by
     * stepStretch to stop scrolling.
     */
    public int slack;

    /**
     * Only read in phase 5 of draw, where the background is drawn when mode%3==0 or mode>=5.
     */
    public byte mode=0;

    public static byte phase=1;

    /**
     * Cycles 0..39 in update; stepStart ends the intro at 30 and draw picks the countdown sprite
     * from it.
     */
    public byte tick;

    public boolean showBanner;

    /**
     * X of the stage banner, which moves 10 to the right per drawn frame until it reaches 176 and
     * the banner hides.
     */
    public int bannerX;

    /**
     * Latches true once the leader is within 154 of the track length and stays set until reset.
     */
    public boolean nearMiss;

    public boolean ready;

    /**
     * Cycles 0..40, and only while the leader's distanceRun is above 200; it paces the queue icons
     * and the formation refresh.
     */
    public int hintTimer;

    /**
     * Set when onKey ends the race early through loadRow, so onSelect does not overwrite the
     * lineup loadRow wrote.
     */
    public boolean retreating;

    /**
     * False while the units slide in from the right in drawBackground; set once delay has carried
     * them to their normal spot.
     */
    public boolean introDone;

    public int idleTicks;

    /**
     * Start x of the two ground tile rows; the step methods add 10 per tick and wrap it back to
     * -64 once it reaches 0.
     */
    int offsetY;

    int scrollOffset  =0;

    /**
     * Extra leftward shift of unit sprites, raised once per unit drawn during the intro and in
     * phase 5, and cleared by stepStart and stepRegroup.
     */
    int delay         =0;

    /**
     * Pose index and tick accumulator used by advanceFrame and drawSprite for the animated frame
     * in drawMenu.
     */
    public int cursorA;
    public int cursorB;

    boolean flash, degree;

    /**
     * Cycles 0..100 and drives the blinking prompts at the bottom of draw.
     */
    public int frameTick=0;

    public GameScreen2 context;

    public BattleScreen(Dice dice, Battle battle, GameScreen2 context){
        this.dice=dice;
        this.battle=battle;
        this.context=context;
        // The units array is the same array object as context.units, so changes made here are
        // visible through context.
        this.units=context.units;
    }

    public final void reset(){
        // Returning to phase 0 restarts the countdown handled by stepStart.
        phase=0;

        introDone=false;

        slotOrder=new byte[]{0,1,2,3,4};
        turnOrder=new byte[]{0,1,2,3,4};

        context.mapView.loadFonts((byte)16);

        // Each unit is prepared with its own index, which later serves as its slot in every order
        // array.
        for(int i=0;i<units.length;i++){
            units[i]=context.units[i];
            units[i].prepare((byte)i,context);
        }

        bannerX=0;
        scrollOffset=0;
        delay  =0;
        tick   =0;
        stage  =0;
        retreating=false;

        idleTicks    =0;
        hintTimer    =0;
        comboCount   =0;
        showBanner   =false;
        nearMiss     =false;

        // selection is left as it was; stepStretch builds a fresh one when the next finish
        // happens.
        chosen=new boolean[]{false,false,false,false,false};

        ready=true;
    }

    /**
     * Only action 17 does anything. It restores fonts, saves the first three places and the picked
     * unit's place, then updates the map page and shuffles.
     */
    public final void onSelect(byte action){
        if(action==17){
            context.mapView.loadFonts(context.pendingState);

            context.mapView.smallFont=new Display((short)107,Battle.fontDataC,(byte)9,Battle.fontMetricsC);

            context.mapView.smallFont.setSpacing(-1);
            context.mapView.slot=-1;

            // When the current state is 9, the results are neither written nor paid out; the
            // shuffle still runs.
            if(this.context.currentState!=9){
                if(!retreating){
                    // The first three formation entries are the places, stored as each unit's
                    // level and label.
                    for(int i=0;i<3;i++){
                        // lineup uses 5 entries per race and lineupNames uses 4, so the two
                        // arrays are indexed with different strides.
                        battle.lineup[i+context.raceIndex*5]=units[formation[i]].level;
                        battle.lineupNames[i+context.raceIndex*4]=units[formation[i]].label;
                    }

                    // Slot 3 stays -1 unless a unit in positions 3 or 4 has a level equal to
                    // battle.pick. In that case slot 3 holds the position and slot 4 holds
                    // battle.pick.
                    battle.lineup[3+context.raceIndex*5]=-1;

                    if(battle.pick!=-1){
                        for(int i=3;i<5;i++){
                            if(units[formation[i]].level==battle.pick){
                                battle.lineup[3+context.raceIndex*5]=(byte)i;
                                battle.lineup[4+context.raceIndex*5]=battle.pick;

                                battle.lineupNames[3+context.raceIndex*4]=units[battle.pick].label;
                            }
                        }
                    }
                }

                // Pays out and counts this race, then selects it on the map and relabels the first
                // page line.
                context.mapView.payOut(context.raceIndex);
                context.mapView.countResult(context.raceIndex);
                context.mapView.selected=context.mapView.savedIndex=context.raceIndex;
                context.mapView.pageLines[0]="CONTINUE";
            }

            Battle.shuffle();
        }
    }

    /**
     * Advances the counters, runs the step for the current phase, then refreshes formation.
     */
    public final void update(){
        tick++;

        if(tick>=40)
            tick=0;

        // hintTimer starts counting only after the leader passes 200 raw units, so the queue icons
        // appear after the start.
        if(units[slotOrder[0]].distanceRun>200){
            if(hintTimer>=40)
                hintTimer=0;
            else
                hintTimer++;
        }

        frameTick++;
        if(frameTick>100)
            frameTick=0;

        // In play the phases run 0, 1, 2, 3, 4, 5, each step method setting the next one.
        switch(phase){
            case 0: stepStart();  break;
            case 1: stepOpening();  break;
            case 3: stepMove();     break;
            case 4: stepStretch(); break;
            case 2: stepRegroup();  break;
            case 5: stepFinish();       break;
        }

        // Phase 5 rebuilds formation as the finished units in selection order, then the unfinished
        // ones in slotOrder. Example: selection [2,4,-1,-1,-1] with slotOrder [4,2,0,3,1] gives
        // [2,4,0,3,1].
        if(phase==5){
            int k=0;

            for(int i=0;i<slotOrder.length;i++)
                if(chosen[i]){
                    formation[k]=selection[k];
                    k++;
                }

            for(int i=0;i<formation.length;i++)
                if(!chosen[slotOrder[i]])
                    formation[k++]=slotOrder[i];
        }
        else
        if(hintTimer%40==1)
            for(int i=0;i<slotOrder.length;i++)
                formation[i]=slotOrder[i];

    }

    /**
     * Phase 4: each unit takes a pacing tier, may spur, moves and may change reach. The finish is
     * checked after collisions are resolved.
     */
    private void stepStretch(){
        for(int i=0;i<5;i++){
            // Sorting inside the loop means slotOrder[i] already reflects moves made earlier in
            // the same pass.
            sortBySpeed();

            byte idx=slotOrder[i];

            setTier(idx);

            if(units[idx].pacing==0&&dice.roll(5)>3)
                units[idx].spur();

            units[idx].computeTargetPace();
            units[idx].gainDistance(phase);

            byte atk=pickMove(idx);

            if(atk==1)
                units[idx].extendReach();
            else
            if(atk==2)
                units[idx].retractReach();

            // Units that have not finished pass true to updateTick.
            units[idx].updateTick(!chosen[idx]);
        }

        sortByWidth();

        resolveCollisions();

        // The leader's finish switches to phase 5. Other unplaced units that have also reached the
        // line are added to selection in slotOrder order.
        if(isReady(slotOrder[0])){
            formation[0]=slotOrder[0];

            selection=new byte[]{-1,-1,-1,-1,-1};
            selection[0]=slotOrder[0];
            comboCount++;

            this.chosen[slotOrder[0]]=true;

            phase=5;

            for(int i=0;i<5;i++)
                if(!chosen[slotOrder[i]]){
                    if(isReady(slotOrder[i])){
                        selection[comboCount++]=slotOrder[i];
                        chosen[slotOrder[i]]=true;
                    }
                }

            stage++;
        }

        // parts is how many whole 600-unit segments remain. Example: track 3000 with leader at
        // 1300 gives (3000-1300)/600 = 2, so the banner shows.
        int parts             =(Battle.trackLengths[battle.track]-units[slotOrder[0]].distanceRun/6)/600;
        // A stage is 600 units of distanceRun/6, so stage N is passed at distanceRun 3600*N.
        if(units[slotOrder[0]].distanceRun/6>=stage*6*100){
            if(parts>=0&&parts<4){
                showBanner=true;
                bannerX                   =-14;
            }

            stage++;
        }

        int k2=Battle.trackLengths[context.settings.track]-units[slotOrder[0]].distanceRun/6;

        if(k2<154){
            if(!nearMiss){
                nearMiss=true;
            }
        }

        // Scrolling stops only in phase 5 once slack reaches 64.
        if(phase!=5||slack<64){
            scrollOffset+=10;
            offsetY+=10;
        }

        // Here scrollOffset wraps by subtracting 180 when it goes above 0, which keeps the
        // repeating scenery in step.
        if(scrollOffset>0)
            scrollOffset-=180;

        if(offsetY>=0)
            offsetY=-64;
    }

    /**
     * Called for the leader in stepStretch and for each unplaced unit in stepStretch and
     * stepFinish.
     */
    private boolean isReady(byte idx){
        // Progress is compared in distanceRun/6 units against the track length. The unit
        // is ready once it reaches the threshold.
        return units[idx].distanceRun/6>=Battle.trackLengths[battle.track];
    }

    /**
     * Phase 5 moves every unit at a fixed gainDistance(5) and records each newly finished unit. It
     * asks for state 17 once the third unit has drifted off screen for over 10 ticks.
     */
    private void stepFinish(){
        for(byte i=0;i<5;i++){
            sortBySpeed();

            byte idx=slotOrder[i];

            units[idx].gainDistance((byte)5);

            byte amt=pickMove(idx);

            if(amt==1)
                units[idx].extendReach();
            else
            if(amt==2)
                units[idx].retractReach();

            if(!chosen[idx])
                if(isReady(idx)){
                    // formation is written at the loop position i, while selection takes the next
                    // free index.
                    formation[i]=idx;
                    selection[comboCount++]=idx;
                    chosen[idx]=true;
                }
        }

        // cap uses drawBackground's phase-5 formula to give the third unit's screen x. Example:
        // track 3000, third unit at 2950 and delay 120 give 58+50-120 = -12, so idleTicks counts.
        int cap     =58+(Battle.trackLengths[context.settings.track]-units[slotOrder[2]].distanceRun/6)-delay;
        if(cap<0){
            idleTicks++;

            if(idleTicks>10){
                // Remaining places are filled from slotOrder: both the fourth and fifth if the
                // fourth has not finished, otherwise the fifth if it has not.
                if(!chosen[slotOrder[3]]){
                    formation[3]=slotOrder[3];
                    selection[comboCount++]=slotOrder[3];

                    formation[4]=slotOrder[4];
                    selection[comboCount++]=slotOrder[4];
                }
                else
                if(!chosen[slotOrder[4]]){
                    formation[4]=slotOrder[4];
                    selection[comboCount++]=slotOrder[4];
                }

                context.pendingState=17;
            }
        }

        sortByWidth();
    }

    /**
     * Screen box of a unit, 40x8. x is relative to the leader, which always sits at x=43. Example:
     * leader distanceRun 600 and unit distanceRun 300 give x = 58+50-15 = 93. y is 70+reach.
     */
    private int[] hitBox(int idx){
        int x =58+(units[slotOrder[0]].distanceRun-units[idx].distanceRun)/6-15;
        int y =(80+units[idx].reach)-10;

        return new int[]{x,y,40,8};
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping. Example: ax=0 with aw=40
     * against bx=40 passes 40>=40.
     */
    private static boolean rectsOverlap(int ax,int ay,int aw,int ah,int bx,int by,int bw,int bh){
        return  ax+aw>=bx&&
                ax<=bx+bw&&
                ay+ah>=by&&
                ay<=by+bh;
    }

    /**
     * Compares the screen boxes from hitBox of two unit indexes.
     */
    private boolean overlaps(int a, int b) {
        int[] boxA=hitBox(a);
        int[] boxB=hitBox(b);
        return rectsOverlap(boxA[0],boxA[1],boxA[2],boxA[3],boxB[0],boxB[1],boxB[2],boxB[3]);
    }

    /**
     * Walks pairs by formation, skipping the last entry as the first of a pair. Each overlapped
     * unit is pushed below (reach = the first unit's reach + 8) or back behind it. A larger box x
     * means further behind the leader.
     */
    private void resolveCollisions() {
        for(int i=0;i<units.length-1;i++){
            byte idx =formation[i];
            for(int j=0;j<units.length;j++){
                byte another=formation[j];
                if(idx!=another&&this.overlaps(idx,another)){
                    int[] boxA=hitBox(idx);
                    int[] boxB=hitBox(another);
                    int before=units[another].distanceRun;
                    // boxA[3]/2 is 4. Example: first unit at y 70 and other at y 75 gives 75 > 74,
                    // so the other goes 8 reach lower.
                    if(boxB[1]>boxA[1]+(boxA[3]/2))
                        units[another].reach=(short)(units[idx].reach+boxA[3]);
                    else
                    if(boxB[0]>boxA[0]+(boxA[2]/2))
                        if(boxB[1]>boxA[1]+(boxA[3]*2/3)){
                            units[another].reach++;
                            // 42+198 = 240 raw units is 40 screen pixels, one box width behind the
                            // first unit.
                            units[another].distanceRun=units[idx].distanceRun-42-198;
                            int after =units[another].distanceRun;
                            if((after-before)>66){
                            }
                        }
                        else
                            units[another].distanceRun=units[idx].distanceRun-42-198;
                }
            }
        }
    }

    /**
     * Pairs units in slotOrder (j starts at i). An overlapped unit whose x lies inside the first
     * unit's width moves up a reach step if clearly above, down if clearly below, or else back.
     */
    private void nudgeBack(){
        for(int i=0;i<units.length-1;i++){
            byte idx =slotOrder[i];
            for(int j=i;j<units.length;j++){
                byte another=slotOrder[j];
                if(idx!=another&&this.overlaps(idx,another)){
                    int[] boxA=hitBox(idx);int[] boxB=hitBox(another);
                    if(boxB[0]>boxA[0]&&boxB[0]<boxA[0]+boxA[2]){
                        // 8*2/3 is 5 in integer math, so clearly above means more than 5 pixels
                        // above. reach is never lowered below 0 here.
                        if(boxB[1]<boxA[1]-(boxA[3]*2/3))
                            if(units[another].reach>=1) units[another].reach--;else;
                        else
                        if(boxB[1]>boxA[1]+(boxA[3]*2/3))
                            units[another].reach++;
                        else
                            units[another].distanceRun=units[idx].distanceRun-42-210;
                    }
                }
            }
        }
    }

    /**
     * Phase 0 keeps delay at 0 while draw shows the countdown sprites.
     */
    private void stepStart(){
        delay=0;

        // The intro lasts 30 ticks. pace is power*agility/100, for example 80*50/100 = 40.
        if(tick>=30){
            phase=1;
            for(int i=0;i<5;i++){
                units[i].pace=units[i].power*units[i].agility/100;
                units[i].start();
            }
        }
    }

    /**
     * Phase 1: a movement pass in slotOrder with pacing reset to 0, then a reach pass in turnOrder
     * with re-sorting and collision checks after each unit.
     */
    public final void stepOpening(){
        // cursorB is the animation tick that advanceFrame keeps.
        if(cursorB<20)
            idleTicks++;

        for(int i=0;i<5;i++){
            byte idx=slotOrder[i];

            resetTurn(idx);
            units[idx].computeTargetPace();
            units[idx].gainDistance(phase);
            sortBySpeed();
            nudgeBack();
        }

        for(int i=0;i<5;i++){
            byte idx=turnOrder[i];
            byte atk=tryAttack(idx);
            if(atk==1)
                units[idx].extendReach();
            else
            if(atk==2)
                units[idx].retractReach();

            units[idx].updateTick(true);

            sortByWidth();
            resolveCollisions();
        }

        if(units[slotOrder[0]].distanceRun/6>=stage*6*100)
            stage++;

        // At distanceRun 0 the banner is parked at 176, which drawBackground treats as hidden.
        if(units[slotOrder[0]].distanceRun==0)
            bannerX=176;

        if(phase!=5){
            scrollOffset+=10;
            offsetY+=10;
        }

        // Unlike the other steps, the opening snaps scrollOffset to -180 instead of subtracting.
        if(scrollOffset>=0)
            scrollOffset=-180;

        if(offsetY>=0)
            offsetY=-64;
        
        // Leaves the opening once the leader passes a quarter of the track, except in context
        // state 19. Example: track 2400 needs distanceRun/6 above 600.
        if(context.currentState!=19&&units[slotOrder[0]].distanceRun/6>Battle.trackLengths[battle.track]/4){
            phase=2;
            scrollOffset=0;
        }
    }

    /**
     * Phase 3: each unit gets a pacing role, may spur, and either moves or is placed behind the
     * unit it would run into.
     */
    private void stepMove(){
        for(int i=0;i<5;i++){
            byte idx =slotOrder[i];
            assignTarget(idx);

            if(units[idx].pacing==0&&dice.roll(5)>3)
                units[idx].spur();

            units[idx].computeTargetPace();

            // A blocked unit does not advance and is set 252 raw units (42 pixels) behind its
            // blocker.
            byte blockedBy=findBlocker(idx);
            if(blockedBy==-1)
                units[idx].gainDistance(phase);
            else
                units[idx].distanceRun=units[blockedBy].distanceRun-42 -210;

            sortBySpeed();
            nudgeBack();

            byte amt=pickMove(idx);

            if(amt==1)
                units[idx].extendReach();
            else
            if(amt==2)
                units[idx].retractReach();

            units[idx].updateTick(true);
        }

        sortByWidth();

        resolveCollisions();

        // The stretch starts 1800 track units before the end. Example: track 3000 switches once
        // the leader's distanceRun/6 reaches 1200.
        if(units[slotOrder[0]].distanceRun/6>=Battle.trackLengths[battle.track]-1800){
            phase=4;
            idleTicks=0;
        }

        int parts             =(Battle.trackLengths[battle.track]-units[slotOrder[0]].distanceRun/6)/600;
        if(units[slotOrder[0]].distanceRun/6>=stage*6*100){
            if(parts>=0&&parts<4){
                showBanner=true;
                bannerX                   =-14;
            }

            stage++;
        }

        if(units[slotOrder[0]].distanceRun==0)
            bannerX=176;

        if(phase!=5||bannerX<64){
            scrollOffset+=10;
            offsetY+=10;
        }

        if(scrollOffset>0)
            scrollOffset-=180;

        if(offsetY>=0)
            offsetY=-64;
    }

    /**
     * Phase 2, drawn by drawMenu: units move with assignTargetAlt roles, and any unit with reach
     * above 8 retracts.
     */
    private void stepRegroup(){
        for(int i=0;i<5;i++){
            byte idx=slotOrder[i];

            assignTargetAlt(idx);

            units[idx].computeTargetPace();
            units[idx].gainDistance(phase);

            sortBySpeed();
            nudgeBack();
        }

        for(int i=0;i<5;i++){
            byte idx=turnOrder[i];
            byte atk=rangeBonus(idx);
            if(atk==1)
                units[idx].extendReach();
            else
            if(atk==2)
                units[idx].retractReach();

            units[idx].updateTick(true);

            sortByWidth();

            resolveCollisions();
        }

        // Example: track 6000 moves to phase 3 once the leader's distanceRun/6 exceeds 1500+1800 =
        // 3300.
        if(units[slotOrder[0]].distanceRun/6>Battle.trackLengths[battle.track]/4+1800)
            phase=3;

        delay=0;

        if(units[slotOrder[0]].distanceRun/6>=stage*6*100) stage++;
    }

    /**
     * Phase 1 gives every unit pacing 0.
     */
    private void resetTurn(byte idx)   { units[idx].pacing=0; }

    private void setTier(byte idx){
        // dist is measured in raw distanceRun units (threshold*6). A unit takes pacing 0 only
        // while dist/800 exceeds its morale.
        int dist =Battle.trackLengths[battle.track]*6-units[idx].distanceRun;

        // Example: track 3000 and distanceRun 12000 give dist 6000 and 6000/800 = 7. Morale 5
        // gives pacing 0 and morale 10 gives pacing 1.
        units[idx].pacing=dist/800>units[idx].morale?(byte)0:(byte)1;
    }

    /**
     * Sets pacing 1 for the leader and 2 for the others. A blocked follower holds the leader's
     * pace.
     */
    private void assignTarget(byte idx){
        // The leader always takes pacing 1.
        if(idx==slotOrder[0])
            units[idx].pacing=1;
        else{
            units[idx].pacing=2;

            byte blocker=findBlocker(idx);
            if(blocker!=-1)
                units[idx].heldPace=units[slotOrder[0]].pace;
            else{
                int fullPace=units[idx].computeFullPace();
                // fullPace is cut by 20% only when even the cut value still exceeds the leader's
                // pace. Example: with pace 100, fullPace 150 becomes 120, while fullPace 110 stays
                // 110 because 88 is not above 100.
                units[idx].heldPace=fullPace>units[slotOrder[0]].pace&&fullPace*8/10>units[slotOrder[0]].pace?
                        fullPace*8/10:
                        fullPace;
            }
        }

        // While horseEntered, the selected unit with an active spur keeps its fullPace and takes
        // pacing 0, whatever was set above.
        if(context.horseEntered&&idx==battle.pick&&units[idx].spurTimer>0){
            units[idx].heldPace=units[idx].computeFullPace();
            units[idx].pacing=0;
        }
    }

    /**
     * Unlike assignTarget, an unblocked follower here holds the leader's pace, and the fullPace
     * cut applies when a blocker exists. heldPace is untouched when pacing 0 is taken.
     */
    private void assignTargetAlt(byte idx){
        if(idx==slotOrder[0]){
            units[idx].pacing=1;
        }
        else{
            // Pacing 0 here needs no blocker, morale above 25 and more than 4 stages left.
            if(findBlocker(idx)==-1&&units[idx].morale>25&&remainingStages()>4)
                units[idx].pacing=0;
            else{
                units[idx].pacing=2;

                byte blocker=findBlocker(idx);
                if(blocker==-1)
                    units[idx].heldPace=units[slotOrder[0]].pace;
                else{
                    int fullPace=units[idx].computeFullPace();
                    units[idx].heldPace=fullPace>units[slotOrder[0]].pace&&fullPace*8/10>units[slotOrder[0]].pace?
                            fullPace*8/10:
                            fullPace;
                }
            }
        }

        if(context.horseEntered&&idx==battle.pick&&units[idx].spurTimer>0){
            units[idx].heldPace=units[idx].computeFullPace();
            units[idx].pacing=0;
        }
    }

    /**
     * Stages left in integer math. Example: track 3000 with stage 2 gives 3000/600-2 = 3.
     */
    private int remainingStages(){
        return Battle.trackLengths[battle.track]/6/100-stage;
    }

    /**
     * Returns 2 (retract) when reach is above 8 and 0 otherwise; it never returns 1.
     */
    private byte rangeBonus(byte idx){
        byte amt=0;
        if(units[idx].reach>8)
            amt=2;
        return amt;
    }

    /**
     * Returns 2 when reach is above 8 and the unit can move back a step. A blocked unit with reach
     * above 16 is also hampered unless it has the smallest reach.
     */
    private byte tryAttack(byte idx){
        byte amt=0;
        if(units[idx].reach>8){
            if(canFormLine(idx, false))
                amt=2;

            if(findBlocker(idx)>=0
                    && units[idx].reach>8
                    && units[idx].reach>16
                    && idx!=turnOrder[0])

                units[idx].hamper();
        }

        if(amt!=1&&amt!=2)
            amt=0;

        return amt;
    }

    /**
     * Only a blocked unit moves: 1 when a step forward is free, else 2 when a step back is free,
     * else 0.
     */
    private byte pickMove(byte idx){
        byte amt=0;

        if(findBlocker(idx)>=0){
            if(canFormLine(idx, true)) amt=1;else
            if(canFormLine(idx,false)) amt=2;else;
        }

        return amt;
    }

    private void sortBySpeed(){
        // sort key: progress in the high bits, unit index in the low 3 bits
        int[] entries = new int[5];
        for(int i=0;i< entries.length;i++)
            entries[i]=(units[i].distanceRun<<3)+i;

        GameScreen2.insertionSort(entries);
        // The sort is ascending, so writing from the back puts the unit with the highest
        // distanceRun (the leader) in slotOrder[0].
        for(int i=0;i< entries.length;i++)
            slotOrder[entries.length-1-i]=(byte)(entries[i]&7);
    }

    /**
     * Sorts unit indexes by ascending reach, with the same packing as sortBySpeed, so on equal
     * reach the lower index comes first.
     */
    private void sortByWidth() {
        int[] keys = new int[5];
        for (int i = 0; i < keys.length; i++)
            keys[i] = (units[i].reach << 3) + i;

        GameScreen2.insertionSort(keys);
        for (int i = 0; i < keys.length; i++)
            turnOrder[i] = (byte)(keys[i] & 7);
    }


    /**
     * Tests whether idx could shift 2 reach forward or back without touching any other unit's box.
     * Each other unit may also refuse at random, with dice rolls weighed against luck and a
     * different roll in phase 1.
     */
    private boolean canFormLine(byte idx, boolean forward){
        for(byte i=0;i<5;i++){
            if(i==idx)
                continue;

            if(rectsOverlap((units[slotOrder[0]].distanceRun-units[idx].distanceRun)/6,units[idx].reach +(forward?2:-2),40,8,(units[slotOrder[0]].distanceRun-units[i].distanceRun)/6,units[i].reach,40,8))
                return false;

            if(dice.roll(100)>units[idx].luck)
                if(phase==1 ? dice.roll(4)<1 : dice.roll(2)<1)
                    return false;
        }
        return true;
    }

    /**
     * Scans slotOrder from the back, so the rearmost unit that would be hit is returned, or -1
     * when none is.
     */
    private byte findBlocker(int self){
        for(byte j=0;j<5;j++){
            byte another=slotOrder[4-j];

            if(another==self)
                continue;

            // The unit's own box is moved ahead by pace/6, so it finds what it would run
            // into, not what it touches now.
            if(rectsOverlap((units[slotOrder[0]].distanceRun-units[self].distanceRun-units[self].pace)/6,units[self].reach,40,8,(units[slotOrder[0]].distanceRun-units[another].distanceRun)/6,units[another].reach,40,8))
                return another;
        }
        return -1;
    }

    private void loadRow(){
        // Example: track 3200 gives 6*3200/800 = 24.
        int  i=6*Battle.trackLengths[battle.track]/800;

        byte[] params=context.mapView.simulateRace(context.horseEntered,i);

        // simulateRace must return at least 5 entries, and its first 3 must be valid unit indexes.
        System.arraycopy(params,0,battle.lineup,5*context.raceIndex,5);

        for(int k=0;k<3;k++)
            battle.lineupNames[context.raceIndex*4+k]=units[params[k]].label;

        if(battle.pick!=-1)
            battle.lineupNames[context.raceIndex*4+3]=units[battle.pick].label;

        // Asks the context for state 17 and a redraw.
        context.pendingState=17;
        context.redraw=true;
    }

    /**
     * 35 and 48 are the character codes of '#' and '0'; any other code goes to the picked unit
     * when horseEntered is set.
     */
    public final void onKey(int code){
        switch(code){
            case -7: dice.setGameMode((byte)1);dice.setScreen((byte)5); break;
            case -6: dice.setGameMode((byte)1);dice.setScreen((byte)3); break;

            case 35: dice.setGameMode((byte)1);dice.setScreen((byte)7); break;

            case 48:
                // Early exit works only while the leader is more than 7200 raw units (1200 track
                // units) from the end. Example: track 3000 allows it up to distanceRun 10800.
                if(units[slotOrder[0]].distanceRun>Battle.trackLengths[battle.track]*6-7200) break;
                else{loadRow();retreating=true;}
                break;

            default:
                if(context.horseEntered)
                    units[battle.pick].handleKey(code);
                break;
        }
    }

    public final void draw(PackedImages g){
        switch(phase){
            case 0:
                drawBackground(g);

                // The countdown shows three sprites for ticks 0-4, 5-14 and 15-24 and none from 25
                // until phase 1 begins at 30.
                if(tick<5)
                    Sprites.drawSprite(g,197,53,73);
                else
                if(tick<15)
                    Sprites.drawSprite(g,196,50,73);
                else
                if(tick<25)
                    Sprites.drawSprite(g,195,72,73);
                break;
            case 1:
                drawBackground(g);
                break;

            case 2:
                drawMenu(g);
                break;
            
            case 3:
                drawBackground(g);
                break;
            case 4:
                drawBackground(g);
                break;
            case 5:
                if(mode%3==0||mode>=5)
                    drawBackground(g);

        }

        // Rain lines lean right over the side view and are vertical over the phase 2 top view.
        if(context.raining)
            if(phase!=2)
                drawFlashA(g);
            else
                drawFlashB(g);

        // The bar width is 100*morale/vitality, so the picked unit's vitality must be nonzero.
        if(context.horseEntered&&ready){
            Sprites.drawSprite(g,11, 1,17);
            g.drawImageOffset(14, 3, 28, 100*units[battle.pick].morale/units[battle.pick].vitality,3, -48,-12);
            Sprites.drawSprite(g, 1, 1, 26);
            Sprites.drawSprite(g, 0, 2, 27);
        }

        // The top 16-pixel strip is filled after everything else, covering whatever was drawn
        // there.
        g.setColor(1);
        g.resetClip();
        g.fillRect(0, 0, 176, 16);

        if(phase!=0&&phase!=5){
            drawQueue(g);

            // Prompts centered on x 88 blink: sprite 68 for frameTick 21..39 when horseEntered,
            // and sprite 19 for 61..79 while the leader is more than 2400 from the end.
            if(frameTick>20&&frameTick<40){
                if(!context.horseEntered) return;
                else
                    Sprites.drawSprite(g,68,88- Sprites.widths[68]/2,178);
            }else
            if(units[slotOrder[0]].distanceRun/6<Battle.trackLengths[battle.track]-2400&&frameTick>60&&frameTick<80){
                Sprites.drawSprite(g,19,88- Sprites.widths[19]/2,178);
            }else return;
        }
    }

    private void drawQueue(PackedImages g){
        for(int i=0;i<5;i++){
            // Queue icons appear one per 6 hint ticks (at 7, 13, ..., 31) and stop at the first
            // one not yet due. Nothing shows while the leader's distanceRun is 200 or less.
            if(units[slotOrder[0]].distanceRun<=200) break;
            else
            if(hintTimer>6*i+6)
            {
                // The picked unit's icon goes through drawImageOffset instead of drawSprite.
                if(formation[i]==battle.pick&&context.horseEntered){
                    int mr=iconIds[formation[i]];
                    g.drawImageOffset(100, 14 + i * 34, 2, Sprites.widths[mr], Sprites.heights[mr], Sprites.sourceX[mr], Sprites.sourceY[mr]);

                }
                else{
                    Sprites.drawSprite(g,iconIds[formation[i]], 14 + i * 34, 2);
                    g.resetClip();
                }
            }
            else
                break;
        }
    }

    /**
     * Side view: ground rows, banner, scenery strips, units in turnOrder (lower reach drawn
     * first), the mini-map marker and the pick pointer.
     */
    public final void drawBackground(PackedImages g){
        for(int salt=offsetY;salt<176;salt+= Sprites.imageWidths[49])
            g.drawImage(context.dirtTrack?48:49,salt,16);

        for(int j=offsetY;j<176;j+= Sprites.imageWidths[51])
            g.drawImage(context.dirtTrack?51:50,j,65);

        g.resetClip();

        if(bannerX<176&&showBanner){
            g.drawImage(23,bannerX,3);
            // The banner shows stages left plus one. Example: track 3000 at stage 2 shows 5-2+1 =
            // 4.
            context.mapView.smallFont.drawText(g, bannerX+ Sprites.imageWidths[23]/2-1,19, Integer.toString(Battle.trackLengths[battle.track]/6/100-stage+1),(byte)1);
            context.mapView.smallFont.drawText(g, bannerX+ Sprites.imageWidths[23]/2-1,28, Integer.toString(0),(byte)1);
            context.mapView.smallFont.drawText(g, bannerX+ Sprites.imageWidths[23]/2-1,37, Integer.toString(0),(byte)1);

            bannerX+=10;
        }else
            showBanner=false;

        drawFrame(g,50);

        for(int x=scrollOffset;x<226;x+=90){
            Sprites.drawSprite(g,194,x-7,52);
        }

        for(int x=scrollOffset;x<226;x+=60){
            int frame=12;
            Sprites.drawSprite(g,frame,x,55);
        }

        // Example: 30 left to run gives slack 34, which also keeps scrolling in nearMiss until the
        // line reaches 64.
        slack=64-(Battle.trackLengths[context.settings.track]-units[slotOrder[0]].distanceRun/6);

        if(slack>64) slack=64;

        if(nearMiss){
            int x=slack;
            Sprites.drawRepeat(g, 12, x, 24);

            if(x<64) scrollOffset+=10;
        }

        drawFrame(g, 61);

        for(int x=scrollOffset;x<226;x+=90){
            Sprites.drawSprite(g,194,x-31,63);
        }

        for(int i=0;i<5;i++){
            int sum;

            // During the intro sprites start 100 pixels right of normal and delay rises once per
            // unit drawn. introDone is set once 158-delay falls below 58, i.e. delay above 100.
            if(!introDone){
                sum=158+(units[slotOrder[0]].distanceRun-units[turnOrder[i]].distanceRun)/6-delay;
                delay++;

                int l=140+18-delay;

                if(l<58)
                    introDone=true;
            }
            else
            if(phase==5){
                // In phase 5 x is measured from the finish line, and rising delay drifts every
                // unit leftward.
                sum     =58+(Battle.trackLengths[context.settings.track]-units[turnOrder[i]].distanceRun/6)-delay;
                delay++;
            }
            else
                sum     =58+(units[slotOrder[0]].distanceRun-units[turnOrder[i]].distanceRun)/6;

            units[turnOrder[i]].drawSideView(g,(short)sum,context.dirtTrack);

            // The mini-map marker is drawn only while the leader's distanceRun/6 is below 176, at
            // x 136 plus that progress.
            if(units[slotOrder[0]].distanceRun/6<176)
                g.drawImage(3,136+units[slotOrder[0]].distanceRun/6,136-21*turnOrder[4-i]);

            if(turnOrder[i]==battle.pick&&context.currentState!=19){
                g.resetClip();

                // The pick pointer's x is clamped to 172 so it stays on the 176-wide screen.
                int x_=(sum-2);

                if(x_>172)
                    x_=172;

                g.drawImage(61,x_,(80+units[battle.pick].reach)-35);
            }
        }

        for(int x=scrollOffset;x<226;x+=60){
            int frame=12;
            Sprites.drawSprite(g,frame,x-25,193);
        }

        drawFrame(g,194);

        for(int x=scrollOffset;x<226;x+=90){
            Sprites.drawSprite(g,194,x-17,196);
        }

        g.resetClip();
    }

    /**
     * Phase 2 top view: header sprites slide left by one per frame, the animated frame 4 is drawn,
     * and units are placed at 120 plus their gap to the leader.
     */
    private void drawMenu(PackedImages g){
        Sprites.drawSprite(g,175,0,0);

        for(int i=0;i<6;i++)
            if(104+i*74+scrollOffset<176)

                Sprites.drawSprite(g,176,104+i*74+scrollOffset,58);

        Sprites.drawSprite(g,43,scrollOffset,9);

        scrollOffset--;

        g.resetClip();
        advanceFrame(4);
        drawSprite(g, 4, 0, 1, 0, context.dirtTrack);

        for(int i=0;i<5;i++){
            short offsetX =(short)(120+(units[slotOrder[0]].distanceRun-units[slotOrder[i]].distanceRun)/6);
            units[slotOrder[i]].drawTopView(g,offsetX,context.dirtTrack);
        }
    }

    private void drawSprite(PackedImages g, int frame, int x, int y, int flip, boolean focused){
        drawSpriteFrame(g,frame,cursorA,x,y,flip,focused);
    }

    /**
     * Builds a frame from its parts for one pose, from frameRanges[partStart+pose] up to the next
     * pose's start. flip 1 mirrors x and flip 2 mirrors y around the pivot, and sel swaps paired
     * images.
     */
    private void drawSpriteFrame(PackedImages buffer, int frame, int pose, int x, int y, int flip, boolean sel){
        short w=Sprites.frameWidths[frame];
        short h=Sprites.frameHeights[frame];

        int p1=0, p2=0;
        int rx=Sprites.pivotX[frame];
        int ry=Sprites.pivotY[frame];

        if(flip==1)
            rx=w-rx;
        else
        if(flip==2)
            ry=h-ry;

        short ps =Sprites.partStart[frame];
        short pe =Sprites.frameRanges[ps+pose+1];

        for(int i=Sprites.frameRanges[ps+pose];i<pe;i++){
            int idx=Sprites.spriteIndex[i];
            short w_,h_,sx,sy;

            if(Sprites.isSprite[i]==0){
                if(sel)
                    if(idx==21) idx=22;
                    else
                    if(idx==22) idx=21;

                w_=Sprites.imageWidths[idx];
                h_=Sprites.imageHeights[idx];
                sx=sy= 0;
            }else{
                if(sel){
                    if(idx!=198&& idx!=200&& idx!=202){
                        // With sel, 199 and 201 step down to 198 and 200, while 198, 200 and 202
                        // step up by one.
                        if(idx==199|| idx ==201) idx--;
                    }else idx++;
                }

                sx=Sprites.sourceX[idx];
                sy=Sprites.sourceY[idx];
                w_=Sprites.widths[idx];
                h_=Sprites.heights[idx];
                flash=false;
                degree=false;

                if(sel){
                    if(idx!=69&& idx!=70){
                        // With sel, parts 69, 70, 178 and 180..185 use the image after their usual
                        // one.
                        if(idx==178||(idx>=180&&idx<=185)){flash=true;}
                    }else{flash=true;}
                }

                idx=Sprites.imageIndex[idx];

                if(flash)
                    idx++;
                else
                if(degree)
                    idx--;
            }

            if(flip==0){p1=Sprites.partX[i];p2=Sprites.partY[i];}else
            if(flip==1){p1=w-Sprites.partX[i]-w_;p2=Sprites.partY[i];}else
            if(flip==2){p1=Sprites.partX[i];p2=h-Sprites.partY[i]-h_;}
            // XOR merges the part's own transform flags with the frame's flip.
            buffer.drawImageTransformed(idx,p1-rx+x,p2-ry+y,w_,h_,sx,sy,Sprites.partFlags[i]^flip);}
    }

    private void drawFrame(PackedImages g, int cy){
        g.resetClip();
        Sprites.drawSprite(g,context.dirtTrack?5:3,0,cy+16);
        Sprites.drawSprite(g,4,      0,cy);
    }

    /**
     * Adds frameStep to the pose tick and, once it reaches the pose's span, subtracts the span and
     * steps to the next pose modulo the pose count. Example: span 3 and step 2 go 0, 2, then 4
     * becomes 1 with the pose advanced.
     */
    private void advanceFrame(int frame){
        int pose=cursorA;
        int tick=cursorB;

        short ps=Sprites.partStart[frame];

        int poseCount=Sprites.partStart[frame+1]-ps;
        byte lenLow =Sprites.frameSpan[ps+pose];

        tick+=Sprites.frameStep;

        if(tick>=lenLow){
            tick-=lenLow;
            pose =(pose+1)%poseCount;
        }

        cursorA=pose;
        cursorB=tick;
    }

    /**
     * Draws 35 random 12-pixel lines leaning 2 pixels right, with new positions on every frame.
     */
    private static void drawFlashA(PackedImages g){
        g.resetClip();
        g.setColor(12435133);
        for(int i=0;i<35;i++){
            int x1=Dice.roll(176);
            int y1=Dice.roll(184);
            g.drawLine(x1,y1,x1+2,y1+12);
        }
    }

    /**
     * Same as drawFlashA but with vertical lines.
     */
    private static void drawFlashB(PackedImages g){
        g.resetClip();
        g.setColor(12435133);
        for(int i=0;i<35;i++){
            int x1=Dice.roll(176);
            int y1=Dice.roll(184);
            g.drawLine(x1,y1,x1,y1+12);
        }
    }
}
