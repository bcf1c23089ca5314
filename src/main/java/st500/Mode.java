package st500;

public class Mode {
	private static boolean INTERNAL=false;

	/**
	 * Writes the shared static flag, so the most recently constructed instance decides the mode.
	 */
	Mode(boolean isInternal){
		INTERNAL = isInternal;
	}
	/**
	 * @return Version running in INTERNAL mode
	 */
	public static boolean isINTERNAL() {
		return INTERNAL;
	}
}
