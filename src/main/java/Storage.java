import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.rms.RecordStore;

// One record store holding its data in record 1
public final class Storage {
    private final String name;

    public Storage(String recordStoreName) {
        this.name = recordStoreName;
    }

    // Throws when the store or its record is missing
    public InputStream openInput() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(this.name, false);
        try {
            return new ByteArrayInputStream(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    // The data is written to record 1 when the stream is closed; a second close does nothing
    public OutputStream openOutput() throws Exception {
        return new ByteArrayOutputStream() {
            private boolean closed;

            public void close() throws IOException {
                if (this.closed) {
                    return;
                }
                this.closed = true;
                try {
                    RecordStore rs = RecordStore.openRecordStore(name, true);
                    try {
                        if (rs.getNumRecords() == 0) {
                            rs.addRecord(this.buf, 0, this.count);
                        } else {
                            rs.setRecord(1, this.buf, 0, this.count);
                        }
                    } finally {
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                    throw new IOException(e.toString());
                }
            }
        };
    }
}
