package mobi.melsanex.android.fitbitdrive.tasker;

/**
 * The plug-in's drive actions, in the order of the settings spinner: start, stop, cancel, toggle.
 */
public class TaskerConstants {
	public static final String[] ACTIONS = {"start", "stop", "cancel", "toggle"};
}
