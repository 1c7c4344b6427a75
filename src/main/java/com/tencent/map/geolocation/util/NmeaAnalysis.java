/*
 * Parses NMEA sentences from GPS, GLONASS, Galileo and BeiDou and keeps the latest dilution
 * values, used-satellite count, visible count and fix status for each system in one shared
 * instance. The public processNmeaData reads the three-character talker prefix and the next three
 * characters, maps them to a system and sentence constant, and hands off to the private overload.
 * That overload splits the sentence on commas and writes into the SatelliteSystem held for that
 * system. GSV sentences also recompute a total of visible satellites across all four systems.
 */
package com.tencent.map.geolocation.util;

import c.t.m.internal.ErrorLogger;
import c.t.m.internal.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * nmea 解析工具, 目前处理GSA、GSV和RMC语句
 */
public class NmeaAnalysis {

    private static final String TAG = "NmeaAnalysis";

    public static final int PROTOCOL_GSA = 0;
    public static final int PROTOCOL_GSV = 1;
    public static final int PROTOCOL_RMC = 2;

    public static final int SYSTEM_GPS = 0;
    public static final int SYSTEM_GLONASS = 1;
    public static final int SYSTEM_GALILEO = 2;
    public static final int SYSTEM_BEIDOU = 3;

    /**
     * Double-checked locking. The field is volatile so other threads only see a fully constructed
     * instance.
     */
    private static volatile NmeaAnalysis mNmeaAnalysis = null;
    /**
     * Filled once by the constructor with keys 0 to 3. getSatelliteSystem returns null for any
     * other key.
     */
    private static volatile Map<Integer, SatelliteSystem> mSatelliteSystems = null; //存储卫星系统信息

    /**
     * Sum of the last visible counts of the four systems. It changes only when a GSV sentence is
     * processed.
     */
    private volatile int mTotalVisibleSatelliteNum = 0; //可见卫星总数

    private NmeaAnalysis() {
        mSatelliteSystems = new HashMap<>();
        mSatelliteSystems.put(SYSTEM_GPS, new GpsSatellite());
        mSatelliteSystems.put(SYSTEM_GLONASS, new GlonassSatellite());
        mSatelliteSystems.put(SYSTEM_GALILEO, new GalileoSatellite());
        mSatelliteSystems.put(SYSTEM_BEIDOU, new BeidouSatellite());
    }

    public static NmeaAnalysis getInstance() {
        if (null == mNmeaAnalysis) {
            synchronized (NmeaAnalysis.class) {
                if (null == mNmeaAnalysis) {
                    mNmeaAnalysis = new NmeaAnalysis();
                }
            }
        }
        return mNmeaAnalysis;
    }

    private void setTotalVisibleSatelliteNum(int num) {
        mTotalVisibleSatelliteNum = num;
    }

    public synchronized SatelliteSystem getSatelliteSystem(int satSystem) {
        return mSatelliteSystems.get(satSystem);
    }

    /**
     * 获取可见卫星总数
     *
     * @return 可见卫星总数
     */
    public int getTotalVisibleSatelliteNum() {
        return mTotalVisibleSatelliteNum;
    }

    /**
     * 处理nmea数据，只处理$GP、$GL、$GA、$BD开头的GSA、GSV、RMC语句
     *
     * @param nmea nmea数据语句，必须包括'$'
     * @return true 已处理，false 语句不符合要求
     */
    public synchronized boolean processNmeaData(String nmea) {
        // Seven characters keep both prefix substrings in bounds. For example, "$GPGSV," is the
        // shortest accepted input.
        if (null == nmea || nmea.length() < 7) {
            return false;
        }
        // Upper-casing lets lower-case input like "$gpgsv" match. Other prefixes, such as "$GN",
        // return false here.
        String protocolStr = nmea.substring(0, 3).toUpperCase();
        int satSystem;
        switch (protocolStr) {
            case "$GP":
                satSystem = SYSTEM_GPS;
                break;
            case "$GL":
                satSystem = SYSTEM_GLONASS;
                break;
            case "$GA":
                satSystem = SYSTEM_GALILEO;
                break;
            case "$BD":
                satSystem = SYSTEM_BEIDOU;
                break;
            default:
                return false;
        }
        String type = nmea.substring(3, 6).toUpperCase();
        int typeInt;
        switch (type) {
            case "GSA":
                typeInt = PROTOCOL_GSA;
                break;
            case "GSV":
                typeInt = PROTOCOL_GSV;
                break;
            case "RMC":
                typeInt = PROTOCOL_RMC;
                break;
            default:
                return false;
        }
        // Returns true for any accepted prefix and type, even when the field parsing below fails.
        return processNmeaData(nmea, satSystem, typeInt);
    }

