// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): an event whose handlers may give a result.
package com.github.exopandora.shouldersurfing.api.client.event;

public class ResultEvent<R> {
    private R result;

    public ResultEvent(R result) {
        this.result = result;
    }

    public R getResult() {
        return result;
    }

    public void setResult(R result) {
        this.result = result;
    }
}
