/*
 * Shows the outcome screen selected by the RESULT_TYPE extra. NON, NOK and OK each load their own
 * layout and fill it from the USER extra. NOK and OK also show the TIME extra, under the
 * pick-up-time and time labels respectively. Any other value finishes the activity, and the NFC
 * handling comes from ActivityBaseNfcAppCompat.
 */
package com.bellavio.employeegoods;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ActivityResult extends ActivityBaseNfcAppCompat {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) finish();

        Bundle extras = getIntent().getExtras();
        if (extras == null) finish();

        String result =  extras.getString("RESULT_TYPE", null);
        if(result == null) finish();

        // The switch compares the string case-sensitively, so "ok" in lowercase falls to default
        // and finishes.
        switch(result) {
            case "NON":
                // A missing USER or TIME extra defaults to an empty string, which leaves a gap
                // between the labels.
                setupNon(extras.getString("USER", ""));
                break;
            case "NOK":
                setupNok(extras.getString("USER", ""), extras.getString("TIME", ""));
                break;
            case "OK":
                setupOk(extras.getString("USER", ""), extras.getString("TIME", ""));
                break;
            default:
                finish();
        }
    }

    private void setupNon(String iUser) {
        setContentView(R.layout.activity_non);
        EditText editText = findViewById(R.id.non_text);

        // Builds the message as the employee label, the user and the outcome text, joined by
        // single spaces.
        editText.setText(getResources().getText(R.string.employee) + " " + iUser + " " + getResources().getText(R.string.res_non));
    }

    private void setupNok(String iUser, String iTime) {
        setContentView(R.layout.activity_nok);
        EditText editText = findViewById(R.id.nok_text);
        EditText editTime = findViewById(R.id.nok_time);

        editText.setText(getResources().getText(R.string.employee) + " " + iUser + " " + getResources().getText(R.string.res_nok));
        editTime.setText(getResources().getText(R.string.pick_up_time) + " " + iTime);
    }

    private void setupOk(String iUser, String iTime) {
        setContentView(R.layout.activity_ok);
        EditText editText = findViewById(R.id.ok_text);
        EditText editTime = findViewById(R.id.ok_time);

        editText.setText(getResources().getText(R.string.employee) + " " + iUser + " " + getResources().getText(R.string.res_ok));
        editTime.setText(getResources().getText(R.string.time) + " " + iTime);
    }

    /**
     * Takes the clicked view, as a View-argument click handler does, and just closes this screen.
     */
    public void onOkClick(View iView) {
        finish();
    }
}
