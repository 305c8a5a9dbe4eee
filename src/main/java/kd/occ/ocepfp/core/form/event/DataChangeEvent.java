package kd.occ.ocepfp.core.form.event;

/**
 * A changed field of a form: its key, the entry row's id (null for a header field) and the 0-based row.
 */
public class DataChangeEvent {

    private final String id;
    private final Object currentEntryId;
    private final int row;

    public DataChangeEvent(String id, Object currentEntryId, int row) {
        this.id = id;
        this.currentEntryId = currentEntryId;
        this.row = row;
    }

    public String getId() {
        return id;
    }

    public Object getCurrentEntryId() {
        return currentEntryId;
    }

    public int getRow() {
        return row;
    }
}
