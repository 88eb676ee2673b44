/*
 * Runs a static, table-driven menu system for the game. buildMenus fills per-menu title and kind
 * tables and per-item label, type, flag and target tables, then packs each menu's item indices
 * into one shared array ordered by menu. Each frame, handleKeyPress turns the pending key code
 * into a target menu, cursor and scroll, and updateMenu moves the current values to those targets.
 * When a menu change completes, or the target is -3, updateMenu runs executeAction for the
 * selected item. A history of up to seven menu, cursor and scroll triples supports going back,
 * refreshFlags rebuilds lists that depend on game progress, and drawMenu with drawItem paints
 * whatever the current values select.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static menu system: menu and item tables, the packed per-menu item lists,
 * navigation history, key handling and drawing of the menus and dialogs.
 */
public class MenuController {

    /**
     * Height of plain rows and of each title line, read from GameCanvas once when the class loads.
     */
    public static final int lineHeight = GameCanvas.lineHeight();
    /** height of value and level rows */
    public static final int valueRowHeight = GameCanvas.lineHeight();
    /**
     * Vertical center used by default to place a menu's rows and panel; drawMenu centers the
     * menu's total height on it.
     */
    public static int menuCenterY;
    /**
     * Vertical center for results menus (kind 4) and type 2 notice dialogs.
     */
    public static int lowerMenuY;
    /**
     * Width of the panel that drawMenu draws behind most menus; rectW starts from it on every
     * draw.
     */
    public static int panelWidth;
    /**
     * Toggle rows put the label half this width left of center and the on/off text half this width
     * right of center.
     */
    public static int toggleWidth;
    /**
     * Value rows split label and number by half this width; the level check icon and the side
     * arrows also use it.
     */
    public static int numberWidth;
    /**
     * Width used to wrap menu titles and to size type 0 dialogs.
     */
    public static int headerWidth;
    /**
     * Height of type 0 dialogs.
     */
    public static int headerHeight;
    /**
     * Width of type 1 and type 3 dialogs.
     */
    public static int popupWidth;
    /**
     * Height of type 1 and type 3 dialogs.
     */
    public static int popupHeight;
    /**
     * Width of type 2 notice dialogs.
     */
    public static int noticeWidth;
    /**
     * Height of type 2 notice dialogs.
     */
    public static int noticeHeight;
    /** title text id of each menu */
    public static final short[] heads = new short[15];
    /** kind of each menu */
    public static final byte[] menuKinds = new byte[15];
    /** start offset of each menu's items in {@link #listItems} */
    public static final byte[] listStarts = new byte[15];
    /**
     * Text id of each item; -1 makes drawItem draw nothing for that row.
     */
    public static final short[] itemLabels = new short[81];
    /**
     * Row type of each item: 0 and 5 are labels (5 asks for confirmation first), 1 a toggle, 2
     * paged dialog text, 3 a label with a number, 4 a level entry.
     */
    public static final byte[] itemTypes = new byte[81];
    /**
     * Flag bits per item: bit 1 makes the cursor skip the row, bit 2 shows a toggle as on, bit 4
     * sets GameCanvas.cursorMode while the row is drawn.
     */
    public static final byte[] itemFlags = new byte[81];
    /** target menu of each item; result items keep their values here */
    public static final byte[] itemTargets = new byte[81];
    /**
     * All menus' item lists are packed back to back in menu order 0..14. Menu m starts at
     * listStarts[m] and ends at the next menu's offset, or at listSize for menu 14. All menus
     * together may use at most 100 entries.
     */
    public static final byte[] listItems = new byte[100];

    /**
     * Number of used entries in listItems; it is also where menu 14's run ends.
     */
    private static int listSize = 0;
    /**
     * History stack of menus; entries 0 to historyDepth-1 are valid, and pushHistory writes at
     * most seven.
     */
    public static final byte[] historyMenus = new byte[8];
    /**
     * Cursor position saved with each history entry, restored by popHistory.
     */
    public static final byte[] historyCursors = new byte[8];
    /**
     * Scroll offset saved with each history entry, restored by popHistory.
     */
    public static final byte[] historyScrolls = new byte[8];
    /**
     * Number of valid history entries; 0 means going back cannot pop anything.
     */
    public static int historyDepth = 0;
    /**
     * Menu that is drawn and receives keys; updateMenu copies targetMenu into it when a transition
     * ends.
     */
    public static int currentMenu = 0;
    /**
     * Position of the selected row within the current menu's list, not an item index.
     */
    public static int currentCursor = 0;
    /**
     * Statics initialize in textual order, so targetMenu starts as 0.
     */
    public static int targetMenu = currentMenu;
    /**
     * Statics initialize in textual order, so this also starts as 0.
     */
    public static int targetCursor = currentCursor;
    /**
     * 1 accepts keys and lets cursor moves through; updateMenu sets 2 while a menu change is in
     * progress and back to 1 when it ends.
     */
    public static int inputState = 1;
    /**
     * 0 idle, 1 finishing the entry into a menu, 2 leaving the current menu; updateMenu advances
     * it.
     */
    public static int transitionState = 0;
    /** game state restored when the menus are left */
    public static int returnState = 0;
    /**
     * Frames since the last selectItem or transition step; updatePoints waits for it to reach 10
     * before showing results.
     */
    public static int frameCounter = 0;
    /**
     * First list position drawn for the current menu.
     */
    public static int currentScroll = 0;
    /**
     * Scroll offset to apply when the cursor or menu change takes effect.
     */
    public static int targetScroll = 0;
    /**
     * Text id of the open dialog.
     */
    public static int dialogId = -1;
    /**
     * Copied from headerWidth when the class loads; openListPage sets it for each dialog type.
     */
    public static int dialogWidth = headerWidth;
    /**
     * Also used as the row height of type 2 items and, for kind 3 menus, as part of the menu
     * height.
     */
    public static int dialogHeight = headerHeight;
    /**
     * Zero-based page shown in the open dialog, kept between 0 and totalPages-1.
     */
    public static int page = 0;
    /**
     * Page count that GameCanvas.pageCount returns for the dialog text at the current dialog size.
     */
    public static int totalPages = 0;
    /**
     * Dialog size and placement choice, 0 to 3; type 1 is drawn as a full-screen popup.
     */
    public static int dialogType = 0;
    /**
     * Alignment bits of the open dialog: 4 moves the text left and 8 moves it right by half the
     * dialog width.
     */
    public static int dialogFlags = 1;
    /**
     * Text id of a dialog to open once the last page of the current one is confirmed in game, or
     * -1.
     */
    public static int pendingDialog = -1;
    /**
     * On results menus the first select press only sets this; updatePoints also sets it when it
     * computes the bonus.
     */
    public static boolean resultsShown = false;
    /**
     * Holds what Board.scoreFor returned after the score changed; while true, updatePoints blinks
     * item 76.
     */
    public static boolean recordBlink = false;
    /** dialog shown after the results, or -1 */
    public static int pendingNotice = -1;
    /**
     * Start of the eight bank entries shown in menu 11; the step functions keep it at 0, 8 or 16.
     */
    public static int bankOffset = 0;
    /**
     * Row count passed to showPage.
     */
    public static int windowEnd = 16;
    /** first level shown in the level list */
    public static int levelBase = 0;
    /**
     * Number of levels the level list offers, taken from Board.rank in showPage.
     */
    public static int levelCount = 1;
    /**
     * Item whose action the confirmation menu (13) runs when accepted.
     */
    public static int focusItem = 0;
    /**
     * Top of the panel rectangle that drawMenu computes on each draw.
     */
    public static int rectY;
    /**
     * Left edge of the panel rectangle that drawMenu computes on each draw.
     */
    public static int rectX;
    /** measured popup width */
    public static int rectW;
    /** measured popup height */
    public static int rectH;
    /**
     * Set when a back or leave path runs; updateMenu skips the item action during the transition
     * when it is true, and exits the menus when history is empty.
     */
    public static boolean leaving = false;
    /**
     * When false, the cursor scans stop at the list ends instead of wrapping round.
     */
    public static boolean wrapAround = true;
    /**
     * Read by buildMenus only, to send items 5 and 6 to menu 2 when true or to the exit target -3
     * when false.
     */
    public static boolean optionsEnabled = false;
    public static int baseLineHeight = lineHeight;
    /**
     * Bonus earned in the finished round, added to basePoints to get the new score.
     */
    private static int bonusPoints = 0;
    /**
     * Board.score when buildResults ran, so that repeated calls to updatePoints do not add the
     * bonus twice.
     */
    private static int basePoints = 0;

    /**
     * Hand the processor over to another runnable thread.
     */
    public static void yieldCpu() {
        Thread.yield();
    }

    /**
     * Drops every list entry and zeroes the per-menu list offsets.
     */
    private static final void clearLists() {
        // With listSize 0 every menu's run is empty, whatever the offsets held.
        listSize = 0;
        for (int i = 0; i < 15; i++) {
            listStarts[i] = 0;
        }
    }

    /**
     * Sets a menu's title text id and kind; its list starts where the next
     * menu's list starts.
     */
    private static final void addItemEntry(int index, int textId, int kind) {
        // Title and kind are all a menu needs besides its list; a title of -1 hides the title
        // line.
        heads[index] = (short) textId;
        menuKinds[index] = (byte) kind;
        // Taking the next menu's start gives this menu an empty run without breaking the packing;
        // in buildMenus every call comes before the first insert, so all starts are 0 there.
        listStarts[index] = index >= 14 ? (byte) listSize : listStarts[index + 1];
    }

