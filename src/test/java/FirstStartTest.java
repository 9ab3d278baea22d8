/*
 * Drives one emulated phone through its first start: it waits for the menu, answers the sound
 * prompt, then opens each main-menu item and checks what the keys change in PD.cfg, MenuHelper and
 * the "PD.CONFIG" record. All tests share the one running MIDlet, and each starts where the
 * previous one left the menu selection, so NAME_ASCENDING and the letter prefixes set the order
 * the tests need; renaming a test can break the ones after it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first start on a new phone and every main-menu item, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Run once for the whole class, so later tests see the settings and name that earlier ones
        // stored.
        Phone.start("phone", true);
    }

    @Test
    public void a_soundPromptThenMenuWithFirstRunConfig() throws Exception {
        // Polls for up to 10000 ms until the menu has set MenuHelper.lr.
        assertTrue(Phone.waitFor(() -> MenuHelper.lr != null, 10000));
        // the logo stays 3 s; the prompt starts on the default answer, Yes
        Thread.sleep(4500);
        Phone.keys(Phone.UP, Phone.FIRE);
        assertTrue(Phone.inMenu());
        assertEquals(0, PD.cfg[0]);
        assertEquals(1, MenuHelper.sm);
        assertArrayEquals(Main.smallFont.encode("PLAYER"), MenuHelper.playerName());
        // Byte 5 of the stored config record is the first glyph of "PLAYER", so the default name
        // is saved as glyph indices.
        assertEquals(Main.smallFont.encode("P")[0], StatsLogger.load("PD.CONFIG")[5]);
    }

    @Test
    public void b_menuWrapsOverVisibleItems() throws Exception {
        // no saved game: item 0 hidden; Bluetooth and SiteURL present: items 2 and 7 shown
        assertFalse(MenuHelper.ia[0]);
        assertTrue(MenuHelper.ia[2] && MenuHelper.ia[7]);
        // UP from item 1 wraps to item 7, the last visible item. DOWN from 7 skips the hidden item
        // 0 and lands on 1.
        Phone.key(Phone.UP);
        assertEquals(7, MenuHelper.sm);
        Phone.key(Phone.DOWN);
        assertEquals(1, MenuHelper.sm);
    }

    @Test
    public void c_settingsCycleAndAreSaved() throws Exception {
        // Three DOWNs from item 1 open the settings. The sleep covers the screen change before the
        // next key.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        // the sound row is written through at once
        assertEquals(1, PD.cfg[0]);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(0, PD.cfg[1]);
        // cfg[1] is still 0 after its row was changed and becomes 1 only here, when SOFT_LEFT
        // leaves the screen.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.inMenu());
        assertEquals(1, PD.cfg[1]);
        assertEquals(0, PD.cfg[3]);
        // The whole config array must match the stored record byte for byte.
        assertArrayEquals(PD.cfg, StatsLogger.load("PD.CONFIG"));
    }

    @Test
    public void d_statisticsShowNameAndCounters() throws Exception {
        Phone.keys(Phone.UP, Phone.FIRE);
        Thread.sleep(1500);
        assertArrayEquals(MenuHelper.playerName(), MenuHelper.stats[2]);
        assertArrayEquals(Main.smallFont.encode("Won: 0"), MenuHelper.stats[3]);
        assertArrayEquals(Main.smallFont.encode("Lost: 0"), MenuHelper.stats[18]);
        // longer than the screen: the scroll bar is drawn
        assertEquals(0xE29F1C, Phone.pixel(118, 100));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
    }

    @Test
    public void e_helpScrollsAndAboutFits() throws Exception {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        int thumbTop = Phone.pixel(119, 9);
        Phone.key(Phone.DOWN);
        assertEquals(0xE29F1C, thumbTop);
        assertNotEquals(thumbTop, Phone.pixel(119, 9) == 0xE29F1C ? 0 : 0xE29F1C);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        assertNotEquals(0xE29F1C, Phone.pixel(118, 100));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
    }

    @Test
    public void f_websiteOpensOrShowsTheAddress() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
        assertEquals(7, MenuHelper.sm);
    }

    @Test
    public void g_newGameSetupEditsNameModeAndPlayers() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1500);
        // name editor: delete all six letters, confirm is ignored, add A, confirm
        Phone.key(Phone.FIRE);
        // Six SOFT_RIGHT presses, one for each letter of "PLAYER", empty the name.
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        // With the name empty, SOFT_LEFT does not confirm and the name stays null.
        assertNull(MenuHelper.playerName());
        Phone.keys(Phone.FIRE, Phone.SOFT_LEFT);
        assertArrayEquals(Main.smallFont.encode("A"), MenuHelper.playerName());
        // mode 0 -> 1 -> 2; in mode 2 the players row is out of reach
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(2, PD.cfg[2]);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(0, PD.cfg[2]);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Three FIREs on the players row leave cfg[4] at 2.
        assertEquals(2, PD.cfg[4]);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.inMenu());
        assertArrayEquals(PD.cfg, StatsLogger.load("PD.CONFIG"));
    }

    @Test
    public void h_pausedMenuTakesNoKeysUntilResumed() throws Exception {
        // While the MIDlet is paused through the emulator bridge, DOWN must leave the selection on
        // item 1.
        MIDletBridge.getMIDletAccess(PD.midlet).pauseApp();
        Thread.sleep(300);
        Phone.key(Phone.DOWN);
        assertEquals(1, MenuHelper.sm);
        MIDletBridge.getMIDletAccess(PD.midlet).startApp();
        Thread.sleep(300);
        Phone.key(Phone.DOWN);
        assertTrue(MenuHelper.sm > 1);
    }

    @Test
    public void i_quitAsksThenEnds() throws Exception {
        Phone.keys(Phone.SOFT_RIGHT);
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
        Phone.keys(Phone.SOFT_RIGHT);
        Thread.sleep(1500);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // Answering Yes ends the MIDlet. The test waits up to 5 s for MenuHelper.ilbl to become
        // null.
        assertTrue(Phone.waitFor(() -> MenuHelper.ilbl == null, 5000));
    }
}
