package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.common.STUtilities;
import st.utils.common.TimeUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

import st500.protocol.ST500Protocol;

/**
 * Формат архивной записи:
 * <pre>
 * struct
 * {
 *     uint8_t  error;       /**< Код ошибки
 *     uint8_t  arc_type;    /**< Тип архива
 *     uint32_t  sqn;        /**< Порядковый номер
 *     uint8_t  tot_records; /**< Общее количество записей в пакете
 *     uint8_t  records;     /**< Записи данных (аналогично разделу данных архивного сектора)
 * }__attribute__((packed)) PackedMIPArchive;
 * </pre>
 * <p/>
 * В случае ошибки, поле записей пустое
 * <p/>
 * Поле записей не параметризовано типом записи архива, так как структура записей зависит от группы управляющей устройством.
 * Вес конкретную структуру можно опредилить исходя из значения поля arcType.
 * Поле num указывает количество записей в пакете.
 */
public class ST500Archive extends STData {

    private static final int NONE_EV = 0;
    private static final int SET_TIME_EV = 1;
    private static final int SET_PASS_EV = 2;
    private static final int TURN_ON_EV = 11;
    private static final int CHANGE_HRDW_EV = 12;
    private static final int SET_RATE_EV = 21;
    private static final int SET_ADDR_EV = 22;
    private static final int SET_RATE1_EV = 23;
    private static final int SET_ADDR1_EV = 24;
    private static final int SET_IP_ADDR_EV = 25;
    private static final int WRITE_COEFF_EV = 26;
    private static final int WRITE_COEFF_AUX_EV = 27;
    private static final int SET_TS_FILTER_EV = 28;
    private static final int SET_NEED_SELECT_EV = 29;
    private static final int SET_WR_ENABLE_EV = 30;

    /**
     * Values of the ind header byte, which picks the record class built for every record in the
     * packet. LOG_1..LOG_3 share one record layout.
     */
    public static final int ARCH_IND_TS = 0;
    public static final int ARCH_IND_SW_TS = 1;

    public static final int ARCH_IND_TIT = 2;
    public static final int ARCH_IND_TU = 3;
    public static final int ARCH_IND_LOG_1 = 4;
    public static final int ARCH_IND_LOG_2 = 5;
    public static final int ARCH_IND_LOG_3 = 6;
    public static final int ARCH_IND_ENERGY = 7;

    // Заголовок поля данных:
    private final int err; //Код ошибки (см. STPK_ErrorCode)
    private final int ind; //Тип записи, см. STPK_ArcTypes
    private final long sqn;   //Номер первой записи в пакете
    private final int num;    //Количество записей в пакете
    private final long lastSqn; //Номер, следующий за последней записью в пакете
    /**
     * Holds one decoded record per slot, of the class picked by ind. If ind is not one of the
     * ARCH_IND_ values, every slot stays null.
     */
    private final Object[] records;


    /*TimeFormat:
    struct
    {
        uint32_t sec;           // секунды, начиная с 01.01.2000 00:00:00
        uint16_t   msec;        // милисекунды
        uint8_t    isSync;      // 0 - часы не синхронизованы, 1 - часы синхронизованы
    }__attribute__((packed))arch_time_t; */
    public class PresiseTime {
        /**
         * Inner (non-static) class, like the record classes below: an instance can only be made
         * through an ST500Archive, which each record constructor supplies implicitly.
         */
        private final long sec;  // секунды, начиная с 01.01.2000 00:00:00
        private final int msec;
        private final boolean valid;

        /**
         * Reads 7 bytes: uint32 seconds, uint16 milliseconds, then one sync byte. Only the byte
         * value 1 gives valid = true; any other value gives false.
         */
        PresiseTime(ByteBuffer d) {
            sec = NumberUtils.uint(d.getInt());
            msec = NumberUtils.ushort(d.getShort());
            valid = NumberUtils.ubyte(d.get()) == 1;

        }

        @Override
        public String toString() {
            // Milliseconds are zero-padded to three digits, so 7 ms prints as ":007" after the
            // formatted seconds.
            return TimeUtils.formatTimeInSecSince2000(sec) + ":" + String.format("%03d", msec);
        }

        public long getSec() {
            return sec;
        }

        public int getMsec() {
            return msec;
        }

        public boolean isValid() {
            return valid;
        }
    }

    //Тип ArcTypeTS -------------------------------------------------------------------------------
    /*
    struct
    {
        arch_time_t  time;      // время изменения состояния точки
        uint16_t  state;        // значение точки ТС
                                // старшие 8 бит -- значение, младшие -- "годность" значения точки
                                // все биты младшего байта равны 1 -- значение получено от источника
                                // нулевое значение младшего байта -- фоновое значение, либо отсутствует с/м "Гранит", либо значение = 0

        uint16_t  changed;      // флаг появления нового значения с момента предыдущего запроса
    }__attribute__((packed)) StTSArchType;  // 11 байт
     */

