/*
 * Measures network throughput during a live stream and reports it periodically by HTTP POST.
 * start() creates a Handler, takes a traffic-counter baseline and fetches JSON parameters on a
 * worker thread. The handler parses them, and when android_open is 1 it starts a download thread
 * that times up to five seconds of a test file to set Jd_speed. When that result arrives and time
 * is positive, the handler starts uploadStreamSpeed. That thread posts stats every timeInterval
 * seconds until stop() clears its isExec flag. Worker threads post results through Handler
 * messages, and the upload thread reads fields such as Jd_speed and timeInterval directly.
 */
package com.jd.video.sdk.speed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedMonitor {
    private static final String TAG = SpeedMonitor.class.getSimpleName();

    private final String GET_PARAMETER_URL = "https://live.example/l/getParam";
    private final String UPLOAD_SPEED_URL = "https://live.example/l/monitorUp";
    /**
     * The two what codes that worker threads send to mHandler; the handler branches on them.
     */
    private final int GET_PARAMETER_MESSAGE_TYPE = 0;
    private final int DOWNLOAD_FILE_MESSAGE_TYPE = 1;

    private String mA2;
    private String mAppId;
    private String mLiveID;
    private String mNetType;

    private String mLng;
    private String mLat;
    private String mClientVer;

    /**
     * Set by the constructor; 0 makes uploads report the send rate, and any other value makes them
     * report the receive rate.
     */
    private int mType = 1;// 0-推流  1-拉流
    private final int ANDROID_SOURCE = 1;
    private long beginPlayTime;


    private String mFixRate = "";
    /**
     * Static, so it is shared by all instances; each constructor overwrites it, and setCurBitrate
     * updates it.
     */
    private static String mCurRate = "";


    /**
     * Bytes per second from the download test; it stays 0 if the test fails or took no measurable
     * time.
     */
    private long Jd_speed = 0;
    private String downUrl;
    /**
     * Copied from android_open; only the value 1 enables the download and the uploads.
     */
    private int isNeedUploadFlag = 0;
    /**
     * Seconds between uploads, taken from time; 0 keeps the upload thread from being started.
     */
    private int timeInterval = 0;
    /**
     * Static, so it holds the last rate sampled by any instance's upload loop; it is 0 before the
     * first upload.
     */
    private static long mCurSpeed;
    private Handler mHandler;
    private final TranfficSpeedDetector detector = new TranfficSpeedDetector();
    /**
     * A Thread can be started only once, so stopUploadStreamspeed nulls this and start() creates a
     * new one.
     */
    private uploadStreamSpeed uploadStream = new uploadStreamSpeed();
    private double totalByte = 0;


    /**
     * Receive mode: both rate strings are cleared, including the static mCurRate seen by other
     * instances.
     */
    public SpeedMonitor(String A2, String liveid, String appid, String netType, String lng, String lat, String version) {
        mA2 = A2;
        mLiveID = liveid;
        mAppId = appid;
        mNetType = netType;
        mLng = lng;
        mLat = lat;
        mClientVer = version;
        mFixRate = "";
        mCurRate = "";
        mType = 1;// 拉流
    }

    /**
     * Send mode, with both bitrate strings supplied.
     */
    public SpeedMonitor(String A2, String liveid, String appid, String netType, String lng, String lat, String version, String fixRate, String curRate) {
        mA2 = A2;
        mLiveID = liveid;
        mAppId = appid;
        mNetType = netType;
        mLng = lng;
        mLat = lat;
        mClientVer = version;
        mFixRate = fixRate;
        mCurRate = curRate;
        mType = 0;//0-推流
    }

    /**
     * The handler is created first because worker threads skip posting while mHandler is null. The
     * detector baseline and beginPlayTime set the zero points for the first reported speed and
     * playTimes.
     */
    public void start() {
        try {
            createHandler();
            if (uploadStream == null) {
                uploadStream = new uploadStreamSpeed();
            }
            detector.start();
            new getParameterThread().start();
            beginPlayTime = System.currentTimeMillis();//开始播放时记录
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getCurrentUpSpeed() {
        return mCurSpeed;
    }

    public void stop() {
        try {
            // Pending parameter or download results not yet handled are dropped, so no new upload
            // is started from them.
            mHandler.removeMessages(GET_PARAMETER_MESSAGE_TYPE);
            mHandler.removeMessages(DOWNLOAD_FILE_MESSAGE_TYPE);
            stopUploadStreamspeed();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with default settings; on status 200 the whole body is posted as message 0, and on any
     * other status nothing is posted, so no test or upload follows.
     */
    class getParameterThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(GET_PARAMETER_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                if (connection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "utf-8"));
                    String line = null;
                    StringBuilder sbf = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sbf.append(line);
                    }
                    reader.close();
                    //消息穿出
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = GET_PARAMETER_MESSAGE_TYPE;
                        msg.obj = sbf.toString();
                        mHandler.sendMessage(msg);
                    }
                    Log.i(TAG, "response= " + connection.getResponseCode() + " Msg:" + connection.getResponseMessage() + "response:" + sbf.toString());
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                connection.disconnect();
            }
        }
    }

    /**
     * Reads downUrl in 1 KB chunks until the stream ends or 5000 ms have passed; elapsed time is
     * checked only after each read returns.
     */
    class DownloadThread extends Thread {

        @Override
        public void run() {
            InputStream iStream = null;
            try {
                URL url = new URL(downUrl);
                URLConnection  connection = url.openConnection();
                iStream = connection.getInputStream();
                long start_time = System.currentTimeMillis();
                byte[] buffer = new byte[1024];
                int length;
                totalByte = 0;
                while (( length = iStream.read(buffer)) != -1) {
                    totalByte += length;
                    if((System.currentTimeMillis()- start_time) >= (5000))
                        break;
                }
                long timelen = System.currentTimeMillis()-start_time;
                if(timelen > 0){
                    // The cast applies to the product before the long division; 2,500,000 bytes in
                    // 5000 ms gives 500,000 bytes per second.
                    Jd_speed = (long) (totalByte*1000)/(timelen);
                }else {
                    Jd_speed = 0;
                }
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = DOWNLOAD_FILE_MESSAGE_TYPE;
                    msg.obj = String.valueOf(Jd_speed);
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // No message is posted on failure, so the upload thread is never started.
                Jd_speed = 0;
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    private void createHandler() {
        // Bound to the Looper of the thread that calls start().
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case GET_PARAMETER_MESSAGE_TYPE:
                            try {
                                String strMsg = (String) msg.obj;
                                parseParaMsg(strMsg);
                                //是否需要继续下载 延流
                                if ((1 == isNeedUploadFlag)) {
                                    new DownloadThread().start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case DOWNLOAD_FILE_MESSAGE_TYPE:
                            if ((1 == isNeedUploadFlag) && (timeInterval > 0)) {
                                // isExec is set back to true before the thread is started.
                                uploadStream.isExec = true;
                                uploadStream.start();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * 1.解析结果
     *
     * @param resResult 结果
     */
    private void parseParaMsg(String resResult) {
        if (!resResult.isEmpty()) {
            JSONObject response;
            try {
                response = new JSONObject(resResult);
                if (response != null) {
                    downUrl = response.optString("url");
                    isNeedUploadFlag = response.optInt("android_open");
                    timeInterval = response.optInt("time");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
    /**
     * Each pass posts one report and then sleeps; isExec is checked only at the top, so after
     * stop() the thread ends after finishing its current post and sleep.
     */
    class uploadStreamSpeed extends Thread {
        public boolean isExec = true;
        @Override
        public void run() {
            while (isExec) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(UPLOAD_SPEED_URL);
                    conn = (HttpURLConnection) url.openConnection();// 打开连接
                    Log.i(TAG, "uploadStreamSpeed");
                    conn.setDoOutput(true);// 让连接可以输出
                    conn.setDoInput(true);// 连接可以输入
                    conn.setRequestMethod("POST");// 请求方式设置为post
                    conn.setUseCaches(false);// post不能用缓存
                    conn.setInstanceFollowRedirects(true);// 允许跳转
                    conn.setConnectTimeout(5000);
                    OutputStream objOutputStrm = conn.getOutputStream();
                    // A 14-digit local timestamp, year first.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String curUpTime = sdf.format(System.currentTimeMillis());
                    //计算播放时长
                    long PlayTimes = (System.currentTimeMillis() - beginPlayTime)/1000;
                    // Each sample moves the detector baseline, so the value is the average rate
                    // since the previous upload.
                    if(mType == 0)
                        mCurSpeed = detector.getSndSpeedBPS();
                    else
                        mCurSpeed  = detector.getRxSpeedBPS();
                    // Values are concatenated without URL encoding; end and source are fixed at 1.
                    String content = "appid=" + mAppId + "&end=" + 1 + "&param=" + mA2 + "&liveId=" + mLiveID + "&type=" + mType
                            + "&source=" + ANDROID_SOURCE + "&speed=" + mCurSpeed + "&jdspeed=" + Jd_speed + "&upTime=" + curUpTime + "&netType=" + mNetType + "&lon=" + mLng + "&lat=" + mLat +
                            "&playTimes=" + PlayTimes + "&fixRate=" + mFixRate + "&curRate=" + mCurRate + "&clientVer=" + mClientVer;
                    // The A2 value is masked because liveId always follows it, so it always sits
                    // between "&param=" and "&".
                    Log.i(TAG, "post request= " + content.replace("&param=" + mA2 + "&", "&param=***&"));
                    objOutputStrm.write(content.getBytes());
                    objOutputStrm.flush();
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            is, "utf-8"));
                    String line = null;
                    StringBuilder sbf = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sbf.append(line);
                    }
                    reader.close();
                    Log.i(TAG, "upload response= " + conn.getResponseCode() + "  Msg:" + conn.getResponseMessage() + " response:" + sbf.toString());

                    conn.disconnect();
                    objOutputStrm.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                try {
                    // The interval is in seconds, so 30 gives 30000 ms; an interrupt is ignored
                    // and the loop continues.
                    sleep(timeInterval * 1000);
                } catch (InterruptedException e) {

                }

            }
        }
    }

    public static void setCurBitrate(long rate) {
        mCurRate = String.valueOf(rate);
    }

    public static String getCurBitrate() {
        return mCurRate;
    }

    /**
     * Only clears the flag without interrupting, so a sleeping thread finishes its sleep before it
     * exits.
     */
    private synchronized void stopUploadStreamspeed() {
        if (uploadStream != null) {
            try {
                uploadStream.isExec = false;
                Log.i(TAG, "stopUploadStreamspeed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            uploadStream = null;
        }
    }

}
