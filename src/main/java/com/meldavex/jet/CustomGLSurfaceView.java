package com.meldavex.jet;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface: a GLSurfaceView whose renderer decides each frame whether it is drawn
 * and is told when the GL thread has ended.
 */
public class CustomGLSurfaceView extends GLSurfaceView {
	public interface Renderer {
		boolean shouldDraw();
		void drawFrame(GL10 gl);
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDestroy();
	}

	private Renderer renderer;

	public CustomGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(final Renderer renderer) {
		this.renderer = renderer;
		super.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				renderer.shouldDraw();
				renderer.drawFrame(gl);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The GL thread has exited when the superclass returns.
		super.onDetachedFromWindow();
		renderer.onDestroy();
	}
}
