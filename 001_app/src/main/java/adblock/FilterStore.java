package adblock;

import java.io.File;

import app.util.FileStore;

/** The user's own ad-block rules, one text file. */
public class FilterStore {
    private final File rules;

    public FilterStore(File rules) {
        this.rules = rules;
    }

    public String getRulesPath() {
        return rules.getAbsolutePath();
    }

    public boolean saveRules(String text) {
        return FileStore.writeText(rules, text);
    }
}
