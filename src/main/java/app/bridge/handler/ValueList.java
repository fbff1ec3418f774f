package app.bridge.handler;

import java.util.ArrayList;

/**
 * A list with a String tag.
 */
public class ValueList<T> extends ArrayList<T> {
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
