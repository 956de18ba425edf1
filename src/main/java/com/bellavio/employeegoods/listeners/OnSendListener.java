package com.bellavio.employeegoods.listeners;

/**
 * Receives the server's reply to an upload, on the main thread.
 */
public interface OnSendListener {
    void onSendResult(String result);
}
