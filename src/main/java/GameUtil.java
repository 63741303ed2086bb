/*
 * Holds the game's shared constants, two mutable settings, the UI label strings, per-level layout
 * tables, whole-degree trigonometry read from a quarter-wave table, and a one-record save helper
 * over the MIDP record store. Every member is static, so callers use it without an instance; level
 * and difficulty are the only fields that can change. sin and cos fold an angle into the 0 to 90
 * table by symmetry. accessRecord is what SmsPurchaser uses to load and save its byte array under
 * a store name.
 */
import javax.microedition.rms.RecordStore;

public class GameUtil {
    public static final boolean DEBUG = false;
    public static final byte LEVEL_COUNT = (byte) 5;
    public static final byte MAX_HEALTH = (byte) 10;
    public static final byte MODE_A = (byte) 1;
    public static final byte MODE_B = (byte) 0;
    public static final byte COLOR_GREY = (byte) 4;
    public static final byte COUNT_THREE = (byte) 3;
    public static final byte STATE_ONE = (byte) 1;
    public static final byte STATE_TWO = (byte) 2;
    public static final byte STATE_ZERO = (byte) 0;
    public static final boolean ENABLE_NULL = false;
    public static final boolean ENABLE_T = false;
    public static final boolean ENABLE_AJ = false;
    public static final short SCALE_300 = (short) 300;
    public static final byte SIZE_C = (byte) 1;
    public static final byte FLAG_AK = (byte) 0;
    public static final byte SIZE_S = (byte) 1;
    public static final byte SIZE_AE = (byte) 3;
    public static final byte INDEX_Z = (byte) 0;
    public static final byte FLAG_AH = (byte) 4;
    public static final byte LEVEL_H = (byte) 2;
    public static final byte LEVEL_J = (byte) 6;
    public static final byte SPEED_AD = (byte) 6;
    public static final byte SPEED_B = (byte) 10;
    public static final int LIMIT_100 = 100;
    public static final byte SIZE_W = (byte) 5;
    public static final byte SIZE_F = (byte) 14;
    public static final byte TYPE_FOR = (byte) 5;
    /**
     * One of the two non-final statics, so any class can change it at run time; it starts at 3.
     */
    public static byte difficulty = (byte) 3;
    public static final boolean ENABLE_AA = true;
    public static final boolean ENABLE_O = false;
    public static final int BUFFER_128 = 128;
    /**
     * World coordinates are in hundredths of a pixel: PowerUp tests x and y against the same 12800
     * bound and draws at x/100, so 12800 units cover 128 pixels.
     */
    public static final int WORLD_WIDTH = 12800;
    public static final int GRID_128 = 128;
    public static final int WORLD_HEIGHT = 12800;
    // Sine of 0 to 90 degrees, scaled by 10000.
    private static final short[] SIN_TABLE = new short[]{0, 175, 349, 524, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756,
            2924, 3090, 3255, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446,
            5592, 5736, 5878, 6018, 6156, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660,
            7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205,
            9272, 9336, 9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9902, 9925, 9945,
            9962, 9976, 9986, 9994, 9998, 10000};
    /**
     * HELP_TEXTS, HELP_TOPICS and MENU_ITEMS hold byte IDs of the kind getLabels turns into
     * strings.
     */
    public static final byte[] HELP_TEXTS = new byte[]{(byte) 14, (byte) 15};
    public static final byte[] HELP_TOPICS = new byte[]{(byte) 10, (byte) 11};
    public static final byte[] MENU_ITEMS = new byte[]{0, 1, 2, 3, 4, 5};
    public static final byte[] PALETTE_I = new byte[]{(byte) 17, (byte) 28};
    public static final byte INDEX_X = (byte) 5;
    public static final byte INDEX_AG = (byte) 7;
    public static final byte ID_O = (byte) 17;
    public static final byte ID_V = (byte) 26;
    public static final byte ID_R = (byte) 21;
    public static final byte LABEL_HELP = (byte) 4;
    public static final byte LABEL_OK = (byte) 19;
    public static final byte LABEL_ON = (byte) 25;
    public static final byte LABEL_SERVICE_TEXT = (byte) 15;
    public static final byte LABEL_PRESS_ANY_KEY = (byte) 22;
    public static final byte LABEL_BACK = (byte) 16;
    public static final byte TYPE_IF = (byte) 3;
    public static final byte LABEL_PLEASE_WAIT = (byte) 18;
    public static final byte LABEL_VICTORY = (byte) 20;
    public static final short[][] TRACK_TABLE = new short[][]{{1, 0, 2, 99}, {0, 0, 2, 91}, {1, 0, 2, 84}};
    /**
     * Mutable like difficulty; it starts at 1, one of the three values getLevelLayout has data
     * for.
     */
    public static byte level = (byte) 1;
    public static final byte ROW_Y = (byte) 5;
    public static final byte ROW_AI = (byte) 6;
    public static final byte ROW_M = (byte) 4;
    public static final byte KIND_INT = (byte) 1;
    public static final byte KIND_V = (byte) 0;
    public static final byte KIND_L = (byte) 0;
    public static final byte KIND_K = (byte) 1;
    public static final byte KIND_GOTO = (byte) 10;
    public static final byte KIND_ELSE = (byte) 11;
    public static final byte KIND_CASE = (byte) 12;
    public static final byte KIND_TRY = (byte) 13;
    public static final byte CODE_J = (byte) 2;
    public static final byte CODE_I = (byte) 3;
    public static final byte CODE_H = (byte) 4;
    public static final byte CODE_F = (byte) 5;
    public static final byte CODE_D = (byte) 6;
    public static final byte CODE_C = (byte) 7;
    public static final byte CODE_VOID = (byte) 8;
    public static final byte CODE_LONG = (byte) 9;
    public static final byte CODE_AC = (byte) 100;
    /**
     * getLabel indexes this array directly, so its order fixes every label ID, and inserting or
     * removing an entry shifts all later IDs, including those stored in the byte arrays above.
     */
    private static final String[] LABELS = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6392\u884c\u699c", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa", "", "", "\u6e38\u620f\u7b80\u4ecb", "\u4f7f\u7528\u89c4\u5219", "\u64cd\u4f5c\u65b9\u6cd5", "\u5ba2\u670d\u4fe1\u606f", "", "", "\u624b\u673a\u952e\uff1a2\u4e0a8\n\u4e0b4\u5de66\u53f3\n9\uff1a\u653e\u4fdd\u62a4\n\u4e3b\u83dc\u5355\u72b6\u6001\uff1a\n\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\n\u9009\u62e9\u952e\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u6e38\n\u620f\u8fd0\u884c\u4e2d\uff1a\n\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u4e3b\n\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u9000\u51fa", "\u793a\u4f8b\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example", "\u8fd4\u56de", "\u58f0\u97f3", "\u8bf7\u7a0d\u5019...", "\u786e\u5b9a", "\u80dc\u5229", "\u8bf7\u8f93\u5165\u59d3\u540d", "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", "", "", "\u5f00", "\u5173", "", ""};

    /**
     * Takes whole degrees from 0 upward. Below 90 it returns entry 90-d, from 90 to 179 the
     * negated entry d-90, from 180 to 269 the negated entry 270-d, and from 270 on entry d-270. So
     * 0 gives 10000, 90 gives 0, 180 gives -10000 and 270 gives 0.
     */
    public static final short sin(int degrees) {
        // Only values above 360 are reduced, so 360 reaches the last branch and reads entry 90,
        // while 361 becomes 1. A negative angle is never reduced and indexes past the table,
        // throwing ArrayIndexOutOfBoundsException.
        if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees < 180) {
            if (degrees < 90) {
                return SIN_TABLE[90 - degrees];
            }
            return (short) (-SIN_TABLE[degrees - 90]);
        } else if (degrees < 270) {
            return (short) (-SIN_TABLE[270 - degrees]);
        } else {
            return SIN_TABLE[degrees - 270];
        }
    }

    /**
     * An ID below 0 or at or past the array length throws ArrayIndexOutOfBoundsException.
     */
    public static final String getLabel(int ID) {
        return LABELS[ID];
    }

    /**
     * A null array gives null, not an empty array; otherwise IDs are looked up in order, and one
     * bad ID throws before any array is returned.
     */
    public static final String[] getLabels(byte[] IDs) {
        if (IDs == null) {
            return null;
        }
        String[] labels = new String[IDs.length];
        for (int i = 0; i < IDs.length; i++) {
            labels[i] = getLabel(IDs[i]);
        }
        return labels;
    }

    /**
     * Builds a new array on each call, so a caller may change it. Only levels 1, 2 and 3 have
     * data; any other value, such as 0 or 4, returns null and must be checked. Each step starts
     * with a one-element array (30 for the first step, 50 for the last, 20 otherwise), followed by
     * one or more rows of bytes.
     */
    public static byte[][][] getLevelLayout(int level) {
        byte[][][] result = null;
        switch (level) {
            case 1:
                result = new byte[][][]{{{30}, {1, 4, 0}}, {{20}, {2, 4, 0}}, {{20}, {1, 4, 1}}, {{20}, {2, 4, 1}},
                        {{20}, {3, 4, 0}, {4, 4, 1, 1}, {6, 1, 6, 4}}, {{20}, {1, 4, 4}}, {{20}, {1, 4, 2}},
                        {{20}, {2, 4, 2}}, {{20}, {1, 4, 3}}, {{20}, {2, 4, 3}},
                        {{20}, {3, 4, 2}, {4, 4, 3, 1}, {6, 1, 6, 4}}, {{20}, {2, 4, 5}}, {{50}, {8, 1, 8}}};
                break;
            case 2:
                result = new byte[][][]{{{30}, {1, 4, 0}}, {{20}, {2, 4, 0}}, {{20}, {1, 4, 1}}, {{20}, {2, 4, 1}},
                        {{20}, {3, 4, 0}, {4, 4, 1, 1}, {6, 1, 6, 4}}, {{20}, {1, 5, 4}}, {{20}, {1, 5, 2}},
                        {{20}, {2, 5, 2}}, {{20}, {1, 5, 3}}, {{20}, {2, 5, 3}},
                        {{20}, {3, 5, 2}, {4, 5, 3, 1}, {6, 1, 6, 4}}, {{20}, {2, 5, 5}}, {{50}, {7, 1, 7}}};
                break;
            case 3:
                result = new byte[][][]{{{30}, {1, 5, 0}}, {{20}, {2, 5, 0}}, {{20}, {1, 5, 1}}, {{20}, {2, 5, 1}},
                        {{20}, {3, 5, 0}, {4, 5, 1, 1}, {6, 1, 6, 4}}, {{20}, {1, 6, 4}}, {{20}, {1, 5, 2}},
                        {{20}, {2, 5, 2}}, {{20}, {1, 5, 3}}, {{20}, {2, 5, 3}},
                        {{20}, {3, 5, 2}, {4, 5, 3, 1}, {6, 1, 6, 4}}, {{20}, {2, 6, 5}}, {{50}, {9, 1, 9}}};
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Prints unconditionally; it does not check DEBUG.
     */
    public static void log(String log) {
        System.out.println(log);
    }

    // Reads record 1 of the store, or replaces the store with the given data.
    public static final byte[] accessRecord(boolean read, byte[] data, String key) {
        byte[] result = null;
        // A write with null data returns null before the store is touched; a read ignores data.
        if (data == null && !read) {
            return null;
        }
        // A write deletes the whole store first, ignoring any failure. The reopen below then
        // normally finds it empty and adds the data as the new store's first record, ID 1.
        // setRecord is reached only when the delete failed.
        if (!read) {
            try {
                RecordStore.deleteRecordStore(key);
            } catch (Exception ex) {
            }
        }
        RecordStore rs = null;
        try {
            // Create is true, so reading a store that does not exist creates an empty one and
            // returns null.
            rs = RecordStore.openRecordStore(key, true);
            if (rs.getNumRecords() == 0) {
                if (!read) {
                    rs.addRecord(data, 0, data.length);
                }
            } else if (read) {
                result = rs.getRecord(1);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        // Every exception is swallowed, so null means a missing record and an error alike, and a
        // write returns null whether or not it succeeded.
        return result;
    }

    /**
     * Uses the other symmetry: below 90 entry d, from 90 to 179 entry 180-d, from 180 to 269 the
     * negated entry d-180, and from 270 on the negated entry 360-d. So 0 gives 0, 90 gives 10000,
     * 270 gives -10000 and 360 gives 0. It follows the same range rules as sin, and a negative
     * angle throws.
     */
    public static final short cos(int degrees) {
        if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees < 180) {
            if (degrees < 90) {
                return SIN_TABLE[degrees];
            }
            return SIN_TABLE[180 - degrees];
        } else if (degrees < 270) {
            return (short) (-SIN_TABLE[degrees - 180]);
        } else {
            return (short) (-SIN_TABLE[360 - degrees]);
        }
    }
}
