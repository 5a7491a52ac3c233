package com.lanralio.freebee.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A stand-in for the wristband, for running the app under Robolectric. It is a device, not a
 * mock of the app: it advertises itself to the LE scanner shadow, accepts the app's GATT
 * connection, offers the service and characteristics the app looks for, records every frame the
 * app writes, and answers each one with the reply frame the app parses, computed from its own
 * state (clock, battery, hourly steps, sleep and run records, and the settings it last received).
 *
 * Reply frames: opcode, length of the rest, payload, sum of all preceding bytes. Times are local
 * month, day, hour, minute; numbers are big-endian. A slot never written reads as 0xFF (erased).
 */
public class StandInBand {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final int SLOTS = 256;

    public final String name;
    public final String address;
    public volatile int battery = 80;
    /** Settings as last received: {12h mode, height, weight, hand}, goal, {mode, value}, {type, month, day, hour, minute}. */
    public volatile int[] basicData, reminder, event;
    public volatile Integer walkGoal, timeMode;
    public volatile Boolean locator;
    /** Real milliseconds the band takes to take in each frame, as over the air. */
    public volatile long latency;

    private final List<byte[]> received = new ArrayList<>();
    private long clockOffset;                 // band time minus phone time, set by A0
    private Long eventStart;                  // band time the running event began
    private final TreeMap<Long, int[]> hours = new TreeMap<>();     // hour -> steps, minutes, kcal, metres
    private final TreeMap<Long, Integer> awakenings = new TreeMap<>(); // moment -> seconds awake
    private final long[][] sleep = new long[SLOTS][];                // {start, end}
    private final long[][] runs = new long[SLOTS][];                 // {start, end, steps, seconds, metres, kcal}
    private int sleepNext, runNext;
    private BluetoothGatt gatt;

    public StandInBand(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Switches the phone's Bluetooth on and starts advertising; scans started from now on see the band. */
    public StandInBand inRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // The advertisement lists the band's service (16-bit UUID FFF0), which the app's scan filters on.
        ScanRecord advert = ScanRecord.parseFromBytes(new byte[]{2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advert, -60, 0));
        return this;
    }

    public synchronized StandInBand addSteps(Date hour, int steps, int minutes, int kcal, int metres) {
        int[] h = hours.computeIfAbsent(hourOf(hour.getTime()), k -> new int[4]);
        h[0] += steps; h[1] += minutes; h[2] += kcal; h[3] += metres;
        return this;
    }

    public synchronized StandInBand addSleep(Date start, Date end) {
        sleep[sleepNext] = new long[]{start.getTime(), end.getTime()};
        sleepNext = (sleepNext + 1) % SLOTS;
        return this;
    }

    public synchronized StandInBand addAwakening(Date at, int seconds) {
        awakenings.merge(at.getTime(), seconds, Integer::sum);
        return this;
    }

    public synchronized StandInBand addRun(Date start, Date end, int steps, int metres, int kcal) {
        runs[runNext] = new long[]{start.getTime(), end.getTime(), steps, (end.getTime() - start.getTime()) / 1000, metres, kcal};
        runNext = (runNext + 1) % SLOTS;
        return this;
    }

    /** The steps the band holds for the hours starting from one time up to another. */
    public synchronized int steps(Date from, Date to) {
        return hours.subMap(from.getTime(), to.getTime()).values().stream().mapToInt(h -> h[0]).sum();
    }

