/*
 * Connects the owner's player to the video surface. A created surface is attached and a destroyed
 * one is detached, each only when a player exists; size changes are ignored.
 */
package app.ui;

import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback {
  public final LivePreview owner;
  public SurfaceCallback(LivePreview owner) { this.owner = owner; }
  @Override public final void surfaceCreated(SurfaceHolder holder) { if (owner.player != null) owner.player.setVideoSurfaceHolder(holder); }
  @Override public final void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
  @Override public final void surfaceDestroyed(SurfaceHolder holder) { if (owner.player != null) owner.player.setVideoSurfaceHolder(null); }
}
