/*
 * Runs CustomDialog under Robolectric, clicks its buttons by label through AppHost, and records
 * each listener call as dialog then button id. The second dialog checks that a null button text
 * leaves only the other button visible.
 */
package com.garsarel.Hibot_Canvas.widget;

import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void eachButtonCallsItsListenerWithTheDialogAndANullTextHidesIt() {
        final List<Object> calls = new ArrayList<>();
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            calls.add(dialog);
            calls.add(which);
        };
        CustomDialog dialog = new CustomDialog.Builder(RuntimeEnvironment.getApplication())
                .setTitle("Title").setMessage("Message")
                .setPositiveButton("Cancel", listener).setNegativeButton("OK", listener).create();
        dialog.show();
        AppHost.click(AppHost.byText(dialog.getWindow().getDecorView(), "Cancel"));
        AppHost.click(AppHost.byText(dialog.getWindow().getDecorView(), "OK"));
        // Two clicks, two entries each.
        assertEquals(4, calls.size());
        assertEquals(dialog, calls.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, calls.get(1));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, calls.get(3));

        CustomDialog single = new CustomDialog.Builder(RuntimeEnvironment.getApplication())
                .setMessage("Message").setPositiveButton("Go on", listener).setNegativeButton(null, listener).create();
        single.show();
        int shown = 0;
        for (Button b : buttons(single.getWindow().getDecorView(), new ArrayList<>())) {
            shown++;
            assertEquals("Go on", b.getText().toString());
        }
        assertEquals(1, shown);
    }

    /**
     * Collects visible Buttons depth-first; a view that is not VISIBLE cuts off its whole subtree,
     * so a button inside a hidden container is not counted.
     */
    static List<Button> buttons(android.view.View v, List<Button> out) {
        if (v.getVisibility() == android.view.View.VISIBLE) {
            if (v instanceof Button) {
                out.add((Button) v);
            } else if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    buttons(((android.view.ViewGroup) v).getChildAt(i), out);
                }
            }
        }
        return out;
    }
}
