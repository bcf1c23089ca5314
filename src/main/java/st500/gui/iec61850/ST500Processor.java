/*
 * Runs IEC 61850 requests against an ST500 over the configured IP port and records every sent
 * buffer on the device. dialog() opens the connection and sends READ_61850 up to four times. It
 * stores each parsed reply as the device's packet, or clears the packet when the reply holds no
 * configuration. reboot() reuses a password across calls until a reboot fails, and hands the
 * actual work to ST500Rebooter.
 */
package st500.gui.iec61850;

import java.awt.Window;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500ConfigProperties;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

import st61850.protocol.Arguments;
import st61850.protocol.Processor61850;
import st61850.protocol.data.STConfigIEC61850;
import st61850.utils.Device61850;

public class ST500Processor extends Processor61850 {

	private static final Logger LOG = Logger.getLogger(ST500Processor.class);
	private int lastPassword = -1;

	public ST500Processor(Device61850 device) {
		super(device, device.getAddressString(), ST500ConfigProperties.getInstance().getIpPort());
	}

	public ST500 getMip() {
		return (ST500) getDevice();
	}

	public STConfigIEC61850 dialog(boolean doOpen, boolean doClose, Arguments args)
			throws STNotRespondedException, IOException, STCommandErrorException, STHeaderFormatException, STPacketFormatException {
		open();
		ByteBuffer data = ST500Protocol.getRequest((ST500) getDevice(), ST500Command.READ_61850, args);
		// The request buffer is rewound once and the same buffer is sent on every try.
		data.position(0);

		int tries = 0;
		STConfigIEC61850 reply = null;
		while (tries++ < 4) {
			send(data);
			// tries has already been incremented, so the first send counts as try 1 and only
			// resends are logged.
			if (tries > 1)
				LOG.info("Packet sent " + ST500Command.READ_61850 + " (try " + tries + ")");

			try {
				ByteBuffer response = receive();

				ST500Packet packet = new ST500Packet(response, true);
				// A reply without configuration data does not end the loop. If all four replies
				// are like this, the method returns null.
				if (packet.getData() == null || !(packet.getData() instanceof STConfigIEC61850)) {
					((ST500) getDevice()).setPacket(null);
				} else {
					((ST500) getDevice()).setPacket(packet);
					reply = (STConfigIEC61850) packet.getData();
					break;
				}
			} catch (STNotRespondedException e) {
				// Timeouts on tries 1 to 3 lead to another send. A timeout on try 4 is thrown to
				// the caller.
				if (tries < 4) {
					continue;
				}
				throw e;
			}
		}
		return reply;
	}

	public int reboot(Window window) {
		// -1 means no password is cached. If the user cancels the prompt, the method returns 1
		// without rebooting.
		if (lastPassword == -1) {
			lastPassword = Common.getUserPassword(window);
			if (lastPassword == -1)
				return 1;
		}

		LOG.info("Module rebooting...");
		int status = (new ST500Rebooter()).reboot(this, lastPassword);
		// A status of -1 means the reboot command itself failed, so the cached password is dropped
		// and the next reboot asks again.
		if (status == -1)
			lastPassword = -1;
		LOG.info("Module reboot finished with status " + status);
		return status;
	}

	@Override
	public void send(ByteBuffer data) throws IOException {
		super.send(data);
		((ST500) getDevice()).setSentData(data);
	}
}
