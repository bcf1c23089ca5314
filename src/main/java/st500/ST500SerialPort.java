/*
 * Drives one serial line through jssc for ST500 request and reply exchanges. connect opens the
 * port named "COM" plus the number after closing any earlier one, and each read or write method
 * first checks that the port is open. The framed dialog sends with send, then polls in 100 ms
 * steps for a 0x68 start byte, a length byte repeated twice and that length plus three more bytes,
 * giving each stage 250 ms. The second dialog sends and returns whatever bytes arrive, with no
 * framing. disconnect always drops the port object, so connect must be called again before any
 * further exchange.
 */
package st500;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.utils.common.NumberUtils;
import st.utils.common.STUtilities;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;

public class	ST500SerialPort
{
	private	static final	Logger	logger	= Logger.getLogger( ST500SerialPort.class );
	private	SerialPort	serialPort	= null;
	/**
	 * Last values passed to connect; they are kept after disconnect.
	 */
	private	int			portNumber;
	private	int			baudRate;

	private	static final long	RESPONCE_WAIT_TIMEOUT	= 250L;

	public ST500SerialPort()
	{
		serialPort	= null;
	}
	
	public static String[] getSerialPortList()
	{
		// A fixed list from COM1 to COM254; the ports are not probed.
		String[]	names	= new String[ 254 ];

		for ( int i = 0; i < names.length; i++ )
			names[ i ]	= "COM" + ( i+1 );
			
		return names;
	}
	
	public String getPortName()
	{
		if ( serialPort != null )
			return serialPort.getPortName();
		
		return "?";
	}
	
	public int getPortNumber()
	{
		return this.portNumber;
	}
	
	public int getBaudrate()
	{
		return this.baudRate;
	}

	/**
	 * Drains pending input first, so stale bytes are not taken for the reply. Returns the buffer
	 * capacity, or -1 if the write failed or an exception occurred.
	 */
	public int send( ByteBuffer buffer )
	{
		int		av;

		try
		{
			// available returns -1 on error, which also ends this drain loop.
			while ( ( av = available() ) > 0 )
			{
				byte[]	b	= read( av );
				if ( b != null )
					logger.debug( "clean input buffer: " + b.length );
			}

			if ( !write( buffer.array() ) )
				return -1;
			STUtilities.sleep( 50 );
		}
		catch ( Exception e )
		{
			logger.error( "can't send buffer to port: " + e );
			return -1;
		}

		// Success is reported as the buffer capacity, which both dialog methods compare with
		// buffer.capacity() to detect a failed write.
		return buffer.capacity();
	}

	public int available() 
	{
		if ( serialPort == null || !serialPort.isOpened() )
			return 0;

		try
		{
			return serialPort.getInputBufferBytesCount();
		}
		catch ( SerialPortException e )
		{
			logger.error( "getInputBufferBytesCount exception: " + e );
		}		

		// -1 separates a failed query from an empty input buffer, which returns 0.
		return	-1;
	}

	public boolean write( byte[] b )
	{
		if ( serialPort == null || !serialPort.isOpened() )
			return false;

		try
		{
			return serialPort.writeBytes( b );
		}
		catch ( SerialPortException exception )
		{
			logger.error( "Error writing bytes to serial port: " + exception );
		}
		
		return false;
	}
	
	public byte[] read( int byteCount )
	{
		if ( serialPort == null || !serialPort.isOpened() )
			return null;

		try
		{
			return	serialPort.readBytes( byteCount );
		}
		catch ( SerialPortException e )
		{
			logger.error( "[SERIAL] Error reading " + byteCount + " bytes from serial port: " + e );
		}

		return	null;
	}

