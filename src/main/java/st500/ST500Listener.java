package st500;

import st500.protocol.ST500Packet;
import st500.protocol.ST500ReqPacket;

/**
 * Callbacks for traffic with an ST500 in both directions.
 */
public interface ST500Listener
{
	// notified when a packet has been received
	abstract public void packetArrived( ST500 mip, ST500Packet pkt );

	// notified when a packet has been sent
	abstract public void packetSent( ST500 mip, ST500ReqPacket pkt );
}
