/*
 * Carries one prompt rule's fields between the rule store and its callers, with no logic beyond
 * two factories that fix the type. The type is set only through the constructor; id, compiled
 * parts, description and both times are filled in afterwards through setters.
 */
package prompt;

import java.util.ArrayList;
import java.util.List;

/** A prompt rule: a named template for a chat request about a page (type 1) or typed input (type 2). */
public class PromptRule {
    public static final int TYPE_PAGE = 1;
    /**
     * PromptParser.variables treats any type other than TYPE_PAGE like this one, offering only
     * {{input}} and {{time}}.
     */
    public static final int TYPE_INPUT = 2;

    /**
     * Null until setId runs; the constructor and factories never assign it.
     */
    private String id;
    private String name;
    private String content;
    private int type;
    /**
     * An empty list and an empty description by default, so a rule that was never compiled still
     * has values to write out.
     */
    private List<String> compiled = new ArrayList<>();
    private String description = "";
    private long createTime;
    private long updateTime;

    public PromptRule(String name, String content, int type) {
        this.name = name;
        this.content = content;
        this.type = type;
    }

    public static PromptRule newPageRule(String name, String content) {
        return new PromptRule(name, content, TYPE_PAGE);
    }

    public static PromptRule newInputRule(String name, String content) {
        return new PromptRule(name, content, TYPE_INPUT);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public int getType() { return type; }
    public List<String> getCompiled() { return compiled; }
    public void setCompiled(List<String> compiled) { this.compiled = compiled; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public long getUpdateTime() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
}
