import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's data, shared by every screen, and its saving. Everything is kept in one record
 * store: record 1 holds the settings (sound and the championship), records 2 to 4 the three game
 * slots, an empty record being an empty slot.
 */
public final class Battle {

    /**
     * Track lengths in sixths of a metre, for tracks 0 to 2.
     */
    static final int[] trackLengths = {6000, 9000, 12000};
    /**
     * Prize for a win by grade, E to A, before the condition bonus.
     */
    static final int[] gradePrizes = {20000, 40000, 80000, 160000, 320000};
    /**
     * Bonus race conditions and their prize multipliers.
     */
    static final String[] conditionNames = {"SPRING CUP\nDouble prize", "SUMMER CUP\nTriple prize",
        "AUTUMN CUP\nFourfold prize", "WINTER CUP\nFivefold prize"};
    static final int[] conditionBonus = {2, 3, 4, 5};

    /**
     * The characters each font image holds, in order, and their widths. The font art is missing,
     * so every font uses this one placeholder set: printable ASCII, 6 pixels each.
     */
    static final String textFontData =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    static final byte[] textFontMetrics = new byte[textFontData.length()];
    static final String fontDataC = textFontData;
    static final byte[] fontMetricsC = textFontMetrics;
    static final String smallGlyphData = textFontData;
    static final byte[] smallGlyphMap = textFontMetrics;
    static final String priceFontData = textFontData;
    static final byte[] priceFontMetrics = textFontMetrics;
    static final String digitFontData = textFontData;
    static final String headingFontData = textFontData;
    static final byte[] headingFontMetrics = textFontMetrics;
    static final String buttonFontData = textFontData;
    static final byte[] buttonFontMetrics = textFontMetrics;
    static final String oddsFontData = textFontData;
    static final byte[] oddsFontMetrics = textFontMetrics;
    static final String bonusFontData = textFontData;
    static final byte[] bonusFontMetrics = textFontMetrics;

    private static final String[] names = {"Blue Comet", "Red Arrow", "Storm King", "Gold Rush", "Night Owl",
        "Sea Breeze", "Iron Duke", "Wild Card", "Lucky Star", "Silver Fox", "Dawn Mist", "Thunder Road",
        "Jade Moon", "Brave Heart", "Swift Wind", "Copper Bell"};
    /**
     * The order in which drawRivalName deals the names, and how many it has dealt.
     */
    private static final byte[] order = new byte[names.length];
    private static int dealt;

    private static RecordStore store;

    static {
        for (int i = 0; i < textFontMetrics.length; i++) {
            textFontMetrics[i] = 6;
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = (byte) i;
        }
    }

    boolean confirmed;
    boolean infoReady;
    boolean loading;
    boolean showDebug;
    boolean skipDraw;
    /**
     * Set once the championship ending has been shown for this game.
     */
    boolean warned;
    /**
     * The championship was won once, in any game; the market then offers premium horses.
     */
    static boolean finished;
    boolean endingEnabled;

    Unit[] stable;
    int wealth;
    short day;
    /**
     * The track of the current race.
     */
    byte track;
    /**
     * The player's horse's lane in the current race, or -1.
     */
    byte pick = -1;
    /**
     * The player's horse's place in the stable.
     */
    byte selectedIndex;
    int conditionIndex;
    int horseCount;
    /**
     * Five entries per race: the lanes of the first three, then the player's place and lane when
     * it finished outside them (else -1). lineupNames holds four names per race.
     */
    byte[] lineup = new byte[25];
    String[] lineupNames = new String[20];
    /**
     * The save slots' names: "DAY n" for a used slot, "-" for an empty one.
     */
    String[] slotNames;

    Battle() {
        try {
            byte[] settings = open().getRecord(1);
            finished = (settings != null) && (settings[1] == 1);
        } catch (Exception e) {
        }
        readSlotNames();
        shuffle();
    }

