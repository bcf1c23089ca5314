/*
 * Memory-state dialog that shows errors through the ST500 error display, casting the generic
 * device to ST500.
 */
package st500.gui.iec61850;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import st500.ST500;
import st500.utils.Common;

import st61850.gui.MemoryStateDialog;
import st61850.protocol.Processor61850;
import st61850.protocol.data.MemoryStateResult;
import st61850.utils.Device61850;

@SuppressWarnings("serial")
public class ST500MemoryStateDialog extends MemoryStateDialog {

	public ST500MemoryStateDialog(Device61850 device, MemoryStateResult msResult, Processor61850 proc, ImageIcon icon) {
		super(device, msResult, proc, icon);
	}

	public void displayError(Logger logger, Device61850 mod, Exception e) {
		Common.displayError(logger, (ST500) mod, e);
	}
}
