/*
 * Runs the menu screens of a 128x160 game canvas. The constructor loads entry titles, help texts,
 * prompts and option labels into static fields through DataReader; runMenu() then loops on the
 * shared FrameTimer t, reading key states, moving a highlight over eight entries and dispatching
 * to sub-screens, most of which run their own poll, tick, draw and sync loop. Entries slide off
 * before a sub-screen and back in after it, through slide() and layoutItems(), which share the iy
 * and isl arrays. Choices land in PD.cfg and Main fields and are persisted with StatsLogger.save
 * under "PD.CONFIG", and runMenu() returns the chosen entry index, or 8 for quit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * All menu state lives in static fields. The constructor fills them and release() nulls them, so
 * runMenu() and the screens it opens need a constructed instance. choose() sets its own graphics
 * fields, and playerName() reads only PD.cfg.
 */
public final class MenuHelper {

    /**
     * The running game object, cast to GameView for key states and graphics and to GameCanvas for
     * flushGraphics().
     */
    public static Main mainApp;
    public static Graphics g;
    /**
     * Shared pacing of the menu screens; each loop calls tick(), shouldDraw() and sync() in that
     * order, and reset() on entry and exit so one screen's timing does not carry into the next.
     */
    public static FrameTimer t;
    /**
     * mf draws titles and entry labels, tf (Main.smallFont) the body text.
     */
    public static TextRenderer mf;
    public static TextRenderer tf;
    public static Image bg;
    public static Image bullet;
    /**
     * Bullet size, used to place bullets beside the selected entry and on the scroll bar.
     */
    public static int bw;
    public static int bh;
    /**
     * Per-entry arrays of length 8, indexed by menu entry: ilbl label text, ix and iy its top-left
     * corner, isl its slide speed, iw its width, ia whether it is shown.
     */
    public static int[][] ilbl;
    public static int[] ix;
    public static int[] iy;
    public static int[] isl;
    public static int[] iw;
    public static int[] cn;
    public static boolean[] ia;
    public static int[] cs;
    public static int[] bs;
    public static int[] cb;
    public static int[][] ms;
    public static int[] ce;
    public static int[] cc;
    public static int[] cl;
    public static int[] lr;
    public static int[][] ceValues;
    public static int[][] ccValues;
    public static int[][] clValues;
    /**
     * Two option lines shared by the quit prompt and the new-game confirmation; choose() returning
     * 1 means the second line.
     */
    public static int[][] sl;
    /**
     * Options of the choice made in intro(); the chosen index becomes PD.cfg[0].
     */
    public static int[][] hr;
    public static int[] quitPrompt;
    public static int[] nw;
    public static int[] l1;
    public static int[] l2;
    public static int[] nameLabel;
    public static int[] modeLabel;
    public static int[] levelLabel;
    public static int[] nr;
    public static int[] nt;
    public static int[] firstStatLabel;
    public static int[] secondStatLabel;
    public static int[] waitText;
    /**
     * Mode names, indexed by PD.cfg[2] in setupGame() and by Main.linkMode in setupLink().
     */
    public static int[][] modes;
    public static int[][] levels;
    /**
     * Twenty lines of the statistics screen: slots 1, 5, 9, 11, 15 and 19 are blank, 0, 6, 10 and
     * 16 fixed texts, and the name and win-count slots are filled in by showStats().
     */
    public static int[][] stats;
    /**
     * The two link choices offered by setupLink() as rows 2 and 3.
     */
    public static int[][] or;
    /**
     * Characters offered by the name editor, laid out six per row.
     */
    public static int[] charset;
    public static int[] sbk;
    /**
     * Top of the area the entries are spread over; ne is its height, 160 - 0 - 9 = 151 with ml at
     * 0.
     */
    public static int ml;
    public static int ne;
    /**
     * Selected entry; -1 while sliding, which hides bullets and soft keys in drawMenu(), and 8
     * after quit is confirmed.
     */
    public static int sm;
    public static boolean hasSave;
    public static String siteUrl;
    /**
     * Static and left alone by release(), so intro() runs only on the first runMenu() call of the
     * process.
     */
    public static boolean introShown = false;
    /**
     * Last slot returned by setupLink(); -1 after a cancelled link setup, which stops quick start
     * from retrying.
     */
    public static int linkRole = 0;