    /**
     * Shortcut for {@link #addItemFull(int,int,int,int,int)} with flags=0.
     */
    private static final void addItemWithFlags(int index, int labelId, int type, int target) {
        addItemFull(index, labelId, type, target, 0);
    }

    /**
     * Defines a single item: label text id, row type, flag bits and target.
     */
    private static final void addItemFull(int index, int labelId, int type, int target, int flags) {
        itemLabels[index] = (short) labelId;
        itemTypes[index] = (byte) type;
        setFlag(index, flags);
        itemTargets[index] = (byte) target;
    }

    /**
     * Shifts entries toward the tail and appends {@code index} to the menu's
     * list.
     */
    private static final void insertIntoList(int index, int slot) {
        // One past this menu's last entry. Example: with menu 0 holding positions 0 to 4 and menu
        // 1 starting at 5, end is 5; the new entry goes there and menu 1 moves to 6.
        int end = listStarts[slot] + listLength(slot);
        // Moves entries from end onward one step to the tail; this needs listSize below 100, the
        // array length.
        for (int i = listSize; i > end; i--) {
            listItems[i] = listItems[i - 1];
        }

        // Every later menu's run moved one step, so its start must move with it.
        for (int k = slot + 1; k < 15; k++) {
            listStarts[k]++;
        }

        // Appending at the end of the run makes insertion order the display order.
        listItems[end] = (byte) index;
        listSize++;
    }

    /**
     * Compacts the packed list after removing {@code index} from the menu.
     */
    private static final void removeFromList(int index, int slot) {
        // The bound is recomputed on each pass because every removal shortens this menu's run.
        for (int r = listStarts[slot]; r < listStarts[slot] + listLength(slot); r++) {
            if (listItems[r] != index) {
                continue;
            }

            // Closes the gap by moving the rest of the packed array one step to the head.
            for (int k = r; k < listSize - 1; k++) {
                listItems[k] = listItems[k + 1];
            }

            // Later runs moved one step toward the head, so their starts drop by one.
            for (int k = slot + 1; k < 15; k++) {
                listStarts[k]--;
            }

            listSize--;
        }

    }

    /**
     * Repeatedly removes the first entry of the menu, leaving its list empty.
     */
    private static final void clearList(int slot) {
        // The length is taken once before removing because each removal shortens the run; position
        // 0 is always the current head.
        int count = listLength(slot);
        for (int k = 0; k < count; k++) {
            removeFromList(listEntry(slot, 0), slot);
        }

    }

    /**
     * Returns cursor index of next selectable row.
     */
    private static final int findNextItem(int idx, int currentCursor) {
        return findNextMatch(idx, currentCursor, 0);
    }

    /**
     * Forward scan skipping rows with flag bit 1; the third argument is unused.
     */
    private static final int findNextMatch(int index, int cursor, int n) {
        // Starts one step past the cursor, so the row the cursor is on is never returned unless
        // the scan wraps back to it.
        int count = listLength(index);
        do {
            cursor++;
            if (cursor >= count) {
                if (!wrapAround) {
                    break;
                }

                // Subtracting the count wraps past-the-end to the first row. Example: count 5,
                // cursor 5 becomes 0.
                cursor -= count;
            }
        } while (hasFlag(listEntry(index, cursor), 1));
        return cursor;
    }

    /**
     * Returns cursor index of previous selectable row.
     */
    private static final int findPrevItem(int idx, int currentCursor) {
        return findPrevMatch(idx, currentCursor, 0);
    }

    /**
     * Reverse scan skipping rows with flag bit 1; the third argument is unused.
     */
    private static final int findPrevMatch(int index, int cursor, int n) {
        int count = listLength(index);
        do {
            cursor--;
            if (cursor < 0) {
                if (!wrapAround) {
                    break;
                }

                // Adding the count wraps -1 to the last row. Example: count 5 gives 4.
                cursor += count;
            }
        } while (hasFlag(listEntry(index, cursor), 1));
        return cursor;
    }

    /**
     * Length of a menu's packed sub-list (difference between list offsets).
     */
    private static final int listLength(int index) {
        // Menu 14 is the last run, so it ends at listSize. Example: listStarts[13]=70,
        // listStarts[14]=71 and listSize=72 give menus 13 and 14 one entry each.
        return index == 14 ? listSize - listStarts[index] : listStarts[index + 1] - listStarts[index];
    }

    /**
     * Returns the item at the given position of the menu's list.
     */
    private static final int listEntry(int index, int position) {
        // The position is added to the menu's start with no check against the menu's length.
        return listItems[listStarts[index] + position];
    }

