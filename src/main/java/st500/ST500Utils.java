/*
 * Formats a positive serial with a dash before its last two digits, so 12345 becomes 123-45.
 */
package st500;

public class ST500Utils
{
	static public String getSerialString( long serial )
	{
		if ( serial <= 0L )
			return	" НЕТ! ";

		String	digits	= "" + serial;

		int		dash	= Math.max( 0, digits.length() - 2 );

		return	digits.substring( 0, dash ) + "-" + digits.substring( dash );
	}
}