	public int read()
	{
		if ( serialPort == null || !serialPort.isOpened() )
			return -1;

		try
		{
			byte[]	b = serialPort.readBytes( 1 );

			if ( b == null )
				return	-1;

			// Converts the signed byte to the range 0 to 255 so that -1 stays free to signal
			// failure.
			return	NumberUtils.ubyte( b[ 0 ] );
		}
		catch ( SerialPortException e )
		{
			logger.error( "[SERIAL] Error reading 1 byte from serial port: " + e );
		}

		return	-1;
	}
	
	public ST500Packet dialog( ST500 mip, ByteBuffer buffer, ST500Command cmd, boolean waitReply ) 
			throws SerialPortException, IllegalArgumentException, STHeaderFormatException,
			STCommandErrorException, STPacketFormatException, STNotRespondedException
	{
		if ( serialPort == null || !serialPort.isOpened() )
			throw new SerialPortException( serialPort != null ? serialPort.getPortName() : "NULL", "dialog", "Port is NULL or do not opened yet");
			
		if ( buffer == null || buffer.capacity() == 0 )
			throw new IllegalArgumentException( "buffer to send can't be NULL." );

		Date	ds		= new Date();

		// The request time is stamped before sending, and rd keeps its milliseconds for the
		// exchange-time calculation below.
		mip.setRequestTime( ds );
		
		long	rd		= ds.getTime();

		if ( send( buffer ) != buffer.capacity() )
			throw new SerialPortException( serialPort.getPortName(), "dialog", "Can't write buffer to port." );
System.out.println( "SENT: " + STUtilities.byteBufferToString( buffer ) );
		mip.setSentData( buffer );

		long	timeout = System.currentTimeMillis() + RESPONCE_WAIT_TIMEOUT;
		
		while ( System.currentTimeMillis() < timeout )
		{
			if ( available() >= 1 )
			{
				// Bytes are consumed one at a time until the start byte arrives; any other byte is
				// logged and dropped.
				int	sb	= NumberUtils.ubyte( serialPort.readBytes( 1 )[ 0 ] );

				// 0x68 marks the start of a packet, followed by the length twice
				if ( sb == 0x68 ) 
				{
					// Half the time from the request to the start byte: 80 ms elapsed gives 40.
					mip.setExchangeTimeMsec( ( new Date().getTime() - rd ) / 2L );

					// Each stage restarts the 250 ms window. Because the nested loops share this
					// variable, a stage that runs out also ends the outer loops, and the method
					// falls through to the no-reply handling.
					timeout	= System.currentTimeMillis() + RESPONCE_WAIT_TIMEOUT;

					while ( System.currentTimeMillis() < timeout )
					{
						if ( available() >= 2 )
						{
							byte[]	bl	= serialPort.readBytes( 2 );
							int		l1	= NumberUtils.ubyte( bl[ 0 ] );
							int		l2	= NumberUtils.ubyte( bl[ 1 ] );
							
							// When the two length bytes differ, the pair is dropped and the next
							// two bytes are tried while the window lasts.
							if ( l1 == l2 )
							{
								// got length, reading data
					
								timeout = System.currentTimeMillis() + RESPONCE_WAIT_TIMEOUT;

								while ( System.currentTimeMillis() < timeout )
								{
									// l1 + 3 bytes follow the two length bytes; with l1 = 10 the
									// method waits for 13 bytes.
									if ( available() >= l1 + 3 )
									{
										byte[]	b		= serialPort.readBytes( l1 + 3 );
											
										// The start byte, two length bytes and the rest make l1 +
										// 6 bytes, which is 16 for l1 = 10; the buffer is left
										// positioned at its end.
										ByteBuffer	rbuff	= ByteBuffer.allocate( l1 + 6 );
										rbuff.order( ByteOrder.LITTLE_ENDIAN );
										rbuff.position( 0 );
										rbuff.put( (byte)sb );
										rbuff.put( bl );
										rbuff.put( b );

										return new ST500Packet( rbuff, false );
									}
									
									STUtilities.sleep( 100 );
								}
							}
							else
							{
								logger.warn( "Wrong packet length (" + l1 + " != " + l2 + ")" );
							}

						}

						STUtilities.sleep( 100 );
					}
				}
				else
				{
					logger.warn( "Wrong byte of packet start (" + sb + ")" );
				}
			}

			STUtilities.sleep( 100 );
		}

		// When no reply was requested, a packet built from the command alone is returned instead
		// of throwing.
		if ( !waitReply )
			return new ST500Packet( cmd );

		throw new STNotRespondedException();
	}