    /** Every frame the band received, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** The frames with this opcode (first byte), in order. */
    public synchronized List<byte[]> received(int opcode) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : received) if ((f[0] & 0xFF) == opcode) out.add(f);
        return out;
    }

    public synchronized Date clock() {
        return new Date(now());
    }

    public synchronized boolean connected() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** The band goes out of range: the app is told the link dropped. */
    public synchronized void outOfRange() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    // ---- the link: called by the gatt shadow when the app calls connectGatt ----

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        BluetoothGattCallback link = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                if (latency > 0) try { Thread.sleep(latency); } catch (InterruptedException e) { return; }
                byte[] reply = shadowOf(g).isClosed() ? null : answer(shadowOf(g).getLatestWrittenBytes());
                app.onCharacteristicWrite(g, ch, status);
                if (reply != null) {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(g, notify);
                }
            }
        };
        shadowOf(newGatt).setGattCallback(link);
        synchronized (this) { gatt = newGatt; }
        // The app keeps the gatt only once connectGatt has returned, so the link comes up after that.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowOf(newGatt).isClosed())
                link.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Records a frame and computes the band's reply; null for frames that get none. */
    synchronized byte[] answer(byte[] f) {
        received.add(f.clone());
        switch (f[0] & 0xFF) {
            case 0x42: return frame(0x42, 0, battery);
            case 0xA0: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set((f[1] & 0xFF) << 8 | f[2] & 0xFF, (f[3] & 0xFF) - 1, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF, f[7] & 0xFF);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                int[] t = fields(now());
                return frame(0xA0, t[0] >> 8, t[0] & 0xFF, t[1], t[2], t[3], t[4], t[5]);
            }
            case 0x63:
                basicData = new int[]{f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF, f[6] & 0xFF};
                return frame(0x63, basicData[0], basicData[1], basicData[2], 0, basicData[3], 0, 0, 0);
            case 0x65:
                walkGoal = (f[2] & 0xFF) << 8 | f[3] & 0xFF;
                return frame(0x65, walkGoal >> 8, walkGoal & 0xFF);
            case 0x6F:
                reminder = new int[]{f[2] & 0xFF, (f[3] & 0xFF) << 8 | f[4] & 0xFF};
                return frame(0x6F, reminder[0], reminder[1] >> 8, reminder[1] & 0xFF);
            case 0x6A:
                event = new int[]{f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF};
                eventStart = event[0] == 1 ? now() : null;
                return frame(0x6A, event[0], event[1], event[2], event[3], event[4]);
            case 0x4E: {
                int[] sum = new int[4];
                if (eventStart != null)
                    for (int[] h : hours.subMap(hourOf(eventStart), true, now(), true).values())
                        for (int i = 0; i < 4; i++) sum[i] += h[i];
                return frame(0x4E, words(sum));
            }
            case 0x66:
                locator = (f[2] & 0xFF) == 0xD1;
                return frame(0x66, f[2] & 0xFF, f[3] & 0xFF);
            case 0xA1:
                timeMode = f[2] & 0xFF;
                return null;
            case 0xB0: return frame(0xB0, words(hours.getOrDefault(hourOf(now()), new int[4])));
            // The app files an hourly reply as the hour ending at the time it asked for (walk), or
            // at the hour ending just before it (awakened), so those are the hours answered.
            case 0xC0: return frame(0xC0, words(hours.getOrDefault(dated(f[2], f[3], f[4], 0) - 3600_000L, new int[4])));
            case 0xC1: {
                long hour = dated(f[2], f[3], f[4], 0) - 2 * 3600_000L;
                Map<Long, Integer> in = awakenings.subMap(hour, hour + 3600_000L);
                return frame(0xC1, words(new int[]{in.size(), in.values().stream().mapToInt(Integer::intValue).sum()}));
            }
            case 0xD0: {
                long day = dated(f[2], f[3], 0, 0);
                int[] sum = new int[4];
                for (int[] h : hours.subMap(day, day + 86400_000L).values())
                    for (int i = 0; i < 4; i++) sum[i] += h[i];
                int slept = 0, woke = 0;
                for (long[] s : sleep)
                    if (s != null && s[1] >= day && s[1] < day + 86400_000L) { slept += asleep(s); woke += awakenings.subMap(s[0], s[1]).size(); }
                return frame(0xD0, f[2] & 0xFF, f[3] & 0xFF, sum[0] >> 8, sum[0] & 0xFF, sum[2] >> 8, sum[2] & 0xFF,
                        sum[3] >> 8, sum[3] & 0xFF, Math.min(slept, 0xFFFF) >> 8, Math.min(slept, 0xFFFF) & 0xFF, sum[1] >> 8, sum[1] & 0xFF, woke);
            }
            case 0x4B: return frame(0x4B, sleepNext);
            case 0x4C: {
                int i = f[2] & 0xFF;
                long[] s = sleep[i];
                if (s == null) return erased(0x4C, i, 11);
                int[] a = fields(s[0]), b = fields(s[1]);
                int secs = Math.min(asleep(s), 0xFFFF);
                return frame(0x4C, i, a[1], a[2], a[3], a[4], b[1], b[2], b[3], b[4], secs >> 8, secs & 0xFF,
                        awakenings.subMap(s[0], s[1]).size());
            }
            case 0x50: return frame(0x50, runNext);
            case 0x51: {
                int i = f[2] & 0xFF;
                long[] r = runs[i];
                if (r == null) return erased(0x51, i, 8);
                int[] a = fields(r[0]), b = fields(r[1]);
                return frame(0x51, i, a[1], a[2], a[3], a[4], b[1], b[2], b[3], b[4]);
            }
            case 0x52: {
                int i = f[2] & 0xFF;
                long[] r = runs[i];
                if (r == null) return erased(0x52, i, 8);
                int[] w = words(new int[]{(int) r[2], (int) r[3], (int) r[4], (int) r[5]});
                int[] p = new int[9];
                p[0] = i;
                System.arraycopy(w, 0, p, 1, 8);
                return frame(0x52, p);
            }
            default: return null;
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private int asleep(long[] s) {
        int awake = awakenings.subMap(s[0], s[1]).values().stream().mapToInt(Integer::intValue).sum();
        return (int) Math.max(0, (s[1] - s[0]) / 1000 - awake);
    }

    private static long hourOf(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** year, month (1..12), day, hour, minute, second of a band time. */
    private static int[] fields(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    /** A month/day/hour/minute the app sent, placed in the latest year that is not more than a day ahead of the band's clock. */
    private long dated(byte month, byte day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        int year = c.get(Calendar.YEAR);
        c.clear();
        c.set(year, (month & 0xFF) - 1, day & 0xFF, hour & 0xFF, minute);
        if (c.getTimeInMillis() > now() + 86400_000L) c.add(Calendar.YEAR, -1);
        return c.getTimeInMillis();
    }

    private static int[] words(int[] v) {
        int[] out = new int[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            out[2 * i] = v[i] >> 8 & 0xFF;
            out[2 * i + 1] = v[i] & 0xFF;
        }
        return out;
    }

    private static byte[] erased(int op, int index, int n) {
        int[] p = new int[n + 1];
        p[0] = index;
        for (int i = 1; i <= n; i++) p[i] = 0xFF;
        return frame(op, p);
    }

    private static byte[] frame(int op, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op);
        out.write(payload.length + 1);
        for (int b : payload) out.write(b);
        int sum = 0;
        for (byte b : out.toByteArray()) sum += b & 0xFF;
        out.write(sum);
        return out.toByteArray();
    }
}
