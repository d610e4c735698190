/*
 * Returns up to max suggestions for keyword; callers must handle null.
 */
package suggestion;

import java.util.List;

/**
 * 搜索建议数据源
 */
public interface SuggestionProvider {
    List suggest(String keyword, int max);
}
