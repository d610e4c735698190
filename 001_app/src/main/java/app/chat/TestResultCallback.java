/*
 * Delivers the reply to one test chat request and handles only the first result. It drops the
 * result if a newer test has started; otherwise it cancels the repository request and passes the
 * result to showTestResult through UiUtils.runOnFragment.
 */
package app.chat;

import llm.ChatCallback;
import llm.ChatResult;

import app.util.UiUtils;

class TestResultCallback implements ChatCallback {

    private final ChatConfigFragment fragment;
    private final int requestId;
    private boolean done;

    TestResultCallback(ChatConfigFragment fragment, int requestId) {
        this.fragment = fragment;
        this.requestId = requestId;
        done = false;
    }

    @Override
    public void onResult(ChatResult result) {

        if (done) {
            return;
        }
        done = true;

        // Only the latest test request shows its result; an outdated one leaves the latest running.
        if (requestId != fragment.requestCounter) {
            return;
        }

        fragment.repository.cancel();

        UiUtils.runOnFragment(fragment, () -> fragment.showTestResult(result));
    }
}
