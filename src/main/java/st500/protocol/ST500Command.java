/*
 * Defines the set of ST500 protocol commands. Each constant pairs a numeric opcode with a data
 * length and a human-readable description. getCommand turns an opcode read off the wire back into
 * its constant, and toString shows the description in place of the constant name. Read commands
 * mostly carry a data length of 0, while write commands give their payload size in bytes.
 */
package st500.protocol;

public enum ST500Command {
    WRITE_ADDR(0, 9, "Запись сетевого адреса"),
    WRITE_BRATE(1, 1, "Запись скорости обмена"),
    READ_SERIAL(2, 0, "Чтение серийного номера модуля"),
    WRITE_PASSWORD(4, 8, "Запись пароля пользователя"),
    WRITE_COEFF(5, 20, "Запись коэффициентов трансформации"),
    WRITE_COEFF_AUX(6, 20, "Запись коэффициентов трансформации доп. канал"),
    READ_COEFF(7, 0, "Чтение коэффициентов трансформации"),
    WRITE_TIME(8, 7, "Установка времени"),
    READ_TIME(9, 0, "Чтение времени"),

    WRITE_TS_FILTER(16, 5, "Запись времени фильтрации ТС"),
    READ_TS_FILTER(17, 0, "Чтение времени фильтрации ТС"),
    READ_BRATE(18, 0, "Установка скорости обмена"),
    READ_PASSPORT(20, 0, "Чтение паспортных данных"),
    WRITE_IP_PARAMS(24, 23, "Установка сетевых параметров"),
    READ_IP_PARAMS(25, 0, "Чтение сетевых параметров"),

    WRITE_LIM(27, 208, "Запись параметров контроля выхода за пределы"),
    WRITE_APER(28, 30, "Записъ параметров апертурного контроля"),
    READ_LIM(29, 0, "Чтение параметров контроля выхода за пределы"),
    READ_APER(30, 0, "Чтение параметров апертурного контроля"),

    WRITE_LIM_AUX(31, 21, "Запись значений контролируемых пределов дополнительного канала"),
    READ_LIM_AUX(32, 0, "Чтение значений контролируемых пределов дополнительного канала"),
    WRITE_IEC_104_CFG(33, 38, "Запись конфигурации МЭК-104"),
    READ_IEC_104_CFG(34, 0, "Чтение конфигурации МЭК-104"),
    READ_INPUTS(35, 0, "Чтение состояния входов"),
    WRITE_SNTP(36, 13, "Запись настроек SNTP"),
    READ_SNTP(37, 0, "Чтение настроек SNTP"),
    SAVE_BRATE(38, 0, "Сохранение скорости обмена в память модуля"),
    WRITE_IEC_101_CFG(39, 18, "Запись конфигурации МЭК-101"),
    READ_IEC_101_CFG(40, 0, "Чтение конфигурации МЭК-101"),
    WRITE_WR_EN(41, 8, "Запись разрешения управления каналом"),
    READ_WR_EN(42, 0, "Чтение разрешения управления каналом"),
    WRITE_TU_CFG(43, 16, "Запись конфигурации ТУ"),
    READ_TU_CFG(44, 0, "Чтение конфигурации ТУ"),
    /**
     * WRITE_PRP, READ_61850 and WRITE_61850 store a data length of -1; this enum keeps that value
     * as given and does not interpret it.
     */
    WRITE_PRP(45, -1, "Запись настроек PRP"),
    READ_PRP(46, 0, "Чтение настроек PRP"),
    TU_DRIVE(47, 8, "Управление ТУ"),

    WRITE_DELAY(51, 5, "Запись значения таймаута разрыва пакета"),
    READ_DELAY(52, 0, "Чтение значения таймаута разрыва пакета"),
    WRITE_RS_PARAMS(53, 9, "Запись настроек интерфейсов RS485"),
    READ_RS_PARAMS(54, 0, "Чтение настроек интерфейсов RS485"),

    READ_PASSPORT_A(101, 0, "Чтение паспортных данных и сетевых настроек"),

    READ_VERSION(150, 0, "Чтение версии ПО"),
    READ_ARCHIVE(152, 6, "Чтение архивов"),
    CHANGE_INPUT(240, 1, "Переключение импульсного выхода"),
    READ_OPER_MIP(241, 1, "Чтение текущих измерений"),
    /**
     * READ_CRC16 sits out of numeric order. That is harmless, because getCommand scans every
     * constant and does not rely on the order.
     */
    READ_CRC16(10, 0, "Чтение идентификационной информации"),

    READ_61850(120, -1, "Чтение настроек МЭК-61850"),
    WRITE_61850(121, -1, "Запись настроек МЭК-61850"),
    REBOOT(100, 4, "Перезагрузка модуля");

    /**
     * Opcodes are unique across the constants, so an opcode identifies exactly one command.
     */
    private final int opcode;
    /**
     * Expected payload length for the command, as declared in the constant list.
     */
    private final int dataLength;
    private final String description;


    ST500Command(final int opcode, final int dataLength, final String description) {
        this.opcode = opcode;
        this.dataLength = dataLength;
        this.description = description;
    }

    public int getOpcode() {
        return opcode;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * Returns the description instead of the name, so headers and packets that print their command
     * show the description text.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Scans values() linearly and returns the single constant whose opcode matches, or null when
     * none does. For example, getCommand(150) returns READ_VERSION, and getCommand(3) returns null
     * because no constant uses 3. Callers pass an unsigned byte (0..255), and every opcode here
     * fits in that range.
     */
    public static ST500Command getCommand(final int code) {
        for (ST500Command value : ST500Command.values())
            if (value.getOpcode() == code)
                return value;
        return null;
    }
}
