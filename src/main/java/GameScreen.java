/*
 * Runs the startup sequence, the menus, the pre-level stat allocation screen, the post-level
 * summary, the two splash screens and the scrolling credits. Each step is a numbered message in
 * handleMessage, and most steps end by navigating to the next number: 2 or 3 go to 7, then 6, then
 * 4 (directly or through dialog 15), then 14, 13, 11 and finally 9. The static level, tier and
 * stats fields are shared with TacticsGame. onStateChange drives startup, pause and resume, and
 * its startup path waits on lock for messages 30 to 34. Campaign progress is kept in a nine-byte
 * record named "S", written by saveSettings and read back by loadSettings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the menus, the stat allocation screen, the level summary, the two splash screens and a
 * scrolling text screen. The mode field selects what paint, update and onKeyPressed do. Mode 5 means
 * a navigation is in flight, so OK and Cancel are ignored while it is set.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Built in the constructor. Message 5 restores it when no screen was stored on pause, and
     * showMessage dialogs return to it.
     */
    public static TacticsGame game;
    /**
     * Index into the per-level tables and into levelPartIds. Message 18 raises it and stops at 11,
     * and saveSettings writes it as byte 1.
     */
    public static byte level = 0;
    /**
     * Per-row upper limit for stats, and the number of empty slots drawn in mode 1. Entries 1 and
     * 2 are overwritten in message 7 from row1Caps and row2Caps, so they follow the last level
     * that was set up.
     */
    public static final byte[] statCaps = {5, 10, 5, 5, 5};
    /**
     * These four tables are indexed by level, and entry 11 also serves as the hard mode setting.
     * row2Caps also decides whether row 2 shows its marker.
     */
    private static final byte[] row2Caps = {0, 3, 0, 3, 2, 2, 2, 2, 3, 3, 3, 5, 5};
    /**
     * Outside hard mode, row 2 is never left below this value. Message 7 starts row 2 here, and a
     * decrease in onKeyPressed puts it back. For example, level 1 starts with stats[2] = 2, and
     * those 2 points already count toward usedPoints.
     */
    private static final byte[] row2Floors = {0, 2, 0, 2, 0, 1, 0, 0, 2, 0, 0, 0, 0};
    /**
     * Upper limit for row 1 at each level, copied into statCaps[1] by message 7. Hard mode always
     * takes entry 11, which is 10.
     */
    private static final byte[] row1Caps = {5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 10, 10};
    /**
     * Only level 0 has a row 1 floor, so level 0 starts with 3 points in row 1.
     */
    private static final byte[] row1Floors = {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Image drawn in the box of each row by drawRow. Row 3 (image 109) also gets image 114 drawn
     * over it.
     */
    private static final int[] rowIcons = {106, 107, 108, 109, 110};
    /**
     * drawRow indexes this table with a slot's state plus one, clamped to 3. A state of -1 gives
     * image 113, and a state of 2 or more gives 111.
     */
    private static final int[] slotStateIcons = {113, 113, 112, 111};
    /**
     * Indexed by tier, so tier must stay within 0..5. Message 7 clamps it, and message 18 only
     * raises it while level is 10 or less.
     */
    private static final int[] tierTextIds = {56, 57, 58, 59, 60, 61};
    /**
     * Message 14 indexes this by level, or by 11 in hard mode. Its twelve entries cover levels 0
     * to 11.
     */
    public static final byte[] briefingTextIds = {37, 63, 74, 77, 81, 85, 88, 91, 95, 99, 103, 62};
    /**
     * Message 15 uses entries 0, 1 and 2, for levels 0, 4 and 8.
     */
    public static final int[] dialogTextIds = {36, 80, 94, 107};
    /**
     * Description text for each row, shown in the box at the top of mode 1 and rebuilt on every
     * key press.
     */
    private static final int[] groupTextIds = {129, 130, 131, 132, 133};
    private static final int[] tierIcons = {159, 160, 161, 162, 163, 164};
    private static final int[] awardIcons = {152, 155, 154, 156, 153};
    private static final int[] awardTextIds = {51, 52, 53, 54, 55};
    /**
     * Four inclusive ranges as low/high pairs, one per award row 0 to 3. For example, a score of
     * 60 falls in 51..70 and gives row 1, while a score below 26 gives no award.
     */
    private static final int[] awardScoreBounds = {26, 50, 51, 70, 71, 85, 86, 1000000};
    /**
     * Set by the message handlers: 14 sets 0, 13 sets 1, 11 sets 2, the splash sequence sets 3 and
     * 4, 6 sets 5 or 6, 24 sets 7, 18 sets 8, 20 sets 9, 10 and 26 set 10, and 17 sets 11.
     */
    private int mode = 5;
    /**
     * Row 0 to 4 under the cursor in mode 1. onKeyPressed keeps it inside that range.
     */
    private byte selectedRow = 0;
    /**
     * Points spent across all rows, including floor points. An increase is refused once this
     * reaches maxPoints, and OK in mode 1 needs it to be nonzero.
     */
    private byte usedPoints = 0;
    /**
     * Set in message 7 to 5 + 3 * tier, for example 11 at tier 2. Paint shows maxPoints -
     * usedPoints as the points left.
     */
    private byte maxPoints = 5;
    public static byte tier = 0;
    /**
     * Times each award row was earned. Message 18 stops counting at 3, and row 4 is set to 1 when
     * the campaign ends. Stored as record bytes 3 to 7.
     */
    private byte[] awardCounts = {0, 0, 0, 0, 0};
    /**
     * Vertical shift of the row list in modes 1 and 2. Key handling keeps it within 0..maxScroll,
     * and paint recomputes maxScroll on every frame.
     */
    private int scrollOffset;
    private int maxScroll;
    /**
     * The allocation being edited. Message 12 makes it the same array object as
     * TacticsGame.slotCounts, so from then on writes to stats change that array.
     */
    public static byte[] stats = new byte[5];
    /**
     * Snapshot taken in messages 7 and 11. Message 6 copies it back into stats, so restarting a
     * level discards edits that were not confirmed.
     */
    public static byte[] savedStats = new byte[5];
    private boolean campaignStarted = false;
    public static boolean hardMode = false;
    private boolean campaignFinished = false;
    private boolean hasSavedScreen = false;
    /**
     * 0 before a round and 1 after messages 12 or 16. In mode 2 it chooses whether slot states are
     * drawn and whether key 10 enters the map. Message 11 copies stats into TacticsGame only when
     * it is not 1.
     */
    private int phase = 0;
    // two level ids per level
    private static final short[] levelPartIds = {14, 15, 14, 16, 14, 17, 14, 18, 14, 19, 14, 20, 14, 21, 14, 22, 23, 24, 23, 25,
            23, 26, 14, 27};
    /**
     * Per-level encounter setting applied in message 7, where only level 0 has it off. Hard mode
     * always turns encounters on.
     */
    private static final boolean[] encounterFlags = {false, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * Distance scrolled by one key press. Paint sets it, to a quarter of maxScroll in mode 1 and a
     * quarter of the screen height in mode 2.
     */
    private int scrollStep;
    /**
     * In mode 1, the upward offset of the description text within its 23-pixel window. In mode 9,
     * the y position of the first credits line.
     */
    private int scrollPos;
    private int maxScrollPos;
    /**
     * Milliseconds gathered by update. It is reset whenever a scroll step or a state change
     * happens.
     */
    private int scrollTimer;
    /**
     * Auto-scroll state of the description text in mode 1: 0 waits, 1 moves down, 2 moves back up.
     */
    private byte scrollState = 0;
    /**
     * Message sent on OK or Cancel by onKeyPressed. A value of -1 disables that key.
     */
    private int nextScreenOnOk;
    private int nextScreenOnCancel;
    private static TextLabel briefingLabel;
    private static TextLabel tierLabel;
    private static TextLabel headingLabel;
    private static TextLabel descriptionLabel;
    private static TextLabel[] creditsLabels;
    private TextLabel[] awardLabels;
    /**
     * Bank selected by messages 30 and 31. The startup path sets it to 0 before sending 31.
     */
    private static int bankIndex = -1;
    /**
     * Startup stage, guarded by lock. onStateChange(1) sets 4 once its first groups are loaded and
     * 5 when it begins waiting for the menu. The sound choice handler checks for 4 before starting
     * the splash screens.
     */
    private static int loadStage = 1;
    /**
     * Startup progress, guarded by lock. The sound choice sets 5 and wakes the first wait in
     * onStateChange(1). The end of the splash sequence sets 7 and wakes the second wait.
     */
    private static int loadProgress = 1;
    private static Object lock = new Object();
    private static boolean soundEnabled;
    /**
     * Splash step counter. The sound choice sets it to 0 only if loading has reached stage 4, and
     * otherwise to -1. Each message 34 then advances it through the splash sequence.
     */
    private static int stepCounter = -1;
    /**
     * Time spent on the current splash screen. It is reset on each change of splash.
     */
    private static int elapsedTime = 0;
    /**
     * Screen that message 5 restores after a pause. It holds a value only while hasSavedScreen is
     * true.
     */
    private static BaseScreen savedScreen;
    /**
     * True while messages 9, 16 and 6 are running. A pause reads these to choose which message to
     * replay on resume.
     */
    private boolean enteringMap;
    private boolean startingRound;
    private boolean startingLevel;
    /**
     * Payload of the interrupted message, passed again when the pause replays it.
     */
    private Object payload;
    private int nextScreen = -1;
    private int savedMode;

    /**
     * Sound starts disabled. It is turned on only by the startup choice in messages 32 and 33 or
     * by the toggle in message 28.
     */
    public GameScreen() {
        game = new TacticsGame();
        SoundManager.setSoundEnabled(false);
    }

    // record layout: started flag, level, tier, five award counts, finished flag
    private void loadSettings() {
        // If reading throws or no record exists, the method returns early and every field keeps
        // its initial value, so the campaign begins at level 0 and tier 0 with no awards.
        byte[] data;
        try {
            data = DisplayController.readRecord("S");
        } catch (Exception ex) {
            return;
        }
        if (data == null) {
            return;
        }
        int index = 3;
        if (data[0] == 0) {
            campaignStarted = false;
        } else {
            campaignStarted = true;
        }
        level = data[1];
        tier = data[2];
        // The counts occupy bytes 3..7, which leaves index at 8 for the finished flag. This must
        // match the order written by saveSettings.
        for (int i = 0; i < 5; i++) {
            awardCounts[i] = data[index++];
        }
        if (data[index] == 0) {
            campaignFinished = false;
            return;
        }
        campaignFinished = true;
    }

    /**
     * Writes the same nine-byte layout that loadSettings reads. Any exception from writeRecord is
     * caught, so callers never see a failed write.
     */
    public final void saveSettings() {
        byte[] data = new byte[9];
        int index = 3;
        if (!campaignStarted) {
            data[0] = 0;
        } else {
            data[0] = 1;
        }
        data[1] = level;
        data[2] = tier;
        for (int i = 0; i < 5; i++) {
            data[index++] = awardCounts[i];
        }
        if (!campaignFinished) {
            data[index] = 0;
        } else {
            data[index] = 1;
        }
        try {
            DisplayController.writeRecord(data, "S");
        } catch (Exception ex) {}
    }

    public final void onStateChange(int action) {
        switch (action) {
            case 1:
                // Message 31 selects bank 0 and reloads group 0. Because loadStage is still 1 at
                // that point, it then shows menu 2.
                bankIndex = 0;
                DisplayController.navigate(31, this);
                ResourceLoader.loadGroup(11);
                ResourceLoader.loadGroup(7);
                // If the sound choice happened before stage 4, the choice handler only moved
                // stepCounter from -1 to 0. This message 34 then starts the first splash screen.
                synchronized (lock) {
                    loadStage = 4;
                    if (loadProgress == 5) {
                        DisplayController.navigate(34, this);
                    }
                }
                ResourceLoader.loadGroup(6);
                Menu.attach(this);
                Menu.upArrowId = 148;
                Menu.downArrowId = 149;
                loadSettings();
                // wait until the sound choice has been made
                synchronized (lock) {
                    while (loadProgress <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {}
                    }
                }
                // Waits for the end of the splash sequence, which sets loadProgress to 7 and
                // notifies. The menu switch that follows repeats the one done at that point.
                synchronized (lock) {
                    loadStage = 5;
                    while (loadProgress < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {}
                    }
                    ResourceLoader.unloadGroup(11);
                    ResourceLoader.unloadGroup(7);
                    ResourceLoader.loadGroup(10);
                    TransitionScreen.transitionActive = true;
                    mode = 10;
                    DisplayController.setScreen(Menu.create(0));
                }
                return;
            // Pause. nextScreen records which handler the pause interrupted: 9 entering the map, 16
            // starting a round, 6 starting a level, or -1 for none.
            case 2:
                savedMode = mode;
                SoundManager.stop();
                if (enteringMap) {
                    nextScreen = 9;
                } else if (startingRound) {
                    nextScreen = 16;
                } else if (startingLevel) {
                    nextScreen = 6;
                } else {
                    nextScreen = -1;
                }
                // The off-screen image buffers are released before the screen is cleared, freeing
                // memory while the game is suspended.
                clearCaches();
                // Only the first pause stores a screen. While entering the map or a round, the
                // screen is a transition, so the game screen is stored instead.
                if (!TacticsGame.paused || enteringMap || startingRound) {
                    if (!hasSavedScreen) {
                        if (!enteringMap && !startingRound) {
                            savedScreen = DisplayController.currentScreen();
                        } else {
                            savedScreen = game;
                        }
                        hasSavedScreen = true;
                    }
                    DisplayController.setScreen(null);
                }
                TacticsGame.paused = true;
                return;
            case 3:
                // The game stays paused while it resumes. If a handler was interrupted, this
                // screen is shown again and the same message is replayed with its payload.
                // Otherwise, when a screen was stored, message 10 opens menu 0, and savedScreen is
                // kept for message 5 to restore.
                TacticsGame.paused = true;
                if (nextScreen != -1) {
                    // The screen is cleared before this screen is set again, so the replayed
                    // handler starts from a fresh display.
                    DisplayController.setScreen(null);
                    DisplayController.setScreen(this);
                    DisplayController.navigate(nextScreen, payload);
                    return;
                }
                if (hasSavedScreen) {
                    DisplayController.navigate(10, null);
                }
                TacticsGame.inputFlags = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Handles each numbered message. Several cases swap resource groups and call System.gc before
     * loading more, and many set mode and the OK/Cancel targets read by onKeyPressed. Cases 32, 33
     * and 34 break out to the splash sequence at the end, and all other cases return.
     */
    public final void handleMessage(int message, Object payload) {
        switch (message) {
            case 2:
                // Sets the difficulty for the new campaign, then sends message 7 to set up the
                // stat allocation for the current level.
                TacticsGame.state = 0;
                hardMode = false;
                DisplayController.navigate(7, null);
                return;
            case 3:
                TacticsGame.state = 0;
                hardMode = true;
                DisplayController.navigate(7, null);
                return;
            // Loads two level ids. For example, level 3 reads levelPartIds entries 6 and 7, which
            // give 14 and 18. Hard mode loads 14, then 27 below level 5 and 28 from level 5 on.
            case 4: {
                TacticsGame.state = 0;
                // A centred transition screen stays up while the map and both level parts load.
                // After that the level screens are loaded and message 14 shows the briefing.
                DisplayController.setScreen(null);
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                TacticsGame.clearLevel();
                TacticsGame.loadMap();
                if (hardMode) {
                    TacticsGame.loadLevel(14);
                } else {
                    TacticsGame.loadLevel(levelPartIds[(level << 1) + 0]);
                }
                if (hardMode) {
                    if (level < 5) {
                        TacticsGame.loadLevel(27);
                    } else {
                        TacticsGame.loadLevel(28);
                    }
                } else {
                    TacticsGame.loadLevel(levelPartIds[(level << 1) + 1]);
                }
                // Settings are saved after the player is reset and before the resource groups are
                // swapped.
                TacticsGame.resetPlayer();
                saveSettings();
                ResourceLoader.unloadGroup(1);
                ResourceLoader.unloadGroup(2);
                ResourceLoader.unloadGroup(3);
                ResourceLoader.loadGroup(4);
                ResourceLoader.loadGroup(8);
                ResourceLoader.loadGroup(9);
                DisplayController.navigate(14, null);
                return;
            }
            case 5:
                // Returns from a pause to the screen stored by onStateChange(2), or to the game
                // screen when none was stored. It also clears the paused flag.
                SoundManager.stop();
                if (hasSavedScreen) {
                    DisplayController.setScreen(savedScreen);
                } else {
                    DisplayController.setScreen(game);
                }
                TacticsGame.paused = false;
                hasSavedScreen = false;
                return;
            // startingLevel stays true until the end of this case, so a pause in between replays
            // message 6 with the same payload.
            case 6: {
                startingLevel = true;
                this.payload = payload;
                hasSavedScreen = false;
                selectedRow = 0;
                // The round tip is shown only on level 0.
                if (level == 0) {
                    TacticsGame.showRoundTip = true;
                } else {
                    TacticsGame.showRoundTip = false;
                }
                // Restores the allocation saved by message 7 or 11, so replaying this message
                // discards unconfirmed changes.
                for (int i = 0; i < savedStats.length; i++) {
                    stats[i] = savedStats[i];
                }
                mode = 5;
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                ResourceLoader.unloadGroup(1);
                ResourceLoader.unloadGroup(2);
                ResourceLoader.unloadGroup(3);
                ResourceLoader.unloadGroup(5);
                ResourceLoader.unloadGroup(4);
                // Garbage collection runs after the level groups are unloaded and again after the
                // sound group is unloaded, which lowers peak memory before the next load.
                System.gc();
                SoundManager.stop();
                ResourceLoader.unloadGroup(12);
                System.gc();
                // Outside hard mode, levels 0, 4 and 8 first show a dialog through message 15 in
                // mode 6. Every other level, and every level in hard mode, goes straight to
                // message 4.
                if (!hardMode) {
                    if (level != 0 && level != 4 && level != 8) {
                        DisplayController.navigate(4, null);
                    } else {
                        mode = 6;
                        DisplayController.navigate(15, null);
                    }
                } else {
                    DisplayController.navigate(4, null);
                }
                startingLevel = false;
                return;
            }
            case 7:
                // Examples: level 0 gives tier 0, levels 1 and 2 give 1, levels 9 and 10 give 5.
                // Level 11 would give 6 and is clamped to 5, because tierTextIds has six entries.
                tier = (byte) (level + 1 >> 1);
                if (tier > tierTextIds.length - 1) {
                    tier = (byte) (tierTextIds.length - 1);
                }
                // Example for level 3 in normal mode: stats[1] = 0, stats[2] = 2 and usedPoints =
                // 2. The caps become 7 for row 1 and 3 for row 2. With tier 2, maxPoints = 11.
                stats[0] = 0;
                stats[1] = row1Floors[level];
                stats[2] = row2Floors[level];
                stats[3] = 0;
                stats[4] = 0;
                usedPoints = (byte) (stats[2] + stats[1]);
                statCaps[2] = row2Caps[level];
                statCaps[1] = row1Caps[level];
                maxPoints = (byte) (5 + 3 * tier);
                // Hard mode clears the floor points and uses the entry 11 caps, 5 and 10.
                // maxPoints still comes from the tier.
                if (hardMode) {
                    TacticsGame.encountersOn = true;
                    stats[2] = 0;
                    stats[1] = 0;
                    usedPoints = 0;
                    statCaps[2] = row2Caps[11];
                    statCaps[1] = row1Caps[11];
                } else {
                    TacticsGame.encountersOn = encounterFlags[level];
                }
                // This snapshot is what message 6 restores when a level is started or restarted.
                for (int i = 0; i < savedStats.length; i++) {
                    savedStats[i] = stats[i];
                }
                DisplayController.navigate(6, null);
                return;
            case 9: {
                // Enters the map. The game stays paused while screen labels and level groups are
                // dropped and groups 1, 2 and 3 are loaded. enteringMap is cleared only after
                // that, so a pause during loading replays this message.
                enteringMap = true;
                this.payload = payload;
                TacticsGame.paused = true;
                mode = 5;
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                clearCaches();
                ResourceLoader.unloadGroup(5);
                ResourceLoader.unloadGroup(4);
                ResourceLoader.unloadGroup(8);
                ResourceLoader.unloadGroup(9);
                // Dropping the cached labels before System.gc lets their memory be reclaimed
                // before the map groups load.
                briefingLabel = null;
                tierLabel = null;
                descriptionLabel = null;
                awardLabels = null;
                headingLabel = null;
                creditsLabels = null;
                System.gc();
                ResourceLoader.loadGroup(1);
                ResourceLoader.loadGroup(2);
                ResourceLoader.loadGroup(3);
                System.gc();
                setLabel(null, 1);
                setLabel(null, 0);
                TacticsGame.inputFlags = 0;
                // The started flag reaches the record only at the next saveSettings call.
                campaignStarted = true;
                enteringMap = false;
                TacticsGame.state = 1;
                TacticsGame.paused = false;
                game.setLabel("", 0);
                DisplayController.setScreen(game);
                return;
            }
            case 10: {
                // Opens menu 0 in mode 10. fillMenu removes item 0 of that menu when no game is in
                // progress.
                clearCaches();
                SoundManager.stop();
                mode = 10;
                DisplayController.setScreen(Menu.create(0));
                return;
            }
            case 11:
                // Phase 1 skips the copy, because stats was already made the same array as
                // TacticsGame.slotCounts in message 12.
                if (phase != 1) {
                    TacticsGame.setCounts(stats[0], stats[1], stats[2], stats[3], stats[4]);
                    for (int i = 0; i < savedStats.length; i++) {
                        savedStats[i] = stats[i];
                    }
                }
                ResourceLoader.unloadGroup(1);
                ResourceLoader.unloadGroup(2);
                ResourceLoader.unloadGroup(3);
                System.gc();
                ResourceLoader.loadGroup(4);
                ResourceLoader.loadGroup(8);
                ResourceLoader.loadGroup(9);
                // Each award label reads as "x", the count, two spaces and the award text. For
                // example, a count of 2 in row 1 gives "x2  " followed by text 52.
                awardLabels = new TextLabel[5];
                for (int i = 0; i < 5; i++) {
                    awardLabels[i] = new TextLabel(new StringBuffer().append("x").append(awardCounts[i]).append("  ")
                            .append(ResourceLoader.getText(awardTextIds[i])).toString(), BaseScreen.width - 6, 0, awardIcons[i]);
                }
                tierLabel = new TextLabel(ResourceLoader.getText(tierTextIds[tier]), BaseScreen.width - 6, 0, tierIcons[tier]);
                headingLabel = new TextLabel(ResourceLoader.getText(7), BaseScreen.width - 6, 3);
                mode = 2;
                scrollOffset = 0;
                DisplayController.setScreen(this);
                // In phase 0, OK enters the map and Cancel goes back to the allocation screen. In
                // phase 1, message 12 has already set OK to 9 and disabled Cancel.
                if (phase == 0) {
                    setLabel(ResourceLoader.getText(127), 0);
                    setLabel(ResourceLoader.getText(17), 1);
                    nextScreenOnCancel = 13;
                    nextScreenOnOk = 9;
                    return;
                }
                return;
            case 12: {
                // Runs after a round. Off-screen caches are released, stats is linked to the
                // game's slot counts, and the summary is shown in phase 1 with only OK active.
                TacticsGame.paused = true;
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                clearCaches();
                // Because this is an assignment, the two names now refer to the same array, and
                // later writes through stats change TacticsGame.slotCounts.
                stats = TacticsGame.slotCounts;
                phase = 1;
                nextScreenOnOk = 9;
                nextScreenOnCancel = -1;
                setLabel(null, 1);
                setLabel(ResourceLoader.getText(17), 0);
                DisplayController.navigate(11, null);
                return;
            }
            case 13:
                // Opens the allocation screen in mode 1 with row 0 selected. OK leads to the
                // summary (11), and Cancel back to the briefing (14).
                selectedRow = 0;
                descriptionLabel = new TextLabel(ResourceLoader.getText(groupTextIds[selectedRow]), 88);
                mode = 1;
                scrollOffset = 0;
                // A negative start puts the text below its 23-pixel window. For example, a label
                // 40 pixels tall is drawn at y 42, and after the first 1000 ms the auto-scroll
                // brings it up into view.
                scrollPos = -descriptionLabel.height;
                setLabel(ResourceLoader.getText(127), 0);
                setLabel(ResourceLoader.getText(17), 1);
                DisplayController.setScreen(this);
                nextScreenOnCancel = 14;
                nextScreenOnOk = 11;
                return;
            case 14: {
                byte lvl = level;
                phase = 0;
                mode = 0;
                // Hard mode always shows briefing entry 11, whatever the level.
                if (hardMode) {
                    lvl = 11;
                }
                setLabel(ResourceLoader.getText(127), 0);
                setLabel(ResourceLoader.getText(17), 1);
                Menu menu = new Menu(ResourceLoader.getText(10), -1);
                // The label is wrapped to the menu's content width and stored in briefingLabel,
                // which message 9 clears.
                briefingLabel = new TextLabel(ResourceLoader.getText(briefingTextIds[lvl]), menu.contentWidth);
                menu.addLabel(briefingLabel);
                menu.addCommand(1, ResourceLoader.getText(17), 24, -1);
                menu.addCommand(0, ResourceLoader.getText(127), 13, -1);
                DisplayController.setScreen(menu);
                nextScreenOnCancel = 24;
                nextScreenOnOk = 13;
                return;
            }
            case 15: {
                // Dialog entry 0 is used for level 0, 1 for level 4 and 2 for level 8. Message 6
                // only sends this message for those three levels.
                int index = 0;
                if (level == 4) {
                    index = 1;
                }
                if (level == 8) {
                    index = 2;
                }
                // The transition is handed to the dialog. When it receives its first update, it
                // sends message 4 with itself as the payload.
                TransitionScreen transition = new TransitionScreen(0, 0);
                transition.setTarget(4, this);
                TextLabel[] labels = {new TextLabel(ResourceLoader.getText(dialogTextIds[index]), BaseScreen.width - 6)};
                DisplayController.setScreen(new DialogScreen(labels, BaseScreen.height - (BaseScreen.height >> 2), transition, ResourceLoader.getText(127)));
                return;
            }
            case 16: {
                // startingRound stays true until the end of this case, so a pause during the round
                // load replays message 16 with the same payload.
                startingRound = true;
                this.payload = payload;
                TacticsGame.paused = true;
                TacticsGame.state = 0;
                setLabel(null, 0);
                setLabel(null, 1);
                TacticsGame.initialized = false;
                TacticsGame.backgroundDrawn = false;
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                clearCaches();
                ResourceLoader.unloadGroup(3);
                ResourceLoader.unloadGroup(1);
                ResourceLoader.loadGroup(5);
                ResourceLoader.loadGroup(4);
                TacticsGame.inputFlags = 0;
                // Cleared input flags and loaded groups 5 and 4 come before startRound. The game
                // screen is shown only after that call returns.
                TacticsGame.startRound();
                DisplayController.setScreen(game);
                // From here the summary shows slot states, and message 11 stops copying stats into
                // the game.
                phase = 1;
                TacticsGame.state = 5;
                TacticsGame.paused = false;
                startingRound = false;
                return;
            }
            case 17: {
                // Message 17 sets mode 11. In hard mode it goes straight to menu 0. Otherwise it
                // offers a choice between message 6, which restarts the level from savedStats, and
                // message 10.
                mode = 11;
                TacticsGame.paused = true;
                clearCaches();
                if (hardMode) {
                    DisplayController.navigate(10, null);
                    return;
                }
                Menu menu = new Menu(ResourceLoader.getText(48), -1);
                menu.addLabel(new TextLabel(ResourceLoader.getText(144), menu.contentWidth, 2));
                menu.addCommand(0, ResourceLoader.getText(113), 6, -1);
                menu.addCommand(1, ResourceLoader.getText(114), 10, -1);
                DisplayController.setScreen(menu);
                return;
            }
            case 18: {
                // Both values are 0/1 flags. Text 47 appears only when the player got neither an
                // award nor a tier rise.
                int hasEntry = 0;
                int advanced = 0;
                mode = 8;
                TacticsGame.paused = true;
                clearCaches();
                ResourceLoader.unloadGroup(1);
                ResourceLoader.unloadGroup(2);
                ResourceLoader.loadGroup(8);
                ResourceLoader.loadGroup(9);
                // The four ranges do not overlap, so at most one matches. A score below 26 leaves
                // rangeIndex at -1.
                int rangeIndex = -1;
                for (int idx = 0; idx < 4; idx++) {
                    if (TacticsGame.score >= awardScoreBounds[idx << 1] && TacticsGame.score <= awardScoreBounds[(idx << 1) + 1]) {
                        rangeIndex = idx;
                    }
                }
                // On the pass where level is already 11, award row 4 is chosen whatever the score.
                if (level == 11 && !hardMode) {
                    hasEntry = 1;
                    rangeIndex = 4;
                }
                Menu menu = new Menu(ResourceLoader.getText(8), -1);
                if (rangeIndex != -1) {
                    menu.addLabel(new TextLabel(ResourceLoader.getText(50), menu.contentWidth, 2));
                    menu.addLabel(new TextLabel(ResourceLoader.getText(awardTextIds[rangeIndex]), menu.contentWidth, 2));
                    menu.addLabel(new TextLabel("", menu.contentWidth, 2, awardIcons[rangeIndex]));
                    hasEntry = 1;
                    // For example, a fourth award in the same row leaves its count at 3.
                    if (awardCounts[rangeIndex] < 3) {
                        awardCounts[rangeIndex]++;
                    }
                }
                if (!hardMode) {
                    if (level < 11) {
                        level++;
                    }
                    // Moving from level 0 to 1 gives (1 + 1) >> 1 = 1, which differs from tier 0,
                    // so the tier rises. Moving from 1 to 2 also gives 1, so it does not. Because
                    // level is at most 10 here, the tier stays at 5 or less, inside tierTextIds
                    // and tierIcons.
                    if (level < 11 && level + 1 >> 1 != tier) {
                        menu.addLabel(new TextLabel(ResourceLoader.getText(49), menu.contentWidth, 2));
                        advanced = 1;
                        tier++;
                    }
                }
                if (hardMode) {
                    // Hard mode also shows "x" followed by TacticsGame.bonus, next to image 85.
                    TextLabel lb = new TextLabel(new StringBuffer().append("x").append(TacticsGame.bonus).toString(), menu.contentWidth, 2, 85);
                    menu.addLabel(new TextLabel(" ", menu.contentWidth));
                    menu.addLabel(lb);
                }
                if (advanced == 0 && hasEntry == 0) {
                    menu.addText(ResourceLoader.getText(47), -1);
                }
                tierLabel = new TextLabel(ResourceLoader.getText(tierTextIds[tier]), menu.contentWidth, 2, tierIcons[tier]);
                // A spacer is added only when no tier-rise line was added above the tier label.
                if (advanced == 0) {
                    menu.addLabel(new TextLabel(" ", menu.contentWidth));
                }
                menu.addLabel(tierLabel);
                // Hard mode leads to 10, and a level below 11 leads to 7 to set up the next one.
                // Award row 4 sets the finished flag and leads to 20; anything else leads to 19.
                // The OK command of 19 returns here, and since level is then 11, that pass takes
                // the row 4 branch.
                int target;
                if (hardMode) {
                    target = 10;
                } else if (level < 11) {
                    target = 7;
                } else if (rangeIndex == 4) {
                    awardCounts[4] = 1;
                    campaignFinished = true;
                    target = 20;
                } else {
                    target = 19;
                }
                menu.addCommand(0, ResourceLoader.getText(127), target, -1);
                DisplayController.setScreen(menu);
                // Saved after level, tier, award counts and the finished flag have changed.
                saveSettings();
                return;
            }
            case 19: {
                // Shows text 107. Its only command sends message 18 again, which is the second
                // results pass at level 11.
                Menu menu = new Menu(ResourceLoader.getText(8), -1);
                menu.addLabel(new TextLabel(ResourceLoader.getText(107), menu.contentWidth, 2));
                menu.addCommand(0, ResourceLoader.getText(127), 18, -1);
                DisplayController.setScreen(menu);
                return;
            }
            case 20: {
                // Credits screen: sound 12 is played, and three labels are built for mode 9 to
                // draw. OK leads to menu 0, and Cancel is disabled.
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                SoundManager.play(12, -1);
                Menu menu = new Menu(ResourceLoader.getText(8), -1);
                creditsLabels = new TextLabel[3];
                creditsLabels[0] = new TextLabel(" ", menu.contentWidth, 2);
                creditsLabels[1] = new TextLabel(ResourceLoader.getText(3), menu.contentWidth, 2);
                creditsLabels[2] = new TextLabel(ResourceLoader.getText(119), menu.contentWidth, 2);
                scrollTimer = 0;
                mode = 9;
                // The credits start just below the bottom edge. update then moves them up by 1
                // pixel for every 64 ms gathered.
                scrollPos = BaseScreen.height;
                setLabel(ResourceLoader.getText(127), 0);
                setLabel("", 1);
                nextScreenOnCancel = -1;
                nextScreenOnOk = 10;
                DisplayController.setScreen(this);
                return;
            }
            case 21: {
                // Clears the campaign and writes the cleared record, then reopens menu 1.
                resetProgress();
                DisplayController.setScreen(Menu.create(1));
                return;
            }
            case 22: {
                DisplayController.setScreen(Menu.create(1));
                return;
            }
            case 24: {
                // Start menu in mode 7. Item 0 uses text 20 for a campaign in progress or text 21
                // for a new one. Item 1 is disabled until a campaign has started, and item 0 is
                // disabled once the campaign is finished.
                setLabel(null, 1);
                setLabel(null, 0);
                Menu menu = new Menu(ResourceLoader.getText(1), -1);
                // Sound keeps playing when this is opened from a mode 10 menu.
                if (mode != 10) {
                    SoundManager.stop();
                }
                TextLabel lb;
                if (campaignStarted) {
                    lb = new TextLabel(ResourceLoader.getText(20), menu.contentWidth, 1);
                } else {
                    lb = new TextLabel(ResourceLoader.getText(21), menu.contentWidth, 1);
                }
                TextLabel lb1 = new TextLabel(ResourceLoader.getText(22), menu.contentWidth, 1);
                menu.addItem(lb, 2);
                menu.addItem(lb1, 3);
                if (!campaignStarted) {
                    menu.setItemEnabled(1, false);
                }
                if (campaignFinished) {
                    menu.setItemEnabled(0, false);
                }
                menu.addCommand(0, ResourceLoader.getText(19), 0, -1);
                menu.addCommand(1, ResourceLoader.getText(17), 10, -1);
                mode = 7;
                DisplayController.setScreen(menu);
                return;
            }
            case 26: {
                // Confirmation menu: message 21 resets the campaign, and message 22 keeps it. Both
                // return to menu 1.
                mode = 10;
                Menu menu = new Menu(ResourceLoader.getText(111), -1);
                menu.addLabel(new TextLabel(ResourceLoader.getText(112), BaseScreen.width - 6, 2));
                menu.addCommand(0, ResourceLoader.getText(113), 21, 1);
                menu.addCommand(1, ResourceLoader.getText(114), 22, 1);
                DisplayController.setScreen(menu);
                return;
            }
            case 27:
                // Progress is saved before the application exits.
                SoundManager.stop();
                saveSettings();
                DisplayController.exit();
                return;
            case 28: {
                // The payload must be the Menu that sent this message. Result 1 turns sound on.
                // Sound data is loaded here only when sound was not chosen at startup, because
                // that startup path does not load it.
                Menu menu = (Menu) payload;
                int result = menu.resultFor(menu.selectedIndex);
                SoundManager.setSoundEnabled(result == 1);
                if (result == 1 && !soundEnabled) {
                    ResourceLoader.loadGroup(12);
                    SoundManager.loadSound((byte[]) ResourceLoader.loadData(12), 12);
                }
                return;
            }
            case 29:
                return;
            case 30:
            case 31: {
                // Selects the bank and reloads group 0. After startup has reached stage 5, menu 1
                // is shown. Otherwise progress is set to 4 and menu 2 is shown.
                DisplayController.setScreen(new TransitionScreen(BaseScreen.width >> 1, BaseScreen.height >> 1));
                ResourceLoader.selectBank(bankIndex);
                ResourceLoader.unloadGroup(0);
                ResourceLoader.loadGroup(0);
                if (loadStage == 5) {
                    DisplayController.setScreen(Menu.create(1));
                    return;
                }
                synchronized (lock) {
                    loadProgress = 3;
                    loadProgress = 4;
                    DisplayController.setScreen(Menu.create(2));
                }
                return;
            }
            case 32:
            case 33:
                synchronized (lock) {
                    // Message 32 turns sound on and 33 turns it off. Setting loadProgress to 5 and
                    // notifying wakes the first wait in onStateChange(1), and the break continues
                    // into the splash sequence.
                    soundEnabled = message == 32;
                    SoundManager.setSoundEnabled(soundEnabled);
                    loadProgress = 5;
                    lock.notify();
                    stepCounter = loadStage == 4 ? 0 : -1;
                    break;
                }
            case 34:
                break;
            default:
                return;
        }
        // splash sequence: two timed screens, then the main menu
        if (stepCounter < 2) {
            // stepCounter 0 shows the first splash (mode 3), and 1 switches to the second (mode
            // 4). Each one moves on when update sends message 34 after 3000 ms. In mode 4, any key
            // press also sends it.
            if (stepCounter == 0) {
                mode = 3;
                elapsedTime = 0;
                DisplayController.setScreen(this);
            }
            if (stepCounter == 1) {
                mode = 4;
                elapsedTime = 0;
            }
            stepCounter++;
            return;
        }
        synchronized (lock) {
            // Setting loadProgress to 7 and notifying lets the second wait in onStateChange(1)
            // finish.
            loadStage = 5;
            loadProgress = 7;
            mode = 10;
            ResourceLoader.unloadGroup(11);
            ResourceLoader.unloadGroup(7);
            ResourceLoader.loadGroup(10);
            TransitionScreen.transitionActive = true;
            DisplayController.setScreen(Menu.create(0));
            if (loadStage == 5) {
                lock.notify();
            }
        }
    }

    /**
     * Clears every campaign field and writes the result, so the next loadSettings starts from
     * level 0.
     */
    private void resetProgress() {
        campaignStarted = false;
        hardMode = false;
        campaignFinished = false;
        TacticsGame.state = 0;
        level = 0;
        tier = 0;
        awardCounts[0] = 0;
        awardCounts[1] = 0;
        awardCounts[2] = 0;
        awardCounts[3] = 0;
        awardCounts[4] = 0;
        saveSettings();
    }

    /**
     * Releases the game's off-screen buffer and graphics context and then calls System.gc. It runs
     * before any large resource change.
     */
    private final void clearCaches() {
        TacticsGame.offscreenImage = null;
        TacticsGame.offscreenGraphics = null;
        System.gc();
    }

    /**
     * Layers 1, 3, 4 and 5 draw the background. Modes 0, 7, 8, 10 and 11 draw it again, whatever
     * the layer.
     */
    public final void paintLayer(Graphics graphics, int layer) {
        switch (layer) {
            case 1:
            case 3:
            case 4:
            case 5:
                drawBackground(graphics);
                break;
            default:
                break;
        }
        switch (mode) {
            case 0:
                drawBackground(graphics);
                break;
            case 6:
                return;
            case 7:
            case 8:
            case 10:
            case 11:
                drawBackground(graphics);
                return;
            default:
                break;
        }
    }

    public final void fillMenu(Menu menu, int index) {
        switch (index) {
            case 0:
                // Menu 0 loses item 0 when TacticsGame.state is 0, that is, when no game is in
                // progress.
                if (TacticsGame.state == 0) {
                    menu.removeItem(0);
                }
                menu.focus(0);
                return;
            case 1:
                // Menu 1 shows the current sound setting, removes item 1, and enables item 0 only
                // after a campaign has started.
                menu.setItemValue(1, SoundManager.isSoundEnabled() ? 1 : 0);
                menu.removeItem(1);
                menu.setItemEnabled(0, campaignStarted);
                return;
            case 3: {
                // Menu 3 holds text 24, formatted with four other texts filled into its
                // placeholders.
                String text = ResourceLoader.formatText(24, new String[]{ResourceLoader.getText(28), ResourceLoader.getText(27), ResourceLoader.getText(32), ResourceLoader.getText(31)});
                menu.addLabel(new TextLabel(text, menu.contentWidth));
                return;
            }
            case 4: {
                // Menu 4 holds text 108 formatted with a fixed string, followed by texts 3 and
                // 119.
                String text = ResourceLoader.formatText(108, new String[]{"v1.0.4"});
                menu.addLabel(new TextLabel(text, menu.contentWidth, 2));
                menu.addLabel(new TextLabel(ResourceLoader.getText(3), menu.contentWidth, 3));
                menu.addLabel(new TextLabel(ResourceLoader.getText(119), menu.contentWidth, 2));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Key codes handled: 1 or 12 move up, 2 or 18 move down, 3 or 14 decrease, 4 or 16 increase, 5
     * is OK, 6 is Cancel, and 10 enters the map from the phase 1 summary.
     */
    public final void onKeyPressed(int key) {
        // In mode 4, any key skips the rest of the second splash by sending message 34.
        if (mode == 4) {
            DisplayController.navigate(34, null);
        }
        switch (mode) {
            case 1:
                // Moving the selection restarts the description auto-scroll and shifts the list by
                // one step. The shift is clamped even when the cursor is already at the top.
                if (key == 1 || key == 12) {
                    if (selectedRow > 0) {
                        selectedRow--;
                        scrollPos = 0;
                        scrollState = 0;
                    }
                    scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (key == 2 || key == 18) {
                    if (selectedRow < 4) {
                        selectedRow++;
                        scrollPos = 0;
                        scrollState = 0;
                    }
                    scrollOffset += scrollStep;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                }
                // A decrease below a row's floor is undone in normal mode. For example, at level 1
                // with stats[2] = 2, the point is removed and then restored, so neither stats nor
                // usedPoints change.
                if (key == 3 || key == 14) {
                    if (stats[selectedRow] > 0) {
                        stats[selectedRow]--;
                        usedPoints--;
                    }
                    if (!hardMode) {
                        if (stats[2] < row2Floors[level]) {
                            stats[2] = row2Floors[level];
                            usedPoints++;
                        }
                        if (stats[1] < row1Floors[level]) {
                            stats[1] = row1Floors[level];
                            usedPoints++;
                        }
                    }
                }
                // An increase needs room both in the row's cap and in the total budget.
                if ((key == 4 || key == 16) && stats[selectedRow] < statCaps[selectedRow] && usedPoints < maxPoints) {
                    stats[selectedRow]++;
                    usedPoints++;
                }
                // The description label is rebuilt on every key press, so it always matches
                // selectedRow.
                descriptionLabel = new TextLabel(ResourceLoader.getText(groupTextIds[selectedRow]), 88);
                break;
            case 2:
                if ((key == 1 || key == 12) && scrollOffset > 0) {
                    scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if ((key == 2 || key == 18) && scrollOffset < maxScroll) {
                    scrollOffset += scrollStep;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                }
                if (key == 10 && phase == 1) {
                    DisplayController.navigate(9, null);
                }
                break;
            default:
                break;
        }
        // Before navigating, mode is set to 5, so further OK or Cancel presses are ignored until
        // the target handler sets a new mode.
        if (mode != 5) {
            if (key == 5) {
                // In mode 1, OK is accepted only after at least one point has been spent.
                if (mode != 1) {
                    scrollOffset = 0;
                    if (nextScreenOnOk != -1) {
                        mode = 5;
                        DisplayController.navigate(nextScreenOnOk, null);
                    }
                } else if (nextScreenOnOk != -1 && usedPoints != 0) {
                    scrollOffset = 0;
                    mode = 5;
                    DisplayController.navigate(nextScreenOnOk, null);
                }
            }
            if (key == 6) {
                scrollOffset = 0;
                if (nextScreenOnCancel != -1) {
                    mode = 5;
                    DisplayController.navigate(nextScreenOnCancel, null);
                }
            }
        }
    }

    /**
     * Held keys have no effect on these screens.
     */
    public final void onHold(int key) {}

    public final void update(int delta) {
        // The timer runs in every mode, so a scroll may start immediately after a long stay in
        // another mode.
        scrollTimer += delta;
        switch (mode) {
            case 1:
                // scroll the description text down, pause, then back up
                if (scrollState == 1) {
                    // Each step moves by scrollTimer >> 6 pixels, so a 140 ms gap moves 2 pixels.
                    // Hitting either end returns to state 0, which waits 1000 ms and then reverses
                    // direction.
                    if (scrollTimer > 130) {
                        scrollPos += scrollTimer >> 6;
                        if (scrollPos > maxScrollPos) {
                            scrollPos = maxScrollPos;
                            scrollState = 0;
                        }
                        scrollTimer = 0;
                        return;
                    }
                    break;
                }
                if (scrollState == 2) {
                    if (scrollTimer > 130) {
                        scrollPos -= scrollTimer >> 6;
                        if (scrollPos < 0) {
                            scrollPos = 0;
                            scrollState = 0;
                        }
                        scrollTimer = 0;
                        return;
                    }
                    break;
                }
                if (scrollState == 0 && scrollTimer > 1000) {
                    if (scrollPos <= 0) {
                        scrollState = 1;
                    } else {
                        scrollState = 2;
                    }
                    scrollTimer = 0;
                    return;
                }
                break;
            case 3:
                // After 3000 ms on the first splash, sound 12 is loaded and played if sound was
                // chosen. Message 34 then moves to the second splash.
                elapsedTime += delta;
                if (elapsedTime > 3000) {
                    if (soundEnabled) {
                        ResourceLoader.loadGroup(12);
                        SoundManager.loadSound((byte[]) ResourceLoader.loadData(12), 12);
                        SoundManager.play(12, 1);
                    }
                    DisplayController.navigate(34, null);
                    return;
                }
                break;
            case 4:
                elapsedTime += delta;
                if (elapsedTime > 3000) {
                    DisplayController.navigate(34, null);
                    return;
                }
                break;
            case 9:
                // The credits rise by scrollTimer >> 6 pixels once more than 65 ms have gathered,
                // for example 1 pixel after 70 ms.
                if (scrollTimer > 65) {
                    scrollPos -= scrollTimer >> 6;
                    scrollTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Modes 1 and 2 also compute maxScroll and scrollStep here, and the key handling uses them on
     * the next press.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0:
                graphics.setClip(0, 0, BaseScreen.width, BaseScreen.height);
                return;
            case 1: {
                drawBackground(graphics);
                graphics.setColor(0x111111);
                graphics.fillRect(0, 0, BaseScreen.width, 26);
                graphics.setColor(0x463e37);
                graphics.drawRect(0, 0, BaseScreen.width, 26);
                graphics.drawRect(BaseScreen.width - 30, 0, BaseScreen.width, 26);
                // The monospace, plain, medium-size system font. Its height plus 1 is kept free as
                // a bottom line.
                int lineHeight = Font.getFont(32, 0, 0).getHeight() + 1;
                int areaHeight = BaseScreen.height - 27 - lineHeight;
                graphics.setClip(0, 27, BaseScreen.width, areaHeight);
                int rowWidth = ResourceLoader.getMetric(106, 2);
                int rowHeight = ResourceLoader.getMetric(110, 3);
                // Five rows are spread over one sixth of the area each. For example, a 180-pixel
                // area with 25-pixel rows needs 165, so rows step 30 apart with no scrolling. A
                // 120-pixel area has 45 pixels of overflow, so rows are packed 28 apart, and
                // firstRowY still uses the unpacked half step of 10.
                int rowStep = areaHeight / 6;
                int firstRowY = 27 + ((rowStep >> 1) - scrollOffset);
                int contentHeight = rowHeight * 6 + 15;
                if (areaHeight < contentHeight) {
                    maxScroll = contentHeight - areaHeight;
                    rowStep = rowHeight + 3;
                } else {
                    maxScroll = 0;
                }
                int rowY = firstRowY;
                for (int row = 0; row < 5; row++) {
                    boolean enabled;
                    if (row == 2) {
                        // Row 2 shows its marker only if the level's row2Caps is above zero;
                        // levels 0 and 2 have none.
                        enabled = row2Caps[level] > 0;
                    } else {
                        enabled = true;
                    }
                    drawRow(graphics, rowIcons[row], 3, rowY, rowWidth, rowHeight, stats[row], enabled, null, 0, row);
                    rowY += rowStep;
                }
                // The orange frame follows the selected row, at the same scroll offset as the
                // rows.
                int selectedY = firstRowY + selectedRow * rowStep;
                graphics.setColor(0xeb6f14);
                graphics.drawRect(2, selectedY - 1, BaseScreen.width - 4, rowHeight + 1);
                // The window is 23 pixels tall, so the text can move up by its height minus 23,
                // and never by less than 0.
                maxScrollPos = Math.max(0, descriptionLabel.height - 23);
                graphics.setClip((BaseScreen.width >> 1) - 55, 2, 88, 23);
                graphics.setColor(0xffffff);
                descriptionLabel.draw(graphics, (BaseScreen.width >> 1) - 55, 2 - scrollPos);
                graphics.setClip(0, 0, BaseScreen.width, BaseScreen.height);
                // The remaining points are centred in the 30-pixel box on the right. For example,
                // a 6-pixel-wide number is drawn from width - 18.
                String text = new StringBuffer().append("").append(maxPoints - usedPoints).toString();
                graphics.drawString(text, BaseScreen.width - (30 + graphics.getFont().stringWidth(text) >> 1), 9, 20);
                // Four presses span the whole range. Because this is computed in paint, onKeyPressed
                // uses the value from the last frame.
                scrollStep = maxScroll / 4;
                return;
            }
            case 2: {
                int awardHeight = 0;
                int activeRows = 0;
                int arrowSize = 0;
                int scrollable = 0;
                // Only rows holding points are listed, so the content height counts just those
                // rows.
                for (int row = 0; row < 5; row++) {
                    if (stats[row] > 0) {
                        activeRows++;
                    }
                }
                // Each award row that has been earned adds its icon height plus 3 pixels.
                for (int row = 0; row < 5; row++) {
                    if (awardCounts[row] > 0) {
                        awardHeight += ResourceLoader.getMetric(awardIcons[row], 3) + 3;
                    }
                }
                drawBackground(graphics);
                int rowWidth = ResourceLoader.getMetric(106, 2);
                int rowHeight;
                int rowStep;
                // The list begins half a row step down and moves with scrollOffset. The heading is
                // always drawn at (3, 3) and does not scroll.
                int startY = ((rowStep = (rowHeight = ResourceLoader.getMetric(110, 3)) + 3) >> 1) - scrollOffset;
                int lineHeight = Font.getFont(32, 0, 0).getHeight() + 1;
                // Total height of the rows, tier label, awards, heading and bottom line. If it is
                // taller than the screen, room for the arrows is added and maxScroll becomes the
                // difference.
                int contentHeight = rowHeight * (activeRows + 1) + 3 * activeRows + tierLabel.height + 20 + awardHeight + headingLabel.height + 3 + lineHeight;
                if (BaseScreen.height < contentHeight) {
                    arrowSize = ResourceLoader.getMetric(149, 3);
                    int scrolledHeight = contentHeight + ((arrowSize << 1) + arrowSize);
                    scrollable = 1;
                    maxScroll = scrolledHeight - BaseScreen.height;
                } else {
                    maxScroll = 0;
                }
                int cursorY = startY;
                graphics.setColor(0xe1b996);
                // Mode 2 needs tierLabel, headingLabel and awardLabels, which message 11 builds
                // before it sets this mode.
                headingLabel.draw(graphics, 3, 3);
                int y = cursorY + (headingLabel.height + 3);
                if (scrollable != 0) {
                    if (scrollOffset > 0) {
                        ResourceLoader.drawImage(BaseScreen.width >> 1, headingLabel.height + arrowSize, 148, graphics);
                    }
                    if (scrollOffset < maxScroll) {
                        ResourceLoader.drawImage(BaseScreen.width >> 1, BaseScreen.height - arrowSize - lineHeight, 149, graphics);
                    }
                    graphics.setClip(0, headingLabel.height + arrowSize + (arrowSize >> 1), BaseScreen.width, BaseScreen.height - (arrowSize << 1) - headingLabel.height - lineHeight - (arrowSize >> 1));
                }
                // Before a round the rows show plain slots. After one, each row reads its slot
                // states from TacticsGame.slotStates starting at row * 10.
                for (int row = 0; row < 5; row++) {
                    if (stats[row] > 0) {
                        if (phase == 0) {
                            drawRow(graphics, rowIcons[row], 3, y, rowWidth, rowHeight, stats[row], false, null, 0, row);
                        } else {
                            drawRow(graphics, rowIcons[row], 3, y, rowWidth, rowHeight, stats[row], false, TacticsGame.slotStates, row * 10, row);
                        }
                        y += rowStep;
                    }
                }
                graphics.setColor(0x463e37);
                graphics.drawLine(3, y + 5, BaseScreen.width - 3, y + 5);
                graphics.setColor(0xe1b996);
                y += 10;
                tierLabel.draw(graphics, 3, y);
                int labelY = y + (10 + tierLabel.height);
                graphics.setColor(0x463e37);
                graphics.drawLine(3, labelY - 5, BaseScreen.width - 3, labelY - 5);
                graphics.setColor(0xe1b996);
                // Only award rows with a nonzero count are drawn, each below the previous one.
                for (int index = 0; index < 5; index++) {
                    if (awardCounts[index] > 0) {
                        awardLabels[index].draw(graphics, 3, labelY);
                        labelY += awardLabels[index].height + 3;
                    }
                }
                // In mode 2, a key press scrolls by a quarter of the screen height.
                scrollStep = BaseScreen.height >> 2;
                return;
            }
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, BaseScreen.width, BaseScreen.height);
                // Mode 3 is a white screen with image 175 in the centre, and mode 4 is a black
                // screen with image 151.
                ResourceLoader.drawImage(BaseScreen.width >> 1, BaseScreen.height >> 1, 175, graphics);
                return;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseScreen.width, BaseScreen.height);
                ResourceLoader.drawImage(BaseScreen.width >> 1, BaseScreen.height >> 1, 151, graphics);
                break;
            case 6:
                drawBackground(graphics);
                return;
            case 9: {
                drawBackground(graphics);
                // The three credits labels are centred horizontally and stacked 10 pixels apart.
                // The whole block moves with scrollPos.
                int secondY = 0 + (creditsLabels[0].height + 10);
                graphics.setColor(0xffffff);
                creditsLabels[0].draw(graphics, BaseScreen.width - creditsLabels[0].width >> 1, scrollPos);
                creditsLabels[1].draw(graphics, BaseScreen.width - creditsLabels[1].width >> 1, scrollPos + secondY);
                int thirdY = secondY + (creditsLabels[1].height + 10);
                creditsLabels[2].draw(graphics, BaseScreen.width - creditsLabels[2].width >> 1, scrollPos + thirdY);
                return;
            }
            default:
                break;
        }
    }

    // solid fill with a diagonal line pattern
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, BaseScreen.width, BaseScreen.height);
        graphics.setColor(0x403e2e);
        graphics.fillRect(0, 0, BaseScreen.width, BaseScreen.height);
        graphics.setColor(0x26261a);
        int d;
        // The first set of lines runs from the left edge to the top edge, one every 3 pixels. The
        // second set starts where the first stopped and runs from the bottom edge to the right
        // edge. All lines are at 45 degrees, so the spacing continues across the corner.
        for (d = 0; d < BaseScreen.height; d += 3) {
            graphics.drawLine(0, d, d, 0);
        }
        for (int x = d - (BaseScreen.height - 1); x < BaseScreen.width; x += 3) {
            graphics.drawLine(x, BaseScreen.height - 1, BaseScreen.width - 1, BaseScreen.height - BaseScreen.width + x);
        }
    }

    /**
     * Draws a framed box with the row icon. If enabled or in hard mode, marker 140 is drawn to its
     * right, followed by the slots. values, when given, holds one state per slot starting at
     * valueOffset.
     */
    private void drawRow(Graphics graphics, int iconId, int x, int y, int width, int height, int value, boolean enabled, byte[] values, int valueOffset,
            int index) {
        graphics.setColor(0x111111);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x463e37);
        graphics.drawRect(x, y, width, height);
        ResourceLoader.drawImage(x + (width >> 1), y + (height >> 1), iconId, graphics);
        // Slots are placed one slot-image width plus 1 pixel apart, starting after the box and the
        // marker column.
        int glyphWidth = ResourceLoader.getMetric(140, 2);
        int step = ResourceLoader.getMetric(111, 2) + 1;
        if (enabled || hardMode) {
            ResourceLoader.drawImage(x + (width >> 2) + width, y + (height >> 1), 140, graphics);
        }
        int centerY = y + (height >> 1);
        int startX = x + (width >> 1) + width + glyphWidth;
        int iconFrame = 111;
        // Only the allocation screen draws empty slots up to the row's cap. Filled slots are then
        // drawn over them.
        if (mode == 1) {
            for (int slot = 0; slot < statCaps[index]; slot++) {
                ResourceLoader.drawImage(startX + slot * step, centerY, 141, graphics);
            }
        }
        for (int slot = 0; slot < value; slot++) {
            if (values != null) {
                int frameIndex;
                // A slot's state plus one chooses the image, with a maximum index of 3.
                if ((frameIndex = values[valueOffset + slot] + 1) > slotStateIcons.length - 1) {
                    frameIndex = slotStateIcons.length - 1;
                }
                iconFrame = slotStateIcons[frameIndex];
            }
            ResourceLoader.drawImage(startX + slot * step, centerY, iconFrame, graphics);
        }
        if (iconId == 109) {
            ResourceLoader.drawImage(x + (width >> 1), y + (height >> 1), 114, graphics);
        }
    }

    /**
     * Shows the text in a dialog that is as tall as the text and returns to the game screen. Input
     * flags are cleared so keys pressed before the dialog are not acted on.
     */
    public static final void showMessage(int messageId) {
        TextLabel[] labels = {new TextLabel(ResourceLoader.getText(messageId), TacticsGame.screenWidth, 2)};
        DisplayController.setScreen(new DialogScreen(labels, labels[0].height, game, ResourceLoader.getText(127)));
        TacticsGame.inputFlags = 0;
    }
}
