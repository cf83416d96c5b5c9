/*
 * Derives receive and send rates in bytes per second from the device-wide TrafficStats totals, so
 * traffic from other apps is counted too. start and stop both record the current totals and time
 * as a baseline. Each getter reports the bytes moved since its baseline, scaled to one second, and
 * then moves that baseline to now, so successive calls measure consecutive intervals.
 */
package com.jd.video.sdk.speed;

import android.net.TrafficStats;

public class TranfficSpeedDetector {
    private long lastRxByte;
    private long lastSndByte;
    private long lastSpeedTime;
    private long lastSndSpeedTime;


    public void start() {
        lastRxByte = TrafficStats.getTotalRxBytes();
        lastSndByte = TrafficStats.getTotalTxBytes();
        lastSpeedTime = System.currentTimeMillis();
        lastSndSpeedTime = lastSpeedTime;
    }

    public long getRxSpeedBPS() {
        long result = 0;
        try{


            long nowtime = System.currentTimeMillis();
            long nowRxbyte = TrafficStats.getTotalRxBytes();
            long rxbyte = nowRxbyte - lastRxByte;
            long time = nowtime - lastSpeedTime;
            if (time == 0)
                time = 1;// 防止除0
            lastRxByte = nowRxbyte;
            lastSpeedTime = nowtime;
            // For example, 300,000 bytes over 1500 ms gives 200,000 bytes per second; an interval
            // of 0 ms is raised to 1 ms.
            result = (rxbyte * 1000) / (time);
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }
    public long getSndSpeedBPS(){
        long result = 0;
        try{


            long nowtime = System.currentTimeMillis();
            long nowSndbyte = TrafficStats.getTotalTxBytes();
            long sndbyte = nowSndbyte - lastSndByte;
            long time = nowtime - lastSndSpeedTime;
            if (time == 0)
                time = 1;// 防止除0
            lastSndByte = nowSndbyte;
            lastSndSpeedTime = nowtime;
            result = (sndbyte * 1000) / (time);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    public void stop() {
        lastRxByte = TrafficStats.getTotalRxBytes();
        lastSndByte = TrafficStats.getTotalTxBytes();
        lastSpeedTime = System.currentTimeMillis();
        lastSndSpeedTime = lastSpeedTime;
    }
}
