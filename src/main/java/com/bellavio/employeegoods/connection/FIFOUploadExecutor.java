package com.bellavio.employeegoods.connection;

import android.os.Handler;
import android.os.Looper;

import com.bellavio.employeegoods.listeners.OnSendListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests one at a time, in the order queued, off the UI thread. Each listener is called on
 * the main thread with the response body, or with the error's text when the request failed.
 */
public class FIFOUploadExecutor {
    private static FIFOUploadExecutor mInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized FIFOUploadExecutor getInstance() {
        if (mInstance == null)
            mInstance = new FIFOUploadExecutor();
        return mInstance;
    }

    // iData, when not null, is sent as the body; null sends a plain GET.
    public void addNewUploadTask(final String iUrl, final String iData, final OnSendListener iListener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = upload(iUrl, iData);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iListener.onSendResult(result);
                    }
                });
            }
        });
    }

    private static String upload(String iUrl, String iData) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(iUrl).openConnection();
            try {
                if (iData != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(iData.getBytes("UTF-8"));
                    out.close();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                in.close();
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }
}
