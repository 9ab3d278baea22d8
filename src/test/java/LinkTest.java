/*
 * Hosts a two-phone link game in this JVM's emulated phone while a second JVM running LinkPeer
 * joins over BlueCove's emulated radio, served by an EmuServer thread started here on a fixed RMI
 * port. The tests run in name order on one phone: a cancels a wait with no peer, b plays one game
 * in each link mode and checks the peer's RESULT line against the local board and win counts, and
 * c kills the peer mid-game. A daemon thread drains the peer's output into a queue that fromPeer
 * scans, and stopPeer kills the peer after each test.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones over BlueCove's emulated radio: this JVM hosts, LinkPeer joins from a second one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {

    /**
     * The emulator server and the peer's system properties both use this port, so they must match.
     */
    private static final String PORT = "8191";
    private Process peer;
    /**
     * The reader thread fills this and fromPeer takes from it; lines that don't match the word
     * asked for are dropped.
     */
    private final BlockingQueue<String> peerLines = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void radioAndPhone() throws Exception {
        // These must be set before the phone starts, or it won't use the emulated stack.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", PORT);
        Thread radio = new Thread(() -> {
            try {
                com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", PORT });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        radio.setDaemon(true);
        radio.start();
        // A fixed pause gives the server time to come up, since nothing here checks that it is
        // ready.
        Thread.sleep(2000);
        Phone.startToMenu("link");
    }

    private void startPeer(int games) throws Exception {
        String classPath = new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim()
            + File.pathSeparator + "target/classes" + File.pathSeparator + "target/test-classes";
        peer = new ProcessBuilder("java", "-Djava.awt.headless=true",
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + PORT,
            "-cp", classPath, "LinkPeer", String.valueOf(games)).redirectErrorStream(true).start();
        // read all the time, so that the peer never waits on a full pipe
        BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    peerLines.put(line);
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The peer's next line that starts with the word. */
    private String fromPeer(String word) throws Exception {
        String line;
        // Each poll waits up to 300 s, so the error comes only after that long with no line at
        // all.
        while ((line = peerLines.poll(300, TimeUnit.SECONDS)) != null) {
            if (line.startsWith(word)) {
                return line;
            }
        }
        throw new AssertionError("nothing from the peer");
    }

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.destroyForcibly();
        }
    }

    /** Host (or[0]) in the given link mode and wait for the game. */
    private void host(int mode) throws Exception {
        Phone.open(2);
        Phone.key(Phone.DOWN);
        // FIRE is pressed only when the mode differs from the one wanted.
        if (Main.linkMode != mode) {
            Phone.key(Phone.FIRE);
        }
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 90000));
        assertTrue(GameScreen.board.saveEnabled);
    }

    @Test
    public void a_cancelWhileWaiting() throws Exception {
        Phone.open(2);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(1000);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.inMenu());
        assertNull(Main.store);
        assertFalse(Main.linkReady);
    }

    @Test
    public void b_bothPhonesAgreeToTheEndInEachMode() throws Exception {
        startPeer(2);
        for (int mode = 0; mode < 2; mode++) {
            // A copy taken before the game, to compare with PD.wins after it.
            int[] wins = PD.wins.clone();
            host(mode);
            assertEquals(mode, GameScreen.board.gameType);
            int result = Phone.playToEnd();
            BoardState board = GameScreen.board;
            String[] theirs = fromPeer("RESULT").split(" ");
            // State 9 reads the same on both phones, and any other state maps to 15 minus it, so 7
            // here is 8 on the peer.
            assertEquals(result == 9 ? 9 : 15 - result, Integer.parseInt(theirs[1]));
            assertEquals(mode, Integer.parseInt(theirs[2]));
            for (int c = 0; c < 36; c++) {
                int location = Integer.parseInt(theirs[3 + c]);
                // Locations 0 and 1 swap between the phones (a peer 0 is a host 1), while 2 and
                // above stay the same.
                assertEquals(location < 2 ? 1 - location : location, board.cardLocation[c]);
            }
            Phone.key(Phone.SOFT_RIGHT);
            Phone.prompt();
            Phone.key(Phone.FIRE);
            assertTrue(Phone.inMenu());
            if (result != 9) {
                // Mode 0 counts in slots 2 and 3, and mode 1 in 6 and 7. Result 7 takes the first
                // slot, so mode 1 with result 8 adds to slot 7.
                wins[(mode == 0 ? 2 : 6) + (result == 7 ? 0 : 1)]++;
            }
            assertArrayEquals(wins, PD.wins);
        }
    }

    @Test
    public void c_theOtherPhoneGoneShowsTheNotice() throws Exception {
        startPeer(1);
        host(0);
        fromPeer("PLAYING");
        // closed as a window is: BlueCove's shutdown closes the link
        peer.destroy();
        assertTrue(Phone.waitFor(() -> !Main.linkAvailable, 30000));
        Phone.prompt();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
    }
}
