// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.gui;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;

import org.apache.log4j.Logger;

import st61850.explorer.IEC61850ExplorerSettings;
import st61850.protocol.Arguments;
import st61850.protocol.Processor61850;
import st61850.protocol.data.MemoryStateResult;
import st61850.protocol.data.STConfigIEC61850;
import st61850.utils.Device61850;

/**
 * The IEC 61850 configuration window of a device; the device's program supplies the exchange.
 */
public abstract class IEC61850ConfigDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final Device61850 device;
    private final Processor61850 processor;

    public IEC61850ConfigDialog(Device61850 device, Processor61850 processor, ImageIcon icon) {
        super((java.awt.Window) null, "Настройки МЭК-61850", ModalityType.APPLICATION_MODAL);
        this.device = device;
        this.processor = processor;
        if (icon != null) {
            setIconImage(icon.getImage());
        }
    }

    public Device61850 getDevice() {
        return device;
    }

    public Processor61850 getProcessor() {
        return processor;
    }

    protected abstract STConfigIEC61850 dialog(boolean doOpen, boolean doClose, Arguments args);

    public abstract void displayError(Logger logger, Device61850 device, Exception e);

    protected abstract boolean displayMemoryStateDialog(MemoryStateResult result);

    protected abstract int purge();

    public abstract boolean isViaTcp();

    public abstract JComponent getMainComponent();

    public abstract IEC61850ExplorerSettings getSettings();
}
