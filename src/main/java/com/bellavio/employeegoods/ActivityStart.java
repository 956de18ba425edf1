/*
 * Entry screen that waits for a card. It asks for the INTERNET and NFC permissions and calls
 * readNFC on every resume, so the base class accepts scanned tags. When a tag is read, it opens
 * ActivityConfirm with the tag text. A denied permission shows a dialog that closes this screen.
 */
package com.bellavio.employeegoods;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bellavio.employeegoods.managers.PermissionManager;

public class ActivityStart extends ActivityBaseNfcAppCompat {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PermissionManager.getInstance().requestPermission(this, Manifest.permission.INTERNET);
        PermissionManager.getInstance().requestPermission(this, Manifest.permission.NFC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the read flag after super.onResume has already tried to enable dispatch, so
        // onNfcAttached accepts tags from then on.
        readNFC();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only results with request code 555 are handled, and other codes are ignored.
            case 555:
                // An empty result array, as when the request is cancelled, counts as denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_denied);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    ActivityStart.this.finish();
                                }
                            }).create().show();
                }
                break;
        }
    }

    @Override
    protected boolean onNfcAttached(String iNFC, String iExtra) {
        // The base returns false when no read or write was requested, and the tag is then ignored.
        if(!super.onNfcAttached(iNFC, iExtra))
            return false;

        System.out.println("AAA NFC_ID: " + iNFC);

        Intent confirmIntent = new Intent(ActivityStart.this, ActivityConfirm.class);
        Bundle bundle = new Bundle();
        // The tag text is passed on even when it is empty, as happens when the card could not be
        // read.
        bundle.putString(ActivityBaseNfcAppCompat.NFC_ID_KEY, iNFC);
        confirmIntent.putExtras(bundle);

        startActivity(confirmIntent);
        return true;
    }
}
