package com.renritia.ultimate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that keeps the proportions of the video size w x h, and tells a listener when it
 * starts and pauses.
 */
public class CustomVideoView extends VideoView {

	public int w = 0;
	public int h = 0;
	private PlayPauseListener listener;

	public interface PlayPauseListener {
		void onPlay();
		void onPause();
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPause();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(w, widthMeasureSpec);
		int height = getDefaultSize(h, heightMeasureSpec);
		if (w > 0 && h > 0) {
			// Shrink the side that is too long for the video's proportions
			if (w * height > width * h) {
				height = width * h / w;
			} else {
				width = height * w / h;
			}
		}
		setMeasuredDimension(width, height);
	}
}
