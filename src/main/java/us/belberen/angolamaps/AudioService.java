package us.belberen.angolamaps;

/**
 * The audio service's playback states.
 */
public class AudioService {

	public enum PlaybackState {
		Playing, Paused, Preparing, Stopped
	}
}
