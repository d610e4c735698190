package llm;

/** One message of a chat request: a role ("user", "assistant", "system") and its text. */
public class ChatMessage {
    public final String role;
    public final String content;

    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    /** A user message. */
    public static ChatMessage of(String content) {
        return new ChatMessage("user", content);
    }
}