    /**
     * PD.main must already be set, since it supplies mainApp and g for every screen drawn
     * afterwards.
     */
    public MenuHelper() {
        mainApp = PD.main;
        g = ((GameView) mainApp).graphics;
        bg = Main.menuBackground;
        hasSave = StatsLogger.exists("PD.SAVEGAME");
        siteUrl = ((MIDlet) PD.midlet).getAppProperty("SiteURL");
        // The highlight starts on entry 0 when a save exists, else on entry 1, because entry 0 is
        // hidden without a save.
        sm = hasSave ? 0 : 1;
        ml = 0;
        ne = 160 - ml - 9;
        bullet = GameView.loadImage("/menubullet.png");
        bw = bullet.getWidth();
        bh = bullet.getHeight();
        tf = Main.smallFont;
        mf = new TextRenderer("mfont");
        t = new FrameTimer(20);

        ix = new int[8];
        iy = new int[8];
        isl = new int[8];
        iw = new int[8];
        ia = new boolean[8];
        ilbl = new int[8][];
        // Texts stored unconverted here (cs, bs, cb, lr, quitPrompt, nw) are wrapped later by
        // showText() or choose(); the rest are converted for tf now.
        DataReader tr = new DataReader("game", null);
        cs = tr.read(201);
        bs = tr.read(200);
        cb = tr.read(202);
        // ms is wrapped to the full 128-pixel width up front for the openSite() fallback screen.
        ms = tf.wrap(tr.read(110), 128);
        or = new int[2][];
        or[0] = tf.convert(tr.read(190));
        or[1] = tf.convert(tr.read(191));
        waitText = tf.convert(tr.read(193));
        ce = tf.convert(tr.read(60));
        cc = tf.convert(tr.read(63));
        cl = tf.convert(tr.read(66));
        lr = tr.read(120);
        quitPrompt = tr.read(150);
        sl = new int[2][];
        sl[0] = tf.convert(tr.read(131));
        sl[1] = tf.convert(tr.read(132));
        hr = new int[2][];
        hr[0] = tf.convert(tr.read(121));
        hr[1] = tf.convert(tr.read(122));
        l1 = tf.convert(tr.read(11));
        l2 = tf.convert(tr.read(56));
        nr = tf.convert(tr.read(57));
        nt = tf.convert(tr.read(58));
        cn = tf.convert(tr.read(108));
        nw = tr.read(140);
        modes = new int[3][];
        modes[0] = tf.convert(tr.read(161));
        modes[1] = tf.convert(tr.read(162));
        modes[2] = tf.convert(tr.read(163));
        nameLabel = tf.convert(tr.read(169));
        modeLabel = tf.convert(tr.read(164));
        levelLabel = tf.convert(tr.read(165));
        levels = new int[3][];
        // levels[0..2] are read as levels[PD.cfg[4] - 2], so cfg[4] is expected in 2..4.
        for (int i = 0; i < 3; i++) {
            levels[i] = tf.convert(tr.read(166 + i));
        }
        ceValues = new int[2][];
        ceValues[0] = tf.convert(tr.read(61));
        ceValues[1] = tf.convert(tr.read(62));
        ccValues = new int[2][];
        ccValues[0] = tf.convert(tr.read(64));
        ccValues[1] = tf.convert(tr.read(65));
        clValues = new int[3][];
        clValues[0] = tf.convert(tr.read(67));
        clValues[1] = tf.convert(tr.read(68));
        clValues[2] = tf.convert(tr.read(69));
        stats = new int[20][];
        stats[0] = tf.convert(tr.read(70));
        stats[10] = tf.convert(tr.read(71));
        // Slots 6 and 16 share one array.
        stats[16] = stats[6] = tf.convert(tr.read(74));
        firstStatLabel = tf.convert(tr.read(72));
        secondStatLabel = tf.convert(tr.read(73));
        // spacer lines of the statistics screen
        int[] blank = blankLine();
        // One blank array is shared by all six spacer slots.
        stats[19] = blank;
        stats[15] = blank;
        stats[11] = blank;
        stats[9] = blank;
        stats[5] = blank;
        stats[1] = blank;
        charset = tf.convert(tr.read(300));
        // On a run without stored settings, seeds the name bytes PD.cfg[5..14] from text 48 cut to
        // ten characters, saves the config and clears the flag so this happens once.
        if (PD.noSettings) {
            int[] tmp1 = tf.convert(tr.read(48));
            int len = tmp1.length > 10 ? 10 : tmp1.length;
            for (int i = 0; i < len; i++) {
                PD.cfg[5 + i] = (byte) tmp1[i];
            }
            StatsLogger.save("PD.CONFIG", PD.cfg);
            PD.noSettings = false;
        }
        tr.close();
        // Entry titles and sbk are read with mf passed to the reader, since they are measured and
        // drawn with mf.
        DataReader titles = new DataReader("game", mf);
        sbk = titles.read(109);
        for (int i = 0; i < 8; i++) {
            ilbl[i] = titles.read(100 + i);
            iw[i] = mf.width(ilbl[i]);
            // Centres each title, e.g. a 60-pixel label gets ix = 34; all entries start visible
            // until layoutItems() hides some.
            ix[i] = (128 - iw[i]) / 2;
            ia[i] = true;
        }
        titles.close();
        System.gc();
    }

    /**
     * After this, runMenu() and the screens it opens fail until a new instance is built.
     */
    public static final void release() {
        // Nulls what the constructor filled; introShown, linkRole, hasSave, siteUrl and the layout
        // numbers keep their values.
        ix = null;
        iy = null;
        isl = null;
        iw = null;
        ia = null;
        ilbl = null;
        cs = null;
        bs = null;
        cb = null;
        ms = null;
        quitPrompt = null;
        cn = null;
        or = null;
        waitText = null;
        sl = null;
        l1 = null;
        l2 = null;
        nr = null;
        nt = null;
        nw = null;
        modes = null;
        levelLabel = null;
        levels = null;
        nameLabel = null;
        modeLabel = null;
        ce = null;
        cc = null;
        cl = null;
        ceValues = null;
        ccValues = null;
        clValues = null;
        lr = null;
        hr = null;
        stats = null;
        firstStatLabel = null;
        secondStatLabel = null;
        charset = null;
        sbk = null;
        t = null;
        // mf was created by the constructor and is released here; tf refers to Main.smallFont and
        // is only dropped.
        mf.release();
        mf = null;
        tf = null;
        bg = null;
        bullet = null;
        g = null;
        mainApp = null;
    }

