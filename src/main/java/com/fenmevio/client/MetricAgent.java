/*
 * Collects metric events as escaped tag and field strings in a bounded in-memory queue, and one
 * endless background task sends them in batches as encrypted form POSTs. init must run first: it
 * sets the shared static state (ids, URL, queue, batch size, pool) once, and isInit reads the pool
 * reference to tell whether that happened. Producers call the public postEvent, which formats and
 * enqueues. PostRun drains the queue and calls postEvents, which encrypts and posts each batch.
 * Events posted before init, or while the queue is full, are dropped with a console message.
 */
package com.fenmevio.client;

import com.fenmevio.client.utils.ExecutorThreadPool;
import com.fenmevio.common.CryptTools;
import com.fenmevio.common.escape.Escaper;
import com.fenmevio.common.escape.Escapers;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricAgent {
    /**
     * Lets floating values print every fraction digit without rounding. With no grouping and at
     * least one decimal, 2.0 prints as "2.0" and 1234.5 as "1234.5", not "1,234.5".
     */
    private static final int MAX_FRACTION_DIGITS = 340;
    /**
     * Escapes double quotes inside string field values, which postEvent wraps in quotes. For
     * example, say "hi" becomes say \"hi\".
     */
    private static final Escaper FIELD_ESCAPER = Escapers.builder().addEscape('\"', "\\\"").build();
    /**
     * Escapes space, comma and equals in tag keys, tag values and field keys, because those
     * characters separate pairs in the line. For example, key "a b" becomes a\ b.
     */
    private static final Escaper KEY_ESCAPER = Escapers.builder().addEscape(' ', "\\ ").addEscape(',', "\\,").addEscape('=', "\\=").build();
    private static String appId;
    private static String appKey;
    private static String serverUrl;
    private static BlockingQueue<MetricEvent> eventQueue;
    private static int postBatchSize;
    private static int eventQueueLimit;
    private static ExecutorThreadPool threadPool;
    private static boolean debug = false;

    /**
     * Initialization depends only on threadPool being non-null, so once init has run, every later
     * init call is ignored, even with a different config.
     */
    private static boolean isInit() {
        return threadPool != null;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void init(String appId, String appKey, String serverUrl) {
        if (isInit()) {
            return;
        }
        MetricConfig config = new MetricConfig();
        config.setAppId(appId);
        config.setAppKey(appKey);
        config.setServerUrl(serverUrl);
        init(config);
    }

    /**
     * 初始化埋点功能
     *
     * @param config
     */
    public static void init(MetricConfig config) {
        if (isInit()) {
            return;
        }
        MetricAgent.appId = config.getAppId();
        MetricAgent.appKey = config.getAppKey();
        String url = config.getServerUrl();
        MetricAgent.serverUrl = url.endsWith("/") ? url : url + "/";
        MetricAgent.eventQueueLimit = config.getBufferQueueSize();
        // The queue capacity equals the buffer size. LinkedBlockingQueue throws
        // IllegalArgumentException for a capacity of zero or less, which aborts init after appId,
        // appKey and serverUrl are already set.
        MetricAgent.eventQueue = new LinkedBlockingQueue<>(MetricAgent.eventQueueLimit);
        MetricAgent.postBatchSize = config.getPostBatchSize();

        MetricAgent.threadPool = new ExecutorThreadPool();
        // Any configured size below 2 becomes 1, so the pool always gets at least one thread.
        MetricAgent.threadPool.setInitialSize(config.getThreadPoolSize() > 1 ? config.getThreadPoolSize() : 1);
        MetricAgent.threadPool.start();
        // PostRun never returns, so it is handed to the pool only here, once per process.
        MetricAgent.threadPool.background(new PostRun());
    }

    /**
     * Turns the tag map into k=v pairs, skipping null or blank values, and the field map into k=v
     * pairs, skipping null values. Strings are quoted. Double, Float and BigDecimal go through
     * numberFormat. Other Numbers get an "i" suffix, and anything else uses toString. For example,
     * tags {host:"a b"} and fields {n:3, r:0.5} give "host=a\ b" and "n=3i,r=0.5", in map
     * iteration order. Any exception, including one from a null map, is swallowed and printed only
     * in debug mode.
     */
    public static void postEvent(String eventName, Map<String, String> tags, Map<String, Object> fields) {
        try {
            // A new NumberFormat is built on each call because NumberFormat instances are not
            // thread-safe and callers may post from several threads.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
            numberFormat.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
            numberFormat.setGroupingUsed(false);
            numberFormat.setMinimumFractionDigits(1);
            String tagStr = "";
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().trim().equals("")) {
                    String value = entry.getValue();
                    tagStr = tagStr + KEY_ESCAPER.escape(entry.getKey()) + "=" + KEY_ESCAPER.escape(value);
                    tagStr = tagStr + ",";
                }
            }
            // Drops the trailing comma, and an empty result stays empty. For example, "a=1,b=2,"
            // becomes "a=1,b=2".
            String tagLine = tagStr.isEmpty() ? "" : tagStr.substring(0, tagStr.length() - 1);
            String fieldStr = "";
            Iterator<Map.Entry<String, Object>> it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                Object value = entry.getValue();
                if (value == null) {
                    if (debug) {
                        System.out.println("MetricAgent: Ignore empty field value of key " + entry.getKey());
                    }
                } else {
                    fieldStr = fieldStr + KEY_ESCAPER.escape(entry.getKey()) + "=";
                    if (value instanceof String) {
                        fieldStr = fieldStr + "\"" + FIELD_ESCAPER.escape((String) value) + "\"";
                    } else if (value instanceof Number) {
                        if ((value instanceof Double) || (value instanceof Float) || (value instanceof BigDecimal)) {
                            fieldStr = fieldStr + numberFormat.format(value);
                        } else {
                            fieldStr = fieldStr + value + "i";
                        }
                    } else {
                        fieldStr = fieldStr + value;
                    }
                    fieldStr = fieldStr + ",";
                }
            }
            String fieldLine = fieldStr.isEmpty() ? "" : fieldStr.substring(0, fieldStr.length() - 1);
            postEvent(eventName, tagLine, fieldLine);
        } catch (Exception e) {
            if (debug) {
                System.out.println("MetricAgent: Error postEvent: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 将埋点事件信息放入发送队列
     */
    private static void postEvent(String eventName, String tagLine, String fieldLine) {
        // Events posted before init are printed and dropped, not buffered.
        if (!isInit()) {
            System.out.println("MetricAgent is not initialized");
            return;
        }

        int size = eventQueue.size();
        if (size >= eventQueueLimit) {
            System.out.println(String.format("MetricAgent: Reached buffer limit[%s], dropped new event[%s]", size, eventName));
            return;
        }

        MetricEvent event = new MetricEvent();
        event.name = eventName;
        event.tags = tagLine;
        event.fields = fieldLine;
        try {
            // The size check above and this offer are separate steps. If other threads fill the
            // queue in between, the zero-wait offer returns false instead of blocking the caller.
            if (!MetricAgent.eventQueue.offer(event, 0, TimeUnit.MILLISECONDS)) {
                System.out.println(String.format("MetricAgent: Failed push event to buffer, dropped new event[%s]", eventName));
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println("MetricAgent: Error in push event to buffer: " + e.getMessage());
            }
        }

        if (debug) {
            System.out.println(String.format("MetricAgent: postEvent scheduled: eventName[%s] tags[%s] fields[%s]", eventName, tagLine, fieldLine));
        }
    }

    /**
     * 从BlockingQueue取出埋点事件信息, 并且发送事件
     */
    private static class PostRun implements Runnable {
        /**
         * take blocks until one event arrives. Then each poll waits up to 1 s for more. A batch is
         * sent when it reaches postBatchSize, and the remainder is sent when a poll times out. For
         * example, with a batch size of 3 and 5 quick events, 3 are sent at once and 2 after a
         * quiet second. If postEvents throws, that batch is lost because eventList is recreated,
         * and the loop keeps running.
         */
        @Override
        public void run() {
            while (true) {
                List<MetricEvent> eventList = new ArrayList<>();
                try {
                    MetricEvent event = MetricAgent.eventQueue.take();
                    eventList.add(event);
                    while ((event = MetricAgent.eventQueue.poll(1000, TimeUnit.MILLISECONDS)) != null) {
                        eventList.add(event);
                        if (eventList.size() < MetricAgent.postBatchSize) {
                            continue;
                        }

                        if (!eventList.isEmpty()) {
                            String postData = "";
                            for (MetricEvent e : eventList) {
                                // Each event becomes one line of name#$#tags#$#fields, and lines
                                // are joined by \n. The substring removes the last newline.
                                postData = postData + e.name + "#$#" + e.tags + "#$#" + e.fields + "\n";
                            }
                            postData = postData.substring(0, postData.length() - 1);
                            MetricAgent.postEvents(postData);
                            if (debug) {
                                System.out.println("MetricAgent: posted event count: " + eventList.size());
                            }
                        }
                        eventList.clear();
                    }
                    if (!eventList.isEmpty()) {
                        String postData = "";
                        for (MetricEvent e : eventList) {
                            postData = postData + e.name + "#$#" + e.tags + "#$#" + e.fields + "\n";
                        }
                        postData = postData.substring(0, postData.length() - 1);
                        MetricAgent.postEvents(postData);
                        if (debug) {
                            System.out.println("MetricAgent: posted event count: " + eventList.size());
                        }
                    }
                    eventList.clear();
                } catch (Throwable e) {
                    if (debug) {
                        System.out.println("MetricAgent: Error in PostRun: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Form-encodes app_id, app_key and events, encrypts that string with CryptTools, and posts it
     * as m with v=1. HashMap gives no fixed parameter order. Connect and read timeouts are 10 s
     * and 51 s. A non-200 reply is only logged in debug mode and is not retried. Exceptions
     * propagate to PostRun, which drops the batch.
     */
    private static void postEvents(String events) throws Exception {
        String urlStr = serverUrl + "api/metric/batchpostevent/v2";
        URL url = URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(51000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("User-Agent", "MetricAgent 1.0");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // 加密并生成请求参数
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("app_id", appId);
        requestParams.put("app_key", appKey);
        requestParams.put("events", events);
        Map<String, String> postData = new HashMap<>();
        postData.put("v", "1");
        postData.put("m", CryptTools.encrypt(getPostDataString(requestParams)));

        // 提交POST请求
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(getPostDataString(postData));
        writer.flush();
        // The body is written and closed before getResponseCode, which sends the request and reads
        // the status.
        writer.close();
        os.close();

        // 取得服务器响应
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (debug) {
                System.out.println(String.format("postEvent OK: %s", events));
            }
        } else {
            if (debug) {
                System.out.println(String.format("postEvent server failed[%s]: %s", responseCode, events));
            }
        }
    }

    /**
     * Joins URL-encoded key=value pairs with "&", adding a separator before every pair but the
     * first. A null value, such as an unset appId, makes URLEncoder.encode throw
     * NullPointerException.
     */
    private static String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Holds one queued event's name and its already-escaped tag and field strings.
     */
    private static class MetricEvent {
        public String name;
        public String tags;
        public String fields;
    }

}
