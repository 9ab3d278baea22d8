import javax.microedition.rms.RecordStore;

/**
 * Record stores of one record each: the config, the wins and the saved-game marker.
 */
public final class StatsLogger {

    /** Replaces the store's record with data. */
    public static final void save(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // A new store's first record gets id 1, which is why the else branch can always
            // overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The store's record, or null when the store does not exist yet. */
    public static final byte[] load(String store) {
        try {
            // false does not create the store, so a missing store throws and yields null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // A store that exists but holds no record also gives null.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final boolean exists(String store) {
        // listRecordStores returns null when the MIDlet has no stores at all, hence the null check
        // below.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /** Adds one record, the time of the event, creating the store on the first. */
    public static final void logEvent(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // The time is stored as the decimal text of the millisecond count, in the platform's
            // default encoding.
            byte[] time = Long.toString(System.currentTimeMillis()).getBytes();
            rs.addRecord(time, 0, time.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
