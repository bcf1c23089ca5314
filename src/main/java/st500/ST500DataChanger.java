/*
 * Keeps its own lazily created dialog instance, separate from ST500DataLoader's shared one.
 */
package st500;

public class ST500DataChanger extends ST500DataLoader{
	
	private static ST500DataChanger instance = null;

	public static ST500DataChanger getInstance() {
		if(instance == null)
			instance = new ST500DataChanger();
		return instance;
	}
}