    /**
     * Shows head wrapped and centred above the options and blocks until bit 256 or 8192 confirms,
     * returning the highlighted index. It takes its font from Main.smallFont and its graphics from
     * PD.main, so it works without the constructor's fields; an out-of-range sel starts at 0.
     */
    public static final int choose(Image bg, int[] head, int[][] options, int sel) {
        if (sel > options.length - 1) {
            sel = 0;
        }
        // A local timer shadows the static t, so a call from inside another screen leaves that
        // screen's pacing alone.
        FrameTimer t = new FrameTimer(20);
        mainApp = PD.main;
        g = ((GameView) mainApp).graphics;
        ((GameView) mainApp).waitKeys(false);
        int[][] hdr = Main.smallFont.wrap(head, 128);
        int[] hx = new int[hdr.length];
        for (int i = 0; i < hdr.length; i++) {
            hx[i] = (128 - Main.smallFont.width(hdr[i])) / 2;
        }
        int[] opt = new int[options.length];
        for (int i = 0; i < options.length; i++) {
            opt[i] = (128 - Main.smallFont.width(options[i])) / 2;
        }
        // Centres header lines plus two line heights per option plus one; e.g. 1 header line, 2
        // options and height 10 give a 60-pixel block at yo = 50. The trailing gap after the last
        // option is not counted.
        int yo = (160 - (hdr.length + options.length + options.length + 1) * Main.smallFont.height) / 2;
        int count = 0;
        boolean ok = false;
        int keys = 0, lk = 0;
        t.reset();
        while (true) {
            t.tick();
            // Acts only when the key state changes, so a held key moves the highlight once.
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                if ((keys & 2) != 0) {
                    if (sel > 0) {
                        sel--;
                    }
                }
                if ((keys & 0x40) != 0) {
                    if (sel < options.length - 1) {
                        sel++;
                    }
                }
                // 8448 is 256 | 8192; either bit confirms.
                if ((keys & 8448) != 0) {
                    ok = true;
                }
                lk = keys;
            }
            // count cycles 0..9; the selected option is drawn in style 1 while count is 0..4 and
            // style 0 for 5..9, so it blinks.
            count++;
            count %= 10;
            if (t.shouldDraw()) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(bg, 0, 0, 0);
                int yy = yo;
                for (int i = 0; i < hdr.length; i++) {
                    Main.smallFont.draw(g, hx[i], yy, 0, hdr[i]);
                    yy += Main.smallFont.height;
                }
                yy += Main.smallFont.height;
                yy += Main.smallFont.height;
                for (int i = 0; i < options.length; i++) {
                    boolean selected = (i == sel && (((count / 5) % 2) == 0));
                    Main.smallFont.draw(g, opt[i], yy, selected ? 1 : 0, options[i]);
                    yy += Main.smallFont.height;
                    yy += Main.smallFont.height;
                }
                ((GameCanvas) mainApp).flushGraphics();
            }
            t.sync();
            // The exit check follows sync(), so the confirming tick still draws and keeps frame
            // timing.
            if (ok) {
                break;
            }
        }
        System.gc();
        ((GameView) mainApp).waitKeys(false);
        return sel;
    }

    /**
     * Redraws the whole screen from the background: each visible entry at ix/iy, the selected one
     * in style 1 with a bullet on each side.
     */
    private static void drawMenu() {
        g.setClip(0, 0, 128, 160);
        g.drawImage(bg, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            if (ia[i]) {
                if (i == sm) {
                    g.setClip(0, 0, 128, 160);
                    // Bullets are centred vertically on the text; the left one starts 2*bw before
                    // the label and the right one bw after it, e.g. iw 60 and bw 6 put the label
                    // at 34..94 and bullets at 22 and 100, each 6 pixels away.
                    int y2 = iy[i] + (mf.height - bh) / 2;
                    int sx = (128 - iw[i]) / 2 - bw * 2;
                    g.drawImage(bullet, sx, y2, 0);
                    g.drawImage(bullet, sx + bw * 3 + iw[i], y2, 0);
                }
                mf.draw(g, ix[i], iy[i], i == sm ? 1 : 0, ilbl[i]);
            }
        }
        // Soft keys are left out while slide() has parked sm at -1.
        if (sm > -1) {
            mainApp.drawSoftKey(l1, true, 0);
            mainApp.drawSoftKey(cn, false, 0);
        }
        ((GameCanvas) mainApp).flushGraphics();
    }

    /**
     * Spreads the visible entries evenly over ml..ml+ne and resets each entry's slide speed; with
     * slide true it also pushes them below the screen for slide(true) to bring back.
     */
    private static void layoutItems(boolean slide) {
        int visible = 8;
        // hide the entries whose feature is unavailable
        ia[0] = hasSave;
        ia[7] = siteUrl != null;
        ia[2] = PD.bluetooth;
        for (int i = 0; i < ia.length; i++) {
            if (!ia[i]) {
                visible--;
            }
        }
        int fh = mf.height;
        // sp is the step between entries and y centres (visible-1) steps plus one line; e.g. 8
        // visible, ne 151 and height 12 give sp = 139/8 = 17 and y = (151-119-12)/2 = 10.
        int sp = (ne - fh) / visible, y = ml + (ne - (visible - 1) * sp - fh) / 2;
        for (int i = 0; i < 8; i++) {
            iy[i] = y;
            // Negative start speeds act as delays: entry 0 waits 8 passes and entry 7 one, so
            // lower entries move first.
            isl[i] = -(8 - i) * 2;
            // Hidden entries take the y of the next visible slot without advancing it.
            if (ia[i]) {
                y += sp;
            }
        }
        if (slide) {
            // move the items below the screen so they can slide back in
            do {
                // Each pass moves an entry by its speed once that is positive, then raises the
                // speed by 2; entry 0 starts last, so once it is at or below 160 all are.
                for (int i = 0; i < 8; i++) {
                    if (isl[i] > 0) {
                        iy[i] += isl[i];
                    }
                    isl[i] += 2;
                }
            } while (iy[0] < 160);
        }
    }

    /**
     * Animates entries off the screen (false) or back in (true) in the usual tick, draw, sync
     * loop, with sm parked at -1 during the animation and restored after.
     */
    private static void slide(boolean slideIn) {
        layoutItems(slideIn);
        int oldSel = sm;
        sm = -1;
        t.reset();
        boolean ok;
        do {
            t.tick();
            // Undoes layoutItems(true) pass by pass: the speed is lowered first and then
            // subtracted, mirroring the forward step.
            if (slideIn) {
                for (int i = 0; i < 8; i++) {
                    isl[i] -= 2;
                    if (isl[i] > 0) {
                        iy[i] -= isl[i];
                    }
                }
                // Stops at isl[7] == 0, the state after the first forward pass, in which no entry
                // had moved yet, so every entry is back on its layout position.
                ok = isl[7] == 0;
            } else {
                // Entries already at or below 160 stop moving while the rest catch up.
                for (int i = 0; i < 8; i++) {
                    if (iy[i] < 160) {
                        if (isl[i] > 0) {
                            iy[i] += isl[i];
                        }
                        isl[i] += 2;
                    }
                }
                ok = iy[0] >= 160;
            }
            if (t.shouldDraw()) {
                drawMenu();
            }
            t.sync();
        } while (!ok);

        sm = oldSel;
        t.reset();
    }

    /**
     * Wraps tss to 120 pixels and, for the bs text with PD.bluetooth set, appends the wrapped cb
     * lines after it, then shows the result as a scrolling page under title trs.
     */
    private static void showText(int[] trs, int[] tss) {
        int[][] sLines = null;
        // Compares by reference, so only the bs array itself gets the extra lines.
        if ((tss == bs) && PD.bluetooth) {
            int[][] tmpl = tf.wrap(tss, 120), tmpb = tf.wrap(cb, 120);
            sLines = new int[tmpl.length + tmpb.length][];
            for (int i = 0; i < tmpl.length; i++) {
                sLines[i] = tmpl[i];
            }
            for (int i = 0; i < tmpb.length; i++) {
                sLines[i + tmpl.length] = tmpb[i];
            }
        } else {
            sLines = tf.wrap(tss, 120);
        }
        showLines(trs, sLines);
        System.gc();
    }

    /**
     * Scrolling page: title at y 6, lines centred, scrolled by bits 2 and 0x40, left on 256 or
     * 8192. Null lines leave an empty row, as stats[2] is when no name is stored.
     */
    private static void showLines(int[] trs, int[][] sLines) {
        int[] sMargins = new int[sLines.length];
        for (int i = 0; i < sLines.length; i++) {
            if (sLines[i] != null) {
                sMargins[i] = (128 - tf.width(sLines[i])) / 2;
            }
        }
        int ystart = 0, yend = 160;
        int syo = 6, spo = 3;
        ystart += syo + mf.height + tf.height;
        yend -= spo + spo;
        // visN is how many lines fit between ystart and 154; e.g. mf.height 12 and tf.height 8
        // give ystart 26 and visN 16.
        int visN = (yend - ystart) / tf.height;
        int sLineCount = sLines.length;
        int sw = (128 - mf.width(trs)) / 2;
        // Short texts are centred in the space below the title instead of starting at ystart.
        if (sLineCount < visN) {
            ystart += (160 - ystart - sLineCount * tf.height) / 2;
        }
        int offset = 0;
        ((GameView) mainApp).waitKeys(false);
        boolean ok = false;
        t.reset();
        int keys = 0;
        do {
            t.tick();
            // Keys are read each tick with no change check, so a held key scrolls one line per
            // tick; offset stays within 0..sLineCount-visN.
            if (((keys = ((GameView) mainApp).getKeyStates()) & 2) != 0) {
                if (offset > 0) {
                    offset--;
                }
            }
            if ((keys & 0x40) != 0) {
                if (offset + visN < sLineCount) {
                    offset++;
                }
            }
            if ((keys & 8448) != 0) {
                ok = true;
            }
            if (t.shouldDraw()) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(bg, 0, 0, 0);
                mf.draw(g, sw, syo, 0, trs);
                int mxp = sLineCount < visN ? sLineCount : visN;
                for (int i = 0; i < mxp; i++) {
                    if (sLines[i + offset] != null) {
                        tf.draw(g, sMargins[i + offset], ystart + i * tf.height, 0,
                                sLines[i + offset]);
                    }
                }
                // The bar only appears when the text overflows; the bullet's y runs from 8 to 152
                // - bh in proportion to offset, e.g. bh 6 and offset 2 of 4 give 8 + 138*2/4 = 77.
                if (sLineCount > visN) {
                    // scroll bar
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0xE29F1C);
                    g.fillRect(118, 8, 4, 144);
                    g.drawImage(bullet, 118 + (4 - bw) / 2, 8 + (144 - bh) * offset
                            / (sLineCount - visN), 0);
                }
                mainApp.drawSoftKey(l1, true, 0);
                ((GameCanvas) mainApp).flushGraphics();
            }
            t.sync();
        } while (!ok);
        System.gc();
        ((GameView) mainApp).waitKeys(false);
        t.reset();
    }

    /**
     * Asks the platform to open siteUrl; a thrown exception counts as a false result.
     */
    private static void openSite() {
        boolean rs;
        try {
            rs = ((MIDlet) PD.midlet).platformRequest(siteUrl);
        } catch (Throwable e) {
            rs = false;
        }
        if (!rs) {
            // the browser could not be opened, show the address instead
            ((GameView) mainApp).waitKeys(false);
            Font f = Font.getDefaultFont();
            int sh = 0;
            sh += (f.getHeight());
            g.setClip(0, 0, 128, 160);
            g.drawImage(bg, 0, 0, 0);
            // Centres the ms lines, one blank line and one line of the default font, in which the
            // address is drawn in white.
            int yo = (160 - ((ms.length + 1) * tf.height + sh)) / 2;
            for (int i = 0; i < ms.length; i++) {
                tf.draw(g, (128 - tf.width(ms[i])) / 2, yo, 0, ms[i]);
                yo += tf.height;
            }
            yo += tf.height;
            g.setClip(0, 0, 128, 160);
            g.setColor(0x00ffffff);
            g.setFont(f);
            g.drawString(siteUrl, (128 - f.stringWidth(siteUrl)) / 2, yo, 0);
            ((GameCanvas) mainApp).flushGraphics();
            ((GameView) mainApp).waitKeys(true);
            ((GameView) mainApp).waitKeys(false);
        }
    }

    /**
     * Edits three options with bit 256: row 0 toggles PD.cfg[0] between 0 and 1, row 1 toggles
     * cfg[1], row 2 cycles cfg[3] through 0..2; only bit 8192 leaves. Stored values must lie in
     * those ranges, since they index the value labels. Returns true once any value was pressed,
     * even if toggled back, and the caller then saves.
     */
    private static boolean settings() {
        boolean changed = false;
        ((GameView) mainApp).waitKeys(false);
        int selection = 0;
        int[] tstr = ilbl[4];
        int tstrx = (128 - mf.width(tstr)) / 2;
        int[] copt = new int[3];
        int[][] slbls = new int[3][];
        int[][][] svals = new int[3][][];
        slbls[0] = ce;
        copt[0] = PD.cfg[0];
        svals[0] = ceValues;
        slbls[1] = cc;
        copt[1] = PD.cfg[1];
        svals[1] = ccValues;
        slbls[2] = cl;
        copt[2] = PD.cfg[3];
        svals[2] = clValues;
        int linew = tf.height;
        int little = linew / 2;
        int viewh = 154 - mf.height;
        // Each row advances y by little + linew + linew + little, which is 3*linew for an even
        // line height, so the three rows span 9 line heights, centred in viewh below the title.
        int yo = 6 + mf.height + (viewh - 3 * linew * 3) / 2, count = 0;
        boolean ok = false;
        int keys = 0, lk = 0;
        t.reset();
        while (true) {
            t.tick();
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                if ((keys & 2) != 0) {
                    if (selection > 0) {
                        selection--;
                    }
                }
                if ((keys & 0x40) != 0) {
                    if (selection < 2) {
                        selection++;
                    }
                }
                if ((keys & 256) != 0) {
                    if (selection == 2) {
                        copt[selection]++;
                        if (copt[selection] > 2) {
                            copt[selection] = 0;
                        }
                    } else {
                        copt[selection] = 1 - copt[selection];
                        // The first option is written to PD.cfg[0] and the music restarted at
                        // once, so the change is heard before leaving.
                        if (selection == 0) {
                            PD.cfg[0] = (byte) copt[selection];
                            Main.music.play(0, 1, PD.cfg[0]);
                        }
                    }
                    changed = true;
                }
                if ((keys & 8192) != 0) {
                    ok = true;
                }
                lk = keys;
            }
            count++;
            count %= 10;
            if (t.shouldDraw()) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(bg, 0, 0, 0);
                mf.draw(g, tstrx, 6, 0, tstr);
                int y = yo;
                for (int i = 0; i < 3; i++) {
                    int sh = (i == selection && ((count / 5) % 2) == 0) ? 1 : 0;
                    int y2 = y + little + linew;
                    tf.draw(g, (128 - tf.width(slbls[i])) / 2, y, sh, slbls[i]);
                    tf.draw(g, (128 - tf.width(svals[i][copt[i]])) / 2, y2, sh,
                            svals[i][copt[i]]);
                    y = y2 + linew + little;
                }
                mainApp.drawSoftKey(l1, true, 0);
                ((GameCanvas) mainApp).flushGraphics();
            }
            t.sync();
            if (ok) {
                break;
            }
        }
        // All three values go back to PD.cfg only on exit.
        PD.cfg[0] = (byte) copt[0];
        PD.cfg[1] = (byte) copt[1];
        PD.cfg[3] = (byte) copt[2];
        ((GameView) mainApp).waitKeys(false);
        t.reset();
        return changed;
    }

    /**
     * Grid editor for the ten name bytes PD.cfg[5..14]: direction bits move a cursor over charset,
     * 256 appends the highlighted character, 0x4000 deletes the last one and 0x2000 accepts. On
     * exit the name is written back with zeros after len.
     */
    private static void editName() {
        ((GameView) mainApp).waitKeys(false);
        int[] cx = new int[charset.length];
        int[] cy = new int[charset.length];
        int[] name = new int[10];
        for (int i = 0; i < 10; i++) {
            name[i] = PD.cfg[5 + i];
        }
        int titleX = (128 - mf.width(sbk)) / 2;
        // rows is charset.length / 6 rounded up, e.g. 40 characters give 7 rows.
        int rows = charset.length / 6;
        if (charset.length % 6 > 0) {
            rows++;
        }
        // gap shares the leftover height evenly among rows + 2 spaces around the title, the name
        // line and the grid.
        int gap = (160 - (rows + 1) * tf.height - 12 - mf.height) / (rows + 2);
        int nameY = 6 + mf.height + gap;
        int gridY = nameY + tf.height + gap;
        // the character grid has six columns of 20 pixels
        for (int i = 0; i < charset.length; i++) {
            // Column i % 6 starts at 4 + 20 * column and the character is centred in its 20
            // pixels, so the grid spans x 4..124.
            cx[i] = 4 + 20 * (i % 6) + (20 - tf.charWidths[charset[i]]) / 2;
            cy[i] = gridY + (gap + tf.height) * (i / 6);
        }
        int count = 0;
        t.reset();
        int cursor = 0;
        int len = 10;
        // find the length of the stored name
        while (--len > 0 && name[len] == 0) {
        }
        // len ends one past the last nonzero byte: with "AB" stored the scan stops at 1 and len
        // becomes 2; with all zeros it stops at 0 and stays 0.
        if (name[len] != 0) {
            len++;
        }
        int lk = 0;
        boolean done = false;
        boolean dirty = true;
        int blink = 0;
        do {
            t.tick();
            int keys;
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                // Deleting also clears that byte in PD.cfg right away.
                if ((keys & 0x4000) != 0 && len > 0) {
                    len--;
                    PD.cfg[5 + len] = 0;
                    name[len] = 0;
                    dirty = true;
                }
                // Accepting needs at least one nonzero byte, so an empty name cannot be confirmed.
                if ((keys & 0x2000) != 0) {
                    for (int i = 0; i < 10; i++) {
                        if (name[i] > 0) {
                            done = true;
                            break;
                        }
                    }
                }
                // Appends only while fewer than ten characters are entered; bits 0x20 and 4 step
                // the cursor by one, 2 and 0x40 by one row of six, each kept inside charset.
                if ((keys & 0x100) != 0 && len < 10) {
                    name[len] = (byte) charset[cursor];
                    len++;
                    dirty = true;
                }
                if ((keys & 0x20) != 0 && cursor < charset.length - 1) {
                    cursor++;
                    dirty = true;
                }
                if ((keys & 4) != 0 && cursor > 0) {
                    cursor--;
                    dirty = true;
                }
                if ((keys & 2) != 0 && cursor - 6 > -1) {
                    cursor -= 6;
                    dirty = true;
                }
                if ((keys & 0x40) != 0 && cursor + 6 < charset.length) {
                    cursor += 6;
                    dirty = true;
                }
                lk = keys;
            }
            // phase is 0 for count 0..4 and 1 for 5..9; a phase change forces a redraw so the
            // cursor and highlight blink.
            int phase = (count = (count + 1) % 10) / 5 % 2;
            if (blink != phase) {
                blink = phase;
                dirty = true;
            }
            // Redraws only when something changed, and not after acceptance.
            if (t.shouldDraw() && dirty && !done) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(bg, 0, 0, 0);
                mf.draw(g, titleX, 6, 0, sbk);
                int nameW = 0;
                for (int i = 0; i < len; i++) {
                    nameW += tf.charWidths[name[i]];
                }
                int x = (128 - nameW) / 2;
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        tf.drawChar(g, x, nameY, 0, name[i]);
                        x += tf.charWidths[name[i]];
                    }
                }
                if (phase == 0 && len < 10) {
                    // text cursor
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0xE29F1C);
                    // The cursor block is as wide as character 0.
                    g.fillRect(x, nameY, tf.charWidths[0], tf.height);
                }
                if (len < 10) {
                    // frame around the selected character
                    int cw = tf.charWidths[charset[cursor]];
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0xE29F1C);
                    // Four lines frame the highlighted character one pixel outside its box; frame
                    // and cursor disappear once ten characters are entered.
                    g.drawLine(cx[cursor] - 1, cy[cursor] - 2, cx[cursor] + cw, cy[cursor] - 2);
                    g.drawLine(cx[cursor] - 1, cy[cursor] + 1 + tf.height, cx[cursor] + cw, cy[cursor] + 1 + tf.height);
                    g.drawLine(cx[cursor] - 2, cy[cursor] - 1, cx[cursor] - 2, cy[cursor] + tf.height);
                    g.drawLine(cx[cursor] + 1 + cw, cy[cursor] - 1, cx[cursor] + 1 + cw, cy[cursor] + tf.height);
                }
                for (int i = 0; i < charset.length; i++) {
                    tf.drawChar(g, cx[i], cy[i], phase == 0 && i == cursor && len < 10 ? 1 : 0, charset[i]);
                }
                mainApp.drawSoftKey(l1, true, 0);
                mainApp.drawSoftKey(l2, false, 0);
                ((GameCanvas) mainApp).flushGraphics();
                dirty = false;
            }
            t.sync();
        } while (!done);
        // Bytes from len onward are cleared, so a shortened name leaves no old characters behind.
        for (int i = 0; i < 10; i++) {
            if (i < len) {
                PD.cfg[5 + i] = (byte) name[i];
            } else {
                PD.cfg[5 + i] = 0;
            }
        }
        ((GameView) mainApp).waitKeys(false);
        t.reset();
    }

    /**
     * Shows numbered logos for three seconds each, asks the hr choice into PD.cfg[0], starts the
     * menu music with it and shows /splash.png on black for three seconds if it loads.
     */
    private static void intro() {
        int n = 1;
        Image logo;
        // show /logo1.png, /logo2.png, ... until one is missing
        do {
            try {
                System.gc();
                logo = Image.createImage(new StringBuffer().append("/logo").append(n).append(".png").toString());
                g.setClip(0, 0, 128, 160);
                g.drawImage(bg, 0, 0, 0);
                g.drawImage(logo, (128 - logo.getWidth()) / 2, (160 - logo.getHeight()) / 2, 0);
                ((GameCanvas) mainApp).flushGraphics();
                // n advances only after a logo was drawn; an exception from createImage ends the
                // loop.
                n++;
                try {
                    Thread.sleep(3000L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                logo = null;
            }
        } while (logo != null);
        // The stored cfg[0] preselects the choice; choose() falls back to 0 if it is out of range.
        PD.cfg[0] = (byte) choose(bg, lr, hr, PD.cfg[0]);
        Main.music.play(0, -1, PD.cfg[0]);
        try {
            System.gc();
            Image splash = Image.createImage("/splash.png");
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(splash, (128 - splash.getWidth()) / 2, (160 - splash.getHeight()) / 2, 0);
            ((GameCanvas) mainApp).flushGraphics();
            try {
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Called from runMenu() while the app is suspended: stops the music, idles until suspended
     * clears, then reloads and restarts the menu music.
     */
    private static void waitResume() {
        Main.music.stop();
        do {
            GameView.idle();
        } while (((GameView) mainApp).suspended);
        Main.music.load(new StringBuffer().append("/menumain.").append("mid").toString());
        Main.music.play(0, 1, PD.cfg[0]);
    }

    /**
     * The one-space line that spaces out the statistics rows.
     */
    public static final int[] blankLine() {
        return Main.smallFont.encode(" ");
    }

    /**
     * Scans from index 9 down to the last nonzero name byte and returns the bytes up to it,
     * keeping inner zeros; e.g. 'A', 'B' and eight zeros give a two-element array, ten zeros give
     * null.
     */
    public static final int[] playerName() {
        int size = 10;
        while (--size > -1 && PD.cfg[5 + size] == 0) {
        }
        if (size < 0) {
            return null;
        }
        size++;
        int[] pn = new int[size];
        for (int i = 0; i < size; i++) {
            pn[i] = PD.cfg[5 + i];
        }
        return pn;
    }

    /**
     * Rebuilds the name and win-count lines only when Main.statsChanged is set, then shows all
     * twenty lines on a scrolling page titled with entry 3's label.
     */
    private static void showStats() {
        if (Main.statsChanged) {
            stats[2] = playerName();
            stats[12] = stats[2];
            // Even indices of PD.wins pair with firstStatLabel and odd ones with secondStatLabel,
            // each as label, a space and the number.
            stats[3] = TextRenderer.concat(firstStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[0]).toString()));
            stats[4] = TextRenderer.concat(secondStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[1]).toString()));
            stats[7] = TextRenderer.concat(firstStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[2]).toString()));
            stats[8] = TextRenderer.concat(secondStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[3]).toString()));
            stats[13] = TextRenderer.concat(firstStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[4]).toString()));
            stats[14] = TextRenderer.concat(secondStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[5]).toString()));
            stats[17] = TextRenderer.concat(firstStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[6]).toString()));
            stats[18] = TextRenderer.concat(secondStatLabel, tf.encode(new StringBuffer().append(" ").append(PD.wins[7]).toString()));
            Main.statsChanged = false;
        }
        showLines(ilbl[3], stats);
    }

    /**
     * Game setup with rows name, mode and level; 256 edits the current row, bit 8192 starts (true)
     * and 16384 backs out (false), and if both arrive together the result is true. PD.cfg is saved
     * either way.
     */
    private static boolean setupGame() {
        ((GameView) mainApp).waitKeys(false);
        int[] tstr = ilbl[1];
        int[] pn = playerName();
        if (pn == null) {
            pn = tf.encode("PLAYER");
        }
        int sx = (128 - mf.width(tstr)) / 2;
        // tspace splits the height left after the title, its 12-pixel margin and five text lines
        // into five parts.
        int tspace = (160 - mf.height - 12 - tf.height * 5) / 5;
        int sh = 0;
        boolean ok = true;
        boolean finished = false;
        int row = 0;
        int keys = 0;
        t.reset();
        int lk = 0;
        while (true) {
            t.tick();
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                if ((keys & 2) != 0) {
                    if (row > 0) {
                        row--;
                    }
                }
                if ((keys & 0x40) != 0) {
                    // The level row can be reached only when mode is not 2. Mode changes only on
                    // row 1, so the selection never stays on a hidden row.
                    if (row < (PD.cfg[2] == 2 ? 1 : 2)) {
                        row++;
                    }
                }
                if ((keys & 256) != 0) {
                    if (row == 0) {
                        // editName() runs its own loop and resets t; the shown name is fetched
                        // again and the statistics marked stale.
                        editName();
                        pn = playerName();
                        if (pn == null) {
                            pn = tf.encode("PLAYER");
                        }
                        Main.statsChanged = true;
                    } else if (row == 1) {
                        // Mode cycles 0, 1, 2 and level cycles 2, 3, 4 to match levels[cfg[4] -
                        // 2].
                        PD.cfg[2]++;
                        if (PD.cfg[2] > 2) {
                            PD.cfg[2] = 0;
                        }
                    } else if (row == 2) {
                        PD.cfg[4]++;
                        if (PD.cfg[4] > 4) {
                            PD.cfg[4] = 2;
                        }
                    }
                }
                if ((keys & 24576) != 0) {
                    finished = true;
                    ok = (keys & 8192) != 0;
                }
                lk = keys;
            }
            sh++;
            sh %= 10;
            // The final tick skips drawing.
            if (t.shouldDraw() && !finished) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(Main.menuBackground, 0, 0, 0);
                mf.draw(g, sx, 6, 0, tstr);
                int blink = (sh / 5) % 2;
                int y = 6 + mf.height + tspace * 2;
                tf.draw(g, (128 - tf.width(nameLabel)) / 2, y, row == 0 ? blink : 0, nameLabel);
                y += tf.height;
                tf.draw(g, (128 - tf.width(pn)) / 2, y, row == 0 ? blink : 0, pn);
                y += tf.height + tspace;
                tf.draw(g, (128 - tf.width(modeLabel)) / 2, y, row == 1 ? blink : 0, modeLabel);
                y += tf.height;
                tf.draw(g, (128 - tf.width(modes[PD.cfg[2]])) / 2, y, row == 1 ? blink : 0,
                        modes[PD.cfg[2]]);
                if (PD.cfg[2] != 2) {
                    int y3 = y + (tf.height + tspace);
                    // Label and level name are centred together as one line.
                    int w = tf.width(levelLabel), spl = (128 - w - tf.width(levels[PD.cfg[4] - 2])) / 2;
                    tf.draw(g, spl, y3, row == 2 ? blink : 0, levelLabel);
                    tf.draw(g, spl + w, y3, row == 2 ? blink : 0,
                            levels[PD.cfg[4] - 2]);
                }
                mainApp.drawSoftKey(nr, true, 0);
                mainApp.drawSoftKey(nt, false, 0);
                ((GameCanvas) mainApp).flushGraphics();
            }
            t.sync();
            if (finished) {
                break;
            }
        }
        StatsLogger.save("PD.CONFIG", PD.cfg);
        System.gc();
        ((GameView) mainApp).waitKeys(false);
        t.reset();
        return ok;
    }

    /**
     * Returns the slot for startLink(): 2 for the or[0] row, 1 for the or[1] row, -1 when cancelled
     * with bit 14.
     */
    private static int setupLink() {
        ((GameView) mainApp).waitKeys(false);
        int[] tstr = ilbl[2];
        int[] trs = playerName();
        if (trs == null) {
            trs = tf.encode("PLAYER");
        }
        int sx = (128 - mf.width(tstr)) / 2;
        // ty splits the height left after the title, its margin and six text lines into six parts.
        int ty = (160 - mf.height - 12 - tf.height * 6) / 6;
        int row = 0, sh = 0, spl = -1;
        boolean finished = false;
        int keys = 0, lk = 0;
        t.reset();
        while (true) {
            t.tick();
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                if ((keys & 2) != 0) {
                    if (row > 0) {
                        row--;
                    }
                }
                if ((keys & 0x40) != 0) {
                    if (row < 3) {
                        row++;
                    }
                }
                // Row 1 toggles Main.linkMode between 0 and 1, so only the first two mode names
                // appear here; rows 2 and 3 finish with slot 2 or 1.
                if ((keys & 256) != 0) {
                    if (row == 0) {
                        editName();
                        trs = playerName();
                        if (trs == null) {
                            trs = tf.encode("PLAYER");
                        }
                        Main.statsChanged = true;
                    } else if (row == 1) {
                        Main.linkMode++;
                        if (Main.linkMode > 1) {
                            Main.linkMode = 0;
                        }
                    } else if (row == 2 || row == 3) {
                        spl = row == 2 ? 2 : 1;
                        finished = true;
                    }
                }
                // Cancel works from any row and overrides a row choice made in the same tick.
                if ((keys & 16384) != 0) {
                    finished = true;
                    spl = -1;
                }
                lk = keys;
            }
            sh++;
            sh %= 10;
            if (t.shouldDraw() && !finished) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(Main.menuBackground, 0, 0, 0);
                mf.draw(g, sx, 6, 0, tstr);
                int blink = (sh / 5) % 2;
                int y = 6 + mf.height + ty * 2;
                tf.draw(g, (128 - tf.width(nameLabel)) / 2, y, row == 0 ? blink : 0, nameLabel);
                y += tf.height;
                tf.draw(g, (128 - tf.width(trs)) / 2, y, row == 0 ? blink : 0, trs);
                y += tf.height + ty;
                tf.draw(g, (128 - tf.width(modeLabel)) / 2, y, row == 1 ? blink : 0, modeLabel);
                y += tf.height;
                tf.draw(g, (128 - tf.width(modes[Main.linkMode])) / 2, y, row == 1 ? blink : 0,
                        modes[Main.linkMode]);
                y += tf.height * 2;
                tf.draw(g, (128 - tf.width(or[0])) / 2, y, row == 2 ? blink : 0, or[0]);
                y += tf.height * 2;
                tf.draw(g, (128 - tf.width(or[1])) / 2, y, row == 3 ? blink : 0, or[1]);
                mainApp.drawSoftKey(nt, false, 0);
                ((GameCanvas) mainApp).flushGraphics();
            }
            t.sync();
            if (finished) {
                break;
            }
        }
        // PD.cfg is saved even on cancel, keeping any name edit.
        StatsLogger.save("PD.CONFIG", PD.cfg);
        System.gc();
        ((GameView) mainApp).waitKeys(false);
        t.reset();
        return spl;
    }

    /**
     * Shows waitText, then polls SaveStore until it is ready. Main.linkReady is true only on success;
     * on cancel or an exception the store is cancelled and false is returned.
     */
    private static boolean startLink(int slot) {
        ((GameView) mainApp).waitKeys(false);
        g.setClip(0, 0, 128, 160);
        g.drawImage(Main.menuBackground, 0, 0, 0);
        tf.draw(g, (128 - tf.width(waitText)) / 2,
                (160 - tf.height) / 2, 0, waitText);
        mainApp.drawSoftKey(nt, false, 0);
        ((GameCanvas) mainApp).flushGraphics();
        GameView.idle();
        // The new store is kept in Main.store; runMenu() clears it when this returns false.
        Main.store = new SaveStore(slot);
        Main.linkReady = false;
        try {
            // The wait screen is drawn once; the loop only checks bit 16384 and idles between
            // polls, so the player can cancel at any point.
            do {
                int tk = ((GameView) mainApp).getKeyStates();
                if ((tk & 16384) != 0) {
                    SaveStore.cancel();
                    Main.linkReady = false;
                    return false;
                }
                GameView.idle();
            } while (!SaveStore.poll());
            Main.linkReady = true;
            return true;
        } catch (Exception e) {
            Main.linkReady = false;
            SaveStore.cancel();
            return false;
        }
    }

    /**
     * Loops until an entry is taken or quit confirmed and returns sm: 0, 1 after setupGame()
     * accepted, 2 after a link started, or 8 after quit; entries 3 to 7 open a screen and come
     * back.
     */
    public static final int runMenu(int lastChoice) {
        ((GameView) mainApp).waitKeys(false);
        // Quick start skips the menu. lastChoice 2 retries the last link slot, falling back to the
        // menu if that fails.
        if (Main.quickStart) {
            // Quick start with lastChoice 0 or 1 returns 1 at once, without drawing anything.
            if (lastChoice == 1 || lastChoice == 0) {
                return 1;
            }
            if (lastChoice == 2 && linkRole != -1) {
                if (startLink(linkRole)) {
                    return 2;
                }
                // A failed retry drops the store and falls through to the normal menu.
                Main.store = null;
                Main.linkReady = false;
            }
        }
        Main.music.load(new StringBuffer().append("/menumain.").append("mid").toString());
        // The first call starts the music inside intro() with the choice made there; later calls
        // start it here.
        if (!introShown) {
            introShown = true;
            intro();
        } else {
            Main.music.play(0, -1, PD.cfg[0]);
        }
        t.reset();
        boolean ok = false;
        int keys = 0, lk = 0;
        slide(true);
        // Resets isl to its start delays after slide(true); positions come out the same.
        layoutItems(false);
        do {
            t.tick();
            if ((keys = ((GameView) mainApp).getKeyStates()) != lk) {
                if ((keys & 2) != 0) {
                    // Up and down wrap around the eight entries and skip hidden ones; entries 1
                    // and 3 to 6 are never hidden, so the search ends.
                    do {
                        sm--;
                        if (sm < 0) {
                            sm += 8;
                        }
                    } while (!ia[sm]);
                }
                if ((keys & 0x40) != 0) {
                    do {
                        sm++;
                        if (sm >= 8) {
                            sm -= 8;
                        }
                    } while (!ia[sm]);
                }
                if ((keys & 16384) != 0) {
                    slide(false);
                    // Quit prompt; the second option quits with sm 8, otherwise the entries slide
                    // back.
                    if (choose(bg, quitPrompt, sl, 0) == 1) {
                        ok = true;
                        sm = 8;
                    } else {
                        slide(true);
                    }
                }
                if ((keys & 8448) != 0) {
                    // Entry 0 is selectable only when a save exists and is returned at once.
                    if (sm == 0) {
                        ok = true;
                    } else if (sm == 1) {
                        slide(false);
                        // With a save present, nw asks for confirmation first and anything but the
                        // second option returns to the menu; without a save setupGame() opens
                        // directly, and ok takes its result.
                        if (hasSave && (choose(bg, nw, sl, 0) != 1)) {
                            slide(true);
                        } else if (!(ok = setupGame())) {
                            slide(true);
                        }
                    } else if (sm == 2) {
                        // Music stops for link setup and restarts only on cancel or failure, so a
                        // started link leaves it off.
                        Main.music.stop();
                        slide(false);
                        linkRole = setupLink();
                        if (linkRole == -1) {
                            Main.music.play(0, 1, PD.cfg[0]);
                            slide(true);
                        } else if (startLink(linkRole)) {
                            ok = true;
                        } else {
                            Main.store = null;
                            Main.linkReady = false;
                            Main.music.play(0, 1, PD.cfg[0]);
                            slide(true);
                        }
                    } else if (sm == 3) {
                        slide(false);
                        showStats();
                        slide(true);
                    } else if (sm == 6) {
                        slide(false);
                        // Entries 5 and 6 show the bs and cs texts; showText() adds cb to bs when
                        // PD.bluetooth is set.
                        showText(ilbl[sm], cs);
                        slide(true);
                    } else if (sm == 5) {
                        slide(false);
                        showText(ilbl[sm], bs);
                        slide(true);
                    } else if (sm == 7) {
                        slide(false);
                        openSite();
                        slide(true);
                    } else if (sm == 4) {
                        slide(false);
                        // The config is saved only when settings() reports a change.
                        if (settings()) {
                            StatsLogger.save("PD.CONFIG", PD.cfg);
                        }
                        slide(true);
                    }
                }
                lk = keys;
            }
            // Checked every tick, so a suspension pauses the menu and its music.
            if (((GameView) mainApp).suspended) {
                waitResume();
            }
            if (t.shouldDraw()) {
                drawMenu();
            }
            t.sync();
        } while (!ok);
        // Music is released whichever way the loop ended.
        Main.music.release();
        ((GameView) mainApp).waitKeys(false);
        return sm;
    }
}
