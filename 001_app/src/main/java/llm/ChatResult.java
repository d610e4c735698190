package llm;

/** The outcome of a chat request: the provider's answer, or the error text when it failed. */
public class ChatResult {
    public final String content;
    public final String error;

    public ChatResult(String content, String error) {
        this.content = content;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** True when there is an answer or an error text to show. */
    public boolean hasDetails() {
        return (content != null && !content.isEmpty()) || (error != null && !error.isEmpty());
    }
}
