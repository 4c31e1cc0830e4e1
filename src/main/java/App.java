// The MIDlet: reads the settings once, then starts the program
public final class App extends AppSettings {

    protected void startApp() {
        if (this.config != null) {
            return;
        }
        try {
            this.config = this.settings = this.preferences =
                new SettingsStore(ErrorFormatter.readHashtable(getClass().getResourceAsStream("/app.properties")));
        } catch (Exception e) {
            logError(1, e);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
