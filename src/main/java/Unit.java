/**
 * A horse, with randomly rolled stats. The byte fields hold small values, so arithmetic is done
 * in int and cast back.
 */
public final class Unit {

    public String label;
    public byte power;
    public byte vitality;
    public byte agility;
    public byte defense;
    public byte luck;
    public byte morale;
    public int pace;
    public int daySpeed;
    public byte level;
    public boolean dirt;
    public boolean turfAndDirt;
    public boolean canRaceToday;
    public short races;
    public short wins;
    public byte bonus;
    int animFrame;
    int animTick;
    public int targetPace;
    public byte pacing;
    public byte rating;
    public int distanceRun;
    public short reach;
    public byte spurTimer;
    public byte hamperTimer;
    public byte guard;
    public boolean ready;
    public byte variant;
    public byte weaponTier;
    public byte armorTier;
    public int heldPace;
    boolean selected;
    public int fatigueTick;

    /**
     * Rolls every stat once. A non-premium unit never gets variant 1, so only a premium unit can
     * start as a TURF/DIRT horse.
     */
    public Unit(byte lvl, boolean premium) {

        Dice.roll(3);

        this.distanceRun = 0;
        this.reach = 0;
        this.ready = false;
        this.level = lvl;
        // Starting reach grows with level: level 0 gives 8 and level 4 gives 104.
        this.reach = (short) (((lvl * 3) + 1) * 8);
        this.power = (byte) (Dice.roll(20) + 20);
        this.vitality = (byte) (Dice.roll(60) + 40);
        this.agility = (byte) (Dice.roll(60) + 40);
        this.defense = (byte) (Dice.roll(60) + 40);
        this.luck = (byte) (Dice.roll(60) + 40);
        // Morale is 80% of vitality plus a roll over the other 20%; vitality 50 gives 40 plus a
        // roll of 10.
        this.morale = (byte) ((this.vitality * 8 / 10) + Dice.roll(this.vitality * 2 / 10));
        if (premium) {
            this.variant = (byte) Dice.roll(4);
        } else {
            // Rerolls until the variant is not 1.
            while ((this.variant = (byte) Dice.roll(4)) == 1)
                ;
        }
        this.armorTier = (byte) Dice.roll(5);
        this.weaponTier = (byte) Dice.roll(5);
        if (Dice.roll(5) < 1) {
            this.dirt = true;
        }
        if (this.variant == 1) {
            this.turfAndDirt = true;
        }
    }

    /**
     * Rolls bonus, races and wins. Bonus is the roll minus 6, floored at 0.
     */
    public final void prepare() {
        this.bonus = (byte) Dice.roll(10);
        this.bonus = (byte) (this.bonus - 6);
        if (this.bonus < 0) {
            this.bonus = 0;
        }
        this.races = (short) Dice.roll(60);
        // Example: power 35, agility 95 and rating 0 give a margin of (130 - 100) / 2 = 15; with
        // 36 races the bound is 36 * 15 / 18 = 30.
        int margin = ((this.power + this.agility) - ((10 * this.rating) + 50) * 2) / 2;
        int bound = this.races * margin / 18;
        // A weak unit or a high rating makes the bound zero or negative. It is forced to 1 so the
        // roll never gets a non-positive limit.
        if (bound <= 0) {
            bound = 1;
        }
        this.wins = (short) Dice.roll(bound);
    }

    /**
     * Resets reach, distanceRun and level for a new race and stops the animation until start().
     * daySpeed is power scaled by two percentages: 70% when raining, and 80% on a dirt track (90% if
     * a DIRT or TURF/DIRT horse). On turf, only a DIRT horse is changed, to 90%.
     */
    public final void prepare(byte lvl, GameScreen2 screen) {
        this.reach = (short) (((lvl * 3) + 1) * 8);
        this.distanceRun = 0;
        this.level = lvl;
        this.endTurn();
        this.daySpeed = this.power * (screen.raining ? 70: 100);
        this.daySpeed = this.daySpeed * (screen.dirtTrack ? (this.dirt || this.turfAndDirt ? 90: 80): (this.dirt ? 90: 100));
        // Example: power 30, raining, a dirt track and a DIRT horse give 30 * 70 * 90 / 10000 = 18.
        this.daySpeed /= 10000;
    }

    /**
     * Moves forward two per call, capped at 109 in phase 2 and at 110 otherwise.
     */
    public final void extendReach() {
        if (BattleScreen.phase == 2) {
            this.reach += 2;
            if (this.reach <= 109) {
                return;
            }
            this.reach = 109;
        } else {
            this.reach += 2;
            if (this.reach <= 110) {
                return;
            }
            this.reach = 110;
        }
    }

