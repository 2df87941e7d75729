package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.details.ProviderSource;
import tv.dorsavik.iptv.ParentalControl;
import tv.dorsavik.iptv.Translation;

/** Small callback adapter that forwards to another lambda or callback. */
public final class CallbackAdapter implements BitmapCallback, FocusListener, EmptyMarker, ItemConsumer, f.h_2, f.l_2, e0.g_2, g.v_2, h.g_2, y.m_2, o1.e_2 {
    /**
     * Selects which behaviour accept, b and c run.
     */
    public final int kind;

    public final Object owner;

    @Override
    public final p1.w0_2 a(int outA, c.u0_2 outB, int[] outC) { y.k_2 o = (y.k_2)owner; p1.d0_2 counter = p1.g0_2.i(); for (int oa = 0; oa < outB.a; oa += 1) counter.b(new y.h_2(outA, outB, oa, o, outC[oa])); return counter.f(); }

    /** Stores the target callback for this adapter. */
    public CallbackAdapter(int o, Object owner) {
        this.kind = o;
        this.owner = owner;
    }

    @Override
    public void accept(Object o) {
        // Kind 3 opens a live category; every other kind passes the item on to the owner.
        switch (kind) {
            case 3 -> {
                LiveTvPanel panel = (LiveTvPanel) owner;
                LiveCategory category = (LiveCategory) o;
                // Assignment, not comparison: hoverPending takes hoverLoad's value, and when that
                // is true autoAll is cleared.
                if (panel.hoverPending = panel.hoverLoad) {
                    panel.autoAll = false;
                }
                // Parental control may take over the selection; nothing else happens then.
                if (ParentalControl.interceptLive(panel, category)) return;
                TextView status = panel.statusText;
                View pane = panel.channelPane;
                TextView title = panel.categoryTitle;
                View list = panel.channelList;
                ArrayList channels = panel.channels;
                // same category already open: just move focus into its channels
                if (panel.categoryOpen && panel.categoryId.equals(category.id) && !channels.isEmpty()) {
                    list.requestFocus();
                    return;
                }
                // A different category resets paging: count 0, end not reached, loading on, old
                // channels cleared.
                panel.loadGeneration++;
                panel.categoryOpen = true;
                panel.categoryId = category.id;
                panel.loadedCount = 0;
                panel.endReached = false;
                panel.loading = true;
                channels.clear();
                panel.channelPreview.show(null);
                Translation.setText(title, category.name);
                title.setTypeface(UiHelper.typeface(title, 500));
                // Shows "120 channels" when the count is known, plain "Channels" when it is 0 or
                // less.
                Translation.setText(panel.channelCountText, category.channelCount > 0 ? category.channelCount + " channels" : "Channels");
                // Changing the width in place needs requestLayout to take effect.
                pane.getLayoutParams().width = panel.channelPaneWidth;
                pane.requestLayout();
                panel.channelHeader.setVisibility(View.VISIBLE);
                list.setVisibility(View.VISIBLE);
                Translation.setText(status, "Loading channels\u2026");
                status.setVisibility(View.VISIBLE);
                // Notified after clearing so the list drops the old category's rows at once.
                panel.channelAdapter.notifyDataSetChanged();
                // When opened by hover, focus stays where it is; otherwise it moves to the pane
                // anchor.
                if (!panel.hoverLoad) panel.channelPaneAnchor.requestFocus();
                panel.loadChannels();
            }
            default -> ((p1.d0_2) owner).b((b1.a_2) o);
        }
    }

    /**
     * Null input gives null; so does r when bit 1024 of opt.b is set and the check on r.g is true.
     */
    @Override
    public final Object apply(Object o) { y0.n_2 opt = (y0.n_2)owner; y0.t_2 r = (y0.t_2)o; if (r == null) { opt.getClass(); return null; } if ((opt.b & 1024) != 0 && f.e_2.e(r.g)) { return null; } return r; }

    /**
     * Kind 24 calls c, every other kind calls d, both with the owner's c_3.
     */
    @Override
    public final void b(long outA, f.u_2 o) { switch (this.kind) { case 24 -> e0.a_2.c(outA, o, ((l1.c0_2)owner).c_3); default -> e0.a_2.d(outA, o, ((l1.c0_2)owner).c_3); } }

    /**
     * Kinds 10 to 16 pass the owner to a method of o; 19 to 21 set fields on o; getClass() throws
     * NullPointerException when o is null.
     */
    @Override
    public void c(Object o) {
        switch (kind) {
            case 10 -> { c.d0_2 i = (c.d0_2)owner; ((c.n0_2)o).d(i); }
            case 11 -> { c.d_2 i = (c.d_2)owner; ((c.n0_2)o).g(i); }
            case 12 -> { c.y0_2 i = (c.y0_2)owner; ((c.n0_2)o).G(i); }
            case 13 -> { e.c_2 i = (e.c_2)owner; ((c.n0_2)o).z(i); }
            case 14 -> { j.x_2 b = (j.x_2)owner; ((c.n0_2)o).d(b.a.O); }
            case 15 -> { c.f0_2 i = (c.f0_2)owner; ((c.n0_2)o).A(i); }
            case 16 -> { List l = (List)owner; ((c.n0_2)o).p(l); }
            case 19 -> { c.j0_2 l = (c.j0_2)owner; ((k.k_2)o).o = l; }
            // Adds to s.y and s.z, so each call accumulates.
            case 20 -> { j.c_2 c = (j.c_2)owner; k.k_2 s = (k.k_2)o; s.y += c.g; s.z += c.e; }
            case 21 -> { v.z_2 z = (v.z_2)owner; k.k_2 s = (k.k_2)o; s.getClass(); s.w = z.a; }
            default -> { k.k_2 s = (k.k_2)o; s.getClass(); }
        }
    }

    /**
     * Forwards to the dialog with the view as a TextView and the int as the item position; the
     * boolean is not used.
     */
    @Override
    public final void onFocus(View outerThis, boolean outerThis2, int owner) { ((SeasonEpisodeDialog)this.owner).bindSeasonItem((TextView)outerThis, owner); }

    /**
     * The bitmap is set only if the image still exists and its tag is still this ArtworkTag, so a
     * reused view keeps its newer image.
     */
    @Override
    public final void onBitmapLoaded(Bitmap o) { ArtworkTag w = (ArtworkTag)this.owner; ImageView image = (ImageView)w.imageRef.get(); if (image != null && image.getTag() == w) { image.setImageBitmap(o); } }

    /**
     * Scales o by l.e per million and clamps to 0..l.j-1; o=2,000,000 with l.e=44,100 gives
     * 88,200.
     */
    @Override
    public final long h(long o) { e0.t_2 l = ((e0.t_2)owner); return f.k0_2.j(o * l.e / 1000000L, 0L, l.j - 1L); }

    @Override
    public h.h_2 s() { return ((h.g_2)((ProviderSource)owner).delegate).s(); }

    public CallbackAdapter(k.a_2 source, Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Always kind 22.
     */
    public CallbackAdapter(k.a_2 source, Object owner, long value) {
        this.kind = 22;
        this.owner = owner;
    }

    /**
     * Always kind 21, so c sets s.w from this owner.
     */
    public CallbackAdapter(k.a_2 source, v.u_2 info, v.z_2 owner, IOException error, boolean flag) {
        this.kind = 21;
        this.owner = owner;
    }
}
