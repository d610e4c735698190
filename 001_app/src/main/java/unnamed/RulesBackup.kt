package unnamed

/** Ad-block rules of an old backup: the custom rules and the subscriptions, one map each. */
data class RulesBackup(val custom: String?, val rules: List<Map<String, Any?>>)
