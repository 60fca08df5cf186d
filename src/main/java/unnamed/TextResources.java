/*
 * Holds every user interface string as a static field and fills them all from one resource file.
 * loadTexts reads the file line by line into single labels, fixed-size string arrays and a set of
 * menus whose option lines may carry an 'N::' count prefix. It passes option, tip and credit text
 * through wrapText, which splits text at '//' markers or wraps it to 118 pixels in the small font.
 * loadTexts must run before any field is read, and wrapText needs the TextRenderer font whenever
 * no '//' is present.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextResources {

    public static String titleText;
    public static String startLabel;
    public static String optionsLabel;
    public static String helpLabel;
    public static String creditsLabel;
    public static String exitLabel;
    public static String pauseLabel;
    public static String resumeLabel;
    public static String scoreLabel;
    public static String levelLabel;
    public static String livesLabel;
    public static String timeLabel;
    public static String winText;
    public static String loseText;
    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;
    public static String backLabel;
    public static String connectText;
    public static String waitText;
    public static String errorText;
    public static String hostText;
    public static String clientText;
    public static String emptyLabel;
    public static String popupTitle;
    public static String connectInfoText;
    public static String searchTitle;
    public static String searchingText;
    public static String scanningText;
    /**
     * Parsed from the last line of the file through wrapText, with no count prefix.
     */
    public static String[] connectOptions;
    public static String[] hintLines;
    public static String[] helpLines;
    public static String[] promptLines;
    public static String[] menuTitles;
    public static String[] buttonLabels;
    public static String[] statusLabels;
    public static String[] messageLines;
    public static String[] levelNames;
    public static String[] tileNames;
    public static String[] scoreLabels;
    public static String[] menuLabels;
    /**
     * One wrapped option list per menu, indexed like menuLabels.
     */
    public static String[][] menuOptions;
    /**
     * The N from an 'N::' prefix on each option line, or 1 when there is none. It is kept apart
     * from the length of the wrapped option array.
     */
    public static int[] menuOptionCounts;
    public static String[] subMenuLabels;
    public static String[][] subMenuOptions;
    public static int[] subMenuOptionCounts;
    public static String[] tipLines;
    /**
     * Count prefix of the tip line; creditCount holds the same for the credit line.
     */
    public static int tipCount;
    public static String[] creditLines;
    public static int creditCount;
    public static int menuCount;
    public static int subMenuCount;
    public static char separatorChar;
    public static String space;
    public static String openBracket;
    public static String closeBracket;

    static {
        // These counts size the menu arrays in loadTexts, which fills the fixed indexes 0 to 2 and
        // 0 to 3. A changed count therefore needs a matching block there.
        menuCount = 3;
        subMenuCount = 4;
        separatorChar = '_';
        space = " ";
        openBracket = "[";
        closeBracket = "]";
    }

    public TextResources() {
    }

    /**
     * Reads 112 lines in a fixed order; inserting, removing or moving a line in the file shifts
     * every field after it.
     */
    public static final void loadTexts() {
        // Line indexes run from 0 to 111: 29 single labels, 66 lines across the ten arrays, two
        // lines per menu and submenu, then the tip, credit and connect lines.
        String[] rawLines = GameCanvas.readLines("/text/userinterface.dat", 112);
        int i = 0;

        titleText = rawLines[i++];

        emptyLabel = rawLines[i++];

        popupTitle = rawLines[i++];
        startLabel = rawLines[i++];
        optionsLabel = rawLines[i++];
        helpLabel = rawLines[i++];
        creditsLabel = rawLines[i++];
        exitLabel = rawLines[i++];
        pauseLabel = rawLines[i++];
        resumeLabel = rawLines[i++];
        scoreLabel = rawLines[i++];
        levelLabel = rawLines[i++];
        livesLabel = rawLines[i++];
        timeLabel = rawLines[i++];
        winText = rawLines[i++];
        loseText = rawLines[i++];

        connectInfoText = rawLines[i++];
        searchTitle = rawLines[i++];
        yesLabel = rawLines[i++];
        noLabel = rawLines[i++];
        okLabel = rawLines[i++];
        backLabel = rawLines[i++];

        connectText = rawLines[i++];

        searchingText = rawLines[i++];
        scanningText = rawLines[i++];
        waitText = rawLines[i++];
        errorText = rawLines[i++];
        hostText = rawLines[i++];
        clientText = rawLines[i++];
        // Each array is filled from consecutive lines, so its length here is also the number of
        // lines it consumes.
        hintLines = new String[3];
        for (int k = 0; k < hintLines.length; k++) {
            hintLines[k] = rawLines[i++];
        }

        helpLines = new String[8];
        for (int k = 0; k < helpLines.length; k++) {
            helpLines[k] = rawLines[i++];
        }

        promptLines = new String[2];
        for (int k = 0; k < promptLines.length; k++) {
            promptLines[k] = rawLines[i++];
        }

        menuTitles = new String[3];
        for (int k = 0; k < menuTitles.length; k++) {
            menuTitles[k] = rawLines[i++];
        }

        buttonLabels = new String[3];
        for (int k = 0; k < buttonLabels.length; k++) {
            buttonLabels[k] = rawLines[i++];
        }

        statusLabels = new String[3];
        for (int k = 0; k < statusLabels.length; k++) {
            statusLabels[k] = rawLines[i++];
        }

        messageLines = new String[5];
        for (int k = 0; k < messageLines.length; k++) {
            messageLines[k] = rawLines[i++];
        }

        levelNames = new String[9];
        for (int k = 0; k < levelNames.length; k++) {
            levelNames[k] = rawLines[i++];
        }

        tileNames = new String[16];
        for (int k = 0; k < tileNames.length; k++) {
            tileNames[k] = rawLines[i++];
        }

        scoreLabels = new String[14];
        for (int k = 0; k < scoreLabels.length; k++) {
            scoreLabels[k] = rawLines[i++];
        }

        menuLabels = new String[menuCount];
        menuOptions = new String[menuCount][];
        menuOptionCounts = new int[menuCount];

        // Option lines read as 'count::text'. A line without '::' counts as 1 option and is used
        // whole.
        String optionDelimiter = "::";

        menuLabels[0] = rawLines[i++];

        int separatorPos = rawLines[i].indexOf(optionDelimiter);
        int optionCount = 1;
        String optionString;
        if (separatorPos > -1) {
            // The prefix must be a plain integer, or parseInt throws NumberFormatException. For
            // example, '3::Easy//Normal//Hard' yields count 3 and text 'Easy//Normal//Hard'.
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        // wrapText then splits that example text into three options, while menuOptionCounts keeps
        // the parsed 3 separately from the array length.
        menuOptions[0] = wrapText(optionString);
        menuOptionCounts[0] = optionCount;

        menuLabels[1] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        menuOptions[1] = wrapText(optionString);
        menuOptionCounts[1] = optionCount;

        menuLabels[2] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        menuOptions[2] = wrapText(optionString);
        menuOptionCounts[2] = optionCount;

        subMenuLabels = new String[subMenuCount];
        subMenuOptions = new String[subMenuCount][];
        subMenuOptionCounts = new int[subMenuCount];

        // The four submenus use the same pair of lines as the menus: a label line, then an option
        // line.
        subMenuLabels[0] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        subMenuOptions[0] = wrapText(optionString);
        subMenuOptionCounts[0] = optionCount;

        subMenuLabels[1] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        subMenuOptions[1] = wrapText(optionString);
        subMenuOptionCounts[1] = optionCount;

        subMenuLabels[2] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        subMenuOptions[2] = wrapText(optionString);
        subMenuOptionCounts[2] = optionCount;

        subMenuLabels[3] = rawLines[i++];

        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        subMenuOptions[3] = wrapText(optionString);
        subMenuOptionCounts[3] = optionCount;

        // The tip line has no label line before it, only the optional count prefix.
        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            optionString = rawLines[i++].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i++];
        }

        tipLines = wrapText(optionString);
        tipCount = optionCount;
        separatorPos = rawLines[i].indexOf(optionDelimiter);
        optionCount = 1;
        if (separatorPos > -1) {
            optionCount = Integer.parseInt(rawLines[i].substring(0, separatorPos));
            // Unlike the other option lines, i is not advanced here; the ++i below moves past the
            // credit line to index 111, the last line read.
            optionString = rawLines[i].substring(separatorPos + optionDelimiter.length());
        } else {
            optionString = rawLines[i];
        }

        creditLines = wrapText(optionString);
        creditCount = optionCount;
        // The connect line is passed whole to wrapText, so any '::' in it is kept as text.
        connectOptions = wrapText(rawLines[++i]);
        System.out.println(tipLines.length);
    }

    // Splits the text at "//" markers; otherwise wraps it into lines of at most
    // 118 pixels, also breaking at '|'
    private static String[] wrapText(String input) {
        // Explicit '//' markers take priority: when any is present, no pixel measuring happens and
        // segments are kept exactly as written.
        String separator = "//";

        int resultCount = 0;
        String[] wrappedLines = null;

        int splitIndex = 0;
        int sep = input.indexOf(separator);

        if (sep > -1) {
            int lineCount = 0;
            String remaining = input;
            // The first pass counts markers, and the line count is one more than that. So
            // 'A//B//C' gives 3 lines, and 'A//' gives 'A' and an empty string.
            do {
                remaining = remaining.substring(sep + separator.length());
                lineCount++;
            } while ((sep = remaining.indexOf(separator)) >= 0);
            lineCount++;
            wrappedLines = new String[lineCount];
            String segment = input;
            // The second pass cuts each segment before its marker and drops the marker; the tail
            // after the last marker becomes the final line.
            for (int m = 0; m < lineCount - 1; m++) {
                splitIndex = segment.indexOf(separator);
                wrappedLines[m] = segment.substring(0, splitIndex);
                segment = segment.substring(splitIndex + separator.length());
            }
            wrappedLines[lineCount - 1] = segment;
            resultCount = wrappedLines.length;
        } else {
            Font font = TextRenderer.getInstance().fontSmall;
            int totalWidth = font.stringWidth(input);
            // Rounds up to whole 118-pixel lines: a 250-pixel string gives 2 with remainder 14, so
            // 3. This estimate only chooses the path; the loop decides the actual line count.
            int computedLines = totalWidth / 118;
            String remainingText = input;
            if (totalWidth % 118 > 0) {
                computedLines++;
            }
            // Text that fits on one line is returned unchanged, even if it contains '|'. An empty
            // string measures 0 and ends as an empty array in the loop below.
            if (computedLines == 1) {
                wrappedLines = new String[computedLines];
                wrappedLines[0] = remainingText;
                resultCount = computedLines;
            } else {
                // Scratch space for up to 100 lines; only the filled entries are copied out at the
                // end.
                wrappedLines = new String[100];
                int lineIndex = 0;
                while (true) {
                    int len = 0;
                    boolean flag = false;
                    int textLength = remainingText.length();
                    for (int idx = 0; idx < textLength; idx++) {
                        // Width is summed character by character from the start of the remaining
                        // text, starting again from zero for each new line.
                        len += font.charWidth(remainingText.charAt(idx));
                        if (remainingText.charAt(idx) == '|') {
                            // A '|' at index 0 or 1 is replaced by a space and scanning goes on.
                            // At index 2 or later it ends the line before it and is removed.
                            if (idx < 2) {
                                remainingText = remainingText.substring(0, idx) + ' ' + remainingText.substring(idx + 1);
                            } else {
                                wrappedLines[lineIndex] = remainingText.substring(0, idx);
                                remainingText = remainingText.substring(idx + 1);
                                flag = true;
                                break;
                            }
                        } else if (len > 118) {
                            int lbIndex = idx;
                            // If the character two back is a space, breaking at idx - 1 keeps that
                            // space on this line and starts the next line with the character at
                            // idx - 1.
                            if (remainingText.charAt(idx - 2) == ' ') {
                                lbIndex = idx - 1;
                            } else if (remainingText.charAt(idx) != ' '
                                    && remainingText.length() > idx + 2
                                    && (remainingText.charAt(idx + 1) == ' '
                                    || remainingText.charAt(idx + 1) == '.'
                                    || remainingText.charAt(idx + 1) == ',')) {
                                // When the word ends right after idx with a space, '.' or ',', the
                                // break moves to idx + 2. That word and the following mark then
                                // stay on this line, even though it is wider than 118.
                                lbIndex = idx + 2;
                            }
                            // When fewer than three characters would remain, the break moves to
                            // length - 1, and only the final character is left for the next pass.
                            if (remainingText.length() - lbIndex < 3) {
                                lbIndex = remainingText.length() - 1;
                            }
                            String lineBuffer = remainingText.substring(0, lbIndex);
                            if (remainingText.charAt(lbIndex - 1) != ' '
                                    && remainingText.charAt(lbIndex) != ' '
                                    && remainingText.length() > lbIndex + 1
                                    && remainingText.charAt(lbIndex + 1) != '.'
                                    && remainingText.charAt(lbIndex + 1) != ','
                                    && lineBuffer.lastIndexOf(' ') > 0) {
                                // Falls back to the last space after the first character when the
                                // break would split a word; a word with none is split. The break
                                // char stays at the start of the next line.
                                lbIndex = lineBuffer.lastIndexOf(' ');
                                lineBuffer = remainingText.substring(0, lbIndex);
                            }
                            wrappedLines[lineIndex] = lineBuffer;
                            remainingText = remainingText.substring(lbIndex);
                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        // Reaching here without a break means the rest fits. Leftovers that are
                        // only whitespace are dropped, and a lone '.' is appended to the previous
                        // line instead of forming its own.
                        if (!remainingText.trim().equals("")) {
                            String trimmedText;
                            if ((trimmedText = remainingText.trim()).equals(".")) {
                                wrappedLines[lineIndex - 1] += trimmedText;
                            } else {
                                wrappedLines[lineIndex++] = remainingText;
                            }
                        }
                        resultCount = lineIndex;
                        break;
                    }
                    lineIndex++;
                }
            }

        }

        // Copies the filled entries into an array of exactly resultCount lines.
        String[] result = new String[resultCount];
        for (int copyIdx = 0; copyIdx < resultCount; copyIdx++) {
            result[copyIdx] = wrappedLines[copyIdx];
        }

        return result;
    }
}
