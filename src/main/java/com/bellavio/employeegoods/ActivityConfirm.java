/*
 * Sends the scanned card identifier to the server and turns the reply into a result screen.
 * onCreate takes the identifier from the NFC_ID_KEY extra and starts the send at once by calling
 * onSendClick with the send button. FIFOUploadExecutor runs the request and passes the reply text
 * to iOnSendListener. The listener cuts a flat JSON object out of the reply, maps employee_state
 * to a RESULT_TYPE, starts ActivityResult and finishes. isBusy blocks repeated sends and is saved
 * across recreation together with the identifier.
 */
package com.bellavio.employeegoods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellavio.employeegoods.connection.FIFOUploadExecutor;
import com.bellavio.employeegoods.listeners.OnSendListener;
import com.bellavio.employeegoods.utils.ConnectionUtils;

import java.util.HashMap;
import java.util.Map;

public class ActivityConfirm extends ActivityBaseNfcAppCompat {

    private String mNfcId = null;
    /**
     * True from the start of a send until a parsed reply is handled, and stored in the saved state
     * under KEY_SEND_BUSY.
     */
    private boolean isBusy = false;
    /**
     * The button that started the send, kept so it can be enabled again once a reply is handled.
     */
    private View mSendButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) finish();

        Bundle extras = getIntent().getExtras();
        if (extras == null) finish();

        mNfcId = extras.getString(NFC_ID_KEY, null);
        if (mNfcId == null) finish();

        setContentView(R.layout.activity_confirm);

        // The send starts as soon as the screen is created, without a tap.
        onSendClick(findViewById(R.id.send_button));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // These fields are filled only when onCreate did not already get an identifier from the
        // launch extras.
        if (mNfcId == null) {
            mNfcId = savedInstanceState.getString(NFC_ID_KEY, null);
            isBusy = savedInstanceState.getBoolean(ActivityConfirm.KEY_SEND_BUSY, false);

            if(mSendButton != null) {
                mSendButton.setEnabled(!isBusy);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(NFC_ID_KEY, mNfcId);
        savedInstanceState.putBoolean(ActivityConfirm.KEY_SEND_BUSY, isBusy);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onCancelClick(View iView) {
        finish();
    }

    public void onSendClick(View iView) {
        if(isBusy)
            return;

        iView.setEnabled(false);
        mSendButton = iView;
        isBusy = true;

        // The reply comes back through iOnSendListener rather than as a return value.
        FIFOUploadExecutor.getInstance().addNewUploadTask(ConnectionUtils.getServerURL(mNfcId), null, iOnSendListener);
    }

    private static final String KEY_SEND_BUSY = "KEY_SEND_BUSY";

    OnSendListener iOnSendListener = new OnSendListener() {
        public void onSendResult(String result) {
            try {
                // Keeps the text from the first '{' through the first '}', so only a flat object
                // survives; xx{"a":"1"}yy gives {"a":"1"}. With no '{', begin is -1 and substring
                // throws.
                int begin = result.indexOf("{");
                int end = result.indexOf("}") + 1;

                result = result.substring(begin, end);
            }
            catch (Exception e) {
                Toast.makeText(ActivityConfirm.this, R.string.wrong_employee_state_connection, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            try {
                Gson gson = new Gson();
                Map<String, String> responseObject;
                // Every value is read as a String, and a key that is missing makes get return
                // null.
                responseObject = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());

                Intent showResultIntent = new Intent(ActivityConfirm.this, ActivityResult.class);
                Bundle bundle = new Bundle();

                // A missing name or surname is joined in as the text "null".
                bundle.putString("USER", responseObject.get("name") + " " + responseObject.get("surname"));
                bundle.putString("TIME", responseObject.get("taken_dt"));

                // Matching ignores case, so "OK" and "ok" both give OK; a missing employee_state
                // throws and is handled by the catch below.
                switch (responseObject.get("employee_state").toLowerCase()) {
                    case "non":
                        bundle.putString("RESULT_TYPE", "NON");
                        break;
                    case "nok":
                        bundle.putString("RESULT_TYPE", "NOK");
                        break;
                    case "ok":
                        bundle.putString("RESULT_TYPE", "OK");
                        break;
                    default:
                        // Unlike the other failures, this returns without finish(), and isBusy
                        // stays set.
                        Toast.makeText(ActivityConfirm.this, R.string.wrong_employee_state, Toast.LENGTH_LONG).show();
                        return;
                }

                showResultIntent.putExtras(bundle);
                startActivity(showResultIntent);

                isBusy = false;

                if(mSendButton != null) {
                    mSendButton.setEnabled(true);
                }

                finish();
            }
            catch (Exception e) {
                Toast.makeText(ActivityConfirm.this, R.string.unable_parse_response, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };
}
