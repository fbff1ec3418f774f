package app.bridge.handler;

/**
 * A script run as kept in the run history.
 */
public class ScriptRecord {

    public static class Item {
        private final int type;

        public Item(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Item{type=" + type + '}';
        }
    }
}
