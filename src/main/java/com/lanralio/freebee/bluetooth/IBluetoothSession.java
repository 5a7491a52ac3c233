/*
 * Declares what a bound Bluetooth session offers its clients: connection checks, scanning and
 * device selection, BLE connection, shutdown, personal settings, and one request method for each
 * device query or setting. Because it extends Binder, a local Service can return an instance from
 * onBind, so in-process clients call these methods directly. The query methods return void, so
 * their results are not delivered through return values. Each session carries a reply Messenger,
 * which getReplyMessenger exposes.
 */
package com.lanralio.freebee.bluetooth;

import android.os.Binder;
import android.os.Messenger;

import com.lanralio.freebee.dao.AccountDao;

import java.util.Date;
import java.util.Map;

public abstract class IBluetoothSession extends Binder {

    public abstract boolean isBluetoothConnected();

    public abstract boolean isBluetoothLeConnected();

    public abstract IBluetoothSession newSession(Messenger replyMessenger);

    public abstract Messenger getReplyMessenger();

    public abstract void retrieveDevice();

    public abstract void requestScan();

    public abstract void selectScannedDevice(int index);

    public abstract void connectBle();

    public abstract void finishService();

    public abstract void setPersonalProperties(Map<AccountDao.Properties, Integer> accountProperties);

    //getters
    public abstract void getBatteryProperties();

    public abstract void getBattery();

    public abstract void getPersonalProperties();

    public abstract void getRunIndex();

    public abstract void getRunInterval(int index);

    public abstract void getRunIntervalData(int index);

    public abstract void getSleepIntervalLatestIndex();

    public abstract void getSleepIntervalTime(int index);

    public abstract void getSleepAwakenedData(Date date);

    public abstract void getSleepTimeDaily(Date date);

    public abstract void getWalkDataNow();

    public abstract void getWalkDataDaily(Date date);

    public abstract void getWalkDataHourly(Date date);

    public abstract void getEvent();

    public abstract void setSuspendMode();

    public abstract void setLocator(int mode);

    public abstract void setReminder(int index, int interval);

    public abstract void setBasicData(int timeMode, int height, int weight, int hand);

    public abstract void setWalkGoal(int goal);

    public abstract void setEvent(int event, Date time);

    public abstract void setTime(Date time);

    public abstract void setTimeMode(int timeMode);

}
