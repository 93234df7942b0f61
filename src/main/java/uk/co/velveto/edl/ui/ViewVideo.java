package uk.co.velveto.edl.ui;

/**
 * Shows a video note and plays it in the layout's VideoView, as ViewAudioNote plays its note.
 */
public class ViewVideo extends ViewAudioNote {

	@Override
	protected int getLayout() {
		return R.layout.videoview;
	}

	@Override
	protected int getTitleResource() {
		return R.string.video;
	}
}