    /**
     * Moves back two per call; both phases floor reach at 0.
     */
    public final void retractReach() {
        if (BattleScreen.phase == 2) {
            this.reach -= 2;
            if (this.reach >= 0) {
                return;
            }
        } else {
            this.reach -= 2;
            if (this.reach >= 0) {
                return;
            }
        }
        this.reach = 0;
    }

    /**
     * The result is also stored as targetPace, the level updateTick() moves pace toward. Pacing
     * 2 drops every modifier above and uses heldPace.
     */
    public final int computeTargetPace() {
        int result = this.daySpeed * 2;
        if (this.morale <= 0) {
            result = (result * 6) / 10;
        }
        if (this.spurTimer > 0) {
            result += this.defense / 4;
        }
        result += Dice.roll(3);
        if (this.pacing != 0) {
            if (this.pacing == 1) {
                result = (result * 8) / 10;
            } else if (this.pacing == 2) {
                result = this.heldPace;
            }
        }
        this.targetPace = result;
        return result;
    }

    /**
     * Twice power, cut to three quarters once morale is gone.
     */
    public final int computeFullPace() {
        int result = this.power * 2;
        if (this.morale <= 0) {
            result = ((result * 3) / 4);
        }
        return result;
    }

    public final void gainDistance(byte phase) {
        // Phase 2 subtracts 6 for every 8 of reach, so reach 56 takes 42 off the pace.
        this.distanceRun += phase == 2 ? this.pace - ((this.reach / 8) * 6): this.pace;
    }

    /**
     * A fresh spur costs 2 morale and lasts 10 ticks. A running spur can only be refreshed in its
     * last two ticks, for 1 morale, but morale of at least 2 is still required.
     */
    public final void spur() {
        if (this.morale < 2) {
            return;
        }
        if (this.spurTimer <= 0) {
            this.spurTimer = 10;
            this.morale = (byte) (this.morale - 2);
            return;
        }
        if (this.spurTimer > 0 && this.spurTimer <= 2) {
            this.spurTimer = 10;
            this.morale--;
        }
    }

    public final void hamper() {
        this.hamperTimer = 10;
    }

    /**
     * animate() must run before the frame index is read, because the overlay is placed by the
     * current frame's attach point.
     */
    public final void drawSideView(PackedImages packedImages, short x, boolean alternate) {
        this.animate(3, this.ready);
        short frame = Sprites.frameIndex[Sprites.partStart[3] + this.animFrame];
        this.drawPart(packedImages, 3, x, 80 + this.reach, 0, alternate);
        this.drawOverlay(packedImages, this.spurTimer > 0 ? 7: 5, x - 0x12 + Sprites.attachX[frame], 80 + this.reach, 0, alternate);
        packedImages.resetClip();
    }

    public final void drawTopView(PackedImages packedImages, short y, boolean alternate) {
        this.animate(0, this.ready);
        // Rows lower on screen shift right: y 150 gives an offset of 10.
        int offset = (y - 120) / 3;
        // X falls as reach rises: reach 0 draws at 110 and reach 55 at 0.
        this.drawPart(packedImages, 0, 110 - (this.reach * 2) + offset, y, 0, alternate);
        this.drawOverlay(packedImages, this.spurTimer > 0 ? 2: 1, 110 - (this.reach * 2) - 7 + offset, y - 5, 0, alternate);
        packedImages.resetClip();
        if (this.selected) {
            int markerY = y - 0x13;
            // Keeps the selection marker from going below 0xc9.
            int clampedY = markerY > 0xc9 ? 0xc9 : markerY;
            packedImages.drawImage(0x3d, (110 - (this.reach * 2)) + offset - 2, clampedY);
        }
    }

