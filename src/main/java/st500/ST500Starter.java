/*
 * Starts the application. It sets up logging from the st500config settings and the look and feel,
 * and records whether the first argument is -internal. It then passes the code location and the
 * arguments to StartScreen, which launches ST500Main.
 */
package st500;

import java.net.URL;

import org.apache.log4j.Logger;

import st.office.utils.StartScreen;
import st.utils.common.STUtilities;

public class ST500Starter
{
	public static void main( String[] args )
	{
		Logger	logger	= Logger.getLogger( ST500Starter.class );
		STUtilities.initLogger( "st500config" );
		STUtilities.setLookAndFeel();
		logger.info( "************************************************************************************" );
		logger.info( "PROGRAM STARTED" );
		logger.info( "************************************************************************************" );

		// The instance is not kept, so Mode is constructed only for its side effects.
		new Mode( ( args != null && args.length > 0 && args[ 0 ].equals( "-internal" ) ) );

		URL	url = ST500Starter.class.getProtectionDomain().getCodeSource().getLocation();
		logger.info( url );
		StartScreen.setURL( url );

		StartScreen.start( ST500Main.class, args );
	}

}
