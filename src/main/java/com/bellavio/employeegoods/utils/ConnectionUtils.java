package com.bellavio.employeegoods.utils;

import android.net.Uri;

public class ConnectionUtils {
    // The server's address is a setting, the system property employeegoods.server.
    public static String getServerURL(String iNfcId) {
        return System.getProperty("employeegoods.server", "http://localhost:8080")
                + "/employee?nfc_id=" + Uri.encode(iNfcId);
    }
}