    /**
     * Mirror 0 draws as stored, 1 mirrors horizontally and 2 vertically. The pivot and each
     * piece's position are mirrored inside the frame box. A frame's pieces run from
     * frameRanges[start + frame] up to the next entry.
     */
    private void drawFrame(PackedImages packedImages, int part, int frame, int x, int y, int mirror, boolean alternate) {
        int frameW = Sprites.frameWidths[part];
        int frameH = Sprites.frameHeights[part];
        int drawX = 0;
        int drawY = 0;
        int pivotX = Sprites.pivotX[part];
        int pivotY = Sprites.pivotY[part];
        if (mirror == 1) {
            pivotX = frameW - pivotX;
        } else if (mirror == 2) {
            pivotY = frameH - pivotY;
        }
        short start = Sprites.partStart[part];
        short end = Sprites.frameRanges[(start + frame) + 1];
        for (int i = Sprites.frameRanges[start + frame]; i < end; i++) {
            short tileW;
            short tileH;
            int originX;
            int originY;
            int sprite = Sprites.spriteIndex[i];
            if (Sprites.isSprite[i] != 0) {
                if ((sprite >= 0xcd) && (sprite <= 0xf0)) {
                    // Sprites in this range have one copy per variant, picked by offset.
                    sprite += this.variant;
                }
                if (alternate && ((Sprites.imageIndex[sprite] == 0xd) || (Sprites.imageIndex[sprite] == 0x11))) {
                    sprite++;
                }
                tileW = Sprites.widths[sprite];
                tileH = Sprites.heights[sprite];
                originX = Sprites.sourceX[sprite];
                originY = Sprites.sourceY[sprite];
                // Weapon and armor tiers shift the source origin by whole tiles, so tier 2 reads
                // two tiles further into the sheet.
                if (sprite == 0xf1) {
                    originY -= Sprites.heights[sprite] * this.weaponTier;
                } else if (sprite == 0xf2) {
                    originX -= Sprites.widths[sprite] * this.weaponTier;
                } else if ((sprite >= 0xfb) && (sprite <= 0xff)) {
                    originY -= Sprites.heights[sprite] * this.armorTier;
                }
                sprite = Sprites.imageIndex[sprite];
            } else {
                // Non-sprite entries use the index itself as the image and take their size from
                // imageWidths and imageHeights, with no origin.
                tileW = Sprites.imageWidths[sprite];
                tileH = Sprites.imageHeights[sprite];
                originX = 0;
                originY = 0;
            }
            if (mirror == 0) {
                drawX = Sprites.partX[i];
                drawY = Sprites.partY[i];
            } else if (mirror == 1) {
                drawX = (frameW - Sprites.partX[i]) - tileW;
                drawY = Sprites.partY[i];
            } else if (mirror == 2) {
                drawX = Sprites.partX[i];
                drawY = (frameH - Sprites.partY[i]) - tileH;
            }
            // XOR merges the piece's own flip with the frame's mirror, so mirroring a piece
            // already flipped the same way cancels the flip.
            packedImages.drawImageTransformed(sprite, drawX - pivotX + x, drawY - pivotY + y, tileW, tileH, originX, originY, Sprites.partFlags[i] ^ mirror);
        }
    }

    /**
     * Per-tick update. While tiring, every 800 units of pace collected cost 1 morale, at most one
     * point per tick.
     */
    public final void updateTick(boolean tiring) {
        if (tiring) {
            this.fatigueTick += this.pace;
            if (this.fatigueTick > 800) {
                this.morale--;
                this.fatigueTick -= 800;
            }
        }
        if (this.spurTimer > 0) {
            this.spurTimer--;
        }
        if (this.hamperTimer > 0) {
            // While hampered the pace is frozen and guard climbs 2 per tick; starting from 0 it
            // stops at 50.
            this.hamperTimer--;
            if (this.guard < 50) {
                this.guard = (byte) (this.guard + 2);
            }
        } else {
            // The pace moves toward targetPace by a tenth of agility per tick, twice as fast
            // when rising under a spur. It is clamped so it never passes the target; agility 65
            // gives 6 per tick.
            this.guard = 0;
            if (this.pace < this.targetPace) {
                this.pace += (10 * this.agility) / 100;
                if (this.spurTimer > 0) {
                    this.pace += (10 * this.agility) / 100;
                }
                if (this.pace > this.targetPace) {
                    this.pace = this.targetPace;
                }
            } else {
                this.pace -= (10 * this.agility) / 100;
                if (this.pace < this.targetPace) {
                    this.pace = this.targetPace;
                }
            }
        }
        // Fatigue can push morale below 0, so it is floored here.
        if (this.morale < 0) {
            this.morale = 0;
        }
    }

    /**
     * Advances at most one frame per call, and the leftover tick carries into the next frame. The
     * frame count is the gap to the next part's partStart. Nothing moves while inactive.
     */
    private void animate(int part, boolean active) {
        if (active) {
            int frame = this.animFrame;
            int tick = this.animTick;
            short start = Sprites.partStart[part];
            int count = Sprites.partStart[part + 1] - start;
            byte span = Sprites.frameSpan[start + frame];
            tick += Sprites.frameStep;
            if (tick >= span) {
                tick -= span;
                frame = (frame + 1) % count;
            }
            this.animFrame = frame;
            this.animTick = tick;
        }
    }

    private void drawPart(PackedImages packedImages, int part, int x, int y, int mirror, boolean alternate) {
        this.drawFrame(packedImages, part, this.animFrame, x, y, mirror, alternate);
    }

    private void drawOverlay(PackedImages packedImages, int part, int x, int y, int mirror, boolean alternate) {
        this.drawFrame(packedImages, part, this.animFrame, x, y, mirror, alternate);
    }

    public final void handleKey(int i) {
        switch (i) {
            // Both key codes trigger spur.
            case -5:
            case 0x35:
                this.spur();
                break;
        }
    }

    public final void start() {
        // Gives a random starting frame so units do not animate in step. animTick is kept.
        this.animFrame = Dice.roll(4);
        this.ready = true;
    }

    private void endTurn() {
        this.ready = false;
    }
}
