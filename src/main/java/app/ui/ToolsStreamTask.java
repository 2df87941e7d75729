/*
 * Loads stream details for the tools screen in two steps. A kind 0 task drops out if its streamId
 * is no longer the activity's detailRequest, otherwise it hands a kind 1 copy to the fetch pool.
 * The kind 1 task asks the current account for the data and posts the result, or an empty object,
 * to the UI thread with the same id and label.
 */
package app.ui;

import android.widget.TextView;

import org.json.JSONObject;

import tv.dorsavik.iptv.ToolsActivity;

public final class ToolsStreamTask implements Runnable {
    public final int kind;
    public final TextView label;
    public final MediaItem item;
    public final int streamId;
    public final ToolsActivity tools;

    /**
     * The order of the arguments alone selects the kind: this form builds the check step, kind 0.
     */
    public ToolsStreamTask(ToolsActivity tools, int streamId, MediaItem item, TextView label) {
        this.kind = 0;
        this.tools = tools;
        this.streamId = streamId;
        this.item = item;
        this.label = label;
    }

    /**
     * Builds the fetch step, kind 1, which runs off the UI thread on the fetch pool.
     */
    public ToolsStreamTask(ToolsActivity tools, MediaItem item, int streamId, TextView label) {
        this.kind = 1;
        this.tools = tools;
        this.item = item;
        this.streamId = streamId;
        this.label = label;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MediaItem item = this.item;
        switch (kind) {
            case 0: {
                // Skip the fetch if a newer request replaced this one
                if (this.streamId != this.tools.detailRequest) return;
                UiHelper.fetchPool.execute(new ToolsStreamTask(this.tools, item, this.streamId, this.label));
                return;
            }
            default:
                ToolsActivity tools = this.tools;
                int i = ToolsActivity.DEFAULT_STATE;
                JSONObject object = new JSONObject();
                // A missing account or any failure leaves an empty JSON object, so the UI update
                // below is still posted.
                try {
                    Account account = Account.current(tools);
                    object = account == null ? new JSONObject() : account.request("get_simple_data_table", "stream_id", item.itemId);
                } catch (Exception ignored) {
                }
                tools.runOnUiThread(new UiUpdateRunnable(tools, this.streamId, this.label, object, 6));
        }
    }
}