    /**
     * First position whose item lacks flag bit 1, or -1 if none.
     */
    private static final int findFirstEnabled(int index) {
        // Empty lists and lists where every row has bit 1 return -1.
        int count = listLength(index);
        for (int i = 0; i < count; i++) {
            if (!hasFlag(listEntry(index, i), 1)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adjusts {@link #targetScroll} so the target row stays visible after
     * moving up.
     */
    private static final void adjustScrollDown() {
        // Called after moving to the previous row: a target at or above the top row becomes the
        // new top.
        if (targetCursor <= targetScroll) {
            targetScroll = targetCursor;
            return;
        }
        // A target below the current cursor after moving back means the scan wrapped to the end,
        // so the view scrolls to show the target as its last row. Example: target 9 and four
        // visible rows give a scroll of 6.
        if (targetCursor > currentCursor) {
            int offset = targetCursor - (countVisibleItems(currentMenu, currentScroll) - 1);
            targetScroll = offset < 0 ? 0 : offset;
        }
    }

    /**
     * Counterpart of {@link #adjustScrollDown()} after moving down.
     */
    private static final void adjustScrollUp() {
        // Called after moving to the next row: a target above the current cursor means the scan
        // wrapped to the start, so scroll returns to the menu's initial position.
        if (targetCursor < currentCursor) {
            targetScroll = initialScroll(currentMenu);
            return;
        }
        // Scroll that puts the target on the last visible row. Example: four rows visible and
        // target 4 give 1; target 2 gives -1, clamped to 0.
        int offset = targetCursor - (countVisibleItems(currentMenu, currentScroll) - 1);
        if (offset < 0) {
            offset = 0;
        }

        // The view only moves forward here, so a target already on screen keeps the current
        // scroll.
        if (offset >= currentScroll) {
            targetScroll = offset;
        }
    }

    /**
     * Scroll offset that keeps the menu's first enabled row visible.
     */
    private static final int initialScroll(int index) {
        // Example: four rows fit and the first enabled row is 5, giving a scroll of 2; a first
        // enabled row of 1 gives -2, clamped to 0.
        int visible = countVisibleItems(index, 0);
        int scroll = findFirstEnabled(index) - (visible - 1);
        return scroll < 0 ? 0 : scroll;
    }

    /**
     * Counts consecutive rows from {@code cursor} that fit into the menu's
     * pixel height.
     */
    private static final int countVisibleItems(int index, int cursor) {
        int height = 0;
        int count = 0;
        int item = listEntry(index, cursor);
        int menuHeight = getMenuHeight(index);
        int length = listLength(index);
        // Rows are filled greedily from cursor. Example: kind 0 with lineHeight 16 allows 4*18 =
        // 72 pixels, so four 16-pixel rows fit and a fifth would need 80. A menu height of 0 gives
        // 0 rows.
        while (height + getRowHeight(item) <= menuHeight) {
            height += getRowHeight(item);
            count++;
            cursor++;
            item = listEntry(index, cursor);
            // The break comes after counting, so the row at the last position is counted, and the
            // count never exceeds the rows left from the start position.
            if (cursor >= length) {
                break;
            }
        }

        return count;
    }

    /**
     * Replaces the item's flag bits.
     */
    private static final void setFlag(int idx, int flag) {
        // Overwrites every bit, so refreshFlags setting 2 or 0 on a toggle also clears any other
        // bits it had.
        itemFlags[idx] = (byte) flag;
    }

    /**
     * True when all given bits are set on the item.
     */
    private static final boolean hasFlag(int idx, int flag) {
        // With several bits asked for, each must be set. Example: flags 2 asked for 1 gives false.
        return (itemFlags[idx] & flag) == flag;
    }

    /**
     * Makes {@code menu} the target menu, placing cursor and scroll on its
     * first enabled row.
     */
    public static final void selectItem(int menu) {
        // The -1 "no target" value is ignored, so a caller can pass an item's target unchecked.
        if (menu == -1) {
            return;
        }

        // Menu 4 and kind 2 menus pause the music, and menu 7 stops it.
        if (menu == 4) {
            GameCanvas.pauseMusic();
        }

        if (menu == 7) {
            GameCanvas.stopMusic();
        }

        if (menuKinds[menu] == 2) {
            GameCanvas.pauseMusic();
        }

        // Kind 1 menus are roots; selecting one forgets the way back.
        if (menuKinds[menu] == 1) {
            clearHistory();
        }

        // Only the target values change; updateMenu sees that targetMenu differs from currentMenu
        // and runs the transition.
        targetMenu = menu;
        targetCursor = findFirstEnabled(menu);
        targetScroll = initialScroll(menu);
        // Both frame counters restart, and the pending key is dropped so it cannot act again on
        // the new menu.
        frameCounter = 0;
        GameCanvas.game.frame = 0;
        GameCanvas.keyCode = 0;
    }

    /**
     * Enters the menu system directly at {@code menu}, remembering the game
     * state to return to.
     */
    public static final void enterSubmenu(int menu) {
        // The game state is saved before it is replaced by 5, so leaving the menus through
        // executeAction(21) or updateMenu restores it.
        returnState = GameCanvas.gameState;
        clearHistory();
        selectItem(menu);
        // Copying the targets into the current values skips the leaving transition;
        // transitionState 1 completes the entry on the next updateMenu.
        currentMenu = targetMenu;
        currentCursor = targetCursor;
        currentScroll = targetScroll;
        transitionState = 1;
        GameCanvas.gameState = 5;
        // Must follow the assignment of currentMenu, because refreshFlags chooses which list to
        // rebuild by currentMenu.
        refreshFlags();
    }

    /**
     * Opens the confirmation menu (13) for {@code index}, titled with the
     * item's target value.
     */
    public static final void openConfirm(int index) {
        // Type 5 items keep a text id in itemTargets, used here as the title of menu 13. Example:
        // item 15 has target 46, so the confirmation shows title 46.
        focusItem = index;
        heads[13] = (short) itemTargets[index];
        // Item 79 goes back to a plain label with text 27, since the results menu changes its
        // label.
        itemTypes[79] = 0;
        itemLabels[79] = 27;
        selectItem(13);
    }

    /**
     * Builds the results menu (12) for the finished stage, unlocking levels
     * and queueing a notice where earned.
     */
    public static final void buildResults(int type) {
        resultsShown = false;
        recordBlink = false;
        // Only one branch runs per call; each raises a progress value only when it is still below
        // the new level and queues the matching notice. Example: level+1 equal to 3 with rank 5
        // sets rank 10 and notice 103.
        if (Board.mode == 20 && Board.stage == 20) {
            if (Board.level + 1 == 3 && Board.rank < 10) {
                Board.rank = 10;
                pendingNotice = 103;
            } else if (Board.level + 1 == 16 && Board.rank < 16) {
                Board.rank = 16;
                pendingNotice = 106;
            } else if (Board.level + 1 == 19 && Board.rank < 27) {
                Board.rank = 27;
                pendingNotice = 106;
            } else if (Board.level + 1 == 23 && Board.rank < 45) {
                Board.rank = 45;
                pendingNotice = 106;
            } else if (Board.level + 1 == 30 && Board.rank < 60) {
                Board.rank = 60;
                pendingNotice = 106;
            } else if (Board.level + 1 == 25 && Board.tier < 20) {
                // The bonus counter only advances when it is exactly one below the old tier, and
                // this is checked before tier becomes 20.
                if (Board.bonus + 1 == Board.tier) {
                    Board.bonus++;
                }

                Board.tier = 20;
                pendingNotice = 104;
            } else if (Board.level + 1 == 34 && Board.slotIndex != 127) {
                Board.slotIndex = 127;
                pendingNotice = 105;
            }
        } else if (Board.mode == 127 && Board.stage == 16 && Board.selectedIndex + 1 >= Board.rank && Board.rank < 60) {
            pendingNotice = 108;
        }

        // The list and result values are cleared so that no numbers from the previous round show
        // before updatePoints fills them; label -1 hides rows 76 and 79 until then.
        clearList(12);
        itemLabels[76] = -1;
        itemTypes[79] = 0;
        itemLabels[79] = -1;
        itemTargets[49] = 0;
        itemTargets[50] = 0;
        itemTargets[51] = 0;
        itemTargets[52] = 0;
        itemTargets[54] = 0;
        itemTargets[55] = 0;
        bonusPoints = 0;
        // Snapshot of the score before the bonus; updatePoints always writes basePoints plus
        // bonusPoints, never adds to the current score.
        basePoints = Board.score;
        switch (type) {
            case 16:
                // Type 16 shows a dialog instead of the results list, and the results menu is not
                // entered.
                if (Board.lives > 0) {
                    openDialog(109, 2);
                } else {
                    // The dialog id is 110 plus GameCanvas.random(5), so one of several endings
                    // can be shown.
                    openDialog(110 + GameCanvas.random(5), 2);
                }
                return;
            // Each result type lists its own statistic rows; item 80 has label -1 and flag 1, so
            // it takes up a row but draws nothing and is never selected.
            case 17:
                insertIntoList(49, 12);
                insertIntoList(50, 12);
                insertIntoList(54, 12);
                insertIntoList(80, 12);
                break;
            case 18:
                insertIntoList(49, 12);
                insertIntoList(50, 12);
                insertIntoList(51, 12);
                insertIntoList(55, 12);
                insertIntoList(80, 12);
                break;
            case 20:
                insertIntoList(49, 12);
                insertIntoList(50, 12);
                insertIntoList(51, 12);
                // The inventory row only appears when the inventory count is above zero.
                if (Board.inventory.count > 0) {
                    insertIntoList(52, 12);
                }

                insertIntoList(80, 12);
                break;
            default:
                break;
        }

        // All types share this tail: bonus, total, the blinking row 76, a spacer and item 79 as
        // the last row.
        insertIntoList(56, 12);
        insertIntoList(57, 12);
        insertIntoList(76, 12);
        insertIntoList(80, 12);
        insertIntoList(79, 12);
        enterSubmenu(12);
        // enterSubmenu put the cursor on the first enabled row; both cursor values are moved to
        // the last position, item 79, so updateMenu sees no cursor change.
        targetCursor = listLength(12) - 1;
        currentCursor = targetCursor;
    }

    /**
     * Opens a text dialog of the given type with default alignment.
     */
    public static final void openDialog(int dialogId, int dialogType) {
        openListPage(dialogId, dialogType, 1);
    }

    /**
     * Opens text dialog {@code textId} in menu 14, paginated to the size of
     * the dialog type.
     */
    public static final void openListPage(int textId, int type, int flags) {
        dialogId = textId;
        dialogType = type;
        dialogFlags = flags;
        page = 0;
        // Types 1 and 3 share the popup size; any other type keeps the size of the previous
        // dialog.
        switch (type) {
            case 0:
                dialogWidth = headerWidth;
                dialogHeight = headerHeight;
                break;
            case 1:
                dialogWidth = popupWidth;
                dialogHeight = popupHeight;
                break;
            case 2:
                dialogWidth = noticeWidth;
                dialogHeight = noticeHeight;
                break;
            case 3:
                dialogWidth = popupWidth;
                dialogHeight = popupHeight;
                break;
            default:
                break;
        }

        // Pages are counted with the size just chosen, so pagination matches what drawPage shows.
        totalPages = GameCanvas.pageCount(textId, dialogWidth, dialogHeight);
        // Menu 14 holds the single item 77, relabeled to the dialog text; type 2 makes its row as
        // tall as the dialog and paged when drawn.
        clearList(14);
        insertIntoList(77, 14);
        itemLabels[77] = (short) textId;
        itemTypes[77] = 2;
        // Outside the menus (game state not 5), or while Board.state is 8, the dialog is entered
        // directly with history cleared; otherwise the current menu is pushed so going back
        // returns to it.
        if (GameCanvas.gameState != 5 || Board.state == 8) {
            enterSubmenu(14);
        } else {
            pushHistory();
            selectItem(14);
        }
    }

    /**
     * Steps to the previous page in an open dialog.
     */
    private static final void prevPage() {
        if (totalPages <= 1) {
            return;
        }

        page--;
        if (page < 0) {
            page = 0;
        }
    }

    /**
     * Steps to the next page in an open dialog.
     */
    private static final void nextPage() {
        if (totalPages <= 1) {
            return;
        }

        page++;
        if (page > totalPages - 1) {
            page = totalPages - 1;
        }
    }

    /**
     * Rotates the visible slice of the bank backward.
     */
    private static final void decrementBank() {
        // The slice cycles backward 0, 16, 8, 0. Example: 0 minus 8 is -8, which becomes 16.
        bankOffset -= 8;
        if (bankOffset < 0) {
            bankOffset = 16;
        }
    }

    /**
     * Rotates the visible slice of the bank forward.
     */
    private static final void incrementBank() {
        // The slice cycles forward 0, 8, 16, 0. Example: 16 plus 8 is 24, which becomes 0.
        bankOffset += 8;
        if (bankOffset > 16) {
            bankOffset = 0;
        }
    }

    /**
     * Fills the level list (menu 10) with the band of ten levels holding the
     * selected level.
     */
    public static final void showPage(int maxRows) {
        windowEnd = maxRows;
        levelBase = 0;
        levelCount = Board.rank;
        // The band starts at the selected index rounded down to ten. Example: index 23 with rank
        // 27 gives base 20, cursor 3 and 7 level rows.
        levelBase = (Board.selectedIndex / 10) * 10;
        targetCursor = Board.selectedIndex % 10;
        int rows = levelBase + 10 > levelCount ? levelCount - levelBase : 10;
        clearList(10);
        for (int i = 0; i < 10; i++) {
            // The list always gets ten entries; positions past the last level get the blank spacer
            // 80, and items 66 to 75 stand for base plus their offset.
            insertIntoList(i < rows ? 66 + i : 80, 10);
        }

    }

    /**
     * Shows the previous band of levels in the level list.
     */
    private static final void scrollWindowUp() {
        // Going back from the first band wraps to the last band. Example: 27 levels give (26 / 10)
        // * 10 = 20.
        levelBase -= 10;
        if (levelBase < 0) {
            levelBase = (levelCount - 1) / 10 * 10;
        }

        int rows = levelBase + 10 > levelCount ? levelCount - levelBase : 10;
        clearList(10);
        for (int i = 0; i < 10; i++) {
            insertIntoList(i < rows ? 66 + i : 80, 10);
        }

        // The cursor moves onto the band's last level row when it would otherwise sit on a spacer.
        if (targetCursor >= rows) {
            targetCursor = rows - 1;
        }

    }

    /**
     * Shows the next band of levels in the level list.
     */
    private static final void scrollWindowDown() {
        // Going past the last band wraps to the first. Example: 27 levels, base 20 becomes 30, so
        // 0.
        levelBase += 10;
        if (levelBase >= levelCount) {
            levelBase = 0;
        }

        int rows = levelBase + 10 > levelCount ? levelCount - levelBase : 10;
        clearList(10);
        for (int i = 0; i < 10; i++) {
            insertIntoList(i < rows ? 66 + i : 80, 10);
        }

        if (targetCursor >= rows) {
            targetCursor = rows - 1;
        }

    }

    /**
     * Push current menu, cursor and scroll onto the history.
     */
    public static final void pushHistory() {
        // Depth stops at seven, so index 7 of the history arrays is never written here.
        if (historyDepth >= 7) {
            return;
        }

        // A menu already on top is not pushed again, so repeated pushes from one menu leave a
        // single entry.
        if (currentMenu == peekHistory()) {
            return;
        }

        // A kind 1 root menu clears the history first, so it ends up as the only entry.
        if (menuKinds[currentMenu] == 1) {
            clearHistory();
        }

        historyMenus[historyDepth] = (byte) currentMenu;
        historyCursors[historyDepth] = (byte) currentCursor;
        historyScrolls[historyDepth] = (byte) currentScroll;
        historyDepth++;
    }

    /**
     * Pops a history entry into the target menu, cursor and scroll.
     */
    public static final void popHistory() {
        if (historyDepth <= 0) {
            return;
        }

        // Only the targets are restored; updateMenu performs the switch on its next call.
        historyDepth--;
        targetMenu = historyMenus[historyDepth];
        targetCursor = historyCursors[historyDepth];
        targetScroll = historyScrolls[historyDepth];
        GameCanvas.game.frame = 0;
    }

    /**
     * Returns the last menu on the history without removing it.
     */
    private static final int peekHistory() {
        // Empty history yields -1, which matches no menu.
        if (historyDepth > 0 && historyDepth <= 8) {
            return historyMenus[historyDepth - 1];
        }
        return -1;
    }

    /**
     * Resets history depth to zero.
     */
    public static final void clearHistory() {
        historyDepth = 0;
    }

    /**
     * On key 13 switches to game state 1 after opening and closing the record
     * store; on key 14 opens the store.
     */
    public static void openSaveStore() {
        // Opens or creates the store named "first" and closes it at once; failures in either step
        // are caught and ignored, and recordStore is set to null after a successful close.
        if (GameCanvas.keyCode == 13) {
            GameCanvas.gameState = 1;
            try {
                GameCanvas.game.recordStore = RecordStore.openRecordStore("first", true);
            }
            catch (Exception exception) {
            }

            if (GameCanvas.game.recordStore != null) {
                try {
                    GameCanvas.game.recordStore.closeRecordStore();
                    GameCanvas.game.recordStore = null;
                }
                catch (Exception exception1) {
                }
            }
        }

        if (GameCanvas.keyCode == 14) {
            GameCanvas.game.store.open();
        }
    }

    /**
     * Handles the pending key for the current menu.
     */
    public static void handleKeyPress(boolean lastRepeat) {
        // Menu 9 handles only keys 1, 13 and 14; these returns skip the reset of keyCode at the
        // end of this method.
        if (currentMenu == 9) {
            switch (GameCanvas.keyCode) {
                case 1:
                case 13:
                    GameCanvas.game.quit();
                    return;

                case 14:
                    GameCanvas.toMainMenu();
                    return;
            }
            return;
        }

        if (currentMenu == 4) {
            // On menu 4, the music is paused when track 8 is saved, sound is on and the player is
            // not started.
            if (GameCanvas.savedTrack == 8 && GameCanvas.soundOn && GameCanvas.player != null && GameCanvas.player.getState() != Player.STARTED) {
                GameCanvas.pauseMusic();
            }

            // Selecting item 21 on menu 4 is turned into key 14 and handled again, so it goes
            // through the back path, including resuming the saved track.
            if ((GameCanvas.keyCode == 13 || GameCanvas.keyCode == 1)
                    && listEntry(currentMenu, currentCursor) == 21) {
                GameCanvas.keyCode = 14;
                handleKeyPress(true);
                return;
            }
        }

        listEntry(currentMenu, currentCursor);
        input:
        switch (inputState) {
            default:
                break;

            case 1: {
                // Each key handled in state 1 starts with leaving cleared; only back paths set it
                // again.
                leaving = false;
                int selected = listEntry(currentMenu, currentCursor);
                switch (GameCanvas.keyCode) {
                    default:
                        break input;

                    case 1:
                    case 13:
                        break;

                    // In kind 3 dialogs this key goes back a page; results menus and the
                    // confirmation menu ignore it; elsewhere the cursor moves to the previous
                    // selectable row.
                    case 2:
                        if (menuKinds[currentMenu] == 3) {
                            prevPage();
                            break input;
                        }
                        if (menuKinds[currentMenu] == 4 || currentMenu == 13) {
                            break input;
                        }
                        targetCursor = findPrevItem(currentMenu, currentCursor);
                        adjustScrollDown();
                        break input;

                    case 3:
                    case 5:
                        // Menu 11 rotates the bank slice (key 5 back, key 3 forward) and a level
                        // list with more than ten levels changes band.
                        if (currentMenu == 11) {
                            if (GameCanvas.keyCode == 5) {
                                decrementBank();
                            } else if (GameCanvas.keyCode == 3) {
                                incrementBank();
                            }
                            break input;
                        }
                        if (currentMenu == 10 && levelCount > 10) {
                            if (GameCanvas.keyCode == 5) {
                                scrollWindowUp();
                            } else if (GameCanvas.keyCode == 3) {
                                scrollWindowDown();
                            }
                            break input;
                        }
                        // left/right only act on toggle rows
                        if (itemTypes[selected] != 1) {
                            break input;
                        }
                        // A toggle row falls through to the select handling below, so either of
                        // these keys flips it through executeAction.
                        break;

                    // Mirror of key 2: the next page in dialogs, otherwise the next selectable
                    // row.
                    case 4:
                        if (menuKinds[currentMenu] == 3) {
                            nextPage();
                            break input;
                        }
                        if (menuKinds[currentMenu] == 4 || currentMenu == 13) {
                            break input;
                        }
                        targetCursor = findNextItem(currentMenu, currentCursor);
                        adjustScrollUp();
                        break input;

                    case 14:
                        // Leaving menu 4, or the confirmation when returnState is 6, resumes the
                        // music; when track 8 was saved, backupTrack is played instead.
                        if (currentMenu == 4) {
                            if (GameCanvas.savedTrack == 8) {
                                GameCanvas.playTrack(GameCanvas.backupTrack);
                            } else {
                                GameCanvas.playTrack(GameCanvas.savedTrack);
                            }
                        }

                        if (currentMenu == 13 && returnState == 6) {
                            if (GameCanvas.savedTrack == 8) {
                                GameCanvas.playTrack(GameCanvas.backupTrack);
                            } else {
                                GameCanvas.playTrack(GameCanvas.savedTrack);
                            }
                        }

                        // Going back from menus 0, 1 or 2 asks for confirmation with item 15; menu
                        // 7 uses item 22.
                        if (currentMenu == 0
                                || currentMenu == 1
                                || currentMenu == 2) {
                            leaving = true;
                            pushHistory();
                            openConfirm(15);
                            break input;
                        }
                        if (currentMenu == 7) {
                            leaving = true;
                            pushHistory();
                            openConfirm(22);
                            break input;
                        }
                        // At the bottom of the history, unless the menus were entered from state
                        // 5, the target becomes the exit marker -3; the branches below can replace
                        // it.
                        if (historyDepth == 0 && returnState != 5) {
                            targetMenu = -3;
                            // In game, leaving the top menu opens menu 4 instead, since
                            // selectItem(4) overwrites the -3.
                            if (GameCanvas.inGame && currentMenu != 4) {
                                leaving = true;
                                pushHistory();
                                GameCanvas.stopMusic();
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception exception1) {
                                }
                                selectItem(4);
                                break input;
                            }
                            // Results menus, and dialogs while Board.state is 8, set the target
                            // back to the current menu, so this key has no effect.
                            if (menuKinds[currentMenu] == 4 || Board.state == 8 && menuKinds[currentMenu] == 3) {
                                targetMenu = currentMenu;
                                break input;
                            }
                            if (Board.mode != 20 && Board.stage == 15 && !GameCanvas.inGame && currentMenu != 4) {
                                leaving = true;
                                pushHistory();
                                GameCanvas.stopMusic();
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception exception2) {
                                }
                                selectItem(4);
                                break input;
                            }
                        }

                        // With empty history popHistory does nothing, so a -3 target stays and
                        // updateMenu, seeing leaving with no history, restores returnState.
                        leaving = true;
                        popHistory();
                        break input;
                }

                // Select in kind 3 dialogs other than popups, outside state 8: in game key 13
                // leaves, and key 1 turns pages, then on the last page may open the pending dialog
                // before closing through item 21.
                if (menuKinds[currentMenu] == 3 && dialogType != 1 && Board.state != 8) {
                    if (GameCanvas.inGame && GameCanvas.keyCode == 13) {
                        GameCanvas.game.onLeave();
                        returnState = 4;
                        break;
                    }

                    if (GameCanvas.keyCode == 1) {
                        if (page < totalPages - 1) {
                            nextPage();
                            break;
                        }
                        if (pendingDialog != -1 && GameCanvas.inGame) {
                            popHistory();
                            // The next dialog is opened in the same press and the next pending one
                            // is fetched; pendingScreen is restored when there is none.
                            openListPage(pendingDialog, 0, 20);
                            GameCanvas.pendingScreen--;
                            pendingDialog = GameCanvas.game.pick();
                            if (pendingDialog == -1) {
                                GameCanvas.pendingScreen++;
                            }
                        }

                        executeAction(21);
                        break;
                    }
                }

                // The confirmation menu runs the focused item's action on keys 1 and 13; other
                // keys that get here do nothing.
                if (currentMenu == 13) {
                    if (GameCanvas.keyCode == 13 || GameCanvas.keyCode == 1) {
                        executeAction(focusItem);
                    }
                    break;
                }

                // On a results menu the first press only reveals the numbers; the next press
                // continues below.
                if (menuKinds[currentMenu] == 4 && !resultsShown) {
                    resultsShown = true;
                    break;
                }

                // On screen 8 the order is: save while unsaved, then a queued notice, then the
                // remaining pages, then leave.
                if (Board.state == 8) {
                    if (Board.unsaved) {
                        GameCanvas.game.save();
                        break;
                    }
                    if (pendingNotice != -1) {
                        openDialog(pendingNotice, 0);
                        pendingNotice = -1;
                        break;
                    }
                    if (page < totalPages - 1) {
                        nextPage();
                    } else if (Board.stage == 18) {
                        Board.savedScore = Board.score;
                        GameCanvas.game.save();
                        enterSubmenu(7);
                        Board.state = 6;
                    } else {
                        returnState = 4;
                        Board.reset();
                        executeAction(21);
                    }

                    break;
                }

                // Target -2 means back and -3 means the exit marker; updateMenu then runs the
                // selected item's action when the transition fires, which is how level entries
                // (target -3) start their level.
                if (itemTargets[selected] == -2) {
                    popHistory();
                    break;
                }
                if (itemTargets[selected] == -3) {
                    targetMenu = -3;
                    break;
                }
                // Type 5 items go through menu 13 first; executeAction ignores them unless the
                // current menu is 13.
                if (itemTypes[selected] == 5) {
                    pushHistory();
                    openConfirm(selected);
                    break;
                }
                // An item pointing to another menu opens it, and its action still runs later
                // during the transition; items with target -1 or the current menu run their action
                // at once.
                if (itemTargets[selected] != currentMenu && itemTargets[selected] != -1) {
                    pushHistory();
                    selectItem(itemTargets[selected]);
                    break;
                } else {
                    executeAction(selected);
                }
                break;
            }
        }

        // Consumes the key so it acts only once.
        GameCanvas.keyCode = 0;
    }

    /**
     * Frame-by-frame logic for the menu display and menu transitions.
     */
    public static void updateMenu() {
        // The selected item is read before this frame changes the current menu, so the transition
        // below acts on the item chosen in the menu being left.
        int i = listEntry(currentMenu, currentCursor);
        switch (inputState) {
            default:
                break;

            case 1:
                // A menu change starts the leaving transition and holds the cursor; a cursor move
                // inside the same menu takes effect at once, together with its scroll.
                if (currentMenu != targetMenu) {
                    inputState = 2;
                    transitionState = 2;
                    frameCounter = 0;
                }
                if (inputState == 1 && currentCursor != targetCursor) {
                    currentCursor = targetCursor;
                    currentScroll = targetScroll;
                }
                break;
        }
        switch (transitionState) {
            default:
                break;

            case 1:
                // frameCounter is reset on each transition step and the check accepts 0, so each
                // step runs on the call that sees it.
                if (frameCounter >= 0) {
                    frameCounter = 0;
                    transitionState = 0;
                    inputState = 1;
                }
                break;

            case 2:
                if (frameCounter >= 0) {
                    frameCounter = 0;
                    // With the exit marker, the menus close only when leaving with empty history;
                    // otherwise the selected item's action runs, for example starting a level.
                    if (targetMenu == -3) {
                        if (leaving && historyDepth == 0) {
                            GameCanvas.gameState = returnState;
                            GameCanvas.keyCode = 0;
                            GameCanvas.playTrack(GameCanvas.savedTrack);
                        } else {
                            executeAction(i);
                        }
                    } else {
                        // A forward switch runs the item's action before showing the new menu.
                        // Example: item 8 targets menu 10, and executeAction(8) calls showPage,
                        // which fills menu 10 and places its cursor.
                        if (targetMenu != -3 && !leaving) {
                            executeAction(i);
                        }
                        currentMenu = targetMenu;
                        currentCursor = targetCursor;
                        currentScroll = targetScroll;
                        transitionState = 1;
                    }
                }
                break;
        }

        // refreshFlags runs every frame, which keeps toggle states, progress-dependent lists and
        // the results counter current.
        frameCounter++;
        refreshFlags();
    }

    /**
     * Executes the action bound to menu item {@code item}.
     */
    public static void executeAction(int item) {
        // Confirm-type items act only when called from menu 13, so a transition from another menu
        // cannot run them.
        if (itemTypes[item] == 5 && currentMenu != 13) {
            return;
        }

        switch (item) {
            case 5:
                GameCanvas.soundOn = true;
                GameCanvas.toMainMenu();
                return;

            case 6:
                GameCanvas.soundOn = false;
                GameCanvas.stopMusic();
                GameCanvas.toMainMenu();
                return;

            case 7:
                // Without extras and with nextStage 20 or 127, the break leads to the code after
                // the switch, which starts a fresh mode 20 game at stage 15; otherwise menu 5
                // opens.
                if (Board.extra <= 0 && (Board.nextStage == 20 || Board.nextStage == 127)) {
                    break;
                }

                pushHistory();
                selectItem(5);
                return;

            case 8:
            case 32:
                // Also runs during the transition into menu 10, so the level list is built each
                // time that menu is entered.
                showPage(16);
                return;

            case 9:
                // Item 9 does nothing while a bonus is held; otherwise, like item 29, it clears
                // bonus and sub and falls into item 28, which enters stage 17 with the current
                // values.
                if (Board.bonus > 0) {
                    return;
                }
                // falls through

            case 29:
                Board.bonus = 0;
                Board.sub = 0;
                // falls through

            case 28:
                Board.mode = 127;
                Board.enter(17, Board.bonus, Board.sub);
                GameCanvas.gameState = 4;
                return;

            case 10:
                Board.mode = 127;
                Board.enter(18, 0, 0);
                GameCanvas.gameState = 4;
                return;

            case 13:
                openDialog(174, 1);
                return;

            case 14:
                openListPage(173, 1, 4);
                return;

            case 15:
                GameCanvas.game.store.open();
                return;

            case 16:
                // Turning sound on plays track 0 on stage 14, and track 8 elsewhere.
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (GameCanvas.soundOn) {
                    if (Board.stage == 14) {
                        GameCanvas.playTrack(0);
                        return;
                    }
                    // A savedTrack of 8 is not copied into backupTrack, so menu 4 can fall back to
                    // backupTrack when savedTrack is 8.
                    if (GameCanvas.savedTrack != 8) {
                        GameCanvas.backupTrack = GameCanvas.savedTrack;
                    }
                    GameCanvas.playTrack(8);
                    return;
                }
                // Turning sound off stops track 8 but only pauses any other track, so it can be
                // resumed later.
                if (GameCanvas.playingTrack == 8) {
                    GameCanvas.stopMusic();
                    return;
                }
                GameCanvas.pauseMusic();
                return;

            case 18:
                // The new effects setting is saved at once.
                GameCanvas.effectsOn = !GameCanvas.effectsOn;
                GameCanvas.game.save();
                return;

            case 19:
                // After the reset, leaving is set and the history popped, so updateMenu returns to
                // the previous menu without running an action.
                GameCanvas.resetGame();
                leaving = true;
                popHistory();
                return;

            case 21:
                // Closes one level: pops history when there is any, otherwise leaves the menus for
                // returnState and resumes the saved track from menu 4.
                if (historyDepth > 0) {
                    popHistory();
                } else {
                    GameCanvas.gameState = returnState;
                    if (currentMenu == 4) {
                        GameCanvas.playTrack(GameCanvas.savedTrack);
                    }
                }
                GameCanvas.keyCode = 0;
                return;

            case 22:
                GameCanvas.toMainMenu();
                return;

            case 23:
            case 30:
                // Restarts the current stage and level from the score saved when it began; in
                // game, a resume is also flagged.
                Board.enter(Board.stage, Board.level, Board.startScore);
                GameCanvas.gameState = 4;
                if (GameCanvas.inGame) {
                    GameCanvas.resumePending = true;
                    GameCanvas.pendingScreen = 0;
                }
                return;

            case 24:
            case 25:
                // In mode 20, continuing goes back to the previous stage and level; otherwise the
                // level counter is incremented and the score carried over.
                if (Board.mode == 20) {
                    Board.enter(Board.prevStage, Board.prevLevel, Board.score);
                } else {
                    Board.enter(Board.stage, ++Board.level, Board.score);
                }
                GameCanvas.gameState = 4;
                return;

            case 26:
                Board.mode = 20;
                // An unset next stage (Integer.MAX_VALUE) falls back to stage 20.
                if (Board.nextStage == Integer.MAX_VALUE) {
                    Board.nextStage = 20;
                }
                Board.enter(Board.nextStage, Board.extra, Board.extraValue);
                GameCanvas.gameState = 4;
                return;

            case 27:
                // Item 27 has no action of its own and uses the shared tail after the switch.
                break;

            case 31:
                GameCanvas.toMainMenu();
                return;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48: {
                // Items 35 to 48 map to indexes 0 to 13 of stage 15. Example: item 38 gives 3.
                int j = item - 35;
                Board.mode = 127;
                GameCanvas.inGame = false;
                Board.enter(15, j, 0);
                GameCanvas.gameState = 4;
                return;
            }

            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                // The row position is added to the band start. Example: base 20 and item 68 select
                // level index 22.
                Board.selectedIndex = (byte) (levelBase + item - 66);
                Board.mode = 127;
                Board.enter(16, Board.selectedIndex, 0);
                GameCanvas.gameState = 4;
                return;

            case 79:
                // Item 79, the last results row, closes the results like item 21.
                executeAction(21);
                return;

            default:
                return;
        }

        // Shared tail for items 7 and 27: clears extras and starts mode 20 at stage 15 with a
        // score of 0.
        Board.extra = 0;
        Board.extraValue = 0;
        Board.mode = 20;
        Board.enter(15, 0, 0);
        GameCanvas.gameState = 4;
    }

    /**
     * Returns the pixel height available for the rows of a menu.
     */
    private static final int getMenuHeight(int index) {
        switch (menuKinds[index]) {
            default:
                // Unknown kinds get no row space, so countVisibleItems shows no rows for them.
                return 0;

            case 0:
            case 1:
            case 2:
                // Room for four rows with two pixels spare each. Example: lineHeight 16 gives 72.
                return 4 * (lineHeight + 2);

            case 3:
                // Popups (type 1) get exactly the dialog height; other dialogs get two more lines
                // for the title and the end marker.
                return dialogHeight + (dialogType == 1 ? 0 : 2 * lineHeight);

            case 4:
                return 10 * valueRowHeight;

            case 5:
                // A kind 5 menu is exactly as tall as its rows, so all of them show.
                return listLength(index) * valueRowHeight;

            case 6:
                // Room for ten rows. Example: lineHeight 16 gives 180.
                return 10 * (lineHeight + 2);
        }
    }

    /**
     * Sums row heights (clamped to the menu height) plus the title height.
     */
    public static int getMenuTotalHeight(int index) {
        int position = 0;
        int item = listEntry(index, position);
        int limit = getMenuHeight(index);
        int height = 0;
        // Rows are added until the limit is reached or the last row is counted, so at least one
        // row counts when the limit is above zero. Example: limit 72 and 16-pixel rows reach 80
        // after five rows, which is clamped to 72.
        while (height < limit) {
            height += getRowHeight(item);
            if (position == listLength(index) - 1) {
                break;
            }

            item = listEntry(index, ++position);
        }

        if (height > limit) {
            height = limit;
        }

        // The title adds GameCanvas.lineCount(title, headerWidth) lines of lineHeight plus one
        // pixel; a title of -1 adds nothing.
        if (heads[index] != -1) {
            height += GameCanvas.lineCount(heads[index], headerWidth) * lineHeight + 1;
        }

        return height;
    }

    /**
     * Vertical height of a single item based on its {@link #itemTypes} kind.
     */
    public static int getRowHeight(int item) {
        switch (itemTypes[item]) {
            default:
                return lineHeight;
            case 2:
                // A dialog's single text row takes the full dialog height.
                return dialogHeight;
            case 3:
                return valueRowHeight;
        }
    }

    /**
     * Draws the current menu.
     */
    public static void drawMenu(Graphics g) {
        drawMenu(g, currentMenu);
    }

    /**
     * Paints the panel, scroll arrows, title, visible rows and soft keys of a
     * menu.
     */
    public static void drawMenu(Graphics g, int index) {
        int listLength = listLength(index);
        // By default the content block (title plus rows) is centered on menuCenterY, and the panel
        // is 60 pixels taller than the row area.
        int top = menuCenterY - getMenuTotalHeight(index) / 2;
        short middleX = GameCanvas.centerX;
        rectW = panelWidth;
        rectH = getMenuHeight(index) + 60;
        rectY = menuCenterY - rectH / 2;
        rectX = middleX - rectW / 2;
        int leftKey = 1;
        int rightKey = 0;
        if (historyDepth == 0 && returnState == 4) {
            rightKey = 0;
        }

        if (currentMenu == 2) {
            rightKey = 0;
        }

        switch (menuKinds[index]) {
            case 0:
            case 1:
                GameCanvas.drawPanel(g, rectX, rectY, rectW, rectH);
                break;

            case 2:
                // Over the pause menu (4 on top of history) a kind 2 menu is centered on screen;
                // otherwise its rows are centered in the panel using one line per entry.
                if (peekHistory() == 4) {
                    top = GameCanvas.centerY - getMenuTotalHeight(index) / 2;
                    rectY = GameCanvas.centerY - rectH / 2;
                } else {
                    top = rectY + rectH / 2 - listLength * GameCanvas.lineHeight() / 2;
                }
                GameCanvas.drawPanel(g, rectX, rectY, rectW, rectH);
                break;

            case 3:
                // Popups are centered by their fixed height, other dialogs by their content
                // height.
                top = GameCanvas.centerY - (dialogType == 1 ? popupHeight / 2 : getMenuTotalHeight(index) / 2);
                rectY = GameCanvas.centerY - rectH / 2;
                if (Board.stage == 15) {
                    leftKey = 2;
                }
                // Popups fill the screen with a frame and get no left soft key.
                if (dialogType == 1) {
                    GameCanvas.drawFrame(g, 0, 0, GameCanvas.width, GameCanvas.height, 16044941, 15122803, 5, true);
                    leftKey = -1;
                    break;
                }
                if (returnState == 4) {
                    rightKey = 3;
                }
                if (Board.state == 8) {
                    rightKey = -1;
                }
                // In game the dialog panel shrinks by 20 by 40 pixels and is pinned two pixels
                // from the top, with the text centered inside it.
                if (GameCanvas.inGame) {
                    rectW -= 20;
                    rectH -= 40;
                    rectY = 2;
                    top = rectY + rectH / 2 - getMenuTotalHeight(index) / 2;
                    rectX = middleX - rectW / 2;
                    GameCanvas.drawBackdrop(g, rectX, rectY, rectW, rectH);
                    break;
                }
                // Types 0 and 1 get a plain panel; types 2 and 3 draw no panel and are placed on
                // their own centers.
                if (dialogType != 3 && dialogType != 2) {
                    GameCanvas.drawPanel(g, rectX, rectY, rectW, rectH);
                    break;
                }
                if (dialogType == 3) {
                    top = GameCanvas.centerY - getMenuTotalHeight(index) / 2;
                    rectY = GameCanvas.centerY - rectH / 2;
                }
                if (dialogType == 2) {
                    top = lowerMenuY - getMenuTotalHeight(index) / 2;
                    rectY = lowerMenuY - rectH / 2;
                    GameCanvas.drawLabel(g, dialogType == 3 ? 115 : 64, GameCanvas.centerX, 10, 17, false, 9005646);
                }
                leftKey = 1;
                rightKey = -1;
                break;

            case 4:
                rightKey = -1;
                // Results sit on lowerMenuY, except on stage 18, where they get a panel sized to
                // their content on the screen center.
                top = lowerMenuY - getMenuTotalHeight(index) / 2;
                if (Board.stage == 18) {
                    top = GameCanvas.centerY - getMenuTotalHeight(index) / 2;
                    rectH = getMenuTotalHeight(index) + 60;
                    rectY = GameCanvas.centerY - rectH / 2;
                }
                if (Board.stage == 18) {
                    GameCanvas.drawPanel(g, rectX, rectY, rectW, rectH);
                } else {
                    GameCanvas.drawLabel(g, 64, GameCanvas.centerX, GameCanvas.viewWidth / 2, 17, false, 9005646);
                }
                break;

            case 5:
            case 6:
                top = GameCanvas.centerY - getMenuTotalHeight(index) / 2;
                rectY = GameCanvas.centerY - rectH / 2;
                // Menu 11 gets no left soft key.
                leftKey = index != 11 ? 1 : -1;
                GameCanvas.drawPanel(g, rectX, rectY, rectW, rectH);
                break;

            default:
                break;
        }

        int rowY = top;
        // The top marker shows when rows are scrolled off or a dialog is past its first page;
        // menus 2 and 8 always show it.
        if (currentMenu == 2 || currentMenu == 8 || currentScroll > 0 && menuKinds[currentMenu] != 3 || menuKinds[currentMenu] == 3 && page > 0) {
            GameCanvas.drawIcon(g, 218, middleX - GameCanvas.frameTable[218][2] / 2, top - lineHeight);
        }
        if (currentMenu == 2 || currentMenu == 8 || listLength(index) > currentScroll + countVisibleItems(index, currentScroll) && menuKinds[currentMenu] != 3 || menuKinds[currentMenu] == 3) {
            // On a dialog's last page, text 28 is drawn below the content instead of the lower
            // arrow; popups show neither.
            if (menuKinds[currentMenu] == 3 && page >= totalPages - 1 && dialogType != 1) {
                GameCanvas.drawLabel(g, 28, middleX, top + getMenuTotalHeight(index), 17, true, 9005646);
            } else if (menuKinds[currentMenu] != 3 || page < totalPages - 1) {
                GameCanvas.drawIcon(g, 220, middleX - GameCanvas.frameTable[220][2] / 2, top - GameCanvas.frameTable[218][3] + getMenuTotalHeight(index) + lineHeight);
            }
        }
        // Side arrows show on the bank menu and on level lists with more than one band.
        if (currentMenu == 11 || currentMenu == 10 && levelCount > 10) {
            GameCanvas.drawIcon(g, 224, middleX - numberWidth / 2, rowY);
            GameCanvas.drawIcon(g, 222, middleX - GameCanvas.frameTable[222][2] + numberWidth / 2, rowY);
        }
        if (heads[index] != -1) {
            GameCanvas.cursorMode = 1;
            // Menu 9 draws its title 60 pixels lower; only the title moves, the rows follow it.
            if (currentMenu == 9) {
                rowY += 60;
            }

            GameCanvas.drawText(g, heads[index], middleX, rowY, headerWidth, 50, 17);
            rowY += GameCanvas.lineCount(heads[index], headerWidth) * lineHeight + 1;
        }
        int position = currentScroll;
        int entry = listEntry(index, position);
        int visible = countVisibleItems(index, currentScroll);
        // Draws from the scroll position while rows fit, using the same count as the scroll logic
        // so that drawing and navigation agree.
        for (int row = position; row < listLength && row - currentScroll < visible; row++) {
            if (entry == 58) {
                rowY -= 13;
            }
            drawItem(g, entry, middleX, rowY);
            rowY += getRowHeight(entry);
            position++;
            entry = listEntry(index, position);
        }

        if (Board.stage == 14 && (menuKinds[currentMenu] != 3 || dialogType != 1)) {
            // On stage 14 a spinner cycles through twelve frames in the bottom-right corner,
            // except behind popups.
            GameCanvas.drawIcon(g, GameCanvas.spinnerFrames[0][GameCanvas.game.frame % 12], GameCanvas.width - 45, GameCanvas.height - 50);
        }
        GameCanvas.drawSoftKeys(g, leftKey, rightKey);
    }

    /**
     * Draws one item as a label, toggle, dialog text, value row or level
     * entry depending on its type.
     */
    public static void drawItem(Graphics g, int index, int x, int y) {
        int selected = listEntry(currentMenu, currentCursor);
        // Bit 4 sets the text mode for this row; refreshFlags gives it to bank rows whose label is
        // 8.
        GameCanvas.cursorMode = hasFlag(index, 4) ? 1 : 0;
        switch (itemTypes[index]) {
            case 0:
            case 5:
                if (itemLabels[index] != -1) {
                    GameCanvas.resetDrawMode();
                    if (index == selected) {
                        GameCanvas.drawLabel(g, itemLabels[index], x, y, 17, true, 9005646);
                    } else {
                        GameCanvas.drawLabel(g, itemLabels[index], x, y, 17, false, 9005646);
                    }
                }
                break;

            case 1:
                if (itemLabels[index] != -1) {
                    GameCanvas.drawLabel(g, itemLabels[index], x - toggleWidth / 2, y, 20, false, 9005646);
                    if (index == selected) {
                        // The state text is 23 when bit 2 is set and 24 otherwise, centered on the
                        // point half the toggle width right of center.
                        GameCanvas.drawLabel(g, hasFlag(index, 2) ? 23 : 24, x + toggleWidth / 2 - GameCanvas.textWidth(hasFlag(index, 2) ? 23 : 24) / 2, y, 17, true, 9005646);
                    } else {
                        GameCanvas.drawLabel(g, hasFlag(index, 2) ? 23 : 24, x + toggleWidth / 2 - GameCanvas.textWidth(hasFlag(index, 2) ? 23 : 24) / 2, y, 17, false, 9005646);
                    }
                }
                break;

            case 2:
                if (itemLabels[index] != -1) {
                    // Dialog text always draws with cursorMode 0, and bit 0x10 is added to the
                    // dialog flags passed to drawPage.
                    GameCanvas.cursorMode = 0;
                    if ((dialogFlags & 4) == 4) {
                        x -= dialogWidth / 2;
                    }
                    if ((dialogFlags & 8) == 8) {
                        x += dialogWidth / 2;
                    }
                    GameCanvas.drawPage(g, itemLabels[index], x, y, dialogWidth, dialogHeight, dialogFlags | 0x10, page);
                }
                break;

            case 3:
                if (itemLabels[index] != -1) {
                    GameCanvas.drawLabel(g, itemLabels[index], x - numberWidth / 2, y, 20, false, 9005646);
                    int value = 0;
                    // Results rows show the byte values in itemTargets, the bonus and total use
                    // the int fields, and bank rows index Board.bank from the slice start.
                    // Example: bankOffset 8 and item 60 read bank[10].
                    switch (index) {
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 55:
                            value = itemTargets[index];
                            break;

                        case 54:
                            value = itemTargets[index];
                            break;

                        case 56:
                            value = bonusPoints;
                            break;

                        case 57:
                            value = basePoints + bonusPoints;
                            break;

                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                            value = Board.bank[bankOffset + (index - 58)];
                            break;

                        default:
                            break;
                    }
                    GameCanvas.drawValue(g, value, x + numberWidth / 2, y, 24, 9005646);
                }
                break;

            case 4: {
                // Level numbers are one-based. Example: base 20 and item 66 show 21, and
                // completed[20] decides the check icon.
                int level = levelBase + (index - 66) + 1;
                if (index == selected) {
                    GameCanvas.drawNumberLabel(g, itemLabels[index], level, x, y, 17, true, 9005646);
                } else {
                    GameCanvas.drawNumberLabel(g, itemLabels[index], level, x, y, 17, false, 9005646);
                }
                if (Board.completed[level - 1]) {
                    GameCanvas.drawIcon(g, 235, x - numberWidth / 2, y);
                }
                break;
            }

            default:
                break;
        }

        // Reset so drawing that follows starts from mode 0.
        GameCanvas.cursorMode = 0;
    }

    /**
     * Defines all menus, items and lists, then opens menu 1.
     */
    public static final void buildMenus() {
        // Titles and kinds come first, then items, then lists; since every list is empty until the
        // inserts start, the order of the title and kind calls does not matter.
        clearLists();
        addItemEntry(0, -1, 1);
        addItemEntry(1, 30, 1);
        addItemEntry(2, -1, 1);
        addItemEntry(4, -1, 5);
        addItemEntry(3, 35, 0);
        addItemEntry(5, 31, 0);
        addItemEntry(6, 33, 0);
        addItemEntry(7, -1, 2);
        addItemEntry(8, 39, 0);
        addItemEntry(9, 176, 1);
        addItemWithFlags(0, 3, 0, 1);
        addItemWithFlags(1, 4, 0, 1);
        addItemWithFlags(2, 5, 0, 1);
        addItemWithFlags(3, 6, 0, 1);
        addItemWithFlags(4, 7, 0, 1);
        // Items 5 and 6 set sound on or off; their target decides whether a menu follows or the
        // exit marker closes the menus.
        addItemWithFlags(5, 23, 0, optionsEnabled ? 2 : -3);
        addItemWithFlags(6, 24, 0, optionsEnabled ? 2 : -3);
        addItemWithFlags(7, 31, 0, -1);
        addItemWithFlags(8, 32, 0, 10);
        addItemWithFlags(9, 33, 0, 6);
        addItemWithFlags(10, 34, 0, -1);
        addItemWithFlags(12, 35, 0, 3);
        addItemWithFlags(34, 39, 0, 8);
        addItemWithFlags(11, 38, 0, 11);
        addItemWithFlags(13, 36, 0, -1);
        // Type 5 items keep the title text id of their confirmation in the target field.
        addItemWithFlags(15, 40, 5, 46);
        addItemFull(16, 41, 1, -1, 2);
        addItemFull(18, 54, 1, -1, 2);
        addItemWithFlags(19, 43, 5, 45);
        addItemWithFlags(20, 44, 0, -2);
        addItemWithFlags(21, 47, 0, -3);
        addItemWithFlags(22, 48, 5, 49);
        addItemWithFlags(23, 50, 5, 51);
        addItemWithFlags(24, 52, 0, -3);
        addItemWithFlags(25, 52, 5, 62);
        addItemWithFlags(32, 53, 0, 10);
        addItemWithFlags(26, 55, 0, -3);
        addItemWithFlags(27, 56, 5, 57);
        addItemWithFlags(28, 55, 0, -3);
        addItemWithFlags(29, 56, 5, 59);
        addItemWithFlags(30, 50, 0, -3);
        addItemWithFlags(31, 48, 0, -3);
        addItemWithFlags(14, 37, 0, -1);
        addItemWithFlags(35, 79, 0, -3);
        addItemWithFlags(36, 80, 0, -3);
        addItemWithFlags(37, 81, 0, -3);
        addItemWithFlags(38, 82, 0, -3);
        addItemWithFlags(39, 83, 0, -3);
        addItemWithFlags(40, 84, 0, -3);
        addItemWithFlags(41, 85, 0, -3);
        addItemWithFlags(42, 86, 0, -3);
        addItemWithFlags(43, 87, 0, -3);
        addItemWithFlags(44, 88, 0, -3);
        addItemWithFlags(45, 89, 0, -3);
        addItemWithFlags(46, 90, 0, -3);
        addItemWithFlags(47, 91, 0, -3);
        // Item 80 is the blank spacer: no label and flag 1, so it fills a row and is never
        // selected.
        addItemFull(80, -1, 0, -1, 1);
        addItemWithFlags(79, 27, 0, -1);
        addItemWithFlags(78, 44, 0, -2);
        // Menu 14 is the dialog menu (kind 3) and item 77 is its text row, reused by openListPage.
        addItemEntry(14, -1, 3);
        addItemWithFlags(77, -1, 0, -1);
        // Menu 12 is the results menu (kind 4), and items 49 to 57 are its label and value rows.
        addItemEntry(12, -1, 4);
        addItemWithFlags(49, 94, 3, -1);
        addItemWithFlags(50, 95, 3, -1);
        addItemWithFlags(51, 96, 3, -1);
        addItemWithFlags(52, 97, 3, -1);
        addItemWithFlags(53, 98, 0, -1);
        addItemWithFlags(54, 99, 3, -1);
        addItemWithFlags(55, 100, 3, -1);
        addItemWithFlags(56, 101, 3, -1);
        addItemWithFlags(57, 102, 3, -1);
        addItemWithFlags(76, 63, 0, -1);
        // Menu 13 is the confirmation menu; openConfirm sets its title each time.
        addItemEntry(13, -1, 2);
        // Menu 11 shows eight bank rows (58 to 65), whose labels refreshFlags fills from the
        // slice.
        addItemEntry(11, 31, 5);
        addItemWithFlags(58, -1, 3, -1);
        addItemWithFlags(59, -1, 3, -1);
        addItemWithFlags(60, -1, 3, -1);
        addItemWithFlags(61, -1, 3, -1);
        addItemWithFlags(62, -1, 3, -1);
        addItemWithFlags(63, -1, 3, -1);
        addItemWithFlags(64, -1, 3, -1);
        addItemWithFlags(65, -1, 3, -1);
        // Menu 10 is the level list; items 66 to 75 use the exit target -3 so that their action
        // starts the level.
        addItemEntry(10, 32, 6);
        addItemWithFlags(66, 9, 4, -3);
        addItemWithFlags(67, 9, 4, -3);
        addItemWithFlags(68, 9, 4, -3);
        addItemWithFlags(69, 9, 4, -3);
        addItemWithFlags(70, 9, 4, -3);
        addItemWithFlags(71, 9, 4, -3);
        addItemWithFlags(72, 9, 4, -3);
        addItemWithFlags(73, 9, 4, -3);
        addItemWithFlags(74, 9, 4, -3);
        addItemWithFlags(75, 9, 4, -3);
        // Menus 2, 4 and 7 get starting lists here, but refreshFlags rebuilds them whenever they
        // are current.
        insertIntoList(0, 0);
        insertIntoList(1, 0);
        insertIntoList(2, 0);
        insertIntoList(3, 0);
        insertIntoList(4, 0);
        insertIntoList(5, 1);
        insertIntoList(6, 1);
        insertIntoList(7, 2);
        insertIntoList(8, 2);
        insertIntoList(9, 2);
        insertIntoList(10, 2);
        insertIntoList(12, 2);
        insertIntoList(34, 2);
        insertIntoList(11, 2);
        insertIntoList(13, 2);
        insertIntoList(15, 2);
        insertIntoList(16, 3);
        insertIntoList(18, 3);
        insertIntoList(19, 3);
        insertIntoList(21, 4);
        insertIntoList(16, 4);
        insertIntoList(18, 4);
        insertIntoList(23, 4);
        insertIntoList(22, 4);
        insertIntoList(26, 5);
        insertIntoList(27, 5);
        insertIntoList(28, 6);
        insertIntoList(29, 6);
        insertIntoList(30, 7);
        insertIntoList(22, 7);
        insertIntoList(14, 8);
        insertIntoList(35, 8);
        insertIntoList(36, 8);
        insertIntoList(37, 8);
        insertIntoList(38, 8);
        insertIntoList(39, 8);
        insertIntoList(40, 8);
        insertIntoList(41, 8);
        insertIntoList(42, 8);
        insertIntoList(45, 8);
        insertIntoList(77, 14);
        insertIntoList(80, 13);
        insertIntoList(80, 11);
        insertIntoList(58, 11);
        insertIntoList(59, 11);
        insertIntoList(60, 11);
        insertIntoList(61, 11);
        insertIntoList(62, 11);
        insertIntoList(63, 11);
        insertIntoList(64, 11);
        insertIntoList(65, 11);
        insertIntoList(66, 10);
        insertIntoList(67, 10);
        insertIntoList(68, 10);
        insertIntoList(69, 10);
        insertIntoList(70, 10);
        insertIntoList(71, 10);
        insertIntoList(72, 10);
        insertIntoList(73, 10);
        insertIntoList(74, 10);
        insertIntoList(75, 10);
        // Starts on menu 1 with current and target equal, so no transition runs; leaving the menus
        // from there restores game state 3.
        currentMenu = 1;
        currentCursor = findFirstEnabled(currentMenu);
        currentScroll = initialScroll(currentMenu);
        targetMenu = currentMenu;
        targetCursor = currentCursor;
        targetScroll = currentScroll;
        returnState = 3;
        refreshFlags();
    }

    /**
     * Updates toggle states and rebuilds the dynamic lists of the current
     * menu.
     */
    public static final void refreshFlags() {
        // Toggle bits follow the live settings on every call.
        setFlag(16, GameCanvas.soundOn ? 2 : 0);
        setFlag(18, GameCanvas.effectsOn ? 2 : 0);
        switch (currentMenu) {
            case 2:
                // Items 8, 9 and 10 appear only once rank, tier or slotIndex is above zero; the
                // cursor keeps its position, not its item.
                clearList(2);
                insertIntoList(7, 2);
                if (Board.rank > 0) {
                    insertIntoList(8, 2);
                }
                if (Board.tier > 0) {
                    insertIntoList(9, 2);
                }
                if (Board.slotIndex > 0) {
                    insertIntoList(10, 2);
                }
                insertIntoList(12, 2);
                insertIntoList(34, 2);
                insertIntoList(11, 2);
                insertIntoList(13, 2);
                insertIntoList(15, 2);
                break;
            case 4:
                // The pause menu adds stage-specific entries between the fixed rows and always
                // ends with item 22.
                clearList(4);
                insertIntoList(21, 4);
                insertIntoList(16, 4);
                insertIntoList(18, 4);
                insertIntoList(23, 4);
                if (Board.mode == 127 && Board.stage == 16) {
                    insertIntoList(32, 4);
                }
                if (Board.mode == 127 && Board.stage == 15) {
                    insertIntoList(34, 4);
                }
                if (Board.mode == 20 && (Board.stage == 16 || Board.stage == 17)) {
                    insertIntoList(25, 4);
                }
                insertIntoList(22, 4);
                break;
            case 7:
                clearList(7);
                insertIntoList(30, 7);
                if (Board.mode == 20 && (Board.stage == 16 || Board.stage == 17)) {
                    insertIntoList(24, 7);
                }
                if (Board.mode == 127 && Board.stage == 16) {
                    insertIntoList(32, 7);
                }
                insertIntoList(22, 7);
                break;
            case 11:
                // The title follows the bank slice: 31, 33 or 34 for offsets 0, 8 and 16.
                if (bankOffset == 0) {
                    heads[11] = 31;
                }
                if (bankOffset == 8) {
                    heads[11] = 33;
                }
                if (bankOffset == 16) {
                    heads[11] = 34;
                }
                for (int i = 0; i < 8; i++) {
                    itemLabels[58 + i] = (short) Board.bankLabels[bankOffset + i];
                    // Labels are reread from Board.bankLabels so the rows follow the current
                    // slice.
                    setFlag(58 + i, itemLabels[58 + i] == 8 ? 4 : 0);
                }
                break;
            case 12:
                updatePoints(Board.stage);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the round statistics into the results menu, computes the bonus
     * and stores the new score.
     */
    public static final void updatePoints(int stage) {
        // The first results wait ten frames after entry unless a key press already revealed them.
        if (frameCounter < 10 && !resultsShown) {
            return;
        }

        // Statistics are copied only once the results are shown; on the call that first sets
        // resultsShown they are still zero, so that bonus is 0 and the real one follows a frame
        // later.
        if (resultsShown) {
            itemTargets[49] = (byte) Board.pickupCount;
            itemTargets[50] = Board.bonusPickupCount;
            itemTargets[51] = (byte) Board.hitCount;
            itemTargets[52] = Board.inventory.count;
            itemTargets[54] = (byte) Board.lives;
            itemTargets[55] = Board.level;
            itemLabels[79] = 28;
        }

        switch (stage) {
            case 16:
                bonusPoints = 0;
                resultsShown = true;
                break;

            case 17:
                // Example: 12 pickups, 2 bonus pickups and 3 lives give 60 + 50 + 150 = 260.
                bonusPoints = 5 * itemTargets[49] + 25 * itemTargets[50] + 50 * itemTargets[54];
                resultsShown = true;
                break;

            case 18:
                // Each level counts 5000, so level 2 alone adds 10000.
                bonusPoints = 5 * itemTargets[49] + 25 * itemTargets[50] + 10 * itemTargets[51] + 5000 * itemTargets[55];
                resultsShown = true;
                break;

            case 20:
                bonusPoints = 5 * itemTargets[49] + 25 * itemTargets[50] + 10 * itemTargets[51] + 50 * itemTargets[52];
                resultsShown = true;
                break;

            default:
                break;
        }
        // The score is written only when it differs from the target total, and scoreFor gets 20 in
        // mode 20 or the stage otherwise.
        if (resultsShown && Board.score != basePoints + bonusPoints) {
            Board.score = basePoints + bonusPoints;
            recordBlink = Board.scoreFor(Board.mode == 20 ? 20 : Board.stage);
        }
        if (recordBlink) {
            // Row 76 shows text 63 for three frames and is hidden for three, repeating every six
            // frames.
            if (GameCanvas.game.frame % 6 < 3) {
                itemLabels[76] = 63;
            } else {
                itemLabels[76] = -1;
            }
        }
    }
}