    public class TsArchRecord {
        /**
         * The record is 11 bytes: a 7-byte time, a uint16 state and a uint16 changed, read in that
         * order. sqn is not on the wire; the caller passes the packet's first number plus the
         * record index.
         */
        private final PresiseTime ts;
        private final int state;
        private final int changed;
        private final long sqn;

        public PresiseTime getTs() {
            return ts;
        }

        public int getState() {
            return state;
        }

        public int getChanged() {
            return changed;
        }

        public long getSqn() {
            return sqn;
        }

        public TsArchRecord(ByteBuffer d, long sqn) {
            ts = new ST500Archive.PresiseTime(d);
            this.sqn = sqn;
            // For example, state 0x01FF has the value 1 in the high byte and a low byte of all
            // ones, which means the value came from the source.
            state = NumberUtils.ushort(d.getShort());
            changed = NumberUtils.ushort(d.getShort());
        }

    }
    //Тип : ArcTypeSwTS -------------------------------------------------------------------------------
    /*struct
    {
        arch_time_t  time;      /* время изменения состояния точки
        uint16_t  state;        /* значение точки ТС
                                /* старшие байт -- значение, младшие -- "годность" значения точки
                                /* все биты младшего байта равны 1 -- значение получено от источника
                                /* нулевое значение младшего байта -- фоновое значение, либо отсутствует с/м "Гранит", либо значение = 0



        uint16_t  changed;      /* флаг появления нового значения с момента предыдущего запроса
    }__attribute__((packed))  StSwTSArchType;
     */

    public class SwTsArchRecord extends TsArchRecord {
        /**
         * Same 11-byte layout as TsArchRecord; only the ind header byte tells the two apart.
         * Because this extends TsArchRecord, an instanceof TsArchRecord check matches both.
         */
        public SwTsArchRecord(ByteBuffer d, long sqn) {
            super(d, sqn);
        }
    }

    //Тип : ArcTypeTIT --------------------------------------------------------------------
    /*struct
    {
        arch_time_t time;           //время записи значений
        float cur_var_value[6];     //непосредственные значения величин, отображаемые на табло УСО
    }__attribute__((packed))  StTITArchType;
     Размер записи: 31 байт
     */

    public class TitArchRecord {
        /**
         * The record is 31 bytes: a 7-byte time, then six 4-byte floats. Setting sqn first reads
         * nothing, so the time is still the first thing taken from the buffer.
         */
        private final PresiseTime ts;
        private final float[] val = new float[6];
        private final long sqn;

        public TitArchRecord(ByteBuffer d, long sqn) {
            this.sqn = sqn;
            ts = new PresiseTime(d);
            for (int i = 0; i < val.length; i++) {
                val[i] = d.getFloat();
            }
        }

        public PresiseTime getTs() {
            return ts;
        }

        public float[] getVal() {
            return val;
        }

        public long getSqn() {
            return sqn;
        }
    }

    //Тип : ArcTypeTU  --------------------------------------------------------------------
    /*struct
    {
        arch_time_t time;   /* время исполнения команды
        uint8_t ind;        /* 0..5 -- номер TU
        uint8_t cmd;        /* 0 -- замдение устр-ва той же группы сострояния что и предыдущее,
                            /* 1,2,3 -- команда ТУ
        uint8_t select;     /* 0 -- команда не SELECT, 1 -- команда SELECT
    }__attribute__((packed))  StTUArchType;  //10 байт
    */

    public class TuArchRecord {
        /**
         * The record is 10 bytes: a 7-byte time, then three single bytes. The third byte, select
         * in the layout above, is kept as chan.
         */
        private final PresiseTime ts;
        private final int ind, cmd, chan;
        private final long sqn;

        public TuArchRecord(ByteBuffer d, long sqn) {
            this.sqn = sqn;
            ts = new PresiseTime(d);
            ind = NumberUtils.ubyte(d.get());
            cmd = NumberUtils.ubyte(d.get());
            chan = NumberUtils.ubyte(d.get());
        }

        public PresiseTime getTs() {
            return ts;
        }

        public int getInd() {
            return ind;
        }

        public int getCmd() {
            return cmd;
        }

        public int getChan() {
            return chan;
        }

        public long getSqn() {
            return sqn;
        }

    }

