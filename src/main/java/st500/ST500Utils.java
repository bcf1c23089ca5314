package st500;

public class ST500Utils
{
	/**
	 * Puts a dash before the last two digits, so 123456 becomes "1234-56". Zero or below gives
	 * fixed marker text.
	 */
	static public String getSerialString( long serial )
	{
		if ( serial <= 0L )
			return	" НЕТ! ";

		String	foo	= "" + serial;

		int		dash	= Math.max( 0, foo.length() - 2 );

		return	foo.substring( 0, dash ) + "-" + foo.substring( dash );
	}
}
