package app.bridge.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The run history of this process.
 */
public class ScriptRecordStore {
    public static final int TYPE_UI = 1;

    private static final ScriptRecordStore instance = new ScriptRecordStore();

    private final List<ScriptRecord.Item> history = new CopyOnWriteArrayList<>();

    public static ScriptRecordStore getInstance() {
        return instance;
    }

    public void record(ScriptRecord.Item item) {
        history.add(item);
    }
}
