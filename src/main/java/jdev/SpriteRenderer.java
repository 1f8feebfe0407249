/*
 * Runs a full-screen phone game canvas. It parses a packed resource stream into tables of texts,
 * tile records, multi-tile frames and animations. It counts references to the images those tiles
 * draw from, and loads or drops them from a second image stream as needed. A thread started by the
 * constructor runs run(), which shows a timed splash and then loops every 50 ms, dispatching on
 * screenState to the menu, help, map and score screens, or to the GameContext during play.
 * Blocking helpers such as runMenu, runTextInput and runLoop poll keys and repaint until a choice
 * is made, while paint reads the same shared fields to draw whatever is active.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class SpriteRenderer extends FullCanvas implements Runnable,
        CommandListener {

    static final byte ALIGN_START = 0;

    static final byte ALIGN_CENTER = 1;

    static final byte ALIGN_END = 2;

    static final byte ALIGN_FILL = 3;

    /**
     * Packed resource stream read in the constructor and reopened by loadScene and loadBackground,
     * which skip straight to offsets held in resourceTables.
     */
    private String resourcePath = "/res.png";

    /**
     * Image stream of length-prefixed encoded images at the offsets in resourceTables[3];
     * adjustImageRefs walks it in order.
     */
    private String imagePath = "/resimg.png";

    /**
     * One slot per image entry: null until adjustImageRefs loads it, and set back to null by a
     * load pass once its reference count is zero or below.
     */
    protected Image[] images;

    private boolean showProgress = true;

    /**
     * Per-image count of the scenes and vectors using each image, raised and lowered by
     * adjustImageRefs.
     */
    private byte[] imageRefCounts;

    /**
     * Offset tables from the resource header. Index 3 holds image offsets, 4 holds loadBackground
     * entry offsets and 5 holds scene offsets, each a byte position from the start of its stream.
     */
    private int[][] resourceTables;

    /**
     * Two ints per tile. The first holds the source image index and biased source x/y, the second
     * the transform, width and height, as decoded by drawTile.
     */
    private int[] tileData;

    /**
     * Multi-tile frames: a cell value with its top bit set names one of these by its low 31 bits.
     */
    protected int[][] frames;

    /**
     * Per-animation lists of int arrays, parallel to animTimes, both read in the constructor.
     */
    protected int[][][] animations;

    protected int[] animTimes;

    /**
     * Text table. Several entries hold newline-separated lines fetched with getLine, such as
     * texts[4] for status strings and texts[5] for soft-key labels.
     */
    protected String[] texts;

    protected int[] cellData;

    static final byte SCREEN_LOADING = 0;

    static final byte SCREEN_TITLE = 1;

    static final byte SCREEN_ABOUT = 2;

    static final byte SCREEN_HELP = 3;

    static final byte SCREEN_SCORES = 4;

    static final byte SCREEN_NAME_ENTRY = 5;

    static final byte SCREEN_GAME = 6;

    static final byte SCREEN_OPTIONS = 7;

    static final int KEY_LEFT_SOFT = -8;

    static final int KEY_RIGHT_SOFT = -9;

    /**
     * Defaults, replaced first from the resource header and then by the canvas's real size in the
     * constructor.
     */
    static short screenWidth = 128;

    static short screenHeight = 128;

    static byte extraFlags = 0;

    /**
     * Pairs of raw key code and replacement code applied in keyPressed; being bytes, only codes
     * from -128 to 127 fit.
     */
    private byte[] keyMap = null;

    private Thread loaderThread;

    /**
     * Key currently held, as recorded by keyPressed; pollKey reports it and resetInput clears it.
     */
    private int heldKey = 0;

    /**
     * Polls left returning -1000 before a held key repeats; -1 marks a fresh press not yet
     * reported.
     */
    private byte holdTimer = 0;

    /**
     * Polls left after a release during which a new press repeats without the initial wait.
     */
    private byte repeatDelay = 0;

    /**
     * Non-zero after keyReleased, telling the next pollKey to drop the held key.
     */
    private int keyReleasedFlag = 0;

    /**
     * Tick counter shared by all loops. It picks animation cells modulo their count and serves as
     * the splash countdown while loading.
     */
    private int frameCounter = 0;

    /**
     * Shared cursor: the menu item in runMenu, the scroll position in runLoop and runTextInput;
     * paint reads it for whichever screen is active.
     */
    private int selection;

    /**
     * Number of scroll positions of the current view; paint shows the forward arrow while
     * selection + 1 is below it.
     */
    private int pageCount;

    private int menuX;

    private int menuY;

    /**
     * Image-load percentage. paint draws the bar only while it is above zero, and -1 marks loading
     * finished.
     */
    private byte progress;

    private byte visibleRows;

    protected Font font = Font.getFont(0, 0, 8);

    /**
     * Text row height: the font height plus two pixels of spacing, used for all list layout.
     */
    protected byte lineHeight = (byte) (font.getHeight() + 2);

    /**
     * Current screen, one of the SCREEN_ constants; the run loop dispatches on it and paint draws
     * from it.
     */
    private byte screenState;

    /**
     * Vectors filled by loadBackground, with the image id array as element 0 and the int cell
     * layout as element 1. chrome holds UI pieces, background the splash or title picture, and
     * aboutPicture the about screen's picture.
     */
    protected Vector chrome = new Vector();

    protected Vector background = new Vector();

    protected Vector aboutPicture = new Vector();

    private GameContext context;

    private String[] helpLines;

    private boolean exitRequested = false;

    /**
     * Set while the canvas is hidden or the name-entry form is up; the run loop only sleeps while
     * it is set.
     */
    private boolean paused = false;

    private final byte TAB_MAIN = 0;

    private final byte TAB_ALT = 1;

    /**
     * Menu and play states use values outside 0 to 7, so paint's cases 0 and 1 never match them.
     */
    private final byte SCREEN_MENU = 100;

    private final byte SCREEN_PLAY = 101;

    private boolean canCancel = true;

    /**
     * Items of the menu being run; while non-null, paint and drawSoftKeys draw the menu.
     */
    private String[] choices = null;

    private Command okCommand;

    private TextField inputField;

    /**
     * Number of filled high-score rows, counted by finishEntry; the score screen draws rows from
     * selection up to it.
     */
    private int scoreCount = 0;

    /**
     * Score captured when the name-entry form opens, stored when OK is chosen.
     */
    private int entryScore = 0;

    private String playerName = "";

    private String recordStoreName = "sc";

    /**
     * High-score table, highest first; an empty name in names marks the first unused slot.
     */
    private int[] scores = {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    private String[] names = {
            "", "", "", "", "", "", "", "", "", ""
    };

    /**
     * Screen to return to when the score table closes.
     */
    private byte previousState;

    /**
     * Lines of the active text box; while non-null, paint overlays the box.
     */
    private String[] wrappedLines = null;

    private String[] options = null;

    private short textWidth;

    private short textHeight;

    private short textY;

    /**
     * Flags given to runTextInput. The HINT_LEFT, HINT_RIGHT and HINT_UP bits choose the soft-key
     * labels and key results, and HINT_DOWN asks for a full redraw when the box closes.
     */
    private byte optionFlags;

    private byte selectedOption;

    /**
     * Cell layout of an icon drawn beside the text box; drawList draws it and shifts the text
     * right.
     */
    private int[] iconCells = null;

    static final byte HINT_LEFT = 1;

    static final byte HINT_RIGHT = 2;

    static final byte HINT_UP = 4;

    static final byte HINT_DOWN = 8;

    /**
     * Wipe direction 0 to 3 while a transition runs; -1 means none, and paint then draws no bands.
     */
    private byte transitionDirection;

    /**
     * Thickness in pixels of each black band of the wipe.
     */
    private byte transitionOffset;

    public SpriteRenderer() {
        transitionDirection = -1;

        try {
            InputStream _s = getClass().getResourceAsStream(resourcePath);
            DataInputStream _in = new DataInputStream(_s);

            // The top byte of the header int is the number of offset tables, and bit 23 says
            // whether a display block follows the animations; 0x06800000 gives six tables plus
            // that block.
            int _hdr = _in.readInt();
            boolean _extended = ((_hdr >> 23) & 1) != 0;
            resourceTables = new int[_hdr >> 24][];
            for (int _i = 0; _i < resourceTables.length; _i++) {
                resourceTables[_i] = (int[]) readArray(_in, 0, 1);
            }

            // One image slot per entry of the image offset table, all starting unreferenced.
            images = new Image[resourceTables[3].length];
            imageRefCounts = new byte[images.length];
            for (int _i = 0; _i < imageRefCounts.length; _i++) {
                imageRefCounts[_i] = 0;
            }

            // This string is read only to move past it.
            _in.readUTF();

            texts = (String[]) readArray(_in, 0, 0);

            cellData = (int[]) readArray(_in, 0, 1);

            // The short counts tiles; each tile takes two ints, so the doubled count is passed as
            // a fixed length and readArray reads no prefix of its own.
            tileData = (int[]) readArray(_in, _in.readShort() << 1, 1);

            short _fc = _in.readShort();
            frames = new int[_fc][];
            for (int _i = 0; _i < _fc; _i++) {
                frames[_i] = (int[]) readArray(_in, 0, 1);
            }

            // The animation count and each animation's part count are single bytes.
            byte _ac = _in.readByte();
            animTimes = new int[_ac];
            animations = new int[_ac][][];
            for (int _i = 0; _i < _ac; _i++) {
                animTimes[_i] = _in.readInt();
                byte _partCount = _in.readByte();
                animations[_i] = new int[_partCount][];
                for (int _j = 0; _j < _partCount; _j++) {
                    animations[_i][_j] = (int[]) readArray(_in, 0, 1);
                }
            }

            if (_extended) {
                extraFlags = _in.readByte();
                screenWidth = _in.readShort();
                screenHeight = _in.readShort();
                byte _mc = _in.readByte();
                if (_mc > 0) {
                    // Key map entries come as byte pairs, so the fixed length is twice the pair
                    // count.
                    keyMap = (byte[]) readArray(_in, _mc << 1, 3);
                }
            }

            _in.close();

            // The header's size is overwritten with the canvas's actual size, so layout always
            // follows the device.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // Action 3 loads the splash images at once. No progress bar shows because screenState
            // is still SCREEN_LOADING.
            loadBackground(0, background, true);

            // The new thread runs run(), which does all further loading and the game loop.
            loaderThread = new Thread(this);
            loaderThread.start();
        } catch (Exception e) {
        }
    }

    void showScreen(Displayable d) {
        Display.getDisplay(CatMID.instance).setCurrent(d);
    }

    /**
     * Both the OK and cancel commands of the name-entry form arrive here. Only OK records the name
     * and score; either way the canvas is shown again, and its showNotify clears paused.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            playerName = inputField.getString();
            okCommand = null;
            inputField = null;
            finishEntry(playerName, entryScore);
        }
        showScreen(this);
    }

    /**
     * Inserts into the descending table and returns the slot, or -1 when the score is below all
     * ten. An equal score goes ahead of the existing one. With 50 and 30 stored, 40 passes slot 0,
     * shifts 30 down and lands in slot 1.
     */
    private byte insertScore(int score, String name) {
        for (byte i = 0; i < 10; i++) {
            if (names[i].length() != 0) {
                if (score < scores[i]) {
                    continue;
                }
                // Lower entries move down one slot, and the tenth entry is dropped.
                for (int j = 9; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
            }
            scores[i] = score;
            names[i] = name;
            return i;
        }
        return -1;
    }

    /**
     * Reads the first non-empty record: the last player name, then ten name and score pairs. A
     * read that fails partway keeps the values read so far and the defaults for the rest.
     */
    void loadScores() {
        RecordStore _rs = null;
        try {
            _rs = RecordStore.openRecordStore(recordStoreName, true);
            // Record ids start at 1, and ids below getNextRecordID are tried in order with empty
            // ones skipped.
            for (int _i = 1; _i < _rs.getNextRecordID(); _i++) {
                if (_rs.getRecordSize(_i) > 0) {
                    byte[] _data = _rs.getRecord(_i);
                    if (_data == null) {
                        continue;
                    }
                    ByteArrayInputStream _bis =
                            new ByteArrayInputStream(_data, 0, _data.length);
                    DataInputStream _dis = new DataInputStream(_bis);
                    try {
                        playerName = _dis.readUTF();
                        for (int _j = 0; _j < 10; _j++) {
                            names[_j] = _dis.readUTF();
                            scores[_j] = _dis.readInt();
                        }
                    } catch (Exception e) {
                    }
                    _dis.close();
                    break;
                }
            }
            _rs.closeRecordStore();
        } catch (Exception e_0) {
        }
    }

    /**
     * Writes the layout loadScores reads as the only record, by deleting the whole store and
     * adding one record to a new one. A failing delete, such as when no store exists yet, is
     * caught and the record is still written.
     */
    void saveScores() {
        RecordStore _rs = null;
        ByteArrayOutputStream _os = new ByteArrayOutputStream();
        DataOutputStream _dos = new DataOutputStream(_os);
        try {
            try {
                _dos.writeUTF(playerName);
                for (int _i = 0; _i < 10; _i++) {
                    _dos.writeUTF(names[_i]);
                    _dos.writeInt(scores[_i]);
                }
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }
            _dos.close();
            byte[] _buf = _os.toByteArray();
            _rs = RecordStore.openRecordStore(recordStoreName, true);
            _rs.addRecord(_buf, 0, _buf.length);
            _rs.closeRecordStore();
        } catch (Exception e_0) {
        }
    }

    public void finishEntry(String name, int score) {
        if (name != null) {
            if (name.length() == 0) {
                name = getText(17, 2);
            }
            insertScore(score, name);
            saveScores();
        }
        // Stops at the first empty name, so scoreCount ends as the number of filled rows, 10 when
        // every slot is used.
        for (scoreCount = 0; scoreCount < names.length; scoreCount++) {
            if (!(names[scoreCount].length() > 0))
                break;
        }
        previousState = screenState;
        screenState = SCREEN_SCORES;
        selection = 0;
        showScreen(this);
        refreshScreen();
    }

    /**
     * Pauses the loop and shows a form built from the lines of text 18: title, score label, field
     * label, OK label and cancel label. The field starts with the last name and takes at most 6
     * characters.
     */
    private void showNameEntry() {
        paused = true;
        String[] _cols = splitLines(getText(18, -1));
        Form _form = new Form(_cols[0]);

        entryScore = context.getScore();
        _form.append(new StringItem("", _cols[1] + entryScore));

        inputField = new TextField(_cols[2], playerName, 6, 0);
        _form.append(inputField);

        _form.setCommandListener(this);
        okCommand = new Command(_cols[3], Command.STOP, 1);
        _form.addCommand(okCommand);
        _form.addCommand(new Command(_cols[4], Command.CANCEL, 1));
        showScreen(_form);
    }

    /**
     * Empties a scene's lists and arrays and lowers its images' reference counts. The images stay
     * loaded until a later pass with action bit 2.
     */
    void clearScene(GameContext _gc) {
        _gc.entityList.removeAllElements();
        _gc.pendingList.removeAllElements();
        adjustImageRefs(_gc.imageIds, 0);
        _gc.imageIds = null;
        _gc.sceneName = null;
        _gc.sceneParams = null;
        _gc.sceneValues = null;
        _gc.pairTable = null;
        _gc.labelSets = null;
        _gc.valueSets = null;
        _gc.grid = null;
    }

    /**
     * Reopens the resource stream, skips to the scene's offset in table 5 and reads its parts in a
     * fixed order. Returns false only for an unknown id; a read failing partway leaves the fields
     * read so far and still returns true.
     */
    boolean loadScene(int _id, GameContext _gc, boolean _flag) {
        clearScene(_gc);
        if (resourceTables[5] == null || _id < 0
                || _id >= resourceTables[5].length) {
            return false;
        }
        InputStream _is = getClass().getResourceAsStream(resourcePath);
        DataInputStream _in = new DataInputStream(_is);

        try {
            try {
                _in.skip(resourceTables[5][_id]);
                _gc.sceneName = _in.readUTF();

                _gc.imageIds = (short[]) readArray(_in, 0, 2);

                String[] _labels = (String[]) readArray(_in, 0, 0);

                int[] _program = (int[]) readArray(_in, 0, 1);
                // Twelve raw parameter bytes follow, then exactly five ints with no count prefix.
                _gc.sceneParams = new byte[12];
                _in.read(_gc.sceneParams);
                _gc.sceneValues = (int[]) readArray(_in, 5, 1);

                short _tc = _in.readShort();
                if (_tc > 0) {
                    // The pair table holds _tc pairs of shorts, read with a fixed length.
                    _gc.pairTable = (short[]) readArray(_in, _tc * 2, 2);
                }

                // Two layers follow, each a short length and then raw bytes.
                for (int _i = 0; _i < 2; _i++) {
                    short _len = _in.readShort();
                    _gc.layers[_i] = new byte[_len];
                    _in.read(_gc.layers[_i]);
                }

                short _rc = _in.readShort();
                // Slot 0 takes the label and value arrays read earlier, so the _rc extra sets fill
                // slots 1 to _rc.
                _gc.labelSets = new String[_rc + 1][];
                _gc.valueSets = new int[_rc + 1][];
                _gc.labelSets[0] = _labels;
                _gc.valueSets[0] = _program;
                for (int _i = 0; _i < _rc; _i++) {
                    _gc.labelSets[_i + 1] = (String[]) readArray(_in, 0, 0);
                    _gc.valueSets[_i + 1] = (int[]) readArray(_in, 0, 1);
                }

                // Each grid row holds exactly _cols ints with no count prefix.
                byte _cols = _in.readByte();
                byte _rows = _in.readByte();
                _gc.grid = new int[_rows][];
                for (int _i = 0; _i < _rows; _i++) {
                    _gc.grid[_i] = (int[]) readArray(_in, _cols, 1);
                }

                // Derived sizes combine the grid size with per-cell steps from sceneParams[6] to
                // [9]. With 10 columns, 8 rows, step 6 of 16 and step 9 of 0, metrics[8] = 160.
                _gc.metrics[8] = (short) (_cols * _gc.sceneParams[6] + _rows * _gc.sceneParams[9]);
                _gc.metrics[9] = (short) (_rows * _gc.sceneParams[8] + _cols * _gc.sceneParams[7]);
                _gc.metrics[10] = _cols;
                _gc.metrics[11] = _rows;
            } catch (Exception e) {
            }
            _in.close();
            // Action 3 adds references and loads the images now; 1 only adds references.
            adjustImageRefs(_gc.imageIds, _flag ? 3 : 1);
        } catch (Exception e_0) {
        }
        return true;

    }

    /**
     * Reads one array in the format writeArray writes: a short count, then the elements. A
     * positive _count fixes the length instead, and no count is read. A count of zero or less
     * returns null. Type 0 gives UTF strings, 1 ints, 2 shorts and 3 raw bytes.
     */
    protected Object readArray(DataInputStream _in, int _count, int _type)
            throws Exception {
        int _n = _count > 0 ? _count : _in.readShort();
        if (_n <= 0) {
            return null;
        }
        switch (_type) {
        case 0:
            String[] _sa = new String[_n];
            for (int _i = 0; _i < _n; _i++) {
                _sa[_i] = _in.readUTF();
            }
            return _sa;
        case 1:
            int[] _ia = new int[_n];
            for (int _i = 0; _i < _n; _i++) {
                _ia[_i] = _in.readInt();
            }
            return _ia;
        case 2:
            short[] _sha = new short[_n];
            for (int _i = 0; _i < _n; _i++) {
                _sha[_i] = _in.readShort();
            }
            return _sha;
        case 3:
            byte[] _ba = new byte[_n];
            _in.read(_ba);
            return _ba;
        default:
            return null;
        }
    }

    /**
     * Mirror of readArray that always writes the count. null writes a count of zero, which
     * readArray reads back as null.
     */
    protected void writeArray(DataOutputStream _out, Object _a, int _type)
            throws Exception {
        if (_a == null) {
            _out.writeShort(0);
            return;
        }
        switch (_type) {
        case 0:
            String[] _sa = (String[]) _a;
            _out.writeShort(_sa.length);
            for (int _i = 0; _i < _sa.length; _i++) {
                _out.writeUTF(_sa[_i]);
            }
            break;
        case 1:
            int[] _ia = (int[]) _a;
            _out.writeShort(_ia.length);
            for (int _i = 0; _i < _ia.length; _i++) {
                _out.writeInt(_ia[_i]);
            }
            break;
        case 2:
            short[] _sha = (short[]) _a;
            _out.writeShort(_sha.length);
            for (int _i = 0; _i < _sha.length; _i++) {
                _out.writeShort(_sha[_i]);
            }
            break;
        case 3:
            byte[] _ba = (byte[]) _a;
            _out.writeShort(_ba.length);
            _out.write(_ba);
            break;
        default:
            break;
        }
    }

    /**
     * Bit value 1 of _action raises each listed image's count; without it, counts are lowered. Ids
     * outside the table are skipped. Bit value 2 then runs a load pass. So 0 releases, 1 adds a
     * reference and 3 adds one and loads.
     */
    void adjustImageRefs(short[] _ids, int _action) {
        if (_ids != null) {
            for (int _i = 0; _i < _ids.length; _i++) {
                short _idx = _ids[_i];
                if (_idx < 0 || _idx >= images.length) {
                    continue;
                }
                if ((_action & 1) != 0) {
                    imageRefCounts[_idx]++;
                } else {
                    imageRefCounts[_idx]--;
                }
            }
        }
        // The first pass drops unreferenced images and counts those still to load; with nothing to
        // load it returns before opening the stream.
        if ((_action & 2) != 0) {
            int _needed = 0;
            for (int _i = 0; _i < imageRefCounts.length; _i++) {
                if (imageRefCounts[_i] <= 0) {
                    images[_i] = null;
                    continue;
                }
                if (images[_i] == null) {
                    _needed++;
                }
            }
            if (_needed <= 0) {
                return;
            }
            // Progress shows only on screens after the title, starting at 10 percent.
            if (screenState > SCREEN_TITLE) {
                progress = 10;
                refreshScreen();
            }
            int _loaded = 0;
            try {
                InputStream _is = getClass().getResourceAsStream(imagePath);
                DataInputStream _in = new DataInputStream(_is);
                // The stream is walked in order from the first entry's offset; each entry is a
                // short length followed by the encoded image.
                _in.skipBytes(resourceTables[3][0]);
                for (int _i = 0; _i < imageRefCounts.length; _i++) {
                    if (imageRefCounts[_i] > 0 && images[_i] == null) {
                        short _len = _in.readShort();
                        byte[] _data = new byte[_len];
                        _in.read(_data);
                        images[_i] = Image.createImage(_data, 0, _len);
                        _loaded++;
                        if (screenState > SCREEN_TITLE) {
                            // Progress runs from 10 to 100; with 3 images needed, it is 10 + 90 *
                            // 1 / 3 = 40 after the first.
                            progress = (byte) (10 + 90 * _loaded / _needed);
                            refreshScreen();
                        }
                    } else if (_i + 1 < imageRefCounts.length) {
                        _in.skipBytes(resourceTables[3][_i + 1]
                                - resourceTables[3][_i]);
                    }
                }
                // Setting -1 hides the bar, since paint draws it only while progress is above
                // zero.
                if (progress >= 0) {
                    progress = -1;
                    refreshScreen();
                }
                _in.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Releases the images named in element 0 of a loadBackground vector and empties the vector.
     * The images stay in memory until a later load pass.
     */
    void releaseVector(Vector _v) {
        if (_v.size() > 0) {
            adjustImageRefs((short[]) _v.elementAt(0), 0);
        }
        _v.removeAllElements();
    }

    /**
     * Fills _dest from the entry at resourceTables[4][_index] with the image id shorts and the int
     * cell layout, after releasing its old contents. It always returns true. If the read fails,
     * _dest stays empty, and drawChrome then draws nothing from it.
     */
    boolean loadBackground(int _index, Vector _dest, boolean _flag) {
        releaseVector(_dest);
        InputStream _is = getClass().getResourceAsStream(resourcePath);
        DataInputStream _in = new DataInputStream(_is);
        short[] _imgIds = null;
        try {
            try {
                _in.skip(resourceTables[4][_index]);
                _imgIds = (short[]) readArray(_in, 0, 2);

                int[] _layout = (int[]) readArray(_in, 0, 1);
                _dest.addElement(_imgIds);
                _dest.addElement(_layout);
            } catch (Exception e) {
            }
            _in.close();
            adjustImageRefs(_imgIds, _flag ? 3 : 1);
        } catch (Exception e_0) {
        }
        return true;
    }

    /**
     * Draws cell _id of a layout, wrapping the index so a growing counter cycles through animation
     * cells; a 4-cell layout with _id 9 draws cell 1. A non-negative _mode draws only that part of
     * the frame, which is how panel corners and edges are picked.
     */
    void drawTiles(Graphics _g, int[] _c, int _x, int _y, int _id, int _mode,
            short[] _clip) {
        int[] _a = new int[] {
                _c[_id % _c.length]
        };
        // A set top bit refers to a frame made of several tiles.
        if (_a[0] >> 31 != 0) {
            _a = frames[_a[0] & 0x7FFFFFFF];
        }
        // Each entry packs a tile index and x/y offsets biased by 512.
        for (int _i = 0; _i < _a.length; _i++) {
            if (_mode >= 0 && _i != _mode) {
                continue;
            }
            // Bits 20 to 30 give the tile index. An offset field of 520 places the tile 8 pixels
            // right of, or below, the given point.
            drawTile(_g, _a[_i] >> 20 & 0x7FF, _x + ((_a[_i] >> 10 & 0x3FF)
                    - 512), _y + ((_a[_i] & 0x3FF) - 512), _clip, 0);
        }
    }

    /**
     * Draws from element 1 of a loadBackground vector, and does nothing until the vector holds
     * both elements.
     */
    void drawChrome(Graphics _g, Vector _v, int _x, int _y, int _id, int _mode) {
        if (_v.size() < 2) {
            return;
        }
        int[] _c = (int[]) _v.elementAt(1);
        drawTiles(_g, _c, _x, _y, _id, _mode, null);
    }

    /**
     * Draws one tile centred on (x, y). It clips to the tile's rectangle, narrowed by _clip as
     * left, top, right and bottom when given, then draws the whole image shifted so the tile's
     * source region falls inside the clip. _srcShift is added to the source x, which drawDigits
     * uses to step along a glyph strip.
     */
    void drawTile(Graphics _g, int _tileIdx, int _x, int _y, short[] _clip,
            int _srcShift) {
        int _off = _tileIdx << 1;
        Image _img = images[tileData[_off] >> 24 & 0xFF];
        // Source coordinates carry a bias of 2048, so a stored 2058 means 10.
        int _srcX = (tileData[_off] >> 12 & 0xFFF) - 2048 + _srcShift;
        int _srcY = (tileData[_off] & 0xFFF) - 2048;
        // The top byte of the second int picks the transform: 0 none, 1 to 3 rotations of 90, 180
        // and 270 degrees, 4 and 5 horizontal and vertical flips; other values draw nothing.
        int _xform = tileData[_off + 1] >> 24 & 0xFF;
        int _w = tileData[_off + 1] >> 12 & 0xFFF;
        int _h = tileData[_off + 1] & 0xFFF;

        if (_img == null) {
            return;
        }

        int _dstX = _x - (_w >> 1);
        int _dstY = _y - (_h >> 1);
        int _cx = _dstX;
        int _cy = _dstY;
        int _cw = _dstX + _w;
        int _ch = _dstY + _h;

        if (_clip != null) {
            if (_cx < _clip[0]) {
                _cx = _clip[0];
            }
            if (_cy < _clip[1]) {
                _cy = _clip[1];
            }
            if (_cw > _clip[2]) {
                _cw = _clip[2];
            }
            if (_ch > _clip[3]) {
                _ch = _clip[3];
            }
        }

        if (_cw > _cx && _ch > _cy) {
            _g.setClip(_cx, _cy, _cw - _cx, _ch - _cy);

            // DirectGraphics is fetched only for transformed tiles.
            DirectGraphics _dg = _xform == 0 ? null
                    : DirectUtils.getDirectGraphics(_g);
            switch (_xform) {
            case 0:
                _g.drawImage(_img, _dstX - _srcX, _dstY - _srcY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            // A transformed draw places the whole transformed image, so the source offset is
            // measured from the edge the transform moves to the top-left; for a horizontal flip
            // that is the image width minus source x and tile width.
            case 1:
                _dg.drawImage(_img, _dstX - _srcY, _dstY
                        - (_img.getWidth() - _srcX - _w), Graphics.TOP
                        | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;
            case 2:
                _dg.drawImage(_img, _dstX - (_img.getWidth() - _srcX - _w),
                        _dstY - (_img.getHeight() - _srcY - _h),
                        Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.ROTATE_180);
                break;
            case 3:
                _dg.drawImage(_img,
                        _dstX - (_img.getHeight() - _srcY - _h),
                        _dstY - _srcX,
                        Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.ROTATE_270);
                break;
            case 4:
                _dg.drawImage(_img, _dstX - (_img.getWidth() - _srcX - _w),
                        _dstY - _srcY, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                _dg.drawImage(_img, _dstX - _srcX, _dstY
                        - (_img.getHeight() - _srcY - _h), Graphics.TOP
                        | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            default:
                break;
            }
            // The clip is reset to the full screen after every tile so later drawing is not cut.
            _g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Picks the vector's layout cell, wrapping the index, and writes that cell's
     * bounding box into _bounds.
     */
    void computeVectorBounds(int _x, int _y, Vector _v, int _index,
            short[] _bounds) {
        if (_v.size() < 2) {
            return;
        }
        int[] _layout = (int[]) _v.elementAt(1);
        int _id = _layout[_index % _layout.length];
        computeUnionBounds(_x, _y, _id, _bounds, -1);
    }

    /**
     * Writes the left, top, right and bottom of a tile centred on (x, y), matching drawTile's
     * placement; a 16 by 10 tile at (50, 40) gives 42, 35, 58, 45.
     */
    void computeTileBounds(int _x, int _y, int _tileIdx, short[] _bounds) {
        int _off = _tileIdx << 1;
        int _w = tileData[_off + 1] >> 12 & 0xFFF;
        int _h = tileData[_off + 1] & 0xFFF;
        _bounds[0] = (short) (_x - (_w >> 1));
        _bounds[1] = (short) (_y - (_h >> 1));
        _bounds[2] = (short) (_bounds[0] + _w);
        _bounds[3] = (short) (_bounds[1] + _h);
    }

    /**
     * _cell is a raw cell value, not an index: one frame part, or with the top bit set a frame
     * whose parts' boxes are merged. The first part drawn overwrites _bounds and later parts widen
     * it; an empty frame leaves _bounds as it was.
     */
    void computeUnionBounds(int _x, int _y, int _cell, short[] _bounds,
            int _mode) {
        short[] _tmp = new short[] {
                0, 0, 0, 0
        };
        boolean _init = false;
        int[] _a = new int[] {
                _cell
        };
        if (_a[0] >> 31 != 0) {
            _a = frames[_a[0] & 0x7FFFFFFF];
        }
        if (_a.length <= 0) {
            return;
        }
        for (int _i = 0; _i < _a.length; _i++) {
            if (_mode >= 0 && _i != _mode) {
                continue;
            }
            int _id = _a[_i] >> 20 & 0x7FF;
            int _px = (_a[_i] >> 10 & 0x3FF) - 512;
            int _py = (_a[_i] & 0x3FF) - 512;
            if (!_init) {
                computeTileBounds(_x + _px, _y + _py, _id, _bounds);
                _init = true;
            } else {
                computeTileBounds(_x + _px, _y + _py, _id, _tmp);
                if (_bounds[0] > _tmp[0]) {
                    _bounds[0] = _tmp[0];
                }
                if (_bounds[1] > _tmp[1]) {
                    _bounds[1] = _tmp[1];
                }
                if (_bounds[2] < _tmp[2]) {
                    _bounds[2] = _tmp[2];
                }
                if (_bounds[3] < _tmp[3]) {
                    _bounds[3] = _tmp[3];
                }
            }
        }
    }

    /**
     * Writes the overlap of _a and _b into _b and reports whether it is non-empty; on false, _b is
     * left partly overwritten.
     */
    static boolean intersects(short[] _a, short[] _b) {
        _b[0] = (short) Math.max(_a[0], _b[0]);
        _b[2] = (short) Math.min(_a[2], _b[2]);
        if (_b[2] <= _b[0]) {
            return false;
        }
        _b[1] = (short) Math.max(_a[1], _b[1]);
        _b[3] = (short) Math.min(_a[3], _b[3]);
        if (_b[3] <= _b[1]) {
            return false;
        }
        return true;
    }

    /**
     * Replaces %0 to %9 with the matching entry of _params, and a missing or null entry with
     * nothing; the splash uses it to insert the countdown.
     */
    String formatText(String _str, String[] _params) {
        String _res = "";
        for (int _i = 0; _i < _str.length(); _i++) {
            char _c = _str.charAt(_i);
            if (_c != '%') {
                _res += _c;
                continue;
            }
            _c = _str.charAt(++_i);
            if (_c < '0' || _c > '9') {
                _res += _c;
                continue;
            }
            int _index = _c - '0';
            if (_index < _params.length && _params[_index] != null) {
                _res += _params[_index];
            }
        }
        return _res;
    }

    /**
     * Requests a repaint and waits for it, so the loader thread's loops see each frame drawn
     * before going on.
     */
    void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    void sleepMs(int _ms) {
        try {
            Thread.sleep(_ms);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an index outside the table, the whole text for a negative _level, and
     * otherwise line _level of it.
     */
    String getText(int _index, int _level) {
        if (_index < 0 || _index >= texts.length) {
            return null;
        }
        if (_level < 0) {
            return texts[_index];
        }
        return getLine(texts[_index], _level);
    }

    /**
     * Returns line _n counting from 0, or the empty string when there are fewer lines; for
     * "a\nb\nc" and 1 it returns "b".
     */
    String getLine(String _s, int _n) {
        while (_s.length() > 0) {
            String _line;
            int _p = _s.indexOf('\n');
            if (_p < 0) {
                _line = _s;
                _s = "";
            } else {
                _line = _s.substring(0, _p);
                _s = _s.substring(_p + 1);
            }
            if (_n <= 0) {
                return _line;
            }
            _n--;
        }
        return "";
    }

    /**
     * Returns the widest line in pixels and, when _widths is given, fills it with each line's
     * width; _lines needs at least one entry.
     */
    int measureLines(String[] _lines, int[] _widths) {
        if (_lines == null) {
            return 0;
        }
        int _maxW = font.stringWidth(_lines[0]);
        if (_widths != null) {
            _widths[0] = _maxW;
        }
        for (int _i = 1; _i < _lines.length; _i++) {
            int _w = font.stringWidth(_lines[_i]);
            if (_widths != null) {
                _widths[_i] = _w;
            }
            if (_maxW < _w) {
                _maxW = _w;
            }
        }
        return _maxW;
    }

    /**
     * Splits at newlines. A newline at index 0 ends the splitting, so text starting with one stays
     * a single entry together with the rest.
     */
    String[] splitLines(String _str) {
        Vector _v = new Vector();
        int _p;
        while ((_p = _str.indexOf('\n')) > 0) {
            _v.addElement(_str.substring(0, _p));
            _str = _str.substring(_p + 1);
        }
        _v.addElement(_str);

        String[] _lines = new String[_v.size()];

        for (int _i = 0; _i < _v.size(); _i++) {
            _lines[_i] = (String) _v.elementAt(_i);
        }

        _v.removeAllElements();

        return _lines;
    }

    /**
     * Wraps by characters: a character that would push the line past _maxW starts a new line, and
     * newlines force a break, so words may be split. A non-empty remainder is added and an empty
     * one dropped.
     */
    String[] wrapText(String _str, int _maxW) {
        Vector _v = new Vector();
        int _len = _str.length();
        String _cur = "";

        for (int _i = 0; _i < _len; _i++) {
            char _c = _str.charAt(_i);
            if (_c == '\n') {
                _v.addElement(_cur);
                _cur = "";
                continue;
            }
            String _test = _cur + _c;
            if (font.stringWidth(_test) > _maxW) {
                _v.addElement(_cur);
                _cur = "" + _c;
            } else {
                _cur = _test;
            }
        }

        if (_cur.length() > 0) {
            _v.addElement(_cur);
        }

        String[] _lines = new String[_v.size()];

        for (int _i = 0; _i < _v.size(); _i++) {
            _lines[_i] = (String) _v.elementAt(_i);
        }

        _v.removeAllElements();

        return _lines;
    }

    /**
     * The shadow is drawn one pixel down and right first, so the main text lands on top of it.
     */
    static void drawShadowText(String _str, int _x, int _y, Graphics _g,
            int _color, int _shadow) {
        _g.setColor(_shadow);
        _g.drawString(_str, _x + 1, _y + 1, Graphics.TOP | Graphics.LEFT);
        _g.setColor(_color);
        _g.drawString(_str, _x, _y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a panel of lines starting at _scroll. _icon, when given, is an icon layout drawn at
     * the top-left, with the text moved right by its width. Lines starting with '#' drop the '#'
     * and get a heading colour and an extra pixel above and below. Arrows at the bottom show
     * earlier or later scroll positions.
     */
    void drawList(Graphics _g, int _x, int _y, int _w, int _h, String[] _lines,
            int _scroll, int[] _icon) {
        drawPanel(_g, _x, _y, _w, _h, 0xEBFFB4);

        int _textX = 0;

        if (_icon != null) {
            short[] _bounds = new short[] {
                    0, 0, 0, 0
            };
            // The icon is shifted so its bounding box's top-left corner meets the panel corner.
            computeUnionBounds(0, 0, _icon[0], _bounds, -1);
            drawTiles(_g, _icon, _x - _bounds[0], _y - _bounds[1],
                    frameCounter, -1, null);
            _textX += _bounds[2] - _bounds[0];
        }

        _g.setClip(_x, _y, _w, _h);

        int _cy = _y + 1;
        int _rows = _h / lineHeight;

        // One row is kept free for the soft-key labels when the text box has hint flags.
        if (wrappedLines != null && (optionFlags & 7) != 0) {
            _rows--;
        }

        for (int _i = 0; _i < _rows; _i++) {
            int _idx = _i + _scroll;
            if (_idx >= _lines.length) {
                break;
            }
            if (_i > 0) {
                _g.setColor(0xD1E599);
                _g.drawLine(_x + _textX, _cy - 1, _x + _w - 1, _cy - 1);
            }
            if (_lines[_idx].length() > 0 && _lines[_idx].charAt(0) == '#') {
                _cy++;
                drawShadowText(_lines[_idx].substring(1), _x + _textX + 1, _cy,
                        _g, 0x00007F, 0xCFCFCF);
                _cy += 1;
            } else {
                drawShadowText(_lines[_idx], _x + _textX + 1, _cy, _g, 0x005F00,
                        0xCFCFCF);
            }
            _cy += lineHeight;
        }

        _g.setClip(0, 0, screenWidth, screenHeight);

        if (selection > 0) {
            drawChrome(_g, chrome, screenWidth / 2 + 1, screenHeight - 1,
                    TAB_ALT, 0);
        }
        if (selection + 1 < pageCount) {
            drawChrome(_g, chrome, screenWidth / 2 - 1, screenHeight - 1,
                    TAB_ALT, 3);
        }
    }

    /**
     * Draws digits and '-', '/', '+' 6 pixels apart, from the fourth entry of chrome's layout
     * decoded as one frame part. Each glyph moves the source x by 5 pixels per glyph number, so
     * '7' reads 35 pixels in, and other characters leave a gap. With _rightAlign, _x is the right
     * end: "123" at 60 starts at 42.
     */
    protected void drawDigits(Graphics _g, int _x, int _y, String _str,
            boolean _rightAlign, short[] _clip) {
        if (_rightAlign) {
            _x -= _str.length() * 6;
        }
        int[] _baseFrame = (int[]) chrome.elementAt(1);
        if (_baseFrame.length < 4) {
            return;
        }
        int _baseId = _baseFrame[3] >> 20 & 0x7FF;
        int _baseX = (_baseFrame[3] >> 10 & 0x3FF) - 512;
        int _baseY = (_baseFrame[3] & 0x3FF) - 512;
        for (int _i = 0; _i < _str.length(); _i++) {
            char _c = _str.charAt(_i);
            int _digit = _c - '0';
            switch (_c) {
            case '-':
                _digit = 10;
                break;
            case '/':
                _digit = 11;
                break;
            case '+':
                _digit = 12;
                break;
            default:
                break;
            }
            if (_digit < 0 || _digit > 12) {
                _x += 6;
                continue;
            }
            int _srcX = _digit * 5;
            drawTile(_g, _baseId, _baseX + _x, _baseY + _y, _clip, _srcX);
            _x += 6;
        }
    }

    /**
     * Fills the rectangle, then draws corner parts 0 to 3 of chrome's cell 0 and edge parts 4 and
     * 5, every 10 pixels across and every 8 down. The bottom and right edge pieces sit 4 pixels
     * further out than the fill.
     */
    protected void drawPanel(Graphics _g, int _x, int _y, int _w, int _h,
            int _color) {
        _g.setColor(_color);
        _g.fillRect(_x, _y, _w, _h);
        drawChrome(_g, chrome, _x, _y, TAB_MAIN, 0);
        drawChrome(_g, chrome, _x + _w, _y, TAB_MAIN, 1);
        drawChrome(_g, chrome, _x + _w, _y + _h, TAB_MAIN, 2);
        drawChrome(_g, chrome, _x, _y + _h, TAB_MAIN, 3);
        for (int _px = 10; _px < _w - 10; _px += 10) {
            drawChrome(_g, chrome, _px + _x, _y, TAB_MAIN, 4);
            drawChrome(_g, chrome, _px + _x, _y + _h + 4, TAB_MAIN, 4);
        }
        for (int _py = 8; _py < _h - 8; _py += 8) {
            drawChrome(_g, chrome, _x, _py + _y, TAB_MAIN, 5);
            drawChrome(_g, chrome, _w + _x + 4, _py + _y, TAB_MAIN, 5);
        }
    }

    /**
     * Flag 2 lets keys -1 and -2 move back and forward, flag 1 does the same for -3 and -4, and
     * flag 4 wraps at the ends. With flags 7, count 3 and cursor 2, key -2 wraps to 0. Other keys,
     * including -1000 from pollKey, leave the cursor alone.
     */
    static int adjustCursor(int _cur, int _count, int _key, int _flags) {
        if (_key == -2 && (_flags & 2) != 0 || _key == -4
                && (_flags & 1) != 0) {
            if (_cur + 1 < _count) {
                _cur++;
            } else if ((_flags & 4) != 0) {
                _cur = 0;
            }
        }
        if (_key == -1 && (_flags & 2) != 0 || _key == -3
                && (_flags & 1) != 0) {
            if (_cur > 0) {
                _cur--;
            } else if ((_flags & 4) != 0) {
                _cur = _count - 1;
            }
        }
        return _cur;
    }

    /**
     * Blocks the calling thread until an item is confirmed with -5 or -6, returning its index, or
     * cancelled with -7 or KEY_LEFT_SOFT when _flag allows, returning -1. _count limits the rows
     * shown, not the items that can be chosen. paint draws the menu while choices is set.
     */
    int runMenu(String[] _items, int _count, int _x, int _y, boolean _flag) {
        if (_count > _items.length) {
            _count = _items.length;
        }
        canCancel = _flag;
        choices = _items;
        selection = 0;
        frameCounter = 0;
        visibleRows = (byte) _count;
        menuX = _x;
        menuY = _y;
        context.redrawFlags = 127;
        resetInput();
        boolean _loop = true;
        while (_loop) {
            frameCounter++;
            int _key = pollKey();
            if (_key != 0) {
                // Input is cleared after every key, so a held key moves the cursor once and never
                // auto-repeats here.
                resetInput();
                selection = adjustCursor(selection, choices.length, _key, 7);
                switch (_key) {
                case KEY_LEFT_SOFT:
                case -7:
                    if (!canCancel) {
                        break;
                    }
                    _loop = false;
                    selection = -1;
                    break;
                case -6:
                case -5:
                    _loop = false;
                    break;
                default:
                    break;
                }

            }
            if (_loop) {
                refreshScreen();
                sleepMs(50);
            }
        }
        resetInput();
        choices = null;
        context.redrawFlags = 127;
        if (screenState != SCREEN_MENU) {
            refreshScreen();
        }
        return selection;
    }

    void onEnergyEmpty() {
        showMessage(getLine(texts[4], 6), null);
    }

    /**
     * Flag 8 alone sets no hint bits, so any soft or select key closes the message, and a full
     * redraw follows.
     */
    void showMessage(String _msg, int[] _tiles) {
        runTextInput(_msg, HINT_DOWN, 0, null, _tiles);
    }

    /**
     * True only when confirmed with -5 or -6; with HINT_RIGHT set, -7 or KEY_LEFT_SOFT give 2 and
     * so false.
     */
    boolean ask(String _msg) {
        return runTextInput(_msg, HINT_LEFT | HINT_RIGHT | HINT_DOWN, 0, null, null) == 1;
    }

    /**
     * runTextInput puts the key result in the low byte and the chosen option above it; the result
     * is -1 unless confirmed, and 0x201 gives 2.
     */
    int askWithChoice(String _msg, String[] _labels) {
        int _res = runTextInput(_msg, HINT_LEFT | HINT_RIGHT | HINT_DOWN, 0, _labels, null);
        if ((_res & 255) != 1) {
            return -1;
        }
        return (_res >> 8);
    }

    /**
     * Shows a text box at the bottom of the screen and blocks until a key gives a non-zero result,
     * or _maxTurns ticks of 50 ms pass. Select gives 1 with HINT_LEFT, soft keys give 2 with
     * HINT_RIGHT, and both give 4 with HINT_UP or with no hint bit. Given options, the chosen
     * index is added in bits 8 and up.
     */
    int runTextInput(String _text, int _flags, int _maxTurns, String[] _options,
            int[] _tiles) {
        textWidth = (short) (screenWidth - 8);
        iconCells = _tiles;
        // Text wraps 8 pixels inside the box, and narrower still beside an icon, whose height also
        // becomes the minimum box height.
        int _minW = textWidth - 8;
        int _minH = lineHeight * 2;

        if (iconCells != null) {
            short[] _bounds = new short[] {
                    0, 0, 0, 0
            };
            computeUnionBounds(0, 0, iconCells[0], _bounds, -1);
            _minW -= _bounds[2] - _bounds[0];
            _minH = _bounds[3] - _bounds[1];
        }

        optionFlags = (byte) _flags;

        wrappedLines = wrapText(_text, _minW);
        textHeight = (short) Math.max(wrappedLines.length * lineHeight, _minH);
        if ((optionFlags & 7) != 0) {
            textHeight += lineHeight + 8;
        }
        if (_options != null) {
            options = _options;
            textHeight += _options.length * lineHeight;
        }
        // Height is capped at the screen height minus 24, and the overflow becomes scroll
        // positions. With a 128-pixel screen, 14-pixel lines and 150 pixels of text, pageCount =
        // (150 - 128 + 23 + 14) / 14 + 1 = 5, and the box is 104 high. A reserved hint row adds
        // two positions.
        if (textHeight > screenHeight - 24) {
            pageCount = (textHeight - screenHeight + 23 + lineHeight) / lineHeight + 1;
            textHeight = (short) (screenHeight - 24);
            if ((optionFlags & 7) != 0) {
                pageCount += 2;
            }
        } else {
            pageCount = 0;
        }

        int _retval = 0;
        selection = 0;
        selectedOption = 0;
        textY = (short) (screenHeight - textHeight - 4);
        int _turns = 0;

        resetInput();
        while (_retval == 0) {
            int _key = pollKey();
            if (_key != 0) {
                if (_options != null) {
                    selectedOption = (byte) adjustCursor(selectedOption,
                            _options.length, _key, 6);
                    // The text scrolls one step whenever the options left from the cursor
                    // outnumber the scroll positions left.
                    if (pageCount > 0 && _options.length - selectedOption > pageCount
                            - selection) {
                        selection++;
                    }
                } else if (pageCount > 0) {
                    selection = adjustCursor(selection, pageCount, _key, 2);
                }
                switch (_key) {
                case KEY_LEFT_SOFT:
                case -7:
                    // Without hint bits both key groups give 4. Later checks override earlier
                    // ones, so with HINT_UP the select key gives 4 even when HINT_LEFT is set.
                    if ((optionFlags & 7) == 0) {
                        _retval = 4;
                    }
                    if ((optionFlags & HINT_RIGHT) == HINT_RIGHT) {
                        _retval = 2;
                    } else if ((optionFlags & HINT_UP) == HINT_UP) {
                        _retval = 4;
                    }
                    break;
                case -6:
                case -5:
                    if ((optionFlags & 7) == 0) {
                        _retval = 4;
                    }
                    if ((optionFlags & HINT_LEFT) == HINT_LEFT) {
                        _retval = 1;
                    }
                    if ((optionFlags & HINT_UP) == HINT_UP) {
                        _retval = 4;
                    }
                    break;
                default:
                    break;
                }

            }
            refreshScreen();
            sleepMs(50);
            _turns++;
            frameCounter++;
            // On timeout, only a box with HINT_UP or no flags at all closes, with result 1; any
            // other keeps waiting.
            if (_maxTurns > 0 && _turns > _maxTurns) {
                if ((optionFlags & HINT_UP) == HINT_UP || optionFlags == 0) {
                    _retval = 1;
                }
            }
        }

        resetInput();
        iconCells = null;
        if (options != null) {
            // The option index goes above the key result, so option 2 confirmed gives 0x201.
            _retval |= selectedOption << 8;
        }
        wrappedLines = null;
        options = null;

        // Bit 8, HINT_DOWN, asks for a full redraw after the box closes.
        if ((_flags & HINT_DOWN) != 0) {
            context.redrawFlags = 127;
            refreshScreen();
        }
        return _retval;
    }

    /**
     * Draws the menu panel 16 pixels wider than the widest item, centred on any negative
     * coordinate. Once the selection passes the rows shown, the list scrolls to keep it on the
     * last row. Arrow parts 0 and 1 of chrome's cell 2 flank the selection, stepping out 0 to 2
     * pixels as _cursor advances, one step per two ticks.
     */
    protected void drawMenu(Graphics _g, String[] _items, int _x, int _y,
            int _rows, int _cursor) {
        int[] _widths = new int[_items.length];
        int _w = measureLines(_items, _widths) + 16;
        if (_rows <= 0) {
            _rows = _items.length;
        }
        int _h = lineHeight * _rows;
        if (_x < 0) {
            // Subtraction binds tighter than the shift, so this halves the free space.
            _x = screenWidth - _w >> 1;
        }
        if (_y < 0) {
            _y = screenHeight - _h >> 1;
        }
        drawPanel(_g, _x, _y, _w, _h, 0xEBFFB4);
        int _scroll = selection - _rows + 1;
        if (_scroll < 0) {
            _scroll = 0;
        }
        int _cy = _y + 1;
        int _midX = _x + _w / 2;
        for (int _i = 0; _i < _rows; _i++) {
            int _idx = (_i + _scroll) % _items.length;
            drawShadowText(_items[_idx], _midX - _widths[_idx] / 2, _cy, _g,
                    _idx == selection ? 0xC40000 : 0x103F3F, 0xCFCFCF);
            if (_i > 0) {
                _g.setColor(0xD1E599);
                _g.drawLine(_x, _cy - 1, _x + _w - 1, _cy - 1);
            }
            if (_idx == selection) {
                int _nx = 1 + _cursor / 2 % 3 + _widths[_idx] / 2;
                drawChrome(_g, chrome, _midX - _nx, _cy + lineHeight / 2,
                        2, 0);
                drawChrome(_g, chrome, _midX + _nx, _cy + lineHeight / 2,
                        2, 1);
            }
            _cy += lineHeight;
        }
    }

    /**
     * Loader thread body. It counts down the splash for 10 ticks of 500 ms and switches to the
     * title picture on the last. It then loads the chrome and help text, creates the GameContext
     * and enters the main loop at about 20 ticks a second.
     */
    public void run() {
        frameCounter = 10;
        // keyPressed sets frameCounter to 1 while loading, which ends this countdown early.
        while (frameCounter > 0) {
            frameCounter--;
            if (frameCounter <= 0) {
                loadBackground(1, background, true);
                screenState = SCREEN_TITLE;
            }
            sleepMs(500);
            refreshScreen();
        }
        loadBackground(2, chrome, true);
        // Help text is wrapped once and the raw text dropped, so texts[3] is null from here on.
        helpLines = wrapText(texts[3], screenWidth - 8);
        texts[3] = null;
        // The context gets the number of scenes in table 5, or 0 when that table is empty.
        context = new GameContext(this, resourceTables[5] == null ? 0
                : resourceTables[5].length);
        screenState = SCREEN_MENU;
        refreshScreen();
        loadScores();
        try {
            long _last = System.currentTimeMillis();
            while (!exitRequested) {
                if (paused) {
                    sleepMs(50);
                } else {
                    switch (screenState) {
                    case SCREEN_SCORES:
                        // Scroll positions are the filled rows beyond those fitting below the
                        // header; a negative count gives none, since adjustCursor then never
                        // moves.
                        runLoop(scoreCount
                                - (screenHeight - 6) / lineHeight,
                                previousState);
                        break;
                    case SCREEN_MENU:
                        handleAction(runMenu(splitLines(texts[0]), 3, -1,
                                screenHeight - lineHeight * 3 - 10, false));
                        resetInput();
                        break;
                    case SCREEN_PLAY:
                        int _key = pollKey();
                        // A true result from handleKey ends the game: the title picture returns
                        // and the name-entry form takes over, pausing the loop until the canvas is
                        // shown again.
                        if (context.handleKey(_key)) {
                            screenState = SCREEN_MENU;
                            loadBackground(1, background, true);
                            showNameEntry();
                        } else if (_key != 0 && !context.isBusy()) {
                            switch (_key) {
                            case KEY_RIGHT_SOFT:
                            case -6:
                                handleAction(runMenu(splitLines(texts[1]), 4,
                                        -1, -1, true));
                                resetInput();
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    }
                }
                // Sleeps only for what remains of a 50 ms tick, so a slow tick is not followed by
                // a sleep.
                long _now = System.currentTimeMillis();
                if (_now - _last < 50) {
                    Thread.sleep(50 - (_now - _last));
                }
                _last = System.currentTimeMillis();
                frameCounter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks while a scrolling screen is shown. Keys move selection within 0 to _count - 1, and
     * -5, -7 or KEY_LEFT_SOFT return to _state. pageCount takes _count for paint's scroll arrows.
     */
    private void runLoop(int _count, byte _state) {
        pageCount = _count;
        selection = 0;
        boolean _loop = true;
        frameCounter = 0;
        refreshScreen();
        while (_loop) {
            int _key = pollKey();
            if (_key != 0) {
                selection = adjustCursor(selection, _count, _key, 2);
                switch (_key) {
                case KEY_LEFT_SOFT:
                case -7:
                case -5:
                    _loop = false;
                    screenState = _state;
                    resetInput();
                    context.redrawFlags = 127;
                    break;
                default:
                    break;
                }
                refreshScreen();
            }
            frameCounter++;
            sleepMs(50);
        }
    }

    /**
     * Acts on a menu index, with meanings that differ between the main menu and play. 0 starts a
     * game, or goes to the context during play; 1 saves during play and loads otherwise; 2 shows
     * the about screen; 3 help; 4 the score table. 5 ends play or quits from the main menu, and -1
     * from a cancelled menu does nothing.
     */
    private void handleAction(int _action) {
        switch (_action) {
        case 0:
            if (screenState == SCREEN_PLAY) {
                context.menuAction(_action);
                break;
            }
            refreshScreen();
            releaseVector(background);
            // When newGame fails, a message is shown and loading a saved game is tried; if that
            // fails too, the title picture is restored and the state left unchanged.
            if (!context.newGame(screenState == SCREEN_PLAY)) {
                loadBackground(1, background, true);
                showMessage(getLine(texts[4], 2), null);
                if (!context.loadGame()) {
                    loadBackground(1, background, true);
                    break;
                }
                screenState = SCREEN_PLAY;
            }
            screenState = SCREEN_PLAY;
            break;
        case 1:
            if (screenState == SCREEN_PLAY) {
                if (context.saveGame(0)) {
                    showMessage(getLine(texts[4], 4), null);
                } else {
                    showMessage(getLine(texts[4], 5), null);
                }
            } else {
                refreshScreen();
                if (context.loadGame()) {
                    screenState = SCREEN_PLAY;
                } else {
                    showMessage(getLine(texts[4], 3), null);
                }
            }
            break;
        case 2:
            byte _prev = screenState;
            screenState = SCREEN_ABOUT;
            loadBackground(3, aboutPicture, true);
            short[] _bounds = new short[] {
                    0, 0, 0, 0
            };
            computeVectorBounds(0, 0, aboutPicture, 0, _bounds);
            // Scroll positions are the picture and text rows beyond a screenful, plus one. A
            // 40-pixel picture, 6 lines, a 128-pixel screen and 14-pixel lines give (4 + 40) / 14
            // + 6 - 9 + 1 = 1, then 2 positions.
            int _lineCount = (4 + _bounds[3] - _bounds[1]) / lineHeight
                    + splitLines(texts[2]).length - screenHeight / lineHeight
                    + 1;
            if (_lineCount < 0) {
                _lineCount = 0;
            } else {
                _lineCount++;
            }
            runLoop(_lineCount, _prev);
            releaseVector(aboutPicture);
            break;
        case 3:
            byte _prevState = screenState;
            screenState = SCREEN_HELP;
            // Help scroll positions: the wrapped lines plus 5, less the rows the screen holds.
            int _helpLines = helpLines.length + 5 - screenHeight / lineHeight;
            if (_helpLines < 0) {
                _helpLines = 0;
            }

            runLoop(_helpLines, _prevState);
            break;
        case 4:
            finishEntry(null, 0);
            break;
        case 5:
            if (screenState == SCREEN_PLAY) {
                if (context.endGame(true)) {
                    loadBackground(1, background, true);
                    screenState = SCREEN_MENU;
                }
                break;
            }
            exitRequested = true;
            // exitRequested ends the run loop once control returns to it.
            CatMID.quit();
            break;
        default:
            break;
        }
    }

    /**
     * Draws the soft-key icons from chrome's cell 1 at the bottom corners. While a menu runs,
     * other parts mark select and, when cancelling is allowed, cancel, and the menu is drawn on
     * top.
     */
    private void drawSoftKeys(Graphics _g) {
        if (choices == null) {
            drawChrome(_g, chrome, 1, screenHeight - 1, TAB_ALT, 0);
            drawChrome(_g, chrome, screenWidth - 1, screenHeight - 1, TAB_ALT,
                    3);
        } else {
            drawChrome(_g, chrome, 1, screenHeight - 1, TAB_ALT, 1);
            if (canCancel) {
                drawChrome(_g, chrome, screenWidth - 1, screenHeight - 1,
                        TAB_ALT, 2);
            }
            drawMenu(_g, choices, menuX, menuY, visibleRows, frameCounter);
        }
    }

    /**
     * Runs a black band wipe in a direction picked by context.random(4). A positive _step shrinks
     * the bands from 9 pixels to none, then clears the direction; step 3 draws at 9, 6, 3 and 0. A
     * negative _step grows them from 1 to 10 and leaves the direction set, so the bands stay until
     * a later positive call.
     */
    void transition(int _step) {
        transitionDirection = (byte) context.random(4);
        if (_step > 0) {
            transitionOffset = 9;
            while (transitionOffset >= 0) {
                context.redrawFlags = 127;
                refreshScreen();
                sleepMs(10);
                transitionOffset -= _step;
            }
            transitionDirection = -1;
            context.redrawFlags = 127;
        } else {
            transitionOffset = 1;
            while (transitionOffset <= 10) {
                refreshScreen();
                sleepMs(10);
                transitionOffset -= _step;
            }
        }
    }

    /**
     * Draws the screen for screenState, then overlays either the progress bar or the text box, and
     * finally any transition bands on top.
     */
    protected void paint(Graphics _g) {
        _g.setFont(font);
        switch (screenState) {
        case SCREEN_LOADING:
        case SCREEN_TITLE:
        case SCREEN_MENU:
            if (background.size() > 0) {
                // The loading screen gets a white backdrop, the title and menu a black one.
                _g.setColor(screenState == SCREEN_LOADING ? 0xFFFFFF : 0);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                drawChrome(_g, background, screenWidth / 2, screenHeight / 2,
                        frameCounter, -1);
            }
            if (screenState == SCREEN_MENU) {
                drawSoftKeys(_g);
                break;
            }
            String _str2;
            if (screenState == SCREEN_LOADING) {
                _str2 = formatText(getLine(texts[4], 0),
                        new String[] {
                            "" + frameCounter
                        });
            } else {
                _str2 = getLine(texts[4], 1);
            }
            drawShadowText(_str2, 2, screenHeight - lineHeight, _g, 0x305030,
                    0xE0E0E0);
            break;
        case SCREEN_ABOUT:
            String[] _lines = splitLines(texts[2]);
            short[] _bounds = new short[] {
                    0, 0, 0, 0
            };
            _g.setColor(0);
            _g.fillRect(0, 0, screenWidth, screenHeight);
            computeVectorBounds(0, 0, aboutPicture, frameCounter, _bounds);
            int _height = 4 + _bounds[3] - _bounds[1] + _lines.length
                    * lineHeight;
            // Content taller than the screen scrolls a line per selection step; shorter content is
            // centred vertically.
            int _ty = _height > screenHeight ? -selection * lineHeight + 2
                    : (screenHeight - _height) / 2;
            drawChrome(_g, aboutPicture, screenWidth / 2, _ty, frameCounter, -1);
            int _y = _ty + (_bounds[3] - _bounds[1] + 2);
            _g.setColor(0xFFFFE0);
            for (int _i = 0; _i < _lines.length; _i++) {
                _g.drawString(_lines[_i], screenWidth / 2, _y, Graphics.HCENTER
                        | Graphics.TOP);
                _y += lineHeight;
            }
            drawChrome(_g, chrome, screenWidth - 1, screenHeight - 1, TAB_ALT,
                    2);
            if (selection > 0) {
                drawChrome(_g, chrome, screenWidth / 2 + 1, screenHeight - 1,
                        TAB_ALT, 0);
            }
            if (selection + 1 < pageCount) {
                drawChrome(_g, chrome, screenWidth / 2 - 1, screenHeight - 1,
                        TAB_ALT, 3);
            }
            break;
        case SCREEN_HELP:
            drawList(_g, 4, 4, screenWidth - 8, screenHeight - 8, helpLines,
                    selection, null);
            drawChrome(_g, chrome, screenWidth - 4, screenHeight - 1, TAB_ALT, 2);
            break;
        case SCREEN_SCORES:
            int _y2 = 4;
            int _col1 = 6;
            int _col2 = screenWidth / 2 + 2;

            drawPanel(_g, 4, 4, screenWidth - 8, screenHeight - 8, 0x90AA);
            _g.setColor(0x9CB8EB);
            _g.fillRect(4, _y2, screenWidth - 8, lineHeight);
            _y2 += 1;
            drawShadowText(getText(17, 0), _col1, _y2, _g, 0, 0xCEEBEC);
            drawShadowText(getText(17, 1), _col2, _y2, _g, 0, 0xCEEBEC);
            _y2 += lineHeight;

            // Draws rows from selection up to the filled count, stopping before a row would cross
            // the bottom border; odd rows use the alternate colour.
            for (int _i = selection; _i < scoreCount; _i++) {
                drawShadowText(names[_i], _col1, _y2, _g,
                        _i % 2 == 1 ? 0xFFFFA0 : 0xFFFFFF, 0x27BAD5);
                drawShadowText("" + scores[_i], _col2, _y2, _g,
                        _i % 2 == 1 ? 0xFFFFA0 : 0xFFFFFF, 0x27BAD5);
                _y2 += lineHeight;
                if (_y2 + lineHeight > screenHeight - 4) {
                    break;
                }
            }
            drawChrome(_g, chrome, screenWidth - 1, screenHeight - 1, TAB_ALT,
                    2);
            break;
        case SCREEN_PLAY:
            context.draw(_g);
            if (context.isBusy() && choices == null) {
                break;
            }
            drawSoftKeys(_g);
            break;
        default:
            break;
        }
        if (progress > 0 && showProgress) {
            String _str = getLine(texts[4], 1);
            int _w = font.stringWidth(_str) + 4;
            int _x = screenWidth - _w >> 1;
            int _y3 = screenHeight - lineHeight - 16;
            drawPanel(_g, _x, _y3, _w, lineHeight, 0xEBFFB4);
            _g.setColor(0xBBCF84);
            // Bar width is the percentage of the panel; 40 percent of a 60-pixel panel fills 24
            // pixels.
            _g.fillRect(_x, _y3, _w * progress / 100, lineHeight);
            drawShadowText(_str, _x + 2, _y3 + 1, _g, 0x005F00, 0xCFCFCF);
        } else if (wrappedLines != null) {
            int _x = (screenWidth - textWidth) / 2;
            int _y4 = textY;
            int _yy = _y4 + textHeight;
            drawList(_g, _x, _y4, textWidth, textHeight, wrappedLines,
                    selection, iconCells);
            _g.setClip(_x, _y4, textWidth, textHeight);
            if (options != null) {
                // Options start just below the wrapped text and are clipped to the box.
                _y4 += wrappedLines.length * lineHeight + 2;
                int _midX = _x + textWidth / 2;
                for (int _i = 0; _i < options.length && _y4 < _yy; _i++) {
                    int _half = font.stringWidth(options[_i]) / 2;
                    drawShadowText(options[_i], _midX - _half, _y4, _g,
                            _i == selectedOption ? 0x9200B1 : 0x700088,
                            0xCFCFCF);
                    if (_i == selectedOption) {
                        drawChrome(_g, chrome, _midX - _half - 2, _y4
                                + lineHeight / 2, 2, 0);
                        drawChrome(_g, chrome, _midX + _half + 2, _y4
                                + lineHeight / 2, 2, 1);
                    }
                    _y4 += lineHeight;
                }
            }
            int _hintY = _yy - 2;
            _g.setClip(0, 0, screenWidth, screenHeight);
            String[] _hints = splitLines(texts[5]);
            // Without hints, a blinking arrow shows that any key continues; it is hidden one tick
            // in three, when frameCounter / 3 % 3 is 0.
            if ((optionFlags & 7) == 0 && frameCounter / 3 % 3 != 0) {
                drawChrome(_g, chrome, screenWidth - 1, _yy + 2, TAB_ALT, 3);
            }
            if ((optionFlags & HINT_UP) == HINT_UP) {
                // HINT_UP and HINT_RIGHT labels share the right corner, so with both set the
                // second is drawn over the first.
                drawLabel(screenWidth - 8, _hintY, _g, _hints[3], true, 0xDDF59D);
            }
            if ((optionFlags & HINT_RIGHT) == HINT_RIGHT) {
                drawLabel(screenWidth - 8, _hintY, _g, _hints[1], true, 0xDDF59D);
            }
            if ((optionFlags & HINT_LEFT) == HINT_LEFT) {
                drawLabel(8, _hintY, _g, _hints[0], false, 0xDDF59D);
            }
        }
        if (transitionDirection >= 0) {
            // Directions 1 and 3 wipe in horizontal bands, the others in vertical ones.
            boolean _loop = true;
            int _progress = 0;
            int _px = 0;
            int _py = 0;
            int _pw = 0;
            int _ph = 0;
            while (_loop) {
                switch (transitionDirection) {
                case 1:
                case 3:
                    // Bands repeat every 10 pixels across the screen; an offset of 9 nearly covers
                    // it, and 0 draws nothing.
                    if (_progress + 10 >= screenHeight) {
                        _loop = false;
                    }
                    _py = transitionDirection == 1 ? _progress
                            : screenHeight - _progress - transitionOffset;
                    _px = 0;
                    _pw = screenWidth;
                    _ph = transitionOffset;
                    break;
                default:
                    if (_progress + 10 >= screenWidth) {
                        _loop = false;
                    }
                    _px = transitionDirection == 0 ? _progress
                            : screenWidth - _progress - transitionOffset;
                    _py = 0;
                    _pw = transitionOffset;
                    _ph = screenHeight;
                    break;
                }
                _g.setColor(0);
                _g.fillRect(_px, _py, _pw, _ph);
                _progress += 10;
            }
        }
    }

    /**
     * Draws a raised, outlined box of text whose bottom edge is at _y; with _flipped, _x is its
     * right edge instead of its left.
     */
    void drawLabel(int _x, int _y, Graphics _g, String _s, boolean _flipped,
            int _color) {
        int _w = font.stringWidth(_s) + 8;
        int _h = lineHeight + 4;
        if (_flipped) {
            _x -= _w;
        }
        _y -= _h;
        drawBox(_x, _y, _w, _h, _g, 3, _color);
        drawShadowText(_s, _x + 4, _y + 3, _g, 0x3F3F3F, 0xFFFFFF);
    }

    /**
     * Sets the colour with _delta added to each channel of 0xRRGGBB and clamped to 0..255;
     * 0xDDF59D with +40 gives 255, 255, 197.
     */
    void setTint(Graphics _g, int _color, int _delta) {
        int[] _channels = new int[] {
                0, 0, 0
        };
        for (int _i = 0; _i < 3; _i++) {
            _channels[_i] = _color >> _i * 8 & 0xFF;
            _channels[_i] += _delta;
            _channels[_i] = Math.min(255, Math.max(0, _channels[_i]));
        }
        _g.setColor(_channels[2], _channels[1], _channels[0]);
    }

    /**
     * Flag 1 draws a raised box, light at top-left and dark at bottom-right, and flag 2 adds a
     * dark outline one pixel outside. Without flag 1 it draws a dark sunken box with the shading
     * reversed.
     */
    void drawBox(int _x, int _y, int _w, int _h, Graphics _g, int _flags,
            int _color) {
        if ((_flags & 1) != 0) {
            if ((_flags & 2) != 0) {
                setTint(_g, _color, -120);
                _g.drawRect(_x - 1, _y - 1, _w + 1, _h + 1);
            }
            _g.setColor(_color);
            _g.fillRect(_x, _y, _w, _h);
            setTint(_g, _color, 40);
            _g.fillRect(_x, _y + 1, 1, _h - 2);
            _g.fillRect(_x + 1, _y, _w - 2, 1);
            setTint(_g, _color, -60);
            _g.fillRect(_x + 1, _y + _h - 1, _w - 2, 1);
            _g.fillRect(_x + _w - 1, _y + 1, 1, _h - 2);
        } else {
            _g.setColor(0x002F2F);
            _g.fillRect(_x + 1, _y + 1, _w - 2, _h - 2);
            setTint(_g, _color, -60);
            _g.fillRect(_x, _y + 1, 1, _h - 2);
            _g.fillRect(_x + 1, _y, _w - 2, 1);
            setTint(_g, _color, 40);
            _g.fillRect(_x + 1, _y + _h - 1, _w - 2, 1);
            _g.fillRect(_x + _w - 1, _y + 1, 1, _h - 2);
        }
    }

    /**
     * Forgets the held key and all repeat state, so nothing is reported until a new press.
     */
    protected void resetInput() {
        keyReleasedFlag = 0;
        heldKey = 0;
        holdTimer = 0;
        repeatDelay = 0;
    }

    /**
     * Turns key state into one result per tick. A fresh press is reported once, then -1000 for 4
     * polls, then the key on every poll while held. After a release the next poll may report the
     * key once more, then clears it and opens an 8-poll window in which a new press repeats at
     * once.
     */
    protected int pollKey() {
        int _result = 0;
        if (repeatDelay > 0) {
            repeatDelay--;
        }
        // -1000 is returned while a held key waits before repeating.
        if (holdTimer > 0) {
            holdTimer--;
            _result = -1000;
        } else if (heldKey != 0) {
            _result = heldKey;
            if (holdTimer < 0) {
                holdTimer = 4;
            }
        }
        if (keyReleasedFlag != 0) {
            keyReleasedFlag = 0;
            heldKey = 0;
            holdTimer = 0;
            repeatDelay = 8;
        }
        return _result;
    }

    /**
     * Marks a release only while a key is held, opening the 8-poll window unless it is already
     * running.
     */
    protected void keyReleased(int _keyCode) {
        if (heldKey != 0) {
            keyReleasedFlag = -1;
            if (repeatDelay <= 0) {
                repeatDelay = 8;
            }
        }
    }

    /**
     * Runs on the UI thread. It maps the code through keyMap, then while loading cuts the splash
     * countdown, and otherwise records the key for pollKey; repeated press events of the same key
     * change nothing.
     */
    protected void keyPressed(int _keyCode) {
        if (keyMap != null) {
            for (int _k = 0; _k < keyMap.length; _k += 2) {
                if (_keyCode == keyMap[_k]) {
                    _keyCode = keyMap[_k + 1];
                    break;
                }
            }

        }
        if (screenState == SCREEN_LOADING && frameCounter > 1) {
            frameCounter = 1;
        } else if (heldKey != _keyCode) {
            if (heldKey == 0 && repeatDelay <= 0) {
                // -1 marks a fresh press that waits before repeating; 0 repeats at once, as when
                // switching keys or pressing again soon after a release.
                holdTimer = -1;
            } else {
                holdTimer = 0;
            }
            heldKey = _keyCode;
            keyReleasedFlag = 0;
        }
    }

    /**
     * Pausing stops the run loop's dispatch while the canvas is hidden; showNotify resumes it and
     * sets context.redrawFlags to 127 once the context exists.
     */
    protected void hideNotify() {
        // MicroEmulator hides the canvas after showing it again when it is set current twice, as
        // finishEntry and commandAction do; the canvas still shown then stays unpaused.
        paused = !isShown();
        resetInput();
    }

    protected void showNotify() {
        paused = false;
        if (context != null) {
            context.redrawFlags = 127;
        }
    }
}
