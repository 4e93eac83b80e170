/*
 * Thin wrappers over the MIDP RecordStore that store strings as bytes and turn every exception
 * into a neutral result. openStore gives null, addRecord gives -1, getRecord gives an empty string
 * and getRecordCount gives 0, while closeStore and setRecord fail silently. Callers therefore see
 * failures only as missing data.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    public static RecordStore openStore(String recordStoreName) {
        try {
            // Passing true creates the store if it does not exist yet.
            return RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int addRecord(RecordStore store, String s) {
        try {
            return store.addRecord(s.getBytes(), 0, s.length());
        } catch (Exception e) {
            return -1;
        }
    }

    public static void setRecord(RecordStore store, String s, int n) {
        try {
            store.setRecord(n, s.getBytes(), 0, s.getBytes().length);
        } catch (Exception e) {
        }
    }

    public static String getRecord(RecordStore store, int n) {
        try {
            byte[] allBytes = store.getRecord(n);
            if (allBytes == null)
                return "";
            return new String(allBytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getRecordCount(RecordStore recordStore) {
        try {
            return recordStore.getNumRecords();
        } catch (Exception ex) {
            return 0;
        }
    }

}