    private static RecordStore open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("horseracing", true);
            while (store.getNumRecords() < 4) {
                store.addRecord(null, 0, 0);
            }
        }
        return store;
    }

    /**
     * Stores the settings, the sound choice and the championship, in the settings record given
     * by its place (0 for the first).
     */
    static void saveTo(int record) {
        try {
            byte[] settings = {(byte) (AudioManager.isEnabled() ? 1 : 0), (byte) (finished ? 1 : 0)};
            open().setRecord(record + 1, settings, 0, settings.length);
        } catch (Exception e) {
        }
    }

    static void flush() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }

    void finishGame() {
        saveTo(0);
        flush();
    }

    /**
     * Stores the game in a slot (0 to 2).
     */
    void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(this.day);
            out.writeInt(this.wealth);
            out.writeBoolean(this.warned);
            out.writeByte(this.stable.length);
            for (int i = 0; i < this.stable.length; i++) {
                Unit u = this.stable[i];
                out.writeUTF(u.label);
                out.write(new byte[]{u.level, u.rating, u.power, u.vitality, u.agility, u.defense, u.luck, u.morale,
                    u.bonus, u.variant, u.weaponTier, u.armorTier});
                out.writeBoolean(u.dirt);
                out.writeBoolean(u.turfAndDirt);
                out.writeShort(u.races);
                out.writeShort(u.wins);
            }
            byte[] data = bytes.toByteArray();
            open().setRecord(slot + 2, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    private static DataInputStream slot(int slot) throws Exception {
        byte[] data = open().getRecord(slot + 2);
        return ((data == null) || (data.length == 0)) ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Reads the slots' names back.
     */
    void readSlotNames() {
        this.slotNames = new String[3];
        for (int i = 0; i < 3; i++) {
            this.slotNames[i] = "-";
            try {
                DataInputStream in = slot(i);
                if (in != null) {
                    this.slotNames[i] = "DAY " + (in.readShort() + 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the game stored in a slot; an empty slot changes nothing.
     */
    void loadGame(int slot) {
        try {
            DataInputStream in = slot(slot);
            if (in == null) {
                return;
            }
            this.day = in.readShort();
            this.wealth = in.readInt();
            this.warned = in.readBoolean();
            Unit[] horses = new Unit[in.readByte()];
            for (int i = 0; i < horses.length; i++) {
                String label = in.readUTF();
                Unit u = new Unit(in.readByte(), false);
                u.label = label;
                u.rating = in.readByte();
                u.power = in.readByte();
                u.vitality = in.readByte();
                u.agility = in.readByte();
                u.defense = in.readByte();
                u.luck = in.readByte();
                u.morale = in.readByte();
                u.bonus = in.readByte();
                u.variant = in.readByte();
                u.weaponTier = in.readByte();
                u.armorTier = in.readByte();
                u.dirt = in.readBoolean();
                u.turfAndDirt = in.readBoolean();
                u.races = in.readShort();
                u.wins = in.readShort();
                horses[i] = u;
            }
            this.stable = horses;
        } catch (Exception e) {
        }
    }

    /**
     * A name for a horse on the market.
     */
    static String drawName() {
        return names[Dice.roll(names.length)];
    }

    /**
     * Deals the rivals' names in the shuffled order, so that the five runners of a race differ.
     */
    static String drawRivalName() {
        return names[order[dealt++ % order.length]];
    }

    static void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = Dice.roll(i + 1);
            byte swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        dealt = 0;
    }

    /**
     * The grade of the rivals and of the tracks that may be rolled: one level per 20 days, at
     * most 4.
     */
    byte raceLevel() {
        return (byte) ((this.day / 20 > 4) ? 4 : this.day / 20);
    }

    void setWealth(int wealth) {
        this.wealth = wealth;
    }

    /**
     * Clears the five races' results for a new day.
     */
    void rebuildLineups() {
        this.lineup = new byte[25];
        this.lineupNames = new String[20];
    }

    /**
     * Leaves only horses in the stable, which is never null after.
     */
    void resetRoster() {
        int count = 0;
        Unit[] horses = new Unit[(this.stable == null) ? 0 : this.stable.length];
        for (int i = 0; i < horses.length; i++) {
            if (this.stable[i] != null) {
                horses[count++] = this.stable[i];
            }
        }
        this.stable = new Unit[count];
        System.arraycopy(horses, 0, this.stable, 0, count);
    }
}