    //Тип : ArcTypeLog[1..3]  --------------------------------------------------------------------
    /*  arch_time_t  time;          /* время события
        uint8_t  event_ind;         /* тип события,см.EventTypes
        uint8_t  data[8];           /* сожержимое зависит от типа события
     */

    public class LogArchRecord {
        /**
         * The layout is 16 bytes: a 7-byte time, an event byte, then 8 data bytes whose meaning
         * depends on the event. Records sit back to back, so a branch that leaves the position
         * anywhere else shifts every later record in the packet.
         */
        private final PresiseTime ts;
        private final int event;
        private final String eventName;
        private final Object data;
        private final long sqn;

        public String getEventName() {
            return eventName;
        }

        public Object getData() {
            return data;
        }

        public long getSqn() {
            return sqn;
        }

        public LogArchRecord(ByteBuffer d, long sqn) {
            d.position();
            ts = new PresiseTime(d);
            event = NumberUtils.ubyte(d.get());
            this.sqn = sqn;
            String eventName1;
            Object data1;
            // Fixed-size branches read part of the 8 data bytes and skip the rest: time 7 + 1,
            // rate or address 1 + 7, IP 4 + 4. The hardware-status and coefficient branches read
            // all 8 bytes as two 4-byte values.
            switch (event) {
                case NONE_EV:
                    eventName1 = "Первая запись";
                    data1 = "";
                    // The data bytes of the first record carry nothing and are skipped whole.
                    d.position(d.position() + 8);
                    break;
                case SET_TIME_EV:
                    eventName1 = "Установка времени";
                    data1 = new PresiseTime(d);
                    d.position(d.position() + 1);
                    break;
                case SET_PASS_EV:
                    eventName1 = "Смена пароля";
                    data1 = STUtilities.byteBufferToString(d, 8);
                    d.position(d.position() + 8);
                    break;
                case TURN_ON_EV:
                    eventName1 = "Включение";
                    data1 = new PresiseTime(d);
                    d.position(d.position() + 1);
                    break;
                case CHANGE_HRDW_EV:
                    eventName1 = "Изменение апп. статуса";
                    // Arguments are evaluated left to right, so the first uint32 read prints to
                    // the left of the arrow.
                    data1 = String.format("0x%02X <- 0x%02X", NumberUtils.uint(d.getInt()), NumberUtils.uint(d.getInt()));
                    break;
                case SET_RATE_EV:
                    eventName1 = "Смена скорости канала 1";
                    // The byte is a rate code. The text holds the value
                    // ST500Protocol.baudrateCodeToValue maps it to.
                    data1 = String.format("%d", ST500Protocol.baudrateCodeToValue(NumberUtils.ubyte(d.get())));
                    d.position(d.position() + 7);
                    break;
                case SET_ADDR_EV:
                    eventName1 = "Смена адреса канала 1";
                    data1 = String.format("%d", NumberUtils.ubyte(d.get()));
                    d.position(d.position() + 7);
                    break;
                case SET_RATE1_EV:
                    eventName1 = "Смена скорости канала 2";
                    data1 = String.format("%d", ST500Protocol.baudrateCodeToValue(NumberUtils.ubyte(d.get())));
                    d.position(d.position() + 7);
                    break;
                case SET_ADDR1_EV:
                    eventName1 = "Смена адреса канала 2";
                    data1 = String.format("%d", NumberUtils.ubyte(d.get()));
                    d.position(d.position() + 7);
                    break;
                case SET_IP_ADDR_EV:
                    // The first four data bytes print in wire order as a dotted quad; the last
                    // four are skipped below.
                    data1 = String.format("%d.%d.%d.%d",
                            NumberUtils.ubyte(d.get()),
                            NumberUtils.ubyte(d.get()),
                            NumberUtils.ubyte(d.get()),
                            NumberUtils.ubyte(d.get())
                    );
                    eventName1 = "Смена IP адреса";
                    d.position(d.position() + 4);
                    break;
                case WRITE_COEFF_EV:
                    eventName1 = "Запись коэфф. основного канала";
                    // By left-to-right evaluation, the first float read is KU and the second is
                    // KI.
                    data1 = String.format("KU = %f, KI = %f", d.getFloat(), d.getFloat());
                    break;
                case WRITE_COEFF_AUX_EV:
                    eventName1 = "Запись коэфф. доп. канала";
                    data1 = String.format("KU = %f, KI = %f", d.getFloat(), d.getFloat());
                    break;
                case SET_TS_FILTER_EV:
                    eventName1 = "Смена фильтра ТС";
                    data1 = STUtilities.byteBufferToString(d, 8);
                    d.position(d.position() + 8);
                    break;
                case SET_NEED_SELECT_EV:
                    eventName1 = "Смена SELECT before EXECUTE";
                    data1 = STUtilities.byteBufferToString(d, 8);
                    d.position(d.position() + 8);
                    break;
                case SET_WR_ENABLE_EV:
                    eventName1 = "Write enable changed";
                    data1 = STUtilities.byteBufferToString(d, 8);
                    d.position(d.position() + 8);
                    break;
                // Any code not listed above is labelled as unknown rather than rejected.
                default:
                    eventName1 = "Неизвестное событие";
                    data1 = STUtilities.byteBufferToString(d, 8);
                    d.position(d.position() + 8);
                    break;
            }
            eventName = eventName1;
            data = data1;
        }

