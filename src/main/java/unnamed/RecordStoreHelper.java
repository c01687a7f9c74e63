/*
 * Saves and loads one byte array per RMS record store, always as record ID 1. Stores are picked
 * either by a fixed slot name or by any given name. Every call reopens into the shared static
 * store. Only hasRecords closes it before returning; the other methods leave it open until
 * closeStore.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {
    /**
     * Slot index 0..2 picks a name here. Any other index throws, and the exception is caught and
     * printed.
     */
    private static final String[] storeNames = {"game1", "game4", "game3"};
    private static RecordStore store;

    /**
     * A new store gets its first record as ID 1 via addRecord; later saves overwrite record 1.
     */
    public static final void saveRecord(byte[] data, int slot) {
        try {
            store = RecordStore.openRecordStore(storeNames[slot], true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening with create = true turns a missing slot into an empty store. getRecord(1) then
     * throws, which is caught, and the method returns null.
     */
    public static final byte[] loadRecord(int slot) {
        try {
            store = RecordStore.openRecordStore(storeNames[slot], true);
            if (RecordStore.listRecordStores() == null) {
                System.out.println("没有记录!");
                return null;
            } else {
                return store.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same add-then-overwrite rule as saveRecord, but for any store name.
     */
    public static final void saveRecord(byte[] data, String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the store holds at least one record; on every shown path it closes the store
     * before returning.
     */
    private static boolean hasRecords(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                closeStore();
                return false;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            closeStore();
            return false;
        }
        closeStore();
        return true;
    }

    /**
     * Checking hasRecords first makes a new or empty store return null without reaching getRecord.
     */
    public static final byte[] loadRecord(String name) {
        try {
            if (!hasRecords(name)) return null;
            store = RecordStore.openRecordStore(name, true);
            if (RecordStore.listRecordStores() == null) {
                System.out.println("\u6ca1\u6709  \u8bb0\u5f55!");
                return null;
            } else {
                return store.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
