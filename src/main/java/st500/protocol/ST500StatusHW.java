/*
 * Defines the hardware status bit masks and two tables indexed by bit number 0 to 15, holding a
 * description and a short tag for each bit, with reserved positions filled in.
 */
package st500.protocol;

public class ST500StatusHW {

    public static final int EEPROM_ERR = 1 << 0;
    public static final int CLOCK_ERR = 1 << 1;
    public static final int TSTU_ERR = 1 << 2;
    public static final int CALIBR_ERR = 1 << 3;
    public static final int NO_UA = 1 << 4;
    public static final int NO_UB = 1 << 5;
    public static final int NO_UC = 1 << 6;
    /**
     * Bit 7 has no mask; its table entries are reserved.
     */
    public static final int NO_U_WITH_IA = 1 << 8;
    public static final int NO_U_WITH_IB = 1 << 9;
    public static final int NO_U_WITH_IC = 1 << 10;
    public static final int PHASE_SEQUENCE = 1 << 12;
    /**
     * Indexed by bit position, not by mask: NO_UA is 1 << 4 = 16, and its text sits at index 4.
     */
    public static final String HW_DESCRIPTION[] = new String[]{"Обнаружен сбой памяти",
        "Неисправность часов",
        "Внешняя блокировка ТУ",
        "Счетчик не откалиброван",
        "Отсутствие напряжения в фазе А",
        "Отсутствие напряжения в фазе В",
        "Отсутствие напряжения в фазе С",
        "РЕЗЕРВ",
        "Наличие тока в фазе А при отсутствии напряжения",
        "Наличие тока в фазе В при отсутствии напряжения",
        "Наличие тока в фазе С при отсутствии напряжения",
        "РЕЗЕРВ",
        "Нарушение чередования фаз",
        "РЕЗЕРВ",
        "РЕЗЕРВ",
        "РЕЗЕРВ"};
    public static final String BITS_ANNOTATION[] = new String[]{"MEM", "CLK", "TUB", "CAL", "NUA", "NUB", "NUC", "-", "IUA",
        "IUB", "IUC", "SPR", "PHS", "-", "-", "-",
    };

    /**
     * Takes the bit number, not the mask; a value outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getBitDescription(int bit) {
        return HW_DESCRIPTION[bit];
    }

    public static final String getBitAnnotation(int bit) {
        return BITS_ANNOTATION[bit];
    }
}
