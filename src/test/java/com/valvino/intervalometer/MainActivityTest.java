/*
 * Robolectric tests of menu navigation between the control and scan screens and of the help
 * dialog's page dots. The start and select helpers are also called by other test classes. start
 * launches the activity with the scan and connect permissions granted, and select taps a menu
 * item. Each helper drains the main looper so that committed fragment transactions and posted work
 * have run before the caller asserts.
 */
package com.valvino.intervalometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.intervalometer.control.ControlFragment;
import com.valvino.intervalometer.scan.ScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity start() {
        // The control screen's snackbar is static: one left shown by an earlier test would hold
        // back this test's snackbars.
        if (ControlFragment.mSnackbar != null) {
            ControlFragment.mSnackbar.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The permissions are granted before the activity is built, so its setup already runs with
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Commits are asynchronous, so this runs the control fragment's add transaction and other
        // posted work before tests look up views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void select(MainActivity activity, int itemId) {
        // Asserts that the activity reported the item as handled. It then drains the looper so the
        // resulting transaction has been applied.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addDeviceOpensScanScreenAndCloseReturns() {
        MainActivity activity = start();
        // The menu is read from the toolbar that serves as the action bar. The same Menu object
        // then reflects the visibility changes each screen makes.
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertEquals("Control your Camera", activity.getSupportActionBar().getTitle());
        assertTrue(menu.findItem(R.id.addDevice).isVisible());
        assertTrue(menu.findItem(R.id.infoDialog).isVisible());
        assertFalse(menu.findItem(R.id.close).isVisible());

        // Opening the scan screen is expected to change the title and swap which items are
        // visible: add and info are hidden, and close is shown.
        select(activity, R.id.addDevice);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanFragment);
        assertEquals("Add new Camera", activity.getSupportActionBar().getTitle());
        assertFalse(menu.findItem(R.id.addDevice).isVisible());
        assertFalse(menu.findItem(R.id.infoDialog).isVisible());
        assertTrue(menu.findItem(R.id.close).isVisible());

        select(activity, R.id.close);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ControlFragment);
        assertEquals("Control your Camera", activity.getSupportActionBar().getTitle());

        // The scan screen's own help button must open the same dialog, under the same tag, as the
        // info menu item.
        select(activity, R.id.addDevice);
        activity.findViewById(R.id.help_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment");
        assertTrue(help.getDialog().isShowing());
        help.dismiss();
        // Back is pressed only after the dialog has been dismissed, so it pops the scan screen off
        // the back stack.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ControlFragment);
    }

    @Test
    public void infoShowsHelpPagerWithOneDotLitPerPage() {
        MainActivity activity = start();
        select(activity, R.id.infoDialog);
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment");
        ViewPager2 pager = help.requireView().findViewById(R.id.help_view_pager);
        LinearLayout dots = help.requireView().findViewById(R.id.help_slider_dots);
        // There are eight help pages, with one indicator dot per page.
        assertEquals(8, pager.getAdapter().getItemCount());
        assertEquals(8, dots.getChildCount());

        // Jumps to page index 3 without animation. After idling, only dot 3 should use the active
        // drawable and the other seven the inactive one.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 8; i++) {
            int expected = i == 3 ? R.drawable.active_dot : R.drawable.non_active_dot;
            assertEquals(expected, shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }

        // The dialog's close button must remove the fragment from the manager, not just hide its
        // dialog.
        help.requireView().findViewById(R.id.btn_help_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment"));
    }
}
