/*
 * Builds a two-pane screen for the tool named in the "tool" intent extra: a fixed-width channel
 * list on the left and a scrolling detail panel on the right. A ChannelListTask on UiHelper's
 * loader pool fills the list. showDetails() replaces the panel contents with an item's name and a
 * play button. For every tool except radio, it also adds a schedule line that a ToolsStreamTask
 * receives after a 300 ms delay. A static helper returns Base64 text as readable UTF-8 when it
 * decodes cleanly.
 */
package tv.dorsavik.iptv;

import app.details.DispatchTask;

import app.ui.BaseActivity2;
import app.ui.ChannelListTask;
import app.ui.RoundedBackground;
import app.ui.MediaItem;
import app.ui.DisplayUtil;
import app.ui.ToolsStreamTask;
import app.ui.UiHelper;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ToolsActivity extends BaseActivity2 {
    public static final int DEFAULT_STATE;
    /**
     * "radio" and "catchup" get their own titles; any other value, including the default "guide",
     * shows as the TV guide.
     */
    public String tool;
    public LinearLayout detailPanel;
    public int detailRequest;
    public ArrayList pendingItems = new ArrayList();

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool = getIntent().getStringExtra("tool");
        // Defaulting here keeps the later tool.equals calls from meeting null.
        if (tool == null) tool = "guide";
        setupContent();
        LinearLayout root = UiHelper.createColumn(this);
        content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.addView(UiHelper.createTextView(this, tool.equals("radio") ? "Radio" : tool.equals("catchup") ? "Catch up" : "TV guide", 27, -854277));
        UiHelper.addSpacer(root, 16);
        LinearLayout body = new LinearLayout(this);
        // Height 0 with weight 1 lets the body fill the space left under the title.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        final ListView channels = new ListView(this);
        channels.setDivider(null);
        channels.setSelector(new ColorDrawable(861834150));
        channels.setCacheColorHint(0);
        channels.setBackground(new RoundedBackground(channels, 20f, true));
        channels.setPadding(DisplayUtil.dpToPx(this, 8.0f), DisplayUtil.dpToPx(this, 8.0f), DisplayUtil.dpToPx(this, 8.0f), DisplayUtil.dpToPx(this, 8.0f));
        // The channel list is fixed at 314 dp, and the detail scroll view below takes the
        // remaining width through weight 1.
        body.addView(channels, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 314.0f), -1));
        ScrollView scroll = new ScrollView(this);
        LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(0, -1, 1.0f);
        detailLp.leftMargin = DisplayUtil.dpToPx(this, 16.0f);
        body.addView(scroll, detailLp);
        detailPanel = UiHelper.createColumn(this);
        detailPanel.setPadding(DisplayUtil.dpToPx(this, 20.0f), DisplayUtil.dpToPx(this, 16.0f), DisplayUtil.dpToPx(this, 20.0f), DisplayUtil.dpToPx(this, 20.0f));
        detailPanel.setBackground(new RoundedBackground(detailPanel, 22f, true));
        scroll.addView(detailPanel);
        // Placeholder that showDetails() removes along with everything else when an item is
        // chosen.
        detailPanel.addView(UiHelper.createTextView(this, "Loading channels…", 15, -3088662));
        UiHelper.loaderPool.execute(new ChannelListTask(this, channels, 0));
    }

    public final void showDetails(MediaItem item) {
        // Each call takes a number larger than any earlier one, and that number is handed to the
        // schedule task created below.
        int request = ++detailRequest;
        detailPanel.removeAllViews();
        detailPanel.addView(UiHelper.createTextView(this, item.name, 22, -854277));
        UiHelper.addSpacer(detailPanel, 15);
        TextView play = UiHelper.createButton(this, tool.equals("radio") ? "Listen" : "Watch live", new DispatchTask(this, item, 23));
        detailPanel.addView(play, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 145.0f), DisplayUtil.dpToPx(this, 40.0f)));
        UiHelper.addSpacer(detailPanel, 18);
        // Radio returns before any schedule task is queued, though detailRequest has already moved
        // on.
        if (tool.equals("radio")) {
            detailPanel.addView(UiHelper.createTextView(this, "Live radio from your service.", 15, -3745820));
            return;
        }
        TextView guide = UiHelper.createTextView(this, "Loading schedule…", 14, -4665891);
        detailPanel.addView(guide);
        handler.postDelayed(new ToolsStreamTask(this, request, item, guide), 300L);
    }

    /**
     * Returns raw unchanged in three cases: Base64 decoding throws, the bytes are not valid UTF-8
     * (REPORT makes the decoder throw instead of substituting), or the result holds any control
     * character other than newline or tab, including carriage return.
     */
    public static String decodeBase64Text(String raw) {
        try {
            String decoded = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Base64.decode(raw, Base64.DEFAULT))).toString();
            for (char c : decoded.toCharArray()) if (Character.isISOControl(c) && c != '\n' && c != '\t') return raw;
            return decoded;
        } catch (Exception e) { return raw; }
    }

}
