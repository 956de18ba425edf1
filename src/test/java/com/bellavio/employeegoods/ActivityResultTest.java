/*
 * Starts ActivityResult with a RESULT_TYPE and fixed USER and TIME extras, then checks the texts
 * each type writes into its EditText fields. It also checks that OK's button finishes the screen
 * and that an unrecognised type finishes it at once.
 */
package com.bellavio.employeegoods;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {
    private static ActivityResult show(String iType) {
        Intent intent = new Intent().putExtra("RESULT_TYPE", iType).putExtra("USER", "Ana Horvat").putExtra("TIME", "2026-12-17 10:00:00");
        return Robolectric.buildActivity(ActivityResult.class, intent).setup().get();
    }

    private static String text(Activity iActivity, int iId) {
        return ((EditText) iActivity.findViewById(iId)).getText().toString();
    }

    @Test
    public void eachResultShowsItsTextsAndOkCloses() {
        ActivityResult ok = show("OK");
        // USER goes whole into each sentence, and TIME follows a label that depends on the type:
        // Time for OK, Picked up at for NOK.
        assertEquals("Employee Ana Horvat may take the goods.", text(ok, R.id.ok_text));
        assertEquals("Time: 2026-12-17 10:00:00", text(ok, R.id.ok_time));
        ActivityResult nok = show("NOK");
        assertEquals("Employee Ana Horvat has already taken the goods.", text(nok, R.id.nok_text));
        assertEquals("Picked up at: 2026-12-17 10:00:00", text(nok, R.id.nok_time));
        assertEquals("Employee Ana Horvat is not on the list.", text(show("NON"), R.id.non_text));
        ok.findViewById(R.id.ok_button).performClick();
        assertTrue(ok.isFinishing());
    }

    @Test
    public void unknownResultCloses() {
        // Any type other than OK, NOK or NON makes the screen close itself during setup.
        assertTrue(show("MAYBE").isFinishing());
    }
}