	public ByteBuffer dialog( ByteBuffer buffer ) throws SerialPortException, STNotRespondedException
	{
		if ( serialPort == null || !serialPort.isOpened() )
			throw new SerialPortException( serialPort != null ? serialPort.getPortName() : "NULL", "dialog", "Port is NULL or do not opened yet");

		if ( buffer == null || buffer.capacity() == 0 )
			throw new IllegalArgumentException( "buffer to send can't be NULL." );

		if ( send( buffer ) != buffer.capacity() )
			throw new SerialPortException( serialPort.getPortName(), "dialog", "Can't write buffer to port." );

		long	timeout = System.currentTimeMillis() + RESPONCE_WAIT_TIMEOUT;

		while ( System.currentTimeMillis() < timeout )
		{
			if ( available() >= 1 )
			{
				// A pause after the first byte lets more of the reply arrive, because everything
				// available at that moment is taken as the whole reply.
				STUtilities.sleep( 100 );

				byte[]	b;
				ByteBuffer	rbuff;
	
				b		= serialPort.readBytes( available() );
				rbuff	= ByteBuffer.wrap( b );
				rbuff.order( ByteOrder.LITTLE_ENDIAN );
				rbuff.position( 0 );
				
				return rbuff;
			}

			STUtilities.sleep( 100 );
		}

		throw new STNotRespondedException();
	}

	public boolean isConnected() 
	{
		return ( serialPort != null && serialPort.isOpened() );
	}

	public void connect( int portNumber, int baudRate, int parity ) throws SerialPortException
	{
		// Closes any port already open, so this object can be reconnected.
		disconnect();

		this.portNumber	= portNumber;
		this.baudRate	= baudRate;

		serialPort = new SerialPort( "COM" + portNumber );

		serialPort.openPort();

		// RTS and DTR are lowered before setting 8 data bits, 1 stop bit and the given parity; RTS
		// is then raised and lowered again.
		serialPort.setRTS( false );
		serialPort.setDTR( false );

		serialPort.setParams( baudRate, 8, 1, parity );

		serialPort.setRTS( true );
		serialPort.setDTR( false );
		serialPort.setRTS( false );
	}
	
	public boolean resetRts()
	{
		try
		{
			if ( !serialPort.setRTS( true ) )
				return false;
	
			logger.debug( "SET_RTS success" );
	
			// One byte is written while RTS is high; then RTS and DTR are lowered and both
			// directions are purged.
			serialPort.writeByte((byte)0x14);
	
			if ( !serialPort.setRTS( false ) )
				return false;
	
			logger.debug( "CLS_RTS success" );
	
			if ( !serialPort.setDTR( false ) )
				return false;
	
			logger.debug( "CLS_DTR success" );
	
			serialPort.purgePort( SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR 
								| SerialPort.PURGE_TXABORT | SerialPort.PURGE_RXABORT );
	
			return	true;
		}
		catch ( SerialPortException e )
		{
			logger.error( "error reseting rts: " + e );
		}
		
		return	false;
	}

	public boolean disconnect() 
	{
		boolean flag = false;
		
		if ( serialPort != null )
		{
			if ( serialPort.isOpened() )
			{
				try
				{
					flag = serialPort.closePort();
				}
				catch ( SerialPortException exception )
				{
					logger.error( "Error closing serial port: " + exception );
				}
			}
		}
		
		// The reference is dropped even when closing failed; the result is true only if closePort
		// succeeded.
		serialPort	= null;
		
		return flag;
	}

}
