/*
 * Reports whether a command got a reply. It reads nothing from a buffer, and toString prints a
 * "done" or "no answer" marker.
 */
package st500.protocol.data;

import st.utils.protocol.STData;

public class ST500EmptyResponce extends STData {

	public final boolean responce;

	@Override
	public String toString() {
		return responce ? "<выполнено>" : "<нет ответа>";
	}

	public ST500EmptyResponce(boolean resp) {
		this.responce = resp;
	}

	public boolean isResponce() {
		return responce;
	}
	
}
