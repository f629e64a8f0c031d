package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
		//keys
		public static final int KEY_UP_ARROW    = -1; // key code for Up Arrow
	public static final int KEY_DOWN_ARROW  = -2; // key code for Down Arrow
	public static final int KEY_LEFT_ARROW  = -3; // key code for Left Arrow
	public static final int KEY_RIGHT_ARROW = -4; // key code for Right Arrow

	public static final int KEY_SOFTKEY1 = -6; // pressed softkey
	public static final int KEY_SOFTKEY2 = -7; // pressed softkey
	public static final int KEY_SOFTKEY3 = -5;
	/**
	 * KEY_MENU closes showMenu (when backing out is allowed), runSelector and layoutText in the
	 * same way as SOFTKEY2; KEY_BACK opens the in-game menu in run.
	 */
	static final int KEY_MENU = -8;
	static final int KEY_BACK = -9;
	//states
        String[] dialogLines;
        private short[] dialogRect;
        private final byte padding = 5;
        private final byte margin = 4;
        short topY,bottomY;
        /**
         * currentState values that paint and run switch on. STATE_MENU and STATE_LOAD share the
         * value 3, and STATE_CONFIRM shares 2 with STATE_PAUSE, so a switch on currentState cannot
         * tell those pairs apart.
         */
        static final byte STATE_MENU = 3;
        static final byte STATE_PLAY = 1;
        static final byte STATE_PAUSE = 2;
        static final byte STATE_INIT = 0;
        private final byte maxVisibleRows = 6;
	static final byte STATE_OPTIONS = 5;
	static final byte STATE_LOAD = 3;
	static final byte STATE_SCORE = 4;
	static final byte STATE_HELP = 6;
	//misc
	static final byte FOCUS_NEXT = 1;
	static final byte FOCUS_PREV = 0;
	static final byte STATE_ABOUT = 7;
	static final byte STATE_CONFIRM = 2;
	/**
	 * Side on which drawListBox puts the dialog portrait; copied from layoutText's argument and
	 * read by paint.
	 */
	private boolean portraitLeft;
	private boolean showProgress = true;
	/**
	 * Thickness in pixels of each black stripe paint draws while transitionDir >= 0; animateFade
	 * steps it up or down.
	 */
	private byte fadeStep;
	/**
	 * Lines shown by showTextDialog and showMessageBox, drawn by drawTextDialog or drawSingleLine
	 * depending on the state.
	 */
	String[] messageLines;

	/**
	 * Returns the length-prefixed byte block that starts dataTables[2][index] bytes into
	 * packedData (a short length, then that many bytes). The inner catch keeps close reachable
	 * after a read error; if the error comes before the array is allocated the result is null,
	 * which run treats as no music.
	 */
	byte[] loadRawData(int index) {
		ByteArrayInputStream bais = new ByteArrayInputStream(packedData);
		DataInputStream dis = new DataInputStream(bais);
		byte[] buf = null;
		try {
			try {
				dis.skip(dataTables[2][index]);
				buf = new byte[dis.readShort()];
				dis.read(buf);
			} catch (Exception ex) {
			}
			dis.close();
		} catch (Exception ex) {
		}
		return buf;
	}
	static final int BG_COLOR = 0x464646; // panel background color
	static final byte GAP_Y = 28;
	/**
	 * Once loadTileList fills a sprite-list Vector, element 0 is the short[] of image ids it
	 * references and element 1 the int[] of sprite ids drawn through drawVectorSprite; pageSprites
	 * holds the current full-screen page art.
	 */
	private Vector pageSprites = new Vector();
	private Vector pendingSprites = new Vector();
	/**
	 * uiSprites holds panel corners and edges, hint icons, digit glyphs and menu art, loaded from
	 * list 2 in the constructor.
	 */
	protected Vector uiSprites = new Vector();
	protected Vector effectSprites = new Vector();
	/**
	 * Thread executing run; started at the end of the constructor once all tables are read.
	 */
	private Thread worker;
	private boolean exitRequested;
	/**
	 * While true the main loop in run only sleeps; hideNotify sets it and showNotify restores the
	 * value saved in wasPaused.
	 */
	private boolean paused;
	/**
	 * Key code of the last press after keyMap translation, or 0. It stays set until the same key
	 * is released or resetKeyState is called, so a held key is seen again on every poll.
	 */
	private int pendingKey;
	/**
	 * Blocks the calling thread in STATE_TEXT_DIALOG, showing message wrapped to three quarters of
	 * the screen width until a softkey or '5' is pressed, then restores the previous state and
	 * drops the lines. Other keys are consumed and ignored.
	 */
	protected void showTextDialog(String message) {
		messageLines = wrapText(message, screenWidth * 3 / 4);
		byte screenIndex = this.currentState;
		currentState = STATE_TEXT_DIALOG;
		this.repaintNow();
		resetKeyState();
		for (boolean running = true; running;) {
			int keyCode = getPendingKey();
			if (keyCode != 0) {
				switch (keyCode) {
					case KEY_SOFTKEY1:
					case KEY_SOFTKEY2:
					case KEY_SOFTKEY3:
					case '5':
						running = false;
						break;
				}
				// Every key is consumed here; without this the still-pressed key would be read
				// again on each 50 ms pass.
				resetKeyState();
			}
			if (running) {
				this.repaintNow();
				sleepMs(50);
			}
		}
		this.repaintNow();
		currentState = screenIndex;
		messageLines = null;
	}
	private final byte initialFocus = 0;
	private final byte startIndex = 1;
	private final byte pageSize = 4;
	private final byte columns = 2;
	private final byte rowStep = 1;
	static final byte SCROLL_STEP = 1;
	private final byte itemGap = 4;
	private final byte firstItem = 0;
	static final byte SPACING = 8;
	private final byte tileGap = 3;
	static final byte ROW_GAP = 2;
	static final short PANEL_LIMIT = 148;
	/**
	 * Set in the constructor to Font.getFont(0, 0, 0), which is the system face, plain style,
	 * medium size; lineHeight is its height plus 2.
	 */
	protected Font font;
	private short menuHeight;
	private short menuWidth;
	private byte menuMode;
	//ui
	protected byte lineHeight;
	//text
	int measureLines(String[] lines, int[] widths) {
		// Returns the widest line in pixels and, when widths is given, stores each line's width at
		// the same index. lines must have at least one element and widths at least lines.length
		// slots; an empty array throws on lines[0].
		if (lines == null) {
			return 0;
		}
		int width = font.stringWidth(lines[0]);
		if (widths != null) {
			widths[0] = width;
		}
		for (int i = 1; i < lines.length; ++i) {
			int currentWidth = font.stringWidth(lines[i]);
			if (widths != null) {
				widths[i] = currentWidth;
			}
			if (width < currentWidth) {
				width = currentWidth;
			}
		}
		return width;
	}

	/**
	 * The shadow is drawn first, one pixel right and down, so the text covers it except along its
	 * lower-right edge.
	 */
	static void drawShadowString(String text, int x, int y, Graphics g, int textColor, int shadowColor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}
	/**
	 * Consumes the current key so that polling loops react to each press once; keyEventState goes
	 * back to 0.
	 */
	protected void resetKeyState() {
		keyEventState = 0;
		pendingKey = 0;
	}

	/**
	 * Peeks without consuming: the caller must call resetKeyState after handling the key, or the
	 * same key is returned again until it is released.
	 */
	protected int getPendingKey() {
		int key = 0;
		if (pendingKey != 0) {
			key = pendingKey;
		}
		return key;
	}
	/**
	 * Selects what paint draws and what run does on each pass; modal loops save it, switch to
	 * their own state and restore it on exit.
	 */
	protected byte currentState = 0;
	private byte tickCounter = 0;
	private final byte STATE_GAME = 101;
	private final byte STATE_LOADING = 100;
	private final byte STATE_TEXT_DIALOG = 110;
	private final byte STATE_MESSAGE = 111;
	private boolean wasPaused;
	/**
	 * Sprite ids for the speaker portrait of the current layoutText box, or null.
	 */
	private int[] portrait;
	private int keyEventState = 0;
	/**
	 * Created in run after the intro, so it is null while the intro and sound prompt are shown.
	 */
	protected MapEngine engine;
	/**
	 * 128 by default; the constructor overwrites it, and screenWidth, when the resource header has
	 * the extended-data bit set.
	 */
	static short screenHeight = 128;
	//formatting
	String formatString(String template, String[] args) {
		// Replaces each '%d' (one digit d) with args[d]; an out-of-range or null argument inserts
		// nothing, '%' before a non-digit emits that character, and a trailing '%' is kept. For
		// example "Day %0 of %1" with {"3"} gives "Day 3 of ", and "100%%" gives "100%".
		String result = "";
		for (int i = 0; i < template.length(); ++i) {
			char c = template.charAt(i);
                        if (c != '%' || i == template.length() - 1) {
                            result += c;
                        }
                        else{
                            char digit = template.charAt(++i);
				if (digit >= '0' && digit <= '9') {
					int index = digit - '0';
					if (index < args.length && args[index] != null) {
						result += args[index];
					}
				} else {
					result += digit;
				}
                        }
			
		}
		return result;
	}
	/**
	 * Shows header with items as choices in a sliding box (flags 11: confirm and cancel keys,
	 * redraw on close) and returns the chosen item index, or -1 if it was cancelled. layoutText
	 * puts the key outcome in the low byte and the option index above it, so confirming item 2
	 * yields (2 << 8) | 1 = 513, and 513 >> 8 = 2.
	 */
	int showChoice(String header, String[] items) {
		int choice = this.layoutText(header, 11, 0, items, null, false);
		if ((choice & 0xFF) == 1) {
			choice >>= 8;
		} else {
			choice = -1;
		}
		return choice;
	}
	private String[] menuOptions = null;
	/**
	 * Carries out the row chosen from showMenu. The same row number means different actions in the
	 * in-game menu (currentState STATE_GAME) and in the title menu (STATE_LOADING); -1, returned
	 * when the menu is backed out of, matches no case and does nothing.
	 */
	private void handleCommand(int index) {
		switch (index) {
			case 0:
				if (this.currentState == STATE_GAME) {
					engine.onIdle(index);
					break;
				}
				this.repaintNow();
				this.releaseImages(pageSprites);
				if (engine.loadGameState(0)) {
					currentState = STATE_GAME;
				} else {
					this.loadTileList(1, pageSprites, true);
					this.showText(this.getLine(labels[4], 2), null, false);
					if (engine.resetGame()) {
						currentState = STATE_GAME;
					} else {
						this.loadTileList(1, pageSprites, true);
						break;
					}
				}
				currentState = STATE_GAME;
				break;
			case 1:
				if (this.currentState == STATE_GAME) {
					// In-game row 1 only toggles sound.
					this.soundEnabled = !this.soundEnabled;
					break;
				}
				this.repaintNow();
				this.releaseImages(pageSprites);
				if (engine.resetGame()) {
					currentState = STATE_GAME;
				} else {
					this.setFocusFirst();
					this.showText(this.getLine(labels[4], 3), null, false);
					this.clearFocus();
				}
				break;
			case 2: {
				byte nextState = this.currentState;
				this.currentState = STATE_PAUSE;
				// Help screen: the scroll range is the help line count plus 5 minus the rows that
				// fit on screen, clamped at 0. With 20 lines, screenHeight 128 and lineHeight 14:
				// 20 + 5 - 9 = 16.
				int itemCount = this.helpLines.length + 5 - screenHeight / this.lineHeight;
				if (itemCount < 0) {
					itemCount = 0;
				}
				this.runSelector(itemCount, nextState);
				break;
			}
			case 3:
				if (this.currentState == STATE_GAME) {
					// In-game row 3 runs map event 7; in the title menu the same row goes to the
					// exit screen.
					engine.runMapEvent(7, true);
					break;
				}
				this.currentState = STATE_EXIT;
				break;
			case 4:
				// Row 4 in either menu asks for confirmation, then calls engine.saveGame(true),
				// reloads the title page and returns to the title menu loop.
				if (this.confirmDialog("确认要退出游戏吗？")) {
					engine.saveGame(true);
					this.loadTileList(1, pageSprites, true);
					this.currentState = STATE_LOADING;
				}
		}
	}

	//menu
	private void runSelector(int itemCount, byte returnState) {
		// Blocks while the help list (drawn by paint in STATE_PAUSE) is scrolled with up and down,
		// without wrapping; cursor is the first visible line, from 0 to itemCount - 1. Arrow keys
		// are not consumed, so a held arrow keeps scrolling every 50 ms until released; SOFTKEY2,
		// MENU or SOFTKEY3 restore returnState and set engine.dirtyFlags to 127.
		int totalItems = (this.scrollMax = (short)itemCount);
		this.cursor = 0;
		boolean running = true;
		this.frameCounter = 0;
		this.repaintNow();
		while (running) {
			int lastKey;
			if ((lastKey = this.getPendingKey()) != 0) {
				this.cursor = navigateIndex(this.cursor, totalItems, lastKey,
						  2, 0);
				switch (lastKey) {
					case KEY_SOFTKEY2:
					case KEY_MENU:
					case KEY_SOFTKEY3:
						running = false;
						this.currentState = returnState;
						this.resetKeyState();
						engine.dirtyFlags = 127;
						break;
				}
				this.repaintNow();
			}
			this.frameCounter++;
			this.sleepMs(50);
		}
	}
	private final byte STATE_TEXT = 102;
	private final byte STATE_SCROLL = 120;
	private final byte STATE_TRANSITION = 121;
	private final byte STATE_EXIT = 127;
	static final byte CMD_OK = 11;
	static final byte CMD_CANCEL = 10;
	static final byte CMD_YES = 13;
	static final byte CMD_NO = 12;
	/**
	 * Vertical pixel offset added to the highlight bar in drawScreenBackground mode 1; showMenu
	 * animates it and leaves it at 0.
	 */
	short scrollOffset = 0;
	boolean soundEnabled = true;
	/**
	 * Offset tables read from the resource header; each offset counts from the start of
	 * packedData. Indexes used here: 1 record sets, 2 raw blocks, 3 image positions in imagePath,
	 * 4 sprite lists, 5 levels.
	 */
	private int[] dataTables[];
	//system
	void sleepMs(int millis) {
		// Interruptions are ignored, so the sleep may end early.
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {}
	}
	static byte soundVolume = 0;
	/**
	 * Pairs of byte key codes (pressed code, code to report) read from the extended header data;
	 * null when absent.
	 */
	private byte[] keyMap = null;
	/**
	 * Multi-line strings read from the resource; rows are picked with getLine or splitLines. Index
	 * 0 and 1 hold the title and in-game menu rows, 3 the help text, 4 and 5 various messages.
	 */
	protected String[] labels;
	/**
	 * -1 means no placement preference; layoutText toggles it between 0 and 1 after each box, so
	 * consecutive boxes alternate between topY and bottomY.
	 */
	protected byte focusMode = -1;//initial focus mode

	/**
	 * Saves the paused flag so showNotify can restore it, then pauses the run loop while the
	 * canvas is hidden.
	 */
	protected void hideNotify() {
		wasPaused = paused;
		paused = true;
	}

	/**
	 * Flags 11 let the confirm keys finish with 1 and the cancel keys with 2, so the method
	 * returns true only for SOFTKEY1 or SOFTKEY3.
	 */
	boolean confirmDialog(String message) {
		return this.layoutText(message, CMD_OK, 0, null, null, false) == FOCUS_NEXT;
	}
	private String[] helpLines;
	/**
	 * Clips targetRect (minX, minY, maxX, maxY) in place to sourceRect and reports whether
	 * anything remains. The x range is narrowed first and the y range only if x overlaps, so on a
	 * false result targetRect may be half updated. Example: source (0,0,10,10) and target
	 * (5,5,20,20) leave target (5,5,10,10) and return true.
	 */
	static boolean intersects(short[] sourceRect, short[] targetRect) {
		targetRect[0] = (short)Math.max(sourceRect[0], targetRect[0]);
		targetRect[2] = (short)Math.min(sourceRect[2], targetRect[2]);
		if (targetRect[2] <= targetRect[0]) {
			return false;
		} else {
			targetRect[1] = (short)Math.max(sourceRect[1], targetRect[1]);
			targetRect[3] = (short)Math.min(sourceRect[3], targetRect[3]);
			return targetRect[3] > targetRect[1];
		}
	}
	//system events
	protected void keyPressed(int keyCode) {
		// Translates the code through keyMap (first matching pair wins), then records it as the
		// pending key. During the intro countdown a press instead drops frameCounter to 1, so
		// run's next decrement reaches 0 and goes straight to the sound prompt.
		if (this.keyMap != null) {
			for (int i = 0; i < this.keyMap.length; i += 2) {
				if (keyCode == this.keyMap[i]) {
					keyCode = this.keyMap[i + 1];
					break;
				}
			}
		}
		if (this.currentState == STATE_INIT && this.frameCounter > 1) {
			this.frameCounter = 1;
		} else {
			this.pendingKey = keyCode;
			this.keyEventState = 0;
		}
	}

	protected void showNotify() {
		this.paused = this.wasPaused;
	}
	private int cursor;
	/**
	 * Clears the pending key only when the released key is the one still pending, so releasing an
	 * older key does not drop a newer press.
	 */
	protected void keyReleased(int keyCode) {
		if (this.pendingKey != 0 && this.pendingKey == keyCode) {
			this.keyEventState = -1;
			this.pendingKey = 0;
		}
	}
	/**
	 * Reads one array of the given type: 0 UTF strings, 1 ints, 2 shorts, 3 bytes. A length of 0
	 * or less means the count comes first as a short; a count of 0 or less, or an unknown type,
	 * yields null. writeArray produces the matching layout.
	 */
	protected Object readArray(DataInputStream dis, int length, int type) throws Exception {
		if (length <= 0) {
			length = dis.readShort();
		}
		if (length <= 0) {
			return null;
		} else {
			switch (type) {
				case 0: {
					String[] result = new String[length];
					for (int i = 0; i < length; ++i) {
						result[i] = dis.readUTF();
					}
					return result;
				}
				case 1: {
					int[] result = new int[length];
					for (int i = 0; i < length; ++i) {
						result[i] = dis.readInt();
					}
					return result;
				}
				case 2: {
					short[] result = new short[length];
					for (int i = 0; i < length; ++i) {
						result[i] = dis.readShort();
					}
					return result;
				}
				case 3: {
					byte[] result = new byte[length];
					dis.read(result);
					return result;
				}
			}
		}
		return null;
	}
	private short scrollTop;
	private int popupY;
	static short screenWidth = 128;
	private String imagePath = "/resimg.png";
	private byte loadProgress;
	/**
	 * Whole content of dataPath kept in memory; each loader opens a fresh stream on it and skips
	 * to an offset from dataTables.
	 */
	private byte[] packedData;
	/**
	 * Splits on '\n' into rows. A newline at position 0 stops the split, so the rest, that newline
	 * included, becomes the last row: "A\nB" gives {"A", "B"} and "A\n\nB" gives {"A", "\nB"}.
	 */
	String[] splitLines(String text) {
		String[] lines;
		Vector localList = new Vector();
		while (true) {
			int newlineIndex = text.indexOf('\n');
			if (newlineIndex <= 0) {
				localList.addElement(text);
				lines = new String[localList.size()];
				for (int i = 0; i < localList.size(); i++) {
					lines[i] = (String) localList.elementAt(i);
				}
				localList.removeAllElements();
				return lines;
			}
			localList.addElement(text.substring(0, newlineIndex));
			text = text.substring(newlineIndex + 1);

		}
	}
	static final byte CELL_SIZE = 4;
	/**
	 * Largest cursor value reachable while scrolling in runSelector and layoutText.
	 */
	private int scrollMax;
	private String dataPath = "/res.png";

	protected int[][][] frames;
	private int frameCounter;
	protected int[] animIds;
	protected int[] spriteOffsets;
	/**
	 * Two ints per sprite frame. First: image index in bits 24-31, frame x and y inside the image
	 * in bits 12-23 and 0-11, each stored plus 2048. Second: transform code in bits 24-31, width
	 * in bits 12-23, height in bits 0-11.
	 */
	protected int[] spriteData;
	/**
	 * Composite sprites: a sprite id with the sign bit set indexes this table with its remaining
	 * 31 bits. Each entry lists part codes holding a frame index (bits 20-30) and x and y offsets
	 * from the anchor (bits 10-19 and 0-9, each plus 512).
	 */
	protected int[][] spriteTable;
	/**
	 * Number of loaded sprite lists using each image; adjustImageRefs frees an image when its
	 * count is 0 or below and loads it when the count is positive.
	 */
	private byte[] imageRefCounts;
	protected Image images[];

	/**
	 * Draws the current state, then on top either the loading progress panel or the active
	 * layoutText box, and finally the transition stripes.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);

		switch (currentState) {
			// Title menu: the screen comes from drawOverlay, which draws only while showMenu has
			// rows open.
			case STATE_LOADING:
				drawOverlay(g);
				break;
			case STATE_INIT:
				if (pageSprites.size() > 0) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawVectorSprite(g, pageSprites, screenWidth / 2, screenHeight / 2,
							frameCounter, -1);
				}
				if (currentState == STATE_LOADING) {
					drawOverlay(g);
				} else {
					String message;
					if (currentState == STATE_INIT) {
						message = formatString(this.getLine(this.labels[4], 0),
							new String[]{
								"" + this.frameCounter
							});
					} else {
						message = this.getLine(this.labels[4], 1);
					}
					drawShadowString(message, 2, screenHeight - this.lineHeight, g, 0x305030, 0xE0E0E0);
				}

				break;
			case STATE_TEXT:
				String message = getLine(this.labels[4], 6);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawVectorSprite(g, pageSprites, screenWidth / 2, screenHeight / 3, 4, -1);
				int textWidth = this.font.stringWidth(message);
				drawShadowString(message, screenWidth / 2 - textWidth / 2, screenHeight / 2, g, 16777215, 0);
				int y = screenHeight - lineHeight;
				drawShadowString(getLine(this.labels[5], 4), 2, y, g, 16777215, 0);
				message = getLine(this.labels[5], 5);
				drawShadowString(message, screenWidth - 2 - this.font.stringWidth(message), y, g, 16777215, 0);
				
				break;
			case STATE_PAUSE:
				drawListBox(g, 8, 8, screenWidth - 16, screenHeight - 16, this.helpLines,
							this.cursor, null, this.focusMode, false, 1);
				break;
			case STATE_PLAY:
				drawOverlay(g);
				break;
			case STATE_GAME:
				engine.paintWorld(g);
				// The overlay is drawn only while a popup menu is open or engine.isPlaying() is
				// false.
				if (engine.isPlaying() && this.popupLines == null) {
					break;
				}
				drawOverlay(g);
				break;
			case STATE_MESSAGE:
				drawSingleLine(g);
				break;
			case STATE_TEXT_DIALOG:
				drawTextDialog(g);
				break;
			// Exit screen: animated page sprite with a dark band and two centred credit lines.
			case STATE_EXIT:
				drawVectorSprite(g, pageSprites, screenWidth / 2, screenHeight / 2, frameCounter, -1);
				g.setColor(0x0D0D0D);
				g.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
				g.setColor(0xDDDDDD);
				g.drawString("感 谢 您 使 用", screenWidth / 2, screenHeight / 2, Graphics.TOP
						  | Graphics.HCENTER);

				g.drawString("示 例 游 戏 工 作 室", screenWidth / 2, screenHeight / 2 + 20, Graphics.TOP
						  | Graphics.HCENTER);
				break;
			case STATE_SCROLL:
				drawTextClipped(g, this.dialogLines, this.dialogRect);
				break;
			case STATE_TRANSITION:
				// uiSprites entry 10, part cursor, as chosen by showUiFrame.
				drawVectorSprite(g, uiSprites, screenWidth / 2, screenHeight / 2, 10, this.cursor);
				break;
		}
		// adjustImageRefs sets loadProgress between 10 and 100 while it loads images and -1 when
		// done. With screenWidth 128 the bar is 64 wide starting at (128 - 64) >> 1 = 32, and 55%
		// fills 62 * 55 / 100 = 34 inner pixels.
		if (loadProgress > 0 && showProgress) {
			frameCounter++;
			drawPanel(g, SPACING, SPACING, screenWidth - SPACING * 2, screenHeight
					  - SPACING * 2, BG_COLOR, 1);
			int progressWidth = screenWidth / 2;
			int progressLeft = screenWidth - progressWidth >> 1;
			int progressTop = screenHeight * 2 / 3;
			g.setColor(0x790000);
			g.fillRect(progressLeft, progressTop, progressWidth, 3);
			int innerWidth = progressWidth - 2;
			progressLeft++;
			progressTop++;
			g.setColor(0x2C2C26);
			g.fillRect(progressLeft, progressTop, innerWidth, 1);
			int fillWidth = innerWidth * loadProgress / 100;
			g.setColor(0xff0000);
			g.fillRect(progressLeft, progressTop, fillWidth, 1);
			String progressText = this.getLine(this.labels[4], 1);
			progressTop += this.lineHeight;
			drawShadowString(progressText, screenWidth / 2
						  - this.font.stringWidth(progressText) / 2, progressTop,
						  g, 0xffffff, 0);
		} else if (menuLines != null) {
			int menuX = 0;
			int y = menuY;
			int menuBottom = y + menuHeight;
			drawListBox(g, menuX, y, menuWidth, menuHeight,
					  menuLines, cursor, portrait, focusMode,
					  portraitLeft, 0);
			g.setClip(menuX, y, menuWidth, menuHeight);
			if (menuOptions != null) {
				y += menuLines.length * lineHeight + 2;
				menuX = menuX + menuWidth / 2;
				for (int option = 0; option < menuOptions.length && y < menuBottom; ++option) {
					int textWidth = font.stringWidth(menuOptions[option]);
					drawShadowString(menuOptions[option], menuX - textWidth / 2, y,
							  g, option == selectedOption ? 0x9200B1 : 0x700088, 0xCFCFCF);
					y += lineHeight;
				}
			}
			menuBottom -= 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			// Hint icons follow layoutText's flag bits: bits 2 and 4 draw part 1 of uiSprites
			// entry 1 at the bottom-right, bit 1 draws part 0 at the bottom-left, the same parts
			// drawOverlay uses for showMenu.
			if ((this.menuFlags & 4) == 4) {
				drawVectorSprite(g, uiSprites, screenWidth - 1, menuBottom, 1, 1);
			}
			if ((this.menuFlags & 2) == 2) {
				drawVectorSprite(g, uiSprites, screenWidth - 1, menuBottom, 1, 1);
			}
			if ((this.menuFlags & 1) == 1) {
				drawVectorSprite(g, uiSprites, 1, menuBottom, 1, 0);
			}
		}
		// Covers the screen with black stripes 10 pixels apart, each fadeStep pixels thick, from
		// the top (1), bottom (3), left (0) or right (any other value). The loop stops after the
		// stripe whose offset + 10 reaches the screen size, so a 128-pixel height gets 13 stripes
		// at offsets 0 to 120.
		if (transitionDir >= 0) {
			int rectX = 0;
			int rectY = 0;
			short rectWidth = 0;
			short rectHeight = 0;
			int offset = 0;
			boolean flag = true;
			// cover the screen with black stripes from the chosen side
			while (flag) {
				switch (transitionDir) {
					case 1:
					case 3:
						if (offset + 10 >= screenHeight) {
							flag = false;
						}
						rectY = transitionDir == 1 ? offset : screenHeight
								 - offset - fadeStep;
						rectX = 0;
						rectWidth = screenWidth;
						rectHeight = fadeStep;
						break;
					default:
						if (offset + 10 >= screenWidth) {
							flag = false;
						}
						rectX = transitionDir == 0 ? offset : screenWidth
								- offset - fadeStep;
						rectY = 0;
						rectWidth = fadeStep;
						rectHeight = screenHeight;
						break;
				}
				g.setColor(0);
				g.fillRect(rectX, rectY, rectWidth, rectHeight);
				offset += 10;
			}
		}
	}
	private byte menuState = 0;
	private boolean canBackOut = true;
	private byte menuFlags = 0;
	private short menuY;
	/**
	 * Works like showTextDialog but for one unwrapped line drawn by drawSingleLine; SOFTKEY1 does
	 * not close it and messageLines is left set afterwards.
	 */
	protected void showMessageBox(String message) {
		messageLines = new String[1];
		messageLines[0] = message;
		byte previousState = this.currentState;// store current state
		this.currentState = STATE_MESSAGE;// set message display state
		this.repaintNow();// render message frame
		this.resetKeyState();// reset keyboard state
		for (boolean active = true; active;) {// message display loop
			int key = this.getPendingKey();
			if (key != 0) {// if a key exists
				switch (key) {
					case KEY_SOFTKEY2:
					case KEY_SOFTKEY3:
					case '5':
						active = false;// exit loop
						break;
				}
				this.resetKeyState();// reset key queue
			}
			if (active) {
				this.repaintNow();// redraw message
				this.sleepMs(50);// delay before checking input
			}
		}
		this.repaintNow();// final redraw
		this.currentState = previousState;// restore previous state
	}
	/**
	 * Rows of the showMenu in progress; while non-null drawOverlay draws the menu, and paint draws
	 * the overlay even in STATE_GAME.
	 */
	private String[] popupLines = null;
	private int popupX;
	/**
	 * Reads or writes one field of a record set built by loadRecordData, whose elements are field
	 * names, field descriptors, then a String[] and an int[] per record, so record fileIndex has
	 * its strings at 2 * fileIndex + 2 and its ints right after. Returns the read integer, or 0
	 * for writes, string fields and out-of-range record or field indexes; string values travel
	 * through stringBuffer[0].
	 */
	int readPackedField(Vector dataVector, int fileIndex, int fieldIndex,
			  int value, String[] stringBuffer, boolean isWrite) {
		int baseIndex = (fileIndex * 2) + 2;
		if (baseIndex + 1 >= dataVector.size()) {
			return 0;
		}
		int[] descriptor = (int[])dataVector.elementAt(1);
		if (fieldIndex >= descriptor.length) {
			return 0;
		}
		int fieldDesc = descriptor[fieldIndex];
		// Descriptor bytes, low to high: field type (0 means string), int row slot, bit offset
		// (also the string slot), bit width.
		int rowIndex = (fieldDesc >> 8) & 255;
		int bitOffset = (fieldDesc >> 16) & 255;
		int bitWidth = (fieldDesc >> 24) & 255;
		if ((fieldDesc & 255) == 0) {
			// String field
			if (stringBuffer != null) {
				if (isWrite) {
					String[] strArray = (String[]) dataVector.elementAt(baseIndex);
					strArray[bitOffset] = stringBuffer[0];
				} else {
					String[] strArray = (String[]) dataVector.elementAt(baseIndex);
					stringBuffer[0] = strArray[bitOffset];
				}
			}
		} else {
			// Integer field
			int[] intRows = (int[]) dataVector.elementAt(baseIndex + 1);
			if (!isWrite) {
				// Read operation
				int extractedValue = intRows[rowIndex] >> bitOffset;
				// 1 << 32 is 1 in Java because shift counts are taken mod 32, so full-width fields
				// skip masking. Example: slot value 0xB5 with offset 4 and width 3 reads (0xB5 >>
				// 4) & 7 = 3.
				if (bitWidth < 32) {
					extractedValue &= (1 << bitWidth) - 1;
				}
				return extractedValue;
			} else {
				// Write operation
				if (bitWidth >= 32) {
					intRows[rowIndex] = value;
				} else {
					// Writing 9 into a 3-bit field keeps only 9 & 7 = 1 and replaces just those
					// bits, leaving the rest of the int untouched.
					int mask = (1 << bitWidth) - 1;
					value &= mask;
					intRows[rowIndex] &= ~(mask << bitOffset);
					intRows[rowIndex] |= value << bitOffset;
				}
			}
		}
		return 0;
	}
	/**
	 * This runs a modal menu and returns the chosen row, or -1 on MENU/SOFTKEY2 when backing out
	 * is allowed. mode selects the background drawing mode.
	 */
	int showMenu(String[] lines, int mode, int posX,
			  int posY, boolean canBackOut) {
		if (mode > lines.length) {
			mode = lines.length;
		}
		this.canBackOut = canBackOut;
		this.popupLines = lines;
		// In the title menu (mode 0), when engine.recordId is -1, the cursor starts at row 1 and
		// row 1 is also the lowest row navigateIndex allows, so row 0, which makes handleCommand
		// try loadGameState, cannot be picked.
		this.cursor = (mode == 0) ? ((engine.recordId == -1) ? 1 : 0) : 0;
		this.frameCounter = 0;
		this.menuMode = (byte)mode;
		this.popupX = posX;
		this.popupY = posY;
		engine.dirtyFlags = 127;
		this.resetKeyState();
		// Reset so the key sequence below has to be typed from its first key in each menu.
		engine.codeProgress = 0;
		boolean running = true;
		while (running) {
			++this.frameCounter;
			int key = this.getPendingKey();
			if (key != 0) {
				// secret key sequence typed on the menu
				int[] secretCode = new int[]{
					    '3',
							'7',
							'4',
							'6',
							'8',
							'5',
							'2',
							'1'
				};
				// The sequence must be typed before any other key. The first mismatch sets
				// codeProgress to -1, which disables it for the rest of this menu.
				if (engine.codeProgress >= 0 && engine.codeProgress < secretCode.length
						  && secretCode[engine.codeProgress] == key) {
					engine.codeProgress++;
					if (engine.codeProgress == secretCode.length) {
						engine.heroInvincible = true;
					}
					if (running) {
						this.repaintNow();
						this.sleepMs(50);
					}
					this.resetKeyState();
					continue;
				}
				engine.codeProgress = -1;
				int oldCursor = this.cursor;
				// Direction 7: up/down and left/right both move, and the cursor wraps between the
				// first allowed row and the last row.
				this.cursor = navigateIndex(this.cursor, this.popupLines.length,
						  key, 7,
						  (mode == 0) ? ((engine.recordId == -1) ? 1 : 0)
						  : 0);
				if (this.cursor != oldCursor) {
					engine.playSound(7, 1, false);
				}

				if (mode == 1 && this.cursor != oldCursor) {
					// slide the highlight bar towards the new row
					int centerY = screenHeight / 2;
					int rowHeight = 24;
					int newY = centerY + rowHeight * this.cursor;
					int oldY = centerY + rowHeight * oldCursor;
					// direction is the sign of oldY - newY; each pass shrinks the remaining gap by
					// a doubling step, and cursor already holds the new row, so the bar starts
					// next to the old row. Row 0 to 1 gives offsets -20, -16, -8, then 0; wrapping
					// from row 3 to 0 gives 68, 64, 56, 40, 8, then 0.
					int direction = (oldY - newY) / Math.abs(newY - oldY);
					int step = 4;
					while (true) {
						if (Math.abs(newY - oldY) < step) {
							this.scrollOffset = 0;
							break;
						}
						this.scrollOffset = (short)(direction * (Math.abs(newY - oldY) - step));
						step *= 2;
						this.repaintNow();
						this.sleepMs(50);
					}
				}
				switch (key) {
					case KEY_MENU:
					case KEY_SOFTKEY2:
						// Backing out returns -1 and is ignored when canBackOut is false.
						if (this.canBackOut) {
							running = false;
							this.cursor = -1;
						}
						break;
					case KEY_SOFTKEY1:
					case KEY_SOFTKEY3:
						running = false;
						break;
					case '*':
						// In mode 1, '*' starts a wait that only '#' ends; '#' then runs the entry
						// after the one given by engine.getOrSetStat(2, 0, false), wrapping to 0
						// past the last, and closes the menu with the current cursor.
						if (mode == 1) {
							this.resetKeyState();
							this.repaintNow();
							this.sleepMs(50);
							for (boolean waiting = true; waiting;) {
								++this.frameCounter;
								int code = this.getPendingKey();
								if (code != 0) {
									switch (code) {
										case '#': {
											// '*' followed by '#' runs the next script of the list
											int[] commands = new int[]{
												1050226,
												1066997,
												1084427,
												1103083,
												1119986,
												1131540,
												1147176,
												1172200,
												1180414,
												1204726,
												4194309
											};
											int index = engine.getOrSetStat(2, 0, false);
											index++;
											if (index > commands.length - 1) {
												index = 0;
											}
											engine.runScript(new int[]{commands[index]}, 0, 0, 0, null, null, null);
											running = false;
											waiting = false;
											break;
										}
									}
									this.resetKeyState();
								}
								if (waiting) {
									this.repaintNow();
									this.sleepMs(50);
								}
							}
						}
						break;
				}
				this.resetKeyState();
			}
			if (running) {
				this.repaintNow();
				this.sleepMs(50);
			}
		}
		// Closing clears the popup rows so drawOverlay stops drawing, and returns the row, or -1
		// after backing out.
		this.resetKeyState();
		this.popupLines = null;
		engine.dirtyFlags = 127;
		if (this.currentState != STATE_LOADING) {
			this.repaintNow();
		}
		return this.cursor;
	}
	private byte selectedOption;
	private String[] menuLines;

	//sprites

	void adjustImageRefs(short[] refIds, int action) {
		// Bit 0 of action raises the count of every listed image id, otherwise lowers it; ids
		// outside the image range are ignored. Bit 1 then syncs images with the counts: images at
		// 0 or below are dropped and positive ones not yet loaded are read from imagePath.
		// Releasing with action 0 therefore keeps images until a later call with bit 1 set.
		int imgIndex;
		if (refIds != null) {
			for (imgIndex = 0; imgIndex < refIds.length; imgIndex++) {
				if (refIds[imgIndex] >= 0 && refIds[imgIndex] < images.length) {
					if ((action & 1) != 0) {
						imageRefCounts[refIds[imgIndex]] = (byte)(imageRefCounts[refIds[imgIndex]] + 1);
					} else {
						imageRefCounts[refIds[imgIndex]] = (byte)(imageRefCounts[refIds[imgIndex]] - 1);
					}
				}
			}
		}
		if ((action & 2) != 0) {
			int count = 0;
			for (imgIndex = 0; imgIndex < imageRefCounts.length; imgIndex++) {
				if (imageRefCounts[imgIndex] <= 0) {
					images[imgIndex] = null;
				} else if (images[imgIndex] == null) {
					count++;
				}
			}
			if (count > 0) {
				// The progress bar appears only outside the intro state (0); it starts at 10%.
				if (currentState >= 1) {
					this.loadProgress = 10;//10%
					this.repaintNow();
				}
				int loaded = 0;
				try {
					byte[] imageData;
					InputStream is = getClass().getResourceAsStream(imagePath);
					DataInputStream dis = new DataInputStream(is);
					// Entries sit in imagePath at the offsets in dataTables[3], each a short
					// length followed by that many bytes and laid end to end, so reading one entry
					// leaves the stream at the next offset, while a skipped entry needs the
					// explicit skip below.
					dis.skipBytes(dataTables[3][0]);
					for (imgIndex = 0; imgIndex < imageRefCounts.length; imgIndex++) {
						if (imageRefCounts[imgIndex] <= 0 || images[imgIndex] != null) {
							if (imgIndex + 1 < imageRefCounts.length) {
								dis.skipBytes(dataTables[3][imgIndex + 1] - dataTables[3][imgIndex]);
							}
							continue;
						}

						imageData = new byte[dis.readShort()];
						dis.readFully(imageData);
						images[imgIndex] = Image.createImage(imageData, 0, imageData.length);
						loaded++;// loaded image count
						if (currentState >= 1) {
							// With 4 images to load, the bar shows 32, 55, 77 and 100 percent.
							loadProgress = (byte)(10 + 90 * loaded / count);
							this.repaintNow();
						}
					}
					// -1 hides the bar in paint.
					if (this.loadProgress >= 0) {
						this.loadProgress = -1;
						this.repaintNow();
					}
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Drops this list's image references and empties it; the images themselves are freed at the
	 * next adjustImageRefs call with bit 1, such as loadTileList with isLoad true.
	 */
	void releaseImages(Vector sourceList) {
		if (sourceList.size() > 0) {
			adjustImageRefs((short[])sourceList.elementAt(0), 0);
		}
		sourceList.removeAllElements();
	}

	/*
	 * bounds[0] = minX bounds[1] = minY bounds[2] = maxX bounds[3] = maxY
	 */
	void collectBounds(int tileX, int tileY, int spriteType, short[] bounds, int actorIndex) {
		short[] partBounds = new short[]{
			    0,
					0,
					0,
					0
		};
		boolean first = true;
		int[] spriteIndex = new int[]{
			    spriteType
		};
		if ((spriteType >> 31) != 0) {
			spriteIndex = (int[])spriteTable[spriteType & 0x7FFFFFFF];                // get actual index
		}
		spriteType = spriteIndex.length;
		if (spriteType <= 0) {
			return;
		}
		for (int i = 0; i < spriteIndex.length; i++) {
			if (actorIndex >= 0 && i != actorIndex) {
				continue;
			}
			int localSprite = spriteIndex[i];
			int layerNum = (localSprite >> 20) & 2047;
			// Part code example: (5 << 20) | (522 << 10) | 500 is frame 5 drawn 10 pixels right of
			// and 12 pixels above the anchor.
			int offsetX = ((localSprite >> 10) & 1023) - 512;
			int offsetY = (localSprite & 1023) - 512;                        //center coords
			if (first) {
				computeSpriteBounds(tileX + offsetX, tileY + offsetY, layerNum, bounds);
				first = false;
			} else {
				computeSpriteBounds(tileX + offsetX, tileY + offsetY, layerNum, partBounds);
				if (bounds[0] > partBounds[0]) {
					bounds[0] = partBounds[0];                //minX
				}
				if (bounds[1] > partBounds[1]) {
					bounds[1] = partBounds[1];                //minY
				}
				if (bounds[2] < partBounds[2]) {
					bounds[2] = partBounds[2];                //maxX
				}
				if (bounds[3] < partBounds[3]) {
					bounds[3] = partBounds[3];               //maxY
				}
			}
		}
	}

	/**
	 * Box of frame spriteIndex centred on (x, y), using the width and height from the frame's
	 * second int. A 20x11 frame at (50, 40) gives (40, 35, 60, 46); odd sizes put the extra pixel
	 * on the max side.
	 */
	void computeSpriteBounds(int x, int y, int spriteIndex, short[] bounds) {
		int packedData = spriteData[(spriteIndex << 1) + 1];
		int width = (packedData >> 12) & 4095;
		int height = packedData & 4095;
		bounds[0] = (short)(x - (width >> 1)); //minX
		bounds[1] = (short)(y - (height >> 1)); //minY
		bounds[2] = (short)(bounds[0] + width); //maxX
		bounds[3] = (short)(bounds[1] + height);                                //maxY
	}

	/**
	 * Bounds of entry index of a loaded sprite list; index wraps modulo the list length, so an
	 * ever-growing frame counter can be passed. A list that is not loaded yet leaves bounds
	 * unchanged.
	 */
	void computeBoundsFromVector(int tileX, int tileY, Vector layerList, int index, short[] bounds) {
		if (layerList.size() < 2) {
			return;
		}
		int[] tileIndices = (int[])layerList.elementAt(1);
		if (index >= tileIndices.length) {
			index %= tileIndices.length;
		}
		collectBounds(tileX, tileY, tileIndices[index], bounds, -1);
	}

	/**
	 * Draws entry spriteIndex of the given sprite id list (the parameter, not the frame table
	 * field of the same name), wrapped modulo its length so a running counter animates through the
	 * entries. A negative flipFlag draws every part of a composite; otherwise only the part with
	 * that index is drawn.
	 */
	void drawSprites(Graphics g, int[] spriteData, int posX, int posY, int spriteIndex, int flipFlag, short[] clipArea) {
		if (spriteIndex >= spriteData.length) {
			spriteIndex %= spriteData.length;
		}
		int[] spriteIndexes = new int[]{
			    spriteData[spriteIndex]
		};
		if ((spriteIndexes[0] >> 31) != 0) {
			spriteIndexes = (int[])spriteTable[spriteIndexes[0] & 0x7FFFFFFF];                // get actual sprite indexes
		}
		for (int i = 0; i < spriteIndexes.length; i++) {
			if (flipFlag < 0 || i == flipFlag) {
				
				int layerIndex = (spriteIndexes[i] >> 20) & 2047;
				int offsetX = ((spriteIndexes[i] >> 10) & 1023) - 512;
				int offsetY = (spriteIndexes[i] & 1023) - 512;
				drawSpriteFrame(g, layerIndex, posX + offsetX, posY + offsetY, clipArea, 0);
			}
		}
	}

	//drawing
	private void drawTextClipped(Graphics g, String[] lines, short[] clipRect) {
		// Scroll view used by scrollText: black screen, page sprite, then the lines from y =
		// cursor downward, clipped to clipRect read as x, y, width, height.
		if (clipRect == null || lines == null) {
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawVectorSprite(g, this.pageSprites, screenWidth / 2, screenHeight / 4, 0, -1);
		g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		g.setColor(0x00ffffff);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], clipRect[0], cursor + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws frame spriteIndex centred on (posX, posY) by clipping to the frame's rectangle and
	 * drawing the whole source image shifted so the frame's region falls inside the clip.
	 * clipArea, when given, is (minX, minY, maxX, maxY) and further limits the clip; offset shifts
	 * the frame's x inside the image, which drawNumber uses to pick a glyph. Nothing is drawn when
	 * the image is not loaded or the clip is empty or off-screen.
	 */
	void drawSpriteFrame(Graphics g, int spriteIndex, int posX, int posY, short[] clipArea, int offset) {
		short[] clipRect = new short[]{
			    0,
					0,
					0,
					0
		};
		int localSprite = spriteIndex << 1;
		int imageIndex = (spriteData[localSprite] >> 24) & 255;
		Image img = images[imageIndex];
		int imgOffsetX = ((spriteData[localSprite] >> 12) & 4095) - 2048 + offset;
		int imgOffsetY = (spriteData[localSprite] & 4095) - 2048;
		int transform = (spriteData[localSprite + 1] >> 24) & 255;
		int width = (spriteData[localSprite + 1] >> 12) & 4095;
		int height = spriteData[localSprite + 1] & 4095;
		if (img == null) {
			return;
		}
		posX -= width >> 1;
		posY -= height >> 1;
		clipRect[0] = (short)posX;                //minX
		clipRect[1] = (short)posY;                        //minY
		clipRect[2] = (short)(clipRect[0] + width);        //maxX
		clipRect[3] = (short)(clipRect[1] + height);	//maxY
		if (clipArea != null) {
			if (clipRect[0] < clipArea[0]) {
				clipRect[0] = clipArea[0];
			}
			if (clipRect[1] < clipArea[1]) {
				clipRect[1] = clipArea[1];
			}
			if (clipRect[2] > clipArea[2]) {
				clipRect[2] = clipArea[2];
			}
			if (clipRect[3] > clipArea[3]) {
				clipRect[3] = clipArea[3];
			}
		}
		if (clipRect[2] <= clipRect[0] || clipRect[3] <= clipRect[1]) {
			return;
		}
		if (clipRect[0] >= screenWidth || clipRect[1] >= screenHeight) {
			return;
		}
		if (clipRect[2] <= 0 || clipRect[3] <= 0) {
			return;
		}
		g.setClip(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
		DirectGraphics dg = null;
		// DirectGraphics is fetched only for nonzero transforms; the values 90, 180 and 270 equal
		// ROTATE_90, ROTATE_180 and ROTATE_270. Codes above 5 draw nothing.
		if (transform != 0) {
			dg = DirectUtils.getDirectGraphics(g);
		}
		switch (transform) {
			case 0://normal
				g.drawImage(img, posX - imgOffsetX, posY - imgOffsetY, Graphics.LEFT | Graphics.TOP);
				break;
			case 1://rotate 90
				// Rotated and flipped cases recompute the image position so that the frame, moved
				// by the manipulation, lands inside the clip rectangle.
				dg.drawImage(img, posX - imgOffsetY, posY - (img.getWidth() - imgOffsetX
						  - width), Graphics.LEFT | Graphics.TOP, 90);
				break;
			case 2://rotate 180
				dg.drawImage(img, posX - (img.getWidth() - imgOffsetX - width),
						  posY - (img.getHeight() - imgOffsetY - height), Graphics.LEFT
						  | Graphics.TOP, 180);
				break;
			case 3:
				dg.drawImage(img, posX - (img.getHeight() - imgOffsetY - height),
						  posY - imgOffsetX, Graphics.LEFT | Graphics.TOP, 270);
				break;
			case 4:
				dg.drawImage(img, posX - (img.getWidth() - imgOffsetX - width), posY
						  - imgOffsetY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 5://vertical-flip
				dg.drawImage(img, posX - imgOffsetX, posY - (img.getHeight() - imgOffsetY
						  - height), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
				break;
		}
		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Replaces targetList's contents with sprite list index from dataTables[4]: element 0 the
	 * short[] image ids, element 1 the int[] sprite ids. The old images are released first and the
	 * new ids counted; isLoad also loads missing images at once (action 3) rather than only
	 * counting them (action 1). Always returns true, even if reading failed.
	 */
	boolean loadTileList(int index, Vector targetList, boolean isLoad) {
		releaseImages(targetList);
		ByteArrayInputStream bais = new ByteArrayInputStream(packedData);
		DataInputStream dis = new DataInputStream(bais);
		short[] list = null;
		try {
			try {
				dis.skip(dataTables[4][index]);
				list = (short[])readArray(dis, 0, 2);
				int[] ids = (int[])readArray(dis, 0, 1);
				targetList.addElement(list);
				targetList.addElement(ids);
			} catch (Exception ex) {
			}
			dis.close();
			adjustImageRefs(list, (isLoad) ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}
	/**
	 * Panel with up to height / lineHeight rows of lines starting at row sel, one fewer while a
	 * layoutText box with hint flags is open, so the hint icons have room. A portrait stands on
	 * the bottom edge at the right or, with portraitLeft, at the left, where it also pushes the
	 * text right by its width. With height 112 and lineHeight 14, 8 rows fit, or 7 with hints.
	 */
	void drawListBox(Graphics g, int x, int y, int width, int height,
			  String[] lines, int sel, int[] portrait, byte focus,
			  boolean portraitLeft, int panelStyle) {
		drawPanel(g, x, y, width, height, BG_COLOR, panelStyle);
		int textX = 0;
		int portraitX = 0;
		if (portrait != null) {
			short[] portraitBounds = new short[]{
				    0,
						0,
						0,
						0
			};
			collectBounds(0, 0, portrait[0], portraitBounds, -1);
			if (!portraitLeft) {
				portraitX = x + width + portraitBounds[0];
				drawSprites(g, portrait, portraitX, y + height + portraitBounds[1], frameCounter, -1, null);

			} else {
				drawSprites(g, portrait, x - portraitBounds[0], y + height + portraitBounds[1], frameCounter, -1, null);
				textX += portraitBounds[2] - portraitBounds[0];
			}
		}
		g.setClip(x, y, width, height);
		int textY = y + 1;
		int maxVisibleItems = height / this.lineHeight;
		if (this.menuLines != null && (this.menuFlags & 7) != 0) {
			maxVisibleItems--;
		}
		for (int i = 0; i < maxVisibleItems; i++) {
			int itemIndex = i + sel;
			if (itemIndex >= lines.length) {
				break;
			}
			// Rows starting with '#' are headings: the '#' is dropped, and the text uses a dark
			// colour with a light shadow and gets one extra pixel above and below.
			if (lines[itemIndex].length() > 0 && lines[itemIndex].charAt(0) == '#') {
				textY++;
				drawShadowString(lines[itemIndex].substring(1), x + textX + 1, textY,
						  g, 127, 0xCFCFCF);
				textY++;
			} else {
				drawShadowString(lines[itemIndex], x + textX + 1, textY, g, 16777215, 0);
			}
			textY += lineHeight;
		}
	}
	/**
	 * Side the transition stripes come from, or -1 for none.
	 */
	private byte transitionDir = -1;
	/**
	 * Returns row lineIndex of a '\n'-separated string, or "" past the end; a negative index gives
	 * the first row. "A\nB\nC" with 1 gives "B", with 5 gives "", and "A\n" has only one row.
	 */
	String getLine(String text, int lineIndex) {
		int newlineIndex;
		String currentLine = "";
		while (text.length() > 0) {
			newlineIndex = text.indexOf('\n');
			if (newlineIndex < 0) {
				currentLine = text;
				text = "";
			} else {
				currentLine = text.substring(0, newlineIndex);
				text = text.substring(newlineIndex + 1);
			}
			if (lineIndex <= 0) {
				return currentLine;
			}
			lineIndex--;
		}
		return "";
	}

	/**
	 * Box three quarters of the screen wide and exactly as tall as the lines, centred: 3 lines of
	 * 14 pixels on a 128x128 screen give a 96x42 box at (16, 43).
	 */
	private void drawTextDialog(Graphics g) {
		int boxWidth = screenWidth * 3 / 4;
		int boxX = screenWidth / 2 - boxWidth / 2;
		int boxHeight = this.messageLines.length * this.lineHeight;
		int boxY = screenHeight / 2 - boxHeight / 2;
		this.drawListBox(g, boxX, boxY, boxWidth, boxHeight, this.messageLines, 0, null,
				  this.focusMode, false, 1);
	}

	/**
	 * Box exactly as wide as the one line and one line tall, centred.
	 */
	private void drawSingleLine(Graphics g) {
		int boxWidth = this.font.stringWidth(this.messageLines[0]);
		int boxX = screenWidth / 2 - boxWidth / 2;
		byte boxHeight = this.lineHeight;
		int boxY = screenHeight / 2 - boxHeight / 2;
		this.drawListBox(g, boxX, boxY, boxWidth, boxHeight, this.messageLines, 0, null,
				  this.focusMode, false, 1);
	}
	/**
	 * decorType 0 fills bgColor and puts uiSprites entry 0 parts 0 and 1 at the top-left and
	 * bottom-left corners. decorType 1 ignores bgColor, fills a fixed dark colour and frames it
	 * with entry 9: corners as parts 0 to 3 clockwise from top-left, top and bottom pieces (6, 7)
	 * every 10 pixels, left and right pieces (4, 5) every 8. A 112-wide panel gets 10 top pieces
	 * from x + 10 to x + 100.
	 */
	protected void drawPanel(Graphics g, int panelX, int panelY, int panelW, int panelH, int bgColor, int decorType) {
		switch (decorType) {
			case 0:
				g.setColor(bgColor);
				g.fillRect(panelX, panelY, panelW, panelH);
				drawVectorSprite(g, uiSprites, panelX, panelY, 0, 0);
				drawVectorSprite(g, uiSprites, panelX, panelY + panelH, 0, 1);
				break;
			case 1:
				g.setColor(0x1C1C2C);
				g.fillRect(panelX, panelY, panelW, panelH);
				drawVectorSprite(g, uiSprites, panelX, panelY, 9, 0);
				drawVectorSprite(g, uiSprites, panelX + panelW, panelY, 9, 1);
				drawVectorSprite(g, uiSprites, panelX + panelW, panelY + panelH, 9, 2);
				drawVectorSprite(g, uiSprites, panelX, panelY + panelH, 9, 3);
				for (int i = 10; i < panelW - 10; i += 10) {
					drawVectorSprite(g, uiSprites, i + panelX, panelY, 9, 6);
					drawVectorSprite(g, uiSprites, i + panelX, panelY + panelH, 9, 7);
				}
				for (int i = 8; i < panelH - 8; i += 8) {
					drawVectorSprite(g, uiSprites, panelX, panelY + i, 9, 4);
					drawVectorSprite(g, uiSprites, panelW + panelX, panelY + i, 9, 5);
				}
				break;
		}
	}
	/**
	 * Draws only while showMenu is running: part 0 of uiSprites entry 1 at the bottom-left, part 1
	 * at the bottom-right only when backing out is allowed, then the menu art for menuMode.
	 */
	private void drawOverlay(Graphics g) {
		if (popupLines != null) {
			this.drawVectorSprite(g, this.uiSprites, 1, screenHeight - 1, 1, 0);
			if (this.canBackOut) {
				this.drawVectorSprite(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 1);
			}
			this.drawScreenBackground(g, this.popupLines, this.popupX, this.popupY, this.menuMode, this.frameCounter, this.scrollOffset);
		}
	}
	/**
	 * Half the size of the 96x122 dialog box in drawScreenBackground mode 1.
	 */
	static final short DIALOG_HALF_W = 48;
	static final short DIALOG_HALF_H = 61;
	/**
	 * Draws text at 6 pixels per character using the digit glyph frame, part 3 of the uiSprites
	 * list, which must be a plain part code; '-', '/' and '+' map to glyphs 10, 11 and 12, and
	 * other characters leave a gap. Glyph n is taken 5 * n pixels to the right within the image.
	 * With isScore the text ends at screenX: "12" at 100 draws at 88 and 94.
	 */
	protected void drawNumber(Graphics g, int screenX, int screenY, String text, boolean isScore, short[] clipRect) {
		if (isScore) {
			screenX -= text.length() * 6;
		}
		int[] spriteList = (int[])uiSprites.elementAt(1);
		if (spriteList.length < 4) {
			return;
		}
		int animId = (spriteList[3] >> 20) & 2047;
		int xOffset = ((spriteList[3] >> 10) & 1023) - 512;
		int yOffset = (spriteList[3] & 1023) - 512;
		for (int k = 0; k < text.length(); k++) {
			char digitChar = text.charAt(k);
			int digit = digitChar - '0';
			switch (digitChar) {
				case '+':
					digit = 12;
					break;
				case '-':
					digit = 10;
					break;
				case '/':
					digit = 11;
					break;
			}
			if (digit < 0 || digit > 12) {
				screenX += 6;
				continue;
			}
			int frameOffset = digit * 5;
			int index = digit << 1;
			int frame = spriteData[index];
			drawSpriteFrame(g, animId, xOffset + screenX, yOffset + screenY,
					  clipRect, frameOffset);
			spriteData[index] = frame;
			screenX += 6;
		}
	}

	//layout
	void drawVectorSprite(Graphics g, Vector layerList, int x, int y, int index, int subIndex) {
		// Draws entry index of a sprite list loaded by loadTileList; a list not yet loaded (fewer
		// than two elements) draws nothing, so paint may run before loading.
		if (layerList.size() < 2) {
			return;
		}
		drawSprites(g, (int[])layerList.elementAt(1), x, y, index, subIndex, null);
	}

	/**
	 * Makes the next non-sliding layoutText box sit at topY.
	 */
	void setFocusFirst() {
		focusMode = 0;
	}
	/**
	 * With -1 layoutText leaves menuY where the previous box put it, then toggles focusMode to 0.
	 */
	void clearFocus() {
		this.focusMode = -1;
	}

	/**
	 * Replaces the level held by game with level levelIndex from dataTables[5]: clearState first
	 * drops the old level's image references, then the fields are read in the fixed order of the
	 * level record, and the new actorInfo images are counted, and also loaded at once when
	 * resetDyn is set. Returns false only for a missing table or a bad index; read errors are
	 * swallowed and still return true.
	 */
	boolean loadLevel(int levelIndex, MapEngine game, boolean resetDyn) {
		clearState(game);
		if (dataTables[5] != null && levelIndex >= 0 && levelIndex < dataTables[5].length) {
			ByteArrayInputStream bais = new ByteArrayInputStream(packedData);
			DataInputStream dis = new DataInputStream(bais);
			try {
				try {
					dis.skip(dataTables[5][levelIndex]);
					game.messageText = dis.readUTF();
					game.actorInfo = (short[])readArray(dis, 0, 2);
					String[] names = (String[])readArray(dis, 0, 0);
					int[] states = (int[])readArray(dis, 0, 1);
					game.levelConfig = new byte[12];
					dis.read(game.levelConfig);
					game.tileMasks = (int[])readArray(dis, 5, 1);
					short count = dis.readShort();
					if (count > 0) {
						game.tileImageIds = (short[])readArray(dis, count << 1, 2);
					}
					for (int j = 0; j < 2; j++) {
						count = dis.readShort();
						game.spriteTables[j] = new byte[count];
						dis.read(game.spriteTables[j]);
					}
					count = dis.readShort();
					// Table 0 of dialogText and levelTileSets holds the names and states read
					// earlier; tables 1 to count follow in the stream.
					game.dialogText = new String[count + 1][];
					game.levelTileSets = new int[count + 1][];
					game.dialogText[0] = names;
					game.levelTileSets[0] = states;
					for (int j = 0; j < count; j++) {
						game.dialogText[j + 1] = (String[])readArray(dis, 0, 0);
						game.levelTileSets[j + 1] = (int[])readArray(dis, 0, 1);
					}
					// Width and height are signed bytes, so values above 127 read as negative.
					int w = dis.readByte();
					int h = dis.readByte();
					game.tileGrid = new int[h][];
					for (int j = 0; j < h; j++) {
						game.tileGrid[j] = (int[])readArray(dis, w, 1);
					}
					// Map extent from levelConfig bytes 6 to 9: with w 10, h 8, bytes 6 and 8 at
					// 16 and bytes 7 and 9 at 0, viewState[8] = 160 and viewState[9] = 128.
					game.viewState[8] = (short)(w * game.levelConfig[6] + h * game.levelConfig[9]);
					game.viewState[9] = (short)(h * game.levelConfig[8] + w * game.levelConfig[7]);
					game.viewState[10] = (short)w;
					game.viewState[11] = (short)h;
				} catch (Exception ex) {
				}
				dis.close();
				adjustImageRefs(game.actorInfo, (resetDyn) ? 3 : 1);
			} catch (Exception ex) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes data as a short count followed by the elements, the layout readArray reads with
	 * length 0; null writes a count of 0, which readArray turns back into null, and an unknown
	 * type writes nothing. writeShort keeps only the low 16 bits of the count.
	 */
	protected void writeArray(DataOutputStream dos, Object data, int type) throws Exception {
		if (data == null) {
			dos.writeShort(0);
			return;
		}
		switch (type) {
			case 0: {
				String[] arr = (String[])data;
				dos.writeShort(arr.length);
				for (int i = 0; i < arr.length; ++i) {
					dos.writeUTF(arr[i]);
				}
				break;
			}
			case 1: {
				int[] arr = (int[])data;
				dos.writeShort(arr.length);
				for (int i = 0; i < arr.length; ++i) {
					dos.writeInt(arr[i]);
				}
				break;
			}
			case 2: {
				short[] arr = (short[])data;
				dos.writeShort(arr.length);
				for (int i = 0; i < arr.length; ++i) {
					dos.writeShort(arr[i]);
				}
				break;
			}
			case 3: {
				byte[] arr = (byte[])data;
				dos.writeShort(arr.length);
				dos.write(arr);
				break;
			}
		}
	}
	/**
	 * Reads dataPath and starts the worker; every step is inside one try, so any read error ends
	 * construction quietly before the thread starts.
	 */
	public GameCanvas() {
            // topY and bottomY are recomputed further down, once screenHeight may have changed.
            font = Font.getFont(0, 0, 0);
            this.lineHeight = (byte)(this.font.getHeight() + 2);
            this.bottomY = (short)(this.lineHeight * 2);
            this.topY = (short)(screenHeight - this.bottomY);
		try {
			InputStream is = getClass().getResourceAsStream(dataPath);
			DataInputStream dis = new DataInputStream(is);
			// Header int: the top byte is the number of offset tables, bit 23 flags extended data,
			// and the low 23 bits are the blob size including these 4 bytes. Example: 0x06800400
			// means 6 tables, extended data, 1024 bytes.
			int tableCount = dis.readInt();
			boolean extendedData = (tableCount >> 23 & 1) != 0;
			this.dataTables = new int[tableCount >> 24][];
			int baseSize = tableCount & 8388607;
			this.packedData = new byte[baseSize];
			// The rest is stored from index 4, so offsets counted from the start of the blob index
			// packedData directly; the first 4 bytes stay zero and are skipped when parsing.
			dis.readFully(this.packedData, 4, baseSize - 4);
			dis.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(packedData);
			DataInputStream dis1 = new DataInputStream(bais);
			dis1.skip(4L);
			for (int i = 0; i < this.dataTables.length; i++) {
				this.dataTables[i] = (int[])readArray(dis1, 0, 1);
			}
			// One image slot and one zero reference count per entry of offset table 3.
			this.images = new Image[this.dataTables[3].length];
			this.imageRefCounts = new byte[this.images.length];
			for (int i = 0; i < this.imageRefCounts.length; i++) {
				this.imageRefCounts[i] = 0;
			}
			dis1.readUTF(); // skipped string
			this.labels = (String[])readArray(dis1, 0, 0);
			this.spriteOffsets = (int[])readArray(dis1, 0, 1);
			// The first short is the frame count; the table holds two ints per frame.
			this.spriteData = new int[dis1.readShort() << 1];
			this.spriteData = (int[])readArray(dis1, this.spriteData.length, 1);
			short length = dis1.readShort();
			this.spriteTable = new int[length][];
			for (int i = 0; i < length; i++) {
				this.spriteTable[i] = (int[])readArray(dis1, 0, 1);
			}
			byte totalAnimations = dis1.readByte();
			this.animIds = new int[totalAnimations];
			this.frames = new int[totalAnimations][][];
			for (int i = 0; i < totalAnimations; i++) {
				this.animIds[i] = dis1.readInt();
				short framesCount = dis1.readByte();
				this.frames[i] = new int[framesCount][];
				for (int j = 0; j < framesCount; j++) {
					this.frames[i][j] = (int[])readArray(dis1, 0, 1);
				}
			}
			// Extended data: volume, a screen size overriding the 128x128 default, and an optional
			// key map of mapSize pairs.
			if (extendedData) {
				soundVolume = dis1.readByte();
				screenWidth = dis1.readShort();
				screenHeight = dis1.readShort();

				byte mapSize = dis1.readByte();
				if (mapSize > 0) {
					keyMap = (byte[])readArray(dis1, mapSize << 1, 3);
				}
			}



			dis1.close();
			this.bottomY = (short)(this.lineHeight * 2);
			this.topY = (short)(screenHeight - this.bottomY - 20);
			// List 2 fills uiSprites and list 0 the intro page that paint draws in STATE_INIT.
			this.loadTileList(2, this.uiSprites, true);
			this.loadTileList(0, this.pageSprites, true);
			this.worker = new Thread(this);
			this.worker.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs a stripe transition from a side chosen by engine.randomInt(4). A positive speed thins
	 * the stripes from 9 pixels by speed until below 0, then removes them, revealing the screen; a
	 * negative speed thickens them from 1 by -speed until above 10 and leaves them, covering it.
	 * Speed 3 draws 9, 6, 3, 0; speed -3 draws 1, 4, 7, 10. speed must not be 0, as the second
	 * loop would never advance.
	 */
	void animateFade(int speed) {
		this.transitionDir = (byte)engine.randomInt(4);
		if (speed > 0) {
			this.fadeStep = 9;
			while (this.fadeStep >= 0) {
				engine.dirtyFlags = 127;
				this.repaintNow();
				this.sleepMs(10);
				this.fadeStep -= speed;
			}
			this.transitionDir = -1;
			engine.dirtyFlags = 127;
		} else {
			this.fadeStep = 1;
			while (this.fadeStep <= 10) {
				this.repaintNow();
				this.sleepMs(10);
				this.fadeStep -= speed;
			}
		}
	}

	/**
	 * Empties the actor lists and nulls the level data; actorInfo's image references are lowered
	 * without unloading, so images shared with the next level stay in memory through loadLevel's
	 * new count and sync.
	 */
	void clearState(MapEngine game) {
		game.activeActors.removeAllElements();
		game.pendingActors.removeAllElements();
		adjustImageRefs(game.actorInfo, 0);
		game.actorInfo = null;
		game.messageText = null;
		game.levelConfig = null;
		game.tileMasks = null;
		game.tileImageIds = null;
		game.dialogText = null;
		game.levelTileSets = null;
		game.tileGrid = null;
	}

	/**
	 * Adds blendFactor to each channel of the 0xRRGGBB colour, clamped to 0..255; rgb[0] holds
	 * blue, hence the reversed setColor arguments. 0x406080 gives 0x6888A8 with +40 and 0x000008
	 * with -120.
	 */
	void setTintColor(Graphics g, int blendColor, int blendFactor) {
		int[] rgb = new int[]{
			    0,
					0,
					0
		};
		for (int i = 0; i < 3; i++) {
			rgb[i] = (blendColor >> (i << 3)) & 255;
			rgb[i] += blendFactor;
			rgb[i] = Math.min(255, Math.max(0, rgb[i]));
		}
		g.setColor(rgb[2], rgb[1], rgb[0]);
	}

	/**
	 * Moves cursor one step for arrow keys. direction bits: 1 enables left/right, 2 up/down, 4
	 * wrap-around. The range is minBound to total - 1; without wrap the cursor stops at the ends.
	 * With total 4, minBound 1 and wrap, down from 3 gives 1 and up from 1 gives 3.
	 */
	static int navigateIndex(int cursor, int total, int keyCode, int direction, int minBound) {
		if (((keyCode == KEY_DOWN_ARROW && (direction & 2) != 0) || (keyCode
				  == KEY_RIGHT_ARROW && (direction & 1) != 0))) {
			if (cursor + 1 < total) {
				cursor += SCROLL_STEP;
			} else if ((direction & 4) != 0) {
				cursor = minBound;
			}
		}
		if (((keyCode == KEY_UP_ARROW && (direction & 2) != 0) || (keyCode == KEY_LEFT_ARROW
				  && (direction & 1) != 0))) {
			if (cursor > minBound) {
				cursor -= SCROLL_STEP;
			} else if ((direction & 4) != 0) {
				cursor = total - SCROLL_STEP;
			}
		}
		return cursor;
	}

	/**
	 * Menu background by mode. Mode 0 shows page frame cursor, switching to cursor + 4 every 4
	 * frames, so row 2 alternates frames 2 and 6. Mode 1 draws a 96x122 box centred on screen with
	 * a 24-pixel highlight bar whose top is rowY - 61, which puts row 0 at the box top; on a 128
	 * screen row 2 starts at y 51. The final sprite frame, 3 or 4, follows soundEnabled.
	 */
	protected void drawScreenBackground(Graphics g, String[] lines, int x, int y, int mode,
			  int tick, int offset) {
		switch (mode) {
			case 0:
				if (pageSprites.size() > 0) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// selected entry blinks between two frames
					drawVectorSprite(g, pageSprites, screenWidth / 2, screenHeight / 2,
							cursor + frameCounter / 4 % 2 * 4, -1);
				}
				break;
			case 1: {
				g.setColor(0x1C1C2C);
				int centerX = screenWidth / 2;
				int centerY = screenHeight / 2;
				g.fillRect(centerX - DIALOG_HALF_W, centerY - DIALOG_HALF_H, 96, 122);
				int rowHeight = 24;
				int rowY = centerY + rowHeight * cursor + offset;
				g.setColor(0x243448);
				g.fillRect(centerX - DIALOG_HALF_W, rowY - DIALOG_HALF_H, 96, rowHeight);
				drawVectorSprite(g, uiSprites, screenWidth / 2, screenHeight / 2, soundEnabled ? 3 : 4, -1);
				break;
			}
		}
	}
	// main
	public void run() {
		// Worker thread body: optional music from raw block 0, a 10-step intro countdown of 500 ms
		// each (a key press shortens it), the sound prompt, then the main loop until
		// exitRequested.
		byte[] soundByte = this.loadRawData(0);
		if (soundByte != null) { // if music data exists
			Sound music = new Sound(soundByte, 1);
			music.setGain(240);
			music.play(1);
		}
		this.frameCounter = 10;

		while (this.frameCounter > 0) {
			this.frameCounter--;

			if (this.frameCounter <= 0) {
				this.loadTileList(4, this.pageSprites, true);
				this.currentState = STATE_TEXT;

				// Only SOFTKEY1 (sound on) and SOFTKEY2 (sound off) leave the prompt.
				for (boolean textState = true; textState;) { // wait for the sound choice
					this.frameCounter--;
					int keyValue = this.getPendingKey();

					switch (keyValue) {
						case KEY_SOFTKEY2:
							this.soundEnabled = false; // disable sound
							textState = false;
							break;
						case KEY_SOFTKEY1:
							this.soundEnabled = true; // enable sound
							textState = false;
							break;
					}
					if (textState) {
						this.sleepMs(50);
						this.repaintNow();
					}
				}
				this.currentState = STATE_PLAY;
				this.loadTileList(1, this.pageSprites, true);
			}
			this.sleepMs(500); // wait 500 milliseconds
			this.repaintNow(); // redraw the screen
		}
		
		// help-text
		this.helpLines = this.wrapText(this.labels[3], screenWidth - 16);
		// From here on the help text is kept only as the wrapped lines.
		this.labels[3] = null;

		// The engine gets the level count, 0 when there is no level table.
		this.engine = new MapEngine(this, this.dataTables[5] == null ? 0 : this.dataTables[5].length);

		this.currentState = STATE_LOADING;
		this.repaintNow();

		this.engine.loadSaveIndex();

		try {
			long lastTime = System.currentTimeMillis();
			while (!this.exitRequested) {
				if (this.paused) {
					this.sleepMs(50);
				} else {
					switch (this.currentState) {
						// Title menu: each pass blocks in showMenu and then runs the chosen row;
						// the loop repeats while the state stays STATE_LOADING.
						case STATE_LOADING:
							this.engine.playSound(0, 1, false);
							this.handleCommand(this.showMenu(this.splitLines(this.labels[0]), 0, -1, -1, false));
							this.resetKeyState();
							break;
						case STATE_GAME:
							int key = this.getPendingKey();
							// updateFrame returning true ends the game and goes back to the title.
							if (engine.updateFrame(key)) {
								currentState = STATE_LOADING;
								this.loadTileList(1, pageSprites, true);
								break;
							}
							// The in-game menu opens only while engine.isPlaying() is false.
							if (key != 0 && !engine.isPlaying()) {
								switch (key) {
									case KEY_BACK:
									case KEY_SOFTKEY1:
										this.engine.playSound(-1, -1, false);
										this.handleCommand(this.showMenu(this.splitLines(labels[1]), 1, -1, -1, true));
										this.resetKeyState();
										break;
								}
							}
							break;
						case STATE_EXIT:
							this.loadTileList(9, this.pageSprites, true);
							this.frameCounter = 6;
							engine.playSound(11, 1, false);
							// The 6-step countdown, 500 ms per step, advances only once the exit
							// page list is loaded.
							while (this.frameCounter > 0) {
								if (this.pageSprites.size() >= 2) {
									this.frameCounter--;
								}
								this.sleepMs(500);
								this.repaintNow();
							}
							this.exitRequested = true;
							CatMID.quit();
							break;
					}
				}
				// Paces the loop to at least 50 ms per pass: a pass that took 20 ms sleeps 30
				// more. Thread.sleep is static, so this sleeps the worker itself.
				long now = System.currentTimeMillis();
				if (now - lastTime < 50L) {
					this.worker.sleep(50L - (now - lastTime));
				}
				lastTime = System.currentTimeMillis();
				this.frameCounter++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * serviceRepaints waits until paint has run, so the frame for the state just set is on screen
	 * before the caller sleeps or changes state again.
	 */
	void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Shows text, with optional choices and portrait, in a box and blocks until it closes; returns
	 * the outcome in the low byte and, with choices, the selected index shifted left 8. Flag bits:
	 * 1 lets SOFTKEY1/SOFTKEY3 close with 1, 2 lets MENU/SOFTKEY2 close with 2, 4 lets both close
	 * with 4 (bit 2 still wins for cancel keys), none of these lets both close with 4, 8 forces a
	 * full redraw afterwards. Bits 1 or 2 make the box slide in. timeout counts 50 ms passes and
	 * closes with 1 only with flag 4 or flags 0.
	 */
	int layoutText(String text, int flags, int timeout, String[] choices, int portrait[], boolean portraitLeft) {
		int timer = 0;
		this.menuWidth = screenWidth;
		this.portrait = portrait;
		int width = this.menuWidth;
		int maxMenuHeight = this.lineHeight * 2;
		if (this.portrait != null) {
			short[] bounds = new short[]{
				    0,
						0,
						0,
						0
			};
			collectBounds(0, 0, this.portrait[0], bounds, -1);
			// A portrait narrows the wrap width by its own width.
			width -= bounds[2] - bounds[0];
			this.portraitLeft = portraitLeft;
		}
		this.menuFlags = (byte)flags;
		this.menuLines = this.wrapText(text, width);
		this.menuHeight = (short)Math.max(this.menuLines.length * this.lineHeight, maxMenuHeight);
		if ((this.menuFlags & 7) != 0) {
			// The hint row adds one line plus 8 pixels.
			this.menuHeight += this.lineHeight + 8;
		}
		if (choices != null) {
			this.menuOptions = choices;
			this.menuHeight += choices.length * this.lineHeight;
		}
		// Without bits 1 and 2 the box is fixed at two lines and the overflow becomes scroll
		// range, raised to the next odd number: 5 lines of 14 pixels give (70 - 28) / 14 = 3, and
		// 6 lines give 4, raised to 5.
		if ((this.menuFlags & 3) == 0) {
			if (this.menuHeight > maxMenuHeight) {
				this.scrollMax = (this.menuHeight - maxMenuHeight) / this.lineHeight;
				this.menuHeight = (short)maxMenuHeight;
				if (this.scrollMax % 2 == 0) {
					this.scrollMax++;
				}
			} else {
				this.scrollMax = 0;
			}
		} else if (this.menuHeight > screenHeight - 24) {
			// Otherwise the box is capped at screenHeight - 24 and the cut rows become scroll
			// range, plus 2 with hint flags.
			this.scrollMax = (this.menuHeight - screenHeight + 24) / this.lineHeight;
			this.menuHeight = (short)(screenHeight - 24);
			if ((this.menuFlags & 7) != 0) {
				this.scrollMax += 2;
			}
		} else {
			this.scrollMax = 0;
		}
		int result = 0;
		this.cursor = 0;
		this.selectedOption = 0;
		int delta = 4;
		if ((this.menuFlags & 3) != 0) {
			// slide the box in from the bottom edge
			this.menuY = screenHeight;
			this.scrollTop = 0;
			// Slide steps grow by 4 each frame: on a 128 screen a 50-pixel box moves to 124, 116,
			// 104, 88, then stops at 74.
			int targetY = screenHeight - this.menuHeight - 4;
			while (this.menuY > targetY) {
				this.menuY = (short)(this.menuY - delta);
				if (this.menuY < targetY) {
					this.menuY = (short)targetY;
				}
				delta += 4;
				this.repaintNow();
				this.sleepMs(10);
			}
		} else {
			// A non-sliding box is placed by focusMode; -1 keeps the previous menuY.
			switch (this.focusMode) {
				case FOCUS_PREV:
					this.menuY = this.topY;
					this.scrollTop = 0;
					break;
				case FOCUS_NEXT:
					this.menuY = this.bottomY;
					this.scrollTop = 0;
					break;
			}
		}
		this.resetKeyState();
		while (result == 0) {
			int key = this.getPendingKey();
			if (key != 0) {
				if (choices != null) {
					this.selectedOption = (byte)navigateIndex(this.selectedOption, choices.length, key, 6, 0);
					// While scrolling is possible, moving the option also advances the view by one
					// line whenever more options remain from the selection on than scroll steps
					// remain.
					if (this.scrollMax > 0 && choices.length - this.selectedOption > this.scrollMax - this.cursor) {
						this.cursor += SCROLL_STEP;
					}
				} else if (this.menuLines.length > 0) {
					switch (key) {
						case KEY_MENU:
						case KEY_SOFTKEY2:
						case KEY_SOFTKEY1:
						case KEY_SOFTKEY3:
							// Without choices, each softkey press pages 2 lines. SOFTKEY1 and
							// SOFTKEY3 close it only once the cursor is past the last line; with choices, at once.
							this.cursor += 2;
							break;
					}
				}
				switch (key) {
					case KEY_MENU:
					case KEY_SOFTKEY2:
						// A scrollable box ignores the cancel keys until cursor reaches scrollMax.
						if (this.scrollMax > 0 && this.cursor < this.scrollMax) {
							break;
						}
						if ((this.menuFlags & 7) == 0) {
							result = 4;
						}
						if ((this.menuFlags & 2) == 2) {
							result = 2;
							break;
						}
						if ((this.menuFlags & 4) == 4) {
							result = 4;
						}
						break;
					case KEY_SOFTKEY3:
					case KEY_SOFTKEY1:
						// Without choices the confirm keys only close once paging has moved cursor
						// past the last text line.
						if (choices == null && this.menuLines.length > 0 && this.cursor < this.menuLines.length) {
							break;
						}
						if ((this.menuFlags & 7) == 0) {
							result = 4;
						}
						if ((this.menuFlags & 1) == 1) {
							result = 1;
						}
						if ((this.menuFlags & 4) == 4) {
							result = 4;
						}
						break;
				}
				this.resetKeyState();
			}
			this.repaintNow();
			this.sleepMs(50);
			timer++;
			this.frameCounter++;
			if (timeout > 0 && (timer > timeout && ((this.menuFlags & 4) == 4 || this.menuFlags == 0))) {
				result = 1;
			}
		}
		this.resetKeyState();
		this.portrait = null;
		if (this.menuOptions != null) {
			// The option index goes above the key outcome, as showChoice expects.
			result |= this.selectedOption << 8;
		}
		this.menuOptions = this.menuLines = null;
		if ((flags & 8) != 0) {
			engine.dirtyFlags = 127;
			this.repaintNow();
		}
		// Toggles placement for the next box: -1 becomes 0, 0 becomes 1, 1 becomes 0.
		this.focusMode++;
		this.focusMode %= 2;
		return result;
	}

	/**
	 * Flags 8 set no key bits, so either key closes the box once all lines are paged through, and
	 * the screen is redrawn afterwards.
	 */
	void showText(String text, int[] portrait, boolean portraitLeft) {
		this.layoutText(text, 8, 0, null, portrait, portraitLeft);
	}

	/**
	 * Greedy wrap by character, not by word: a line ends before the first character that would
	 * make it wider than maxWidth, and '\n' forces a break. Consecutive newlines keep empty rows,
	 * a trailing empty row is dropped and empty text gives no rows. With 6-pixel characters and
	 * maxWidth 20, "ABCDEFG" gives "ABC", "DEF", "G".
	 */
	String[] wrapText(String text, int maxWidth) {
		Vector fragments = new Vector();
		int textLength = text.length();
		String currentLine = "";
		for (int i = 0; i < textLength; ++i) {
			char currentChar = text.charAt(i);
			if (currentChar == 10) {
				// start a new line
				fragments.addElement(currentLine);
				currentLine = "";
			} else {
				String nextLine = currentLine + currentChar;
				if (font.stringWidth(nextLine) > maxWidth) {
					fragments.addElement(currentLine);
					currentLine = "" + currentChar;
				} else {
					currentLine = nextLine;
				}
			}
		}
		if (currentLine.length() > 0) {
			// add the remaining characters
			fragments.addElement(currentLine);
		}
		String[] result = new String[fragments.size()];
		for (int i = 0; i < fragments.size(); ++i) {
			result[i] = (String)fragments.elementAt(i);
		}
		fragments.removeAllElements();
		return result;
	}
	/**
	 * Scrolls str upward through a region in the lower half, over page sprite list mode, until the
	 * last line leaves the top or SOFTKEY2 is pressed, then releases the list. currentState is
	 * left at STATE_SCROLL, so the caller sets the next state.
	 */
	protected void scrollText(String str, int mode) {
		if (str == null || str == "") {                // message is empty
			return;
		}
		this.dialogRect = new short[4];             // scroll region
		this.dialogRect[0] = 8;                // left x-coordinate
		this.dialogRect[1] = (short)(screenHeight / 2);// top y-coordinate at vertical center
		this.dialogRect[2] = (short)(screenWidth - 16);// width
		this.dialogRect[3] = (short)(screenHeight / 2 - this.lineHeight);// height
		this.dialogLines = this.wrapText(str, this.dialogRect[2]);
		this.cursor = this.dialogRect[3] + this.dialogRect[1];                        // initial scroll position (bottom of scroll region)
		this.frameCounter = 0;
		this.loadTileList(mode, this.pageSprites, true);
		this.currentState = STATE_SCROLL;                                                        // set screen scroll state
		this.resetKeyState();

		for (boolean active = true; active;) { // scroll loop
			this.frameCounter++;
			// Text moves lineHeight / 3 pixels every fifth pass (about 250 ms); with lineHeight 14
			// that is 4 pixels.
			if (this.frameCounter > 4) {
				this.frameCounter = 0;
				this.cursor -= this.lineHeight / 3;// move up 1/3 of a line
				if (this.cursor <= this.dialogRect[1] - this.dialogLines.length
						  * this.lineHeight) {
					active = false;// exit loop when all text has moved out of scroll region top
				}
			}
			// key handling
			int key = this.getPendingKey();
			if (key != 0) {
				switch (key) {
					case KEY_SOFTKEY2:
						active = false;                                                                                                         // stop scrolling
						break;
					case KEY_DOWN_ARROW:
					case '8':
						// Keys are not consumed, so holding Down or '8' moves the text on every
						// pass until release.
						this.frameCounter = 4;// accelerate scrolling
						break;
				}
			}

			if (active) {// refresh screen while scrolling is active
				this.repaintNow();
				this.sleepMs(50);
			}
		}
		this.repaintNow();
		this.releaseImages(this.pageSprites); // release loaded sprites/images after scrolling
		this.dialogLines = null;
		this.dialogRect = null;
		this.cursor = 0;
	}

	/**
	 * Shows part part of uiSprites entry 10 in STATE_TRANSITION for up to 50 passes (about 2.5 s)
	 * or until SOFTKEY2, SOFTKEY3 or '5', which set cursor to -1; the previous state is then
	 * restored.
	 */
	protected void showUiFrame(int part) {
		this.cursor = part;
		byte previousState = this.currentState;
		this.currentState = STATE_TRANSITION;
		this.repaintNow();
		this.resetKeyState();
		this.frameCounter = 0;
		boolean running = true;
		while (running) {
			this.frameCounter++;
			// close by itself after 50 frames
			if (this.frameCounter > 50) {
				running = false;
			}
			int key = this.getPendingKey();
			if (key != 0) {
				switch (key) {
					case KEY_SOFTKEY2:
					case KEY_SOFTKEY3:
					case '5':
						this.cursor = -1;
						running = false;
						break;
				}
				this.resetKeyState();
			}
			if (running) {
				this.repaintNow();
				this.sleepMs(50);
			}
		}
		this.repaintNow();
		this.currentState = previousState;
	}

	/**
	 * Style bit 1 draws a raised box (fill in color, lighter top and left edges, darker bottom and
	 * right), and bit 2 adds a darker outline one pixel outside it; without bit 1 the box is
	 * sunken, with a fixed dark fill and the shading reversed. Edge shades come from setTintColor
	 * at +40, -60 and -120.
	 */
	void drawBevelBox(int x, int y, int boxWidth, int boxHeight, Graphics g, int style, int color) {
		if ((style & 1) != 0) {
			if ((style & 2) != 0) {
				setTintColor(g, color, -120);
				g.drawRect(x - 1, y - 1, boxWidth + 1, boxHeight + 1);
			}
			g.setColor(color);
			g.fillRect(x, y, boxWidth, boxHeight);
			setTintColor(g, color, 40);
			g.fillRect(x, y + 1, 1, boxHeight - 2);
			g.fillRect(x + 1, y, boxWidth - 2, 1);
			setTintColor(g, color, -60);
			g.fillRect(x + 1, y + boxHeight - 1, boxWidth - 2, 1);
			g.fillRect(x + boxWidth - 1, y + 1, 1, boxHeight - 2);
		} else {
			g.setColor(0x002F2F);
			g.fillRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);
			setTintColor(g, color, -60);
			g.fillRect(x, y + 1, 1, boxHeight - 2);
			g.fillRect(x + 1, y, boxWidth - 2, 1);
			setTintColor(g, color, 40);
			g.fillRect(x + 1, y + boxHeight - 1, boxWidth - 2, 1);
			g.fillRect(x + boxWidth - 1, y + 1, 1, boxHeight - 2);
		}
	}

	/**
	 * Raised outlined label whose bottom edge is at y; the box is the text width plus 8 by
	 * lineHeight plus 4, and alignRight makes x its right edge: a 30-pixel text at x 120 gives a
	 * 38-wide box from x 82.
	 */
	void drawLabel(int x, int y, Graphics g, String text, boolean alignRight, int color) {
		int boxWidth = font.stringWidth(text) + 8;
		int boxHeight = lineHeight + 4;
		if (alignRight) {
			x -= boxWidth;
		}
		int top = y - boxHeight;
		drawBevelBox(x, top, boxWidth, boxHeight, g, 3, color);
		drawShadowString(text, x + 4, top + 3, g, 0x3F3F3F, 0xFFFFFF);
	}

	/**
	 * Whole label for a negative line, one row of it otherwise, and null for an index outside
	 * labels.
	 */
	String getLabel(int index, int line) {
		if (index >= 0 && index < labels.length) {
			if (line < 0) {
				return labels[index];
			}
			return getLine(labels[index], line);
		}
		return null;
	}

	/**
	 * Fills target with record set index from dataTables[1] in the layout readPackedField expects:
	 * field names, field descriptors, then a String[] and an int[] per record, so 3 records give 8
	 * elements and record 2's ints sit at index 7. Always returns true; a read error leaves
	 * whatever was added so far.
	 */
	boolean loadRecordData(int index, Vector target) {
		target.removeAllElements();
		ByteArrayInputStream bais = new ByteArrayInputStream(packedData);
		DataInputStream dis = new DataInputStream(bais);
		try {
			try {
				dis.skip(dataTables[1][index]);
				short fieldCount = dis.readShort();
				short recordCount = dis.readShort();
				String[] fieldNames = (String[])readArray(dis, fieldCount, 0);
				int[] fieldDescs = (int[])readArray(dis, fieldCount, 1);
				target.addElement(fieldNames);
				target.addElement(fieldDescs);
				short stringCount = dis.readShort();
				short intCount = dis.readShort();
				// each record: a string row followed by an int row
				for (int i = 0; i < recordCount; i++) {
					String[] strings = new String[stringCount];
					for (int j = 0; j < stringCount; j++) {
						strings[j] = dis.readUTF();
					}
					target.addElement(strings);
					int[] values = new int[intCount];
					for (int j = 0; j < intCount; j++) {
						values[j] = dis.readInt();
					}
					target.addElement(values);
				}
			} catch (Exception ex) {
			}
			dis.close();
		} catch (Exception ex) {
		}
		return true;
	}
}
