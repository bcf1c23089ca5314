// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The module's model, decoded from the model name that its passport carries (at most 32 ASCII
 * characters). The name has four parts joined by '-':
 * <pre>
 *   ST500-M2-R1E2U6S8-MA
 *   |     |  |        +-- measuring channels: M main, A additional (either, both or none)
 *   |     |  +----------- counts: R RS485 interfaces, E Ethernet interfaces, U TU outputs, S TS inputs
 *   |     +-------------- box code: M1, M2 or M3
 *   +-------------------- family
 * </pre>
 * A count that is left out is 0. The nameplate text is the name itself, so a model can also be
 * built from getShildic().
 */
public class ST500Model {

    private static final Pattern COUNT = Pattern.compile("([REUS])(\\d+)");

    private final String name;
    private String box = "";
    private int serialNum;
    private int ethernetNum;
    private int tuNum;
    private int tcNum;
    private boolean hasMainMeasurementChannel;
    private boolean hasExtendedMeasurementChannel;

    public ST500Model(String name) {
        this.name = name.trim();
        String[] parts = this.name.split("-");
        if (parts.length > 1) {
            box = parts[1];
        }
        if (parts.length > 2) {
            Matcher m = COUNT.matcher(parts[2]);
            while (m.find()) {
                int n = Integer.parseInt(m.group(2));
                switch (m.group(1)) {
                    case "R": serialNum = n; break;
                    case "E": ethernetNum = n; break;
                    case "U": tuNum = n; break;
                    default: tcNum = n; break;
                }
            }
        }
        if (parts.length > 3) {
            hasMainMeasurementChannel = parts[3].contains("M");
            hasExtendedMeasurementChannel = parts[3].contains("A");
        }
    }

    public String getShildic() {
        return name;
    }

    public String getBox() {
        return box;
    }

    public int getSerialNum() {
        return serialNum;
    }

    public int getEthernetNum() {
        return ethernetNum;
    }

    public int getTuNum() {
        return tuNum;
    }

    public int getTcNum() {
        return tcNum;
    }

    public boolean isHasMainMeasurementChannel() {
        return hasMainMeasurementChannel;
    }

    public boolean isHasExtendedMeasurementChannel() {
        return hasExtendedMeasurementChannel;
    }

    @Override
    public String toString() {
        return name;
    }
}
