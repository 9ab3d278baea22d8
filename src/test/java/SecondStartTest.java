import static org.junit.Assert.*;

import org.junit.Test;

/** A later start on the phone that FirstStartTest used: the saved config is read back. */
public class SecondStartTest {

    @Test
    public void savedConfigIsReadBack() throws Exception {
        // False keeps the records FirstStartTest wrote, so this needs a later JVM after that test.
        Phone.start("phone", false);
        assertFalse(PD.noSettings);
        // as FirstStartTest left them: sort by suit, slow animation, name A, sound on
        assertEquals(1, PD.cfg[1]);
        assertEquals(0, PD.cfg[3]);
        assertTrue(Phone.waitFor(() -> MenuHelper.lr != null, 10000));
        assertArrayEquals(Main.smallFont.encode("A"), MenuHelper.playerName());
        // The same pause Phone.startToMenu makes before the first key.
        Thread.sleep(4500);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
        assertEquals(1, PD.cfg[0]);
    }
}
