// Stand-in for TaiDoc PCLinkLibrary's AbstractMeter (the Fora meter SDK is not served): a connected
// Fora meter and the records in its memory, the newest at index 0. Once turned off it answers no more.
package com.taidoc.pclinklibrary.meter;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMeter {
    private final List<AbstractRecord> records;
    private volatile boolean on = true;

    protected AbstractMeter(List<AbstractRecord> records) {
        this.records = new ArrayList<>(records);
    }

    public StorageNumberAndNewestIndex getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        checkOn();
        return new StorageNumberAndNewestIndex(records.size());
    }

    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        checkOn();
        return records.get(index);
    }

    /** The meter switches off (the mode argument is not used here). */
    public void turnOffMeterOrBluetooth(int mode) {
        on = false;
    }

    private void checkOn() {
        if (!on) {
            throw new CommunicationTimeoutException();
        }
    }

    public static final class StorageNumberAndNewestIndex {
        private final int storageNumber;

        StorageNumberAndNewestIndex(int storageNumber) {
            this.storageNumber = storageNumber;
        }

        public int getStorageNumber() {
            return storageNumber;
        }
    }
}
