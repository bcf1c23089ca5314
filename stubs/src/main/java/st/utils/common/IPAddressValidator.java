// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.common;

public class IPAddressValidator {

    /**
     * The dotted quad with spaces and leading zeros removed, or null when the text is no IPv4
     * address.
     */
    public static String cleanIpAddress(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.replace(" ", "").split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                return null;
            }
            sb.append(sb.length() > 0 ? "." : "").append(Integer.parseInt(p));
        }
        return sb.toString();
    }
}
