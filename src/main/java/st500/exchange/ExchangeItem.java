package st500.exchange;

import java.text.SimpleDateFormat;
import java.util.Date;

import st500.ST500;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500ReqPacket;

/** Представление одного пакета в локальном логе для отображения в таблице. */
public class ExchangeItem {

  private final String message;
  private final long time;
  private final String timeStr;
  private final String serial;
  private final String address;
  private final String data;
  /**
   * This counter is shared by all items, so numbers run on across every entry created in this
   * process, starting at 1.
   */
  private static int num;
  private final int number;
  /**
   * Only the time of day is shown, so entries from different days look alike; getTime keeps the
   * full millisecond stamp.
   */
  private static final SimpleDateFormat dfmt = new SimpleDateFormat("HH:mm:ss");
  private final boolean responce;
  private final boolean ok;

  /**
   * Entry for a command whose data is already formatted; it always counts as a successful
   * response.
   */
  public ExchangeItem(ST500 mip, ST500Command cmd, String data) {
    responce = true;
    num++;
    number = num;
    time = System.currentTimeMillis();
    timeStr = dfmt.format(new Date());
    address = mip.getAddressString();
    serial = mip.getSerialString();
    message = cmd.toString();
    this.data = data;
    ok = true;
  }

  /**
   * Response entry. Without a packet, the last sent command and the device error text stand in. ok
   * follows the error text, not the packet.
   */
  public ExchangeItem(ST500 mip, ST500Packet p) {
    responce = true;
    num++;
    number = num;
    time = System.currentTimeMillis();
    timeStr = dfmt.format(new Date());
    address = mip.getAddressString();
    serial = mip.getSerialString();
    if (p != null) {
      message = p.getHeader().getCommand().toString();
      data = p.getData() != null ? p.getData().toString() : "нет данных";
    } else {
      if (mip.getLastCommand() != null) {
        message = mip.getLastCommand().toString();
      } else {
        message = "";
      }
      data = mip.getErrorMessage();
    }
    ok = mip.getErrorMessage() == null;
  }

  /**
   * Request entries are always marked ok; a missing packet puts the placeholder text in both
   * columns.
   */
  public ExchangeItem(ST500 mip, ST500ReqPacket p) {
    num++;
    number = num;
    responce = false;
    time = System.currentTimeMillis();
    timeStr = dfmt.format(new Date());
    address = mip.getAddressString();
    serial = mip.getSerialString();
    if (p != null) {
      data = p.getData().toString();
      message = p.getHeader().getCommand().toString();
    } else {
      data = "нет данных";
      message = "нет данных";
    }
    ok = true;
  }

  public boolean isResponce() {
    return responce;
  }

  public String getData() {
    return data;
  }

  public String getTimeStr() {
    return timeStr;
  }

  public String getMessage() {
    return message;
  }

  public long getTime() {
    return time;
  }

  public String getSerial() {
    return serial;
  }

  public String getAddress() {
    return address;
  }

  public int getNum() {
    return number;
  }

  public boolean isOk() {
    return ok;
  }
}
