/*
 * Sends one ST500 request and stores the reply on the device object. When the device reports
 * isTcp, the exchange uses UDP datagrams; otherwise it goes through the device's serial port.
 * execute builds the request bytes and keeps the device, command and wait flag in fields that
 * dialog reads, then clears them, which is why dialog is only called from within execute. A
 * failure is logged and recorded on the device as an error message with a null packet, and execute
 * returns whatever packet the device then holds. One shared instance is created lazily by
 * getExchanger.
 */
package st500;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

public class ST500Exchanger
{
	static private final Logger logger = Logger.getLogger(ST500Exchanger.class);

	/**
	 * The single shared instance, created on the first call to getExchanger.
	 */
	private	static ST500Exchanger	instance = null;
	
	private ST500Command	cmd;
	private ST500			mip;
	
	/**
	 * Set by execute for the current call and read by dialog to decide whether a missing reply
	 * ends with an exception.
	 */
	private boolean			wait;
	private Object[]		args;

	static public ST500Exchanger getExchanger()
	{
		if ( instance == null )
			instance = new ST500Exchanger();
		return instance;
	}

	public ST500Packet execute( ST500 mip, ST500Command cmd, Object... args )
	{
		return execute( mip, cmd, true, args );
	}
	
	public ST500Packet execute( ST500 mip, ST500Command cmd )
	{
		// Passes a one-element array holding null, so args.length is 1 and execute still makes its
		// copy.
		return execute( mip, cmd, true, new Object[] { null } );
	}
	
	public ST500Packet execute( ST500 mip, ST500Command cmd, boolean wait )
	{
		return execute( mip, cmd, wait, new Object[] { null } );
	}
	
	public ST500Packet execute( ST500 mip, ST500Command cmd, boolean wait, Object... args )
	{
		this.wait	= wait;
		this.mip	= mip;
		this.cmd	= cmd;

		mip.setLastCommand( cmd );
		mip.setErrorMessage( null );
		
		// A null or empty args array leaves this.args unchanged; execute resets the field to null
		// before it returns.
		if ( args != null && args.length > 0 )
		{
			this.args = new Object[ args.length ];
			System.arraycopy( args, 0, this.args, 0, args.length );
		}
		
		ByteBuffer data	= ST500Protocol.getRequest( mip, cmd, args );

		try
		{
			// isTcp selects the datagram exchange in dialog; otherwise the device's own serial
			// port runs the framed exchange.
			if ( mip.isTcp() )
			{
				mip.setPacket( dialog( data ) );
			}
			else
			{
				ST500SerialPort	port	= mip.getSerialPort();

				mip.setPacket( port.dialog( mip, data, cmd, wait ) );
			}
		}
		catch ( IllegalArgumentException | SerialPortException | STCommandErrorException
				| IOException | STHeaderFormatException | STPacketFormatException e )
		{
			Common.displayError( logger, mip, e );

			mip.setErrorMessage( e.getMessage() );
			mip.setPacket( null );
		}
		catch ( STNotRespondedException e )
		{
			// When a reply is awaited, the timeout is only recorded as the error message; it is
			// logged only when no reply was requested.
			if ( !wait )
				Common.displayError( logger, mip, e );

			mip.setErrorMessage( e.getMessage() );
			mip.setPacket( null );
		}
		
		System.gc();

		this.args	= null;
		this.mip	= null;
		this.cmd	= null;

		// Reads the packet through the parameter because the field was just cleared; after a
		// failure this is null.
		return mip.getPacket();
	}

	private ST500Packet dialog( ByteBuffer data ) throws SocketException, IOException,
			STHeaderFormatException, STPacketFormatException, STNotRespondedException,
			STCommandErrorException
	{
		int				ipPort	= ST500ConfigProperties.getInstance().getIpPort();
		// receive cuts any datagram longer than 250 bytes to this size.
		byte[]			receiveData = new byte[ 250 ];

		data.position( 0 );
		// The whole backing array is sent, whatever the buffer's limit is.
		byte[]	bytes	= data.array();

		DatagramSocket	udpSocket	= new DatagramSocket();

		try
		{
			udpSocket.setBroadcast( mip.isBroadcast() );
			// Any single 500 ms receive timeout ends the call with STNotRespondedException, or the
			// loop when no reply is awaited. The 2000 ms deadline below therefore only limits a run
			// of empty datagrams.
			udpSocket.setSoTimeout( 500 );
			InetAddress		ipAddress	= InetAddress.getByName( mip.isBroadcast() ? ST500ConfigProperties.getInstance().getBroadcastAddress() : mip.getAddressString() );
			DatagramPacket	sendPacket	= new DatagramPacket( bytes, bytes.length, ipAddress, ipPort );

			udpSocket.send( sendPacket );
			mip.setSentData( data );

			long	timeout	= System.currentTimeMillis() + 2000L;

			while ( System.currentTimeMillis() < timeout )
			{
				DatagramPacket	receivePacket	= new DatagramPacket( receiveData, receiveData.length );
			
				try
				{
					udpSocket.receive( receivePacket );
				
					// Empty datagrams are skipped, and waiting goes on until the 2000 ms deadline.
					if ( receivePacket.getLength() <= 0 )
						continue;

					// Copies only the received bytes so the packet holds exactly the datagram's
					// length, read as little-endian.
					byte[]	bb	= new byte[ receivePacket.getLength() ];
					System.arraycopy( receivePacket.getData(), 0, bb, 0, receivePacket.getLength() );

					ByteBuffer	reply = ByteBuffer.wrap( bb );
					reply.order( ByteOrder.LITTLE_ENDIAN );

					udpSocket.disconnect();
					udpSocket.close();
				
					return new ST500Packet( reply, true );

				}
				catch ( SocketTimeoutException e )
				{
					// Without a wait, the timeout leaves the loop, and a packet built from the
					// command alone is returned below.
					if ( !wait )
						break;

					udpSocket.disconnect();
					udpSocket.close();

					throw new STNotRespondedException();
				}
			}

			udpSocket.disconnect();
			udpSocket.close();
		
			if ( !wait )
				return new ST500Packet( cmd );

			// Reached only when a reply was awaited and the deadline passed on empty datagrams;
			// execute then stores null.
			return null;
		}
		finally
		{
			// Runs after every return or throw; closing a socket that is already closed has no
			// effect.
			udpSocket.close();
		}
	}

}
