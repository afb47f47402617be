/**
 * The keypad text editor of the browser canvas. Digit keys type letters by multi-tap: pressing the
 * same key again within a second replaces the letter just typed (InputElement.insertChar) with the
 * next one on that key; another key, LEFT/RIGHT or the pause commits it (overwriteChar, which moves
 * the cursor on). Modes: 0 text, 2 numeric, 3 password; '#' or Shift cycles the case (abc, ABC,
 * 123), and the delete key removes the character before the cursor.
 */
final class TextInputHandler {
    private static final String[] KEYS = {
        " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    private static final long TAP_MS = 1000L;

    private final BrowserCanvas canvas;
    private final InputElement input;
    private final int lowerMode;
    private int caseMode;
    private int pendingKey;
    private int tapIndex;
    private char pendingChar;
    private long commitAt;

    TextInputHandler(BrowserCanvas canvas, InputElement input, int mode) {
        this.canvas = canvas;
        this.input = input;
        // Numeric fields stay in 123; passwords report 3 where text reports abc (0).
        this.lowerMode = (mode == 3) ? 3 : 0;
        this.caseMode = (mode == 2) ? 2 : lowerMode;
    }

    /** The case shown on screen: 0 abc, 1 ABC, 2 123, 3 password (shown as abc). */
    final int getCaseMode() {
        return caseMode;
    }

    final void cycleCase() {
        commit();
        caseMode = (caseMode == lowerMode) ? 1 : (caseMode == 1) ? 2 : lowerMode;
    }

    /** A key went down: digits type at once, other keys wait for onKeyPressed. */
    final void onDigitKey(int key) {
        if (key < '0' || key > '9') return;
        if (caseMode == 2) {
            commit();
            input.insertChar((char) key);
            input.overwriteChar((char) key);
            return;
        }
        String letters = KEYS[key - '0'];
        if (key == pendingKey && System.currentTimeMillis() < commitAt) {
            tapIndex = (tapIndex + 1) % letters.length();
        } else {
            commit();
            pendingKey = key;
            tapIndex = 0;
        }
        pendingChar = letters.charAt(tapIndex);
        if (caseMode == 1) pendingChar = Character.toUpperCase(pendingChar);
        input.insertChar(pendingChar);
        commitAt = System.currentTimeMillis() + TAP_MS;
    }

    /** A key was released; true when the editor used it, false to leave it to the page. */
    final boolean onKeyPressed(int key) {
        if (key >= '0' && key <= '9') return true;
        if (key == '#') {
            cycleCase();
            return true;
        }
        if (key == 8 || canvas.isKeyMapped("platform.key.delete", key)) {
            commit();
            input.deleteChar();
            return true;
        }
        commit();
        int action = WebUtil.mapKeyCode(canvas, key);
        if (action == 3) input.moveCursorLeft();
        else if (action == 4) input.moveCursorRight();
        else return false;
        return true;
    }

    /** Commits a letter whose tap time is over; returns the delay to the next commit, 0 for none. */
    final long tick() {
        if (pendingKey == 0) return 0L;
        long left = commitAt - System.currentTimeMillis();
        if (left > 0L) return left;
        commit();
        return 0L;
    }

    private void commit() {
        if (pendingKey == 0) return;
        pendingKey = 0;
        input.overwriteChar(pendingChar);
    }
}
