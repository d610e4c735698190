package llm;

/** Receives the result of one chat request. */
public interface ChatCallback {
    void onResult(ChatResult result);
}
