/**
 * The second phone of LinkTest, in its own JVM: joins the given number of Bluetooth games, plays
 * each to its end and prints its result and where every card ended.
 */
public final class LinkPeer {

    public static void main(String[] args) throws Exception {
        Phone.startToMenu("peer");
        // args[0] is how many games to join.
        for (int game = 0; game < Integer.parseInt(args[0]); game++) {
            Phone.open(2);
            Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            // Up to 60 s, since the host has to start each game.
            Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 60000);
            // Printed lines are this JVM's only report to LinkTest.
            System.out.println("PLAYING");
            // Result, game type, then where each of the 36 cards ended, all space-separated.
            StringBuffer line = new StringBuffer("RESULT ").append(Phone.playToEnd()).append(' ').append(GameScreen.board.gameType);
            for (int c = 0; c < 36; c++) {
                line.append(' ').append(GameScreen.board.cardLocation[c]);
            }
            System.out.println(line);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.prompt();
            Phone.key(Phone.FIRE);
            Phone.inMenu();
        }
        // Ends the JVM even while the emulator's threads still run.
        System.exit(0);
    }
}
