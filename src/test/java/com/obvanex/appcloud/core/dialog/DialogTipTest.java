package com.obvanex.appcloud.core.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.TestSupport;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appmill_s301.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTipTest {
    private AppcloudActivity a;
    private DialogHelper helper;

    @Before
    public void window() {
        a = Robolectric.buildActivity(AppcloudActivity.class).setup().get();
        helper = DialogHelper.getInstance(a);
    }

    /**
     * Reads the most recently shown alert dialog and checks its title and message before handing
     * it back for button checks.
     */
    private AlertDialog latest(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    private String page() {
        // Dialog callbacks run as javascript: URLs in the web view, so the last loaded URL shows
        // which callback fired.
        return shadowOf(a.webLayout.webView).getLastLoadedUrl();
    }

    private void click(AlertDialog d, int which, String expectedScript) {
        d.getButton(which).performClick();
        // The click's effect is posted, so the looper is drained before comparing the loaded
        // script.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(expectedScript, page());
    }

    @Test
    public void eachDialogShowsItsTextsAndButtonsRunTheirCallbacks() {
        helper.showDialog("t1", "m1", "ok1");
        AlertDialog d = latest("t1", "m1");
        // With no label given, the positive button uses the R.string.sure text.
        assertEquals(a.getString(R.string.sure), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE, "javascript:ok1()");

        helper.showConfirmDialog("t2", "m2", "ok2", "no2");
        click(latest("t2", "m2"), AlertDialog.BUTTON_NEGATIVE, "javascript:no2()");

        // A null cancel label falls back to R.string.cancel, while the explicit "Yes" is kept.
        helper.showDialogWithButtons("t3", "m3", "Yes", null, "ok3", "no3");
        d = latest("t3", "m3");
        assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(a.getString(R.string.cancel), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE, "javascript:ok3()");

        helper.showDialogWithOk("t4", "m4", null, "ok4");
        click(latest("t4", "m4"), AlertDialog.BUTTON_POSITIVE, "javascript:ok4()");

        DialogHelper.showMessage("t5", "m5");
        // showMessage has a title and message but no visible positive button.
        assertFalse(latest("t5", "m5").getButton(AlertDialog.BUTTON_POSITIVE).isShown());

        // showDialogAndRunScript loads its script as soon as the dialog is shown, with no click.
        DialogHelper.showDialogAndRunScript("t6", "m6", "now6");
        latest("t6", "m6");
        assertEquals("javascript:now6()", page());
    }

    @Test
    public void showdialogCommandShowsTheJsonFields() {
        // JSON keys map to title, message, okText, cancelText and cancelCallback. The negative
        // button must run the "stop" callback.
        a.launcher.dispatch("ui://showdialog?{\"title\":\"T\",\"message\":\"M\",\"okText\":\"Go\",\"cancelText\":\"Stop\",\"cancelCallback\":\"stop\"}", null);
        AlertDialog d = latest("T", "M");
        assertEquals("Go", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d, AlertDialog.BUTTON_NEGATIVE, "javascript:stop()");
    }

    private Toast shownToast(String text) throws InterruptedException {
        // The tip is posted rather than shown directly, so 250 ms pass before TestSupport.tip
        // looks it up by its text.
        TestSupport.idleFor(250);
        return TestSupport.tip(text);
    }

    @Test
    public void tipCommandShowsMessageColoursPlaceAndDuration() throws Exception {
        // The text colour in "0x" form and the background in "#" form must both parse. The
        // horizontal key keeps the spelling the command reads, and duration is in milliseconds.
        a.launcher.dispatch("ui://tip?{\"message\":\"hi\",\"textColor\":\"0xffff0000\",\"bgColor\":\"#ff00ff00\","
                + "\"gravity_horizental\":\"right\",\"gravity_vertical\":\"top\",\"duration\":300}", null);
        Toast t = shownToast("hi");
        TextView v = (TextView) t.getView();
        assertEquals(0xffff0000, v.getCurrentTextColor());
        assertEquals(0xff00ff00, ((PaintDrawable) v.getBackground()).getPaint().getColor());
        assertEquals(Gravity.TOP | Gravity.RIGHT, t.getGravity());
        // 400 ms is past the 300 ms duration, so the toast must already be cancelled.
        TestSupport.idleFor(400);
        assertTrue(shadowOf(t).isCancelled());
    }

    @Test
    public void plainTipsUseDefaultsAndTheGivenImage() throws Exception {
        new TipToast(a).showTip("plain", 150);
        Toast t = shownToast("plain");
        // Without options, a tip has black text and sits at the bottom centre.
        assertEquals(0xff000000, ((TextView) t.getView()).getCurrentTextColor());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, t.getGravity());
        new TipToast(a).showTipWithImage("img", R.drawable.net_not_cool, 500);
        TextView v = (TextView) shownToast("img").getView();
        // The image from showTipWithImage goes in the left compound-drawable slot, index 0.
        assertNotNull(v.getCompoundDrawables()[0]);
    }
}
