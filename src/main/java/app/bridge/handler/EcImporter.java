package app.bridge.handler;

/**
 * Handed to scripts as ecImporter: the command-line options of the run and its engine.
 */
public class EcImporter {
    private int cliMode;
    private String cliExtra;
    private ScriptEngine engine;

    public void setCliMode(int cliMode) {
        this.cliMode = cliMode;
    }

    public void setCliExtra(String cliExtra) {
        this.cliExtra = cliExtra;
    }

    public void setEngine(ScriptEngine engine) {
        this.engine = engine;
    }
}
