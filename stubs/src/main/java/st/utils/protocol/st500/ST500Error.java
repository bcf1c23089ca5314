// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol.st500;

/**
 * The error byte of a reply header. Codes with no constant of their own give UNKNOWN.
 */
public enum ST500Error {
    NO_ERROR(0, "Нет ошибки"),
    BAD_CRC(1, "Ошибка контрольной суммы запроса"),
    BAD_COMMAND(2, "Неизвестная команда"),
    BAD_LENGTH(3, "Неверная длина данных запроса"),
    BAD_PASSWORD(4, "Неверный пароль"),
    BAD_DATA(5, "Недопустимые данные запроса"),
    NO_DATA(6, "Нет данных"),
    BUSY(7, "Модуль занят"),
    UNKNOWN(254, "Неизвестная ошибка"),
    NO_ANSWER(255, "Нет ответа");

    private final int code;
    private final String description;

    ST500Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static ST500Error getError(int code) {
        for (ST500Error e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return description;
    }
}
