package util;

import android.content.Context;

import app.resources.ResourceIds;
import app.userscript.ContentRule;
import app.userscript.ScriptMeta;

import dialog.DialogBuilder;

/**
 * The install step of a user script: its name, version and the pages it runs on; an update when
 * the script is already installed.
 */
public final class ScriptDialogs {
    private ScriptDialogs() {
    }

    public static DialogBuilder createInstallDialog(Context context, ContentRule script, ScriptMeta existing) {
        ScriptMeta meta = script.getMeta();
        StringBuilder message = new StringBuilder(meta.getName());
        if (meta.getVersion() != null) {
            message.append(' ').append(meta.getVersion());
        }
        if (existing != null && existing.getVersion() != null) {
            message.append(" (").append(existing.getVersion()).append(')');
        }
        for (String rule : ScriptListUtils.mergeLists(script.getScriptContent().getMatches(), script.getScriptContent().getIncludes())) {
            message.append('\n').append(rule);
        }
        return DialogBuilder.with(context).setTitle(existing == null ? ResourceIds.install : ResourceIds.update)
                .setMessage(message.toString());
    }
}
