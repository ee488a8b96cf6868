package com.meldavex.jet;

/**
 * Called by the renderer once every frame, after the engine has stepped.
 */
public interface PerFrameProcessCallback {
	public void onPerFrameProcess();
}
