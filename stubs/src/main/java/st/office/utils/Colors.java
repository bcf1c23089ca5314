// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.utils;

import java.awt.Color;

public class Colors {

    public static final Color chHARMONIOUS_BLUE = new Color(0xDCE6F2);
    public static final Color chHARMONIOUS_BLUE_L = new Color(0xEEF3F9);
    public static final Color chHARMONIOUS_RED = new Color(0xF2DCDB);
    public static final Color chHARMONIOUS_RED_L = new Color(0xF9EEED);
    public static final Color chHARMONIOUS_ORANGE = new Color(0xFDE9D9);
    public static final Color chHARMONIOUS_ORANGE_L = new Color(0xFEF4EC);
    public static final Color chHARMONIOUS_YELLOW = new Color(0xFFFFCC);
    public static final Color chHARMONIOUS_GREEN = new Color(0xEBF1DE);

    public static final Color clRed = new Color(0xFF0000);
    public static final Color clDarkGreen = new Color(0x006400);
    public static final Color clRoyalBlue = new Color(0x4169E1);
    public static final Color clLightSkyBlue = new Color(0x87CEFA);
    public static final Color clMidnightBlue = new Color(0x191970);
}
