/** The Bluetooth link (written in the Bluetooth issue). */
public final class SaveStore {
    public static boolean hosting;

    public static byte[] read() {
        return null;
    }

    public SaveStore(int slot) {
    }

    public static boolean poll() {
        return false;
    }

    public static void cancel() {
    }

    public static void write(byte[] packet) throws java.io.IOException {
        throw new java.io.IOException();
    }

    public static boolean exists() {
        return false;
    }

    public static void delete() {
    }
}
