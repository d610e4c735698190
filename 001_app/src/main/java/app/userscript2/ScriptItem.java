/*
 * Pairs a script's metadata with the global on/off state, so one manager row can show both.
 * Equality covers the id, name, version, enabled and broken flags and the global state, so any
 * change to one of these makes two items unequal.
 */
package app.userscript2;

import java.util.Objects;

import app.userscript.ScriptMeta;

/**
 * A script row of the manager: the script and whether scripts run at all.
 */
public class ScriptItem {
    private final ScriptMeta script;
    private final boolean globalEnabled;

    public ScriptItem(ScriptMeta script, boolean globalEnabled) {
        this.script = script;
        this.globalEnabled = globalEnabled;
    }

    public ScriptMeta getScript() {
        return script;
    }

    public boolean isGlobalEnabled() {
        return globalEnabled;
    }

    /**
     * Two items with the same id but a changed name, version, switch or global state are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScriptItem)) {
            return false;
        }
        ScriptMeta other = ((ScriptItem) o).script;
        return globalEnabled == ((ScriptItem) o).globalEnabled && script.getId() == other.getId()
                && script.isEnabled() == other.isEnabled() && script.isBroken() == other.isBroken()
                && Objects.equals(script.getName(), other.getName()) && Objects.equals(script.getVersion(), other.getVersion());
    }

    /**
     * Only the id is hashed; equal items always share an id, so this agrees with equals.
     */
    @Override
    public int hashCode() {
        return script.getId();
    }
}