    /**
     * Parsing exceptions are logged and swallowed, so the result is always true. Any setter that
     * ran before an exception keeps its new value.
     */
    private synchronized boolean processNmeaData(String nmea, int satSystem, int protocol) {
        try {
            // GSA：GPS卫星全局信息
            // $GPGSA,模式1,模式2,卫星编号1,...,卫星编号12,PDOP,HDOP,VDOP*校验
            // GSV：GPS卫星信息
            // $GPGSV,总语句数,本句为第几句,总可视卫星数,卫星编号,仰角,方位角,信噪比*校验
            String[] params = nmea.split(",");
            int len = params.length;
            switch (protocol) {
                case PROTOCOL_GSA:
                    float pdop = 0, hdop = 0, vdop = 0;
                    try {
                        // The DOP values come from the last three fields. For "...,1.8,1.0,1.5*33"
                        // this gives pdop 1.8, hdop 1.0 and vdop 1.5 once the checksum is cut off
                        // at '*'. If one parse fails, it and the later ones stay 0, and all three
                        // are still stored.
                        pdop = Float.parseFloat(params[len - 3]); //PDOP
                        hdop = Float.parseFloat(params[len - 2]); //HDOP
                        vdop = Float.parseFloat(params[len - 1].split("\\*")[0]); //VDOP
                    } catch (Throwable e) {
                        LogUtil.log(TAG, "parse gsa error : " + nmea);
                    }
                    mSatelliteSystems.get(satSystem).setPdop(pdop);
                    mSatelliteSystems.get(satSystem).setHdop(hdop);
                    mSatelliteSystems.get(satSystem).setVdop(vdop);
                    //设置可用卫星数
                    int useNum = 0;
                    // Fields 3 to 14 are the twelve satellite-ID slots, and non-empty slots are
                    // counted. A sentence with fewer than 15 fields throws here. The DOP values
                    // are then already stored, but the used count is not updated.
                    for (int i = 3; i <= 14; i++) {
                        if (params[i].length() > 0) {
                            useNum++;
                        }
                    }
                    mSatelliteSystems.get(satSystem).setUsedNum(useNum);
                    break;
                case PROTOCOL_GSV:
                    int num = len - 1; //最后一个字段的下标
                    //确保存在总可视卫星数字段
                    if (num > 3) {
                        // An empty or non-numeric field throws NumberFormatException, which leaves
                        // this system's visible count and the total unchanged.
                        int visibleSatelliteNum = Integer.parseInt(params[3]); //某个系统总共可视卫星数
                        // Stores this system's count, then sums all four. For example, GPS 12 and
                        // GLONASS 8 with the others at 0 give a total of 20.
                        mSatelliteSystems.get(satSystem).setVisibleNum(visibleSatelliteNum);
                        //设置卫星总数
                        setTotalVisibleSatelliteNum(mSatelliteSystems.get(SYSTEM_GPS).getVisibleNum() +
                                mSatelliteSystems.get(SYSTEM_GLONASS).getVisibleNum() +
                                mSatelliteSystems.get(SYSTEM_GALILEO).getVisibleNum() +
                                mSatelliteSystems.get(SYSTEM_BEIDOU).getVisibleNum());
                    }
                    break;
                case PROTOCOL_RMC:
                    // The status field is index 2. "A" marks the system available (1); "V" or any
                    // other value gives 0. A sentence with fewer than three fields throws, and the
                    // previous status stays.
                    switch (params[2]) {
                        case "A":
                            mSatelliteSystems.get(satSystem).setIsAvailable(1);
                            break;
                        case "V":
                            mSatelliteSystems.get(satSystem).setIsAvailable(0);
                            break;
                        default:
                            mSatelliteSystems.get(satSystem).setIsAvailable(0);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, "processNmeaData exception: ", e);
        }
        return true;
    }

    /**
     * Holds one constellation's values. The setters are private, so only the enclosing class can
     * change them, and only through processNmeaData. Before any sentence is processed, every value
     * is 0.
     */
    public abstract static class SatelliteSystem {
        /**
         * Each concrete subclass's constructor sets this to its SYSTEM_ constant.
         */
        public int SYSTEM;

        private int usedNum;
        private float pdop, hdop, vdop;

        private int visibleNum; //可视卫星数

        /**
         * 1 after an RMC status of "A", otherwise 0.
         */
        private int isAvailable;

        private void setUsedNum(int num) {
            usedNum = num;
        }

        private void setPdop(float pdop) {
            this.pdop = pdop;
        }

        private void setHdop(float hdop) {
            this.hdop = hdop;
        }

        private void setVdop(float vdop) {
            this.vdop = vdop;
        }

        private void setIsAvailable(int v) {
            isAvailable = v;
        }

        private void setVisibleNum(int num) {
            visibleNum = num;
        }

        public int getUsedNum() {
            return usedNum;
        }

        public float getPdop() {
            return pdop;
        }

        public float getHdop() {
            return hdop;
        }

        public float getVdop() {
            return vdop;
        }

        public int getVisibleNum() {
            return visibleNum;
        }

        public int getIsAvailable() {
            return isAvailable;
        }

        @Override
        public String toString() {
            return "SatelliteSystem{" +
                    "SYSTEM=" + SYSTEM +
                    ", visibleNum=" + visibleNum +
                    ", usedNum=" + usedNum +
                    ", pdop=" + pdop +
                    ", hdop=" + hdop +
                    ", vdop=" + vdop +
                    ", isAvailable=" + isAvailable +
                    '}';
        }
    }

    /**
     * Each subclass only tags the shared holder with its system constant. The constructor creates
     * one of each and stores it under that same constant.
     */
    public static class GpsSatellite extends SatelliteSystem {
        public GpsSatellite() {
            this.SYSTEM = SYSTEM_GPS;
        }
    }

    public static class GlonassSatellite extends SatelliteSystem {
        public GlonassSatellite() {
            this.SYSTEM = SYSTEM_GLONASS;
        }
    }

    public static class GalileoSatellite extends SatelliteSystem {
        public GalileoSatellite() {
            this.SYSTEM = SYSTEM_GALILEO;
        }
    }

    public static class BeidouSatellite extends SatelliteSystem {
        public BeidouSatellite() {
            this.SYSTEM = SYSTEM_BEIDOU;
        }
    }
}
