/*
 * Implements the product-helper contract for one device protocol. It names the product, lists the
 * GATT service and characteristic UUIDs, turns a command id plus parameters into a request frame,
 * and trims the device's reply for that same id. encodeCommand builds each frame in a fresh
 * ByteBuffer: an opcode first, then mostly a fixed second byte, then payload and often a checksum
 * byte, and the 0x5A terminator is appended after the switch. Each returned CommandEntity points
 * at row 0, the only row getUUIDTable fills, so every frame is tied to that row's characteristics.
 * dataFilter is the receive-side counterpart and keeps no state between calls.
 */
package com.lanralio.freebee.bluetooth;

import android.util.Log;

import com.lanralio.freebee.bluetooth.BluetoothMainService.MessageId;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class FreebeeMETAHelper extends IProductHelper {

    /**
     * Fully qualified class name, used as the log tag in dataFilter.
     */
    private static final String TAG = FreebeeMETAHelper.class.getName();

    /**
     * Row key shared by getUUIDTable and every CommandEntity built here; the two must stay equal
     * so that encoded commands resolve to the characteristics stored in that row.
     */
    private static final int DEFAULT_CHARACTER_INDEX = 0;

    @Override
    public String getName() {
        return "pollux";
    }

    /**
     * Builds a new table on every call with a single row (0) holding six UUIDs: a service, write
     * and notify set in the plain columns and a second set in the _R columns. The fff0/fff1/fff4
     * entries are 16-bit ids expanded on the Bluetooth base UUID.
     */
    @Override
    public Table<Integer, AttributeTableColumn, UUID> getUUIDTable() {
        Table<Integer, AttributeTableColumn, UUID> table = HashBasedTable.create();
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.SERVICE,
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.SERVICE_R,
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.CHARACTER_WRITE,
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.CHARACTER_WRITE_R,
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.CHARACTER_NOTIFY,
                UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"));
        table.put(DEFAULT_CHARACTER_INDEX, AttributeTableColumn.CHARACTER_NOTIFY_R,
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
        return table;
    }

    /**
     * Returns null for any command id not handled below, because only a filled buffer gets the
     * terminator and an entity. Parameter arrays are cast as whole arrays, so their runtime type
     * must be Long[] (Integer[] for the interval queries); an Object[] holding Longs throws
     * ClassCastException. Each (byte) cast keeps only the low 8 bits, so a weight of 300 is sent
     * as 44. Date-based frames read the Calendar in the default time zone.
     */
    @Override
    public CommandEntity encodeCommand(int command, Object[] parameters) throws IllegalArgumentException {

        ByteBuffer _byteBuffer = null;
        // One Calendar reused by the date-based cases; each case sets it from parameters[0] in
        // milliseconds before reading any field.
        Calendar calendar = Calendar.getInstance();
        CommandEntity entity = null;

        switch (command) {
            case MessageId.BT_CMD_GET_SLEEP_INTERVAL_DATA: // get sleep interval data
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_SLEEP_INTERVAL_DATA Required 1 parameters");
                {
                    // Needs an Integer[], not a Long[]; only param[0] is sent, as a single byte,
                    // and a constant byte follows it.
                    int[] param = ArrayUtils.toPrimitive((Integer[]) parameters);
                    _byteBuffer = ByteBuffer.allocate(5);
                    _byteBuffer.put((byte) 76);
                    _byteBuffer.put((byte) 3);
                    _byteBuffer.put((byte) param[0]);
                    _byteBuffer.put((byte) 87);
                }
                break;
            case MessageId.BT_CMD_SET_REMINDER:
                {
                    // Expects at least two values, mode then value; with fewer, this throws
                    // ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    long mode = param[0];
                    long value = param[1];
                    // Splits value into a high and a low byte, sent high first; for example, 1000
                    // gives upper 3 and lower 232.
                    long upper = value / 256;
                    long lower = value % 256;
                    // 116 is the opcode 111 plus the second byte 5, so the checksum is the sum of
                    // all preceding bytes mod 256; for example, mode 1 and value 1000 give
                    // (116+1+3+232)%256 = 96.
                    long sum = (116 + mode + upper + lower) % 256;

                    // Six bytes are written here, and the terminator fills the seventh.
                    _byteBuffer = ByteBuffer.allocate(7);
                    _byteBuffer.put((byte) 111);
                    _byteBuffer.put((byte) 5);
                    _byteBuffer.put((byte) mode);
                    _byteBuffer.put((byte) upper);
                    _byteBuffer.put((byte) lower);
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX:
                // Holds the two fixed bytes and the terminator; no parameters are read.
                _byteBuffer = ByteBuffer.allocate(3);
                _byteBuffer.put((byte) 75);
                _byteBuffer.put((byte) 1);
                break;
            case MessageId.BT_CMD_SET_WALK_GOAL:
                {
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    // Split as in SET_REMINDER: a goal of 10000 gives upper 39 and lower 16
                    // (39*256+16). The checksum is then (105+39+16)%256 = 160, where 105 is 101
                    // plus the second byte 4.
                    long upper = param[0] / 256;
                    long lower = param[0] % 256;
                    long sum = (105 + upper + lower) % 256;

                    _byteBuffer = ByteBuffer.allocate(6);
                    _byteBuffer.put((byte) 101);
                    _byteBuffer.put((byte) (6 - 2));
                    _byteBuffer.put((byte) upper);
                    _byteBuffer.put((byte) lower);
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_HISTORY_DATA_D0: // get history D0
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_HISTORY_D0 Required 1 parameters");
                {
                    _byteBuffer = ByteBuffer.allocate(5);
                    _byteBuffer.put((byte) 0xD0);
                    _byteBuffer.put((byte) 2);
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    calendar.setTimeInMillis(param[0]);
                    // Calendar months are zero-based, hence the +1. Only month and day are sent,
                    // so the year and the time of day in param[0] have no effect.
                    _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                    _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                }
                break;
            case MessageId.BT_CMD_SET_BASIC_DATA:
                {
                    // Expects four values in the order timeMode, height, weight, hand; fewer throw
                    // ArrayIndexOutOfBoundsException.
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    long timeMode = param[0];
                    long height = param[1];
                    long weight = param[2];
                    long hand = param[3];
                    // 109 is 99 plus the second byte 10, and the zero bytes add nothing, so this
                    // again sums every preceding byte mod 256. Adding full values before the mod
                    // gives the same result as adding truncated bytes, since each cast keeps the
                    // value mod 256.
                    long sum = (109 + timeMode + height + weight + hand) % 256;

                    _byteBuffer = ByteBuffer.allocate(12);
                    _byteBuffer.put((byte) 99);
                    _byteBuffer.put((byte) 10);
                    _byteBuffer.put((byte) timeMode);
                    _byteBuffer.put((byte) height);
                    _byteBuffer.put((byte) weight);
                    // The zero bytes keep hand at offset 6 and the checksum at offset 10, with the
                    // terminator at offset 11.
                    _byteBuffer.put((byte) 0);
                    _byteBuffer.put((byte) hand);
                    _byteBuffer.put((byte) 0);
                    _byteBuffer.put((byte) 0);
                    _byteBuffer.put((byte) 0);
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_HISTORY_DATA_C1: // get history C1
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_HISTORY_C1 Required 1 parameters");
                {
                    _byteBuffer = ByteBuffer.allocate(6);
                    _byteBuffer.put((byte) 0xC1);
                    _byteBuffer.put((byte) 13);
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    // Sends month, day and hour of day (0–23); minutes and seconds of param[0] are
                    // dropped.
                    calendar.setTimeInMillis(param[0]);
                    _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                    _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                    _byteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
                }
                break;
            case MessageId.BT_CMD_LOCATOR_SET_CANCEL:
                _byteBuffer = ByteBuffer.allocate(6);
                {
                    // A precomputed checksum: 0x66 (102) + 4 + 0xD0 (208) + 45 = 359, and 359 mod
                    // 256 = 103. It must be recomputed if any of those bytes changes.
                    int sum = 103;
                    _byteBuffer.put((byte) 0x66);
                    _byteBuffer.put((byte) (6 - 2));
                    _byteBuffer.put((byte) 0xD0);
                    _byteBuffer.put((byte) 45);
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_NOW_WALK_DATA:
                _byteBuffer = ByteBuffer.allocate(4);
                _byteBuffer.put((byte) 0xB0);
                _byteBuffer.put((byte) 2);
                _byteBuffer.put((byte) 0);
                break;
            case MessageId.BT_CMD_GET_HISTORY_DATA_C0: // get history C0
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_HISTORY_C0 Required 1 parameters");
                {
                    _byteBuffer = ByteBuffer.allocate(6);
                    // Same layout as the C1 request except for the opcode and the second byte.
                    _byteBuffer.put((byte) 0xC0);
                    _byteBuffer.put((byte) 2);
                    long[] param = ArrayUtils.toPrimitive((Long[]) parameters);
                    calendar.setTimeInMillis(param[0]);
                    _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                    _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                    _byteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
                }
                break;
            case MessageId.BT_CMD_LOCATOR_SET:
                _byteBuffer = ByteBuffer.allocate(6);
                {
                    // Same sum as the cancel frame but with 0xD1 (209): 360 mod 256 = 104.
                    int sum = 104;
                    _byteBuffer.put((byte) 0x66);
                    _byteBuffer.put((byte) (6 - 2));
                    _byteBuffer.put((byte) 0xD1);
                    _byteBuffer.put((byte) 45);
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_RUN_INTERVAL_DATA: // get run interval data
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_RUN_INTERVAL_DATA Required 1 parameters");
                {
                    // Same layout as the sleep-interval query with other constants; it also needs
                    // an Integer[].
                    int[] param = ArrayUtils.toPrimitive((Integer[]) parameters);
                    _byteBuffer = ByteBuffer.allocate(5);
                    _byteBuffer.put((byte) 82);
                    _byteBuffer.put((byte) 3);
                    _byteBuffer.put((byte) param[0]);
                    _byteBuffer.put((byte) 93);
                }
                break;
            case MessageId.BT_CMD_EVENT_GET:
                _byteBuffer = ByteBuffer.allocate(4);
                _byteBuffer.put((byte) 78);
                _byteBuffer.put((byte) 2);
                _byteBuffer.put((byte) 0);
                break;
            case MessageId.BT_CMD_GET_RUN_INTERVAL: // get run interval
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_GET_RUN_INTERVAL Required 1 parameters");
                {
                    int[] param = ArrayUtils.toPrimitive((Integer[]) parameters);
                    _byteBuffer = ByteBuffer.allocate(5);
                    _byteBuffer.put((byte) 81);
                    _byteBuffer.put((byte) 3);
                    _byteBuffer.put((byte) param[0]);
                    _byteBuffer.put((byte) 92);
                }
                break;
            case MessageId.BT_CMD_EVENT_SET_CANCEL: // set event, type 0
                if (parameters.length < 1) {
                    throw new IllegalArgumentException("BT_CMD_EVENT_SET Required 1 parameters");
                }
                {
                    _byteBuffer = ByteBuffer.allocate(11);
                    _byteBuffer.put((byte) 106);
                    _byteBuffer.put((byte) (11 - 4));
                    _byteBuffer.put((byte) 0);
                    calendar.setTimeInMillis(ArrayUtils.toPrimitive((Long[]) parameters)[0]);
                    // 113 is 106 + 7 + the type byte 0, so the sum covers every byte written
                    // before it. For example, month field 2 (sent as 3), day 15 and 8:30 give
                    // (3+113+15+8+30)%256 = 169.
                    int sum = (calendar.get(Calendar.MONTH) + 1 + 113 + calendar.get(Calendar.DATE) +
                            calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE)) % 256;
                    _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                    _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                    _byteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
                    _byteBuffer.put((byte) calendar.get(Calendar.MINUTE));
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_RUN_INDEX:
                _byteBuffer = ByteBuffer.allocate(3);
                _byteBuffer.put((byte) 80);
                _byteBuffer.put((byte) 1);
                break;
            case MessageId.BT_CMD_SET_TIME_MODE: // set time mode
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_SET_TIME_MODE Required 1 parameters");

                // Sends only the low 8 bits of the first value, with no checksum.
                _byteBuffer = ByteBuffer.allocate(4);
                _byteBuffer.put((byte) 0xA1);
                _byteBuffer.put((byte) 2);
                _byteBuffer.put((byte) ArrayUtils.toPrimitive((Long[]) parameters)[0]);
                break;
            case MessageId.BT_CMD_EVENT_SET_START: // set event, type 1
                if (parameters.length < 1) {
                    throw new IllegalArgumentException("BT_CMD_EVENT_SET Required 1 parameters");
                }
                {
                    _byteBuffer = ByteBuffer.allocate(11);
                    _byteBuffer.put((byte) 106);
                    _byteBuffer.put((byte) (11 - 4));
                    _byteBuffer.put((byte) 1);
                    calendar.setTimeInMillis(ArrayUtils.toPrimitive((Long[]) parameters)[0]);
                    // Same as the type-0 event, but the type byte 1 raises the constant to 114.
                    int sum = (calendar.get(Calendar.MONTH) + 1 + 114 + calendar.get(Calendar.DATE) +
                            calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE)) % 256;
                    _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                    _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                    _byteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
                    _byteBuffer.put((byte) calendar.get(Calendar.MINUTE));
                    _byteBuffer.put((byte) sum);
                }
                break;
            case MessageId.BT_CMD_GET_BATTERY_INFO:
                _byteBuffer = ByteBuffer.allocate(3);
                _byteBuffer.put((byte) 66);
                _byteBuffer.put((byte) 1);
                break;
            case MessageId.BT_CMD_SET_TIME: // set time
                if (parameters.length < 1)
                    throw new IllegalArgumentException("BT_CMD_SET_TIME Required 1 parameters");

                // This frame has no second fixed byte and no checksum. The year goes out as two
                // bytes, year / 256 then year % 256, followed by month, day, hour, minute and
                // second.
                _byteBuffer = ByteBuffer.allocate(9);
                _byteBuffer.put((byte) 0xA0);
                calendar.setTimeInMillis(ArrayUtils.toPrimitive((Long[]) parameters)[0]);
                _byteBuffer.put((byte) (calendar.get(Calendar.YEAR) / 256));
                _byteBuffer.put((byte) (calendar.get(Calendar.YEAR) % 256));
                _byteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
                _byteBuffer.put((byte) calendar.get(Calendar.DATE));
                _byteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
                _byteBuffer.put((byte) calendar.get(Calendar.MINUTE));
                _byteBuffer.put((byte) calendar.get(Calendar.SECOND));
                break;
            default:
        }

        if (_byteBuffer != null) {
            // every command ends with the 0x5A terminator
            _byteBuffer.put((byte)0x5A);
            // array() returns the whole backing array, including any allocated bytes never
            // written, which stay zero.
            entity = new CommandEntity(DEFAULT_CHARACTER_INDEX, _byteBuffer.array());
        }
        return entity;
    }

    /**
     * Returns the reply trimmed for the given command; data for unlisted commands passes through
     * unchanged. If an IndexOutOfBoundsException is caught (a reply too short to strip), data is
     * returned as far as stripping got.
     */
    @Override
    public byte[] dataFilter(int command, byte[] data) {
        try {
            // strip the packet header and the trailing byte
            switch (command) {
                // These replies lose their first two bytes and their last byte; for example, a
                // six-byte reply h0 h1 a b c t becomes a b c.
                case MessageId.BT_CMD_GET_SLEEP_INTERVAL_DATA:
                case MessageId.BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX:
                case MessageId.BT_CMD_GET_HISTORY_DATA_D0:
                case MessageId.BT_CMD_GET_RUN_INTERVAL_DATA:
                case MessageId.BT_CMD_GET_RUN_INTERVAL:
                case MessageId.BT_CMD_GET_RUN_INDEX:
                    data = ArrayUtils.removeAll(data, 0, 1);
                    data = ArrayUtils.remove(data, data.length - 1);
                    break;
                // These replies lose only their first byte and their last byte.
                case MessageId.BT_CMD_SET_REMINDER:
                case MessageId.BT_CMD_SET_WALK_GOAL:
                case MessageId.BT_CMD_SET_BASIC_DATA:
                case MessageId.BT_CMD_GET_HISTORY_DATA_C1:
                case MessageId.BT_CMD_GET_NOW_WALK_DATA:
                case MessageId.BT_CMD_GET_HISTORY_DATA_C0:
                case MessageId.BT_CMD_EVENT_GET:
                    data = ArrayUtils.removeAll(data, 0);
                    data = ArrayUtils.remove(data, data.length - 1);
                    break;
                default:
            }

            // Runs after stripping, so the scan sees only payload bytes.
            switch (command) {
                case MessageId.BT_CMD_GET_SLEEP_INTERVAL_DATA:
                case MessageId.BT_CMD_GET_HISTORY_DATA_D0:
                case MessageId.BT_CMD_GET_HISTORY_DATA_C1:
                case MessageId.BT_CMD_GET_HISTORY_DATA_C0:
                case MessageId.BT_CMD_GET_RUN_INTERVAL_DATA:
                    // Every 0xFF payload byte becomes 0, so a raw value of 255 reads the same as 0
                    // afterwards.
                    for (int i = 0; i < data.length; i++)
                        if (data[i] == (byte) 0xFF)
                            data[i] = 0x00;
                    break;
                default:
            }
        } catch (IndexOutOfBoundsException e) {
            // On empty data the first removal throws before any assignment, so the input array is
            // returned as given.
            Log.e(TAG, "Failed filtering data. CommandId= " + command);
        }
        return data;
    }
}