        public PresiseTime getTs() {
            return ts;
        }

    }

    //Тип : ArcTypeEnergy  --------------------------------------------------------------------
    /*   uint32_t  cnt[6];       /* непосредственные значения величин, отображаемые на счетчиках МИП
     */

    public class EnArchRecord {
        /**
         * The record is 24 bytes: six uint32 counters with no time field, unlike the other record
         * types.
         */
        private final long[] cnt = new long[6];
        private final long sqn;

        public EnArchRecord(ByteBuffer d, long sqn) {
            this.sqn = sqn;
            for (int i = 0; i < cnt.length; i++) {
                cnt[i] = NumberUtils.uint(d.getInt());
            }
        }

        public long[] getCnt() {
            return cnt;
        }

        public long getSqn() {
            return sqn;
        }
    }

    /**
     * The header is 7 bytes: error byte, type byte, uint32 first sequence number, then a count
     * byte. The records follow with no separator, so each record class must consume exactly its
     * own size.
     */
    public ST500Archive(ByteBuffer d) throws STPacketFormatException {
        super(d);
        err = NumberUtils.ubyte(d.get()); //Код ошибки (см. STPK_ErrorCode)
        ind = NumberUtils.ubyte(d.get()); //Тип записи, см. STPK_ArcTypes
        sqn = NumberUtils.uint(d.getInt());   //Номер первой записи в пакете
        // The count is one byte, so a packet holds 0..255 records. With 0, the array is empty and
        // no record bytes are read.
        num = NumberUtils.ubyte(d.get()); //Количество записей в пакете
        records = new Object[num];
        // For example, sqn 100 and num 5 give records numbered 100..104 and lastSqn 105, one past
        // the last record.
        lastSqn = sqn + num;
        // An ind outside the ARCH_IND_ values reads nothing more, and all num slots stay null.
        switch (ind) {
            case ARCH_IND_TS:
                decodeTs(d, num);
                break;
            case ARCH_IND_SW_TS:
                decodeSwTs(d, num);
                break;
            case ARCH_IND_TIT:
                decodeTit(d, num);
                break;
            case ARCH_IND_TU:
                decodeTu(d, num);
                break;
            case ARCH_IND_LOG_1:
            case ARCH_IND_LOG_2:
            case ARCH_IND_LOG_3:
                decodeLog(d, num);
                break;
            case ARCH_IND_ENERGY:
                decodeEnergy(d, num);
                break;
        }
    }

    @Override
    public String toString() {
        return "MIPArchive{" +
                "err=" + err +
                ", ind=" + ind +
                ", sqn=" + sqn +
                ", num=" + num +
                ", lastSqn=" + lastSqn +
                ", records=" + records.length +
                '}';
    }

    /**
     * Record i gets number sqn + i. Records are decoded back to back from the current buffer
     * position; the other decode methods below work the same way.
     */
    private void decodeTs(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++) {
            records[i] = new TsArchRecord(d, sqn + i);
        }
    }

    private void decodeSwTs(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++) {
            records[i] = new SwTsArchRecord(d, sqn + i);
        }
    }

    private void decodeTit(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++) {
            records[i] = new TitArchRecord(d, sqn + i);
        }
    }

    private void decodeTu(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++){
            records[i] = new TuArchRecord(d, sqn + i);
        }
    }

    /**
     * All three log archive types share this record layout.
     */
    private void decodeLog(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++){
            records[i] = new LogArchRecord(d, sqn + i);
        }
    }

    private void decodeEnergy(ByteBuffer d, int num) {
        for (int i = 0; i < num; i++){
            records[i] = new EnArchRecord(d, sqn + i);
        }
    }

    public int getErr() {
        return err;
    }

    public int getInd() {
        return ind;
    }

    public long getSqn() {
        return sqn;
    }

    public int getNum() {
        return num;
    }

    public long getLastSqn() {
        return lastSqn;
    }

    /**
     * Returns the live array. The element class depends on getInd(), so callers must cast by type.
     */
    public Object[] getRecords() {
        return records;
    }


}
