package us.belberen.angolamaps;

/**
 * When a pending action runs, as InterstitialHelperBase.getState() answers.
 */
public final class PendingActionTiming {

	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_RESUME = 2;
	public static final int ON_RESUME_OR_CLOSE = 3;

	private PendingActionTiming() {}
}
