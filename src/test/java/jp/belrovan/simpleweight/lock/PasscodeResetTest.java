/*
 * Tests the passcode reset that starts on the unlock screen. A local ResetServer takes the reset
 * request and records the link it would mail. Opening a link with the app lets the input screen
 * check its key and clear or keep the passcode. The request runs in the background, so the tests
 * wait for the dialog its answer shows. The server's URL reaches the app through a system property
 * that is set before and cleared after each test.
 */
package jp.belrovan.simpleweight.lock;

import static jp.belrovan.simpleweight.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.measure.PasscodeUtils;
import app.settings.AppSettings;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.config.ConfigActivity;
import jp.belrovan.simpleweight.input.InputActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import resetserver.ResetServer;

@RunWith(RobolectricTestRunner.class)
public class PasscodeResetTest {

    private static final String EMAIL = "user@example.com";

    private Context context;
    private AppSettings settings;
    /**
     * A new server is started for each test, and the after-step stops it.
     */
    private ResetServer server;

    @Before
    public void lockedWithResetServer() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        settings.setConfigReady(true);
        settings.setPassCode(1234);
        server = new ResetServer(0, null);
        System.setProperty("passcode.reset.url", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property stops a later test from sending its request to a server that has
        // been stopped.
        System.clearProperty("passcode.reset.url");
    }

    private void addGoogleAccount() {
        // Adds a "com.google" account with the test address to the shadow account manager,
        // standing for the account already on the device or the one picked in the chooser.
        shadowOf(AccountManager.get(context)).addAccount(new Account(EMAIL, "com.google"));
    }

    /** The launcher asks for the passcode; 3333 then 8787 reveal the reset action, which is tapped. */
    private UnlockActivity tapResetOnUnlock() {
        InputActivity input = Robolectric.buildActivity(InputActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class,
                shadowOf(input).getNextStartedActivity()).setup().get();
        tap(unlock, "3", "3", "3", "3", "8", "7", "8", "7");
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.buttonPasscodeAction).getVisibility());
        tap(unlock, context.getString(R.string.btn_passcode_reset_enter_code));
        return unlock;
    }

    /** Waits for the request's background call and the dialog its answer shows. */
    private static AlertDialog nextDialogAfter(AlertDialog shown) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private InputActivity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link is first resolved through the package manager, so the test proves the manifest
        // routes it to the input screen before launching that screen explicitly.
        ResolveInfo handler = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(InputActivity.class.getName(), handler.activityInfo.name);
        return Robolectric.buildActivity(InputActivity.class, view.setClassName(context, handler.activityInfo.name)).setup().get();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void mailedLinkClearsThePasscode() throws Exception {
        addGoogleAccount();
        UnlockActivity unlock = tapResetOnUnlock();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With an account present, confirming the dialog sends the request at once; the action
        // button's text then shows that the mail was sent.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.title_reset_sent), title(nextDialogAfter(confirm)));
        assertEquals(context.getString(R.string.btn_passcode_reset_drive_sent),
                ((Button) unlock.findViewById(R.id.buttonPasscodeAction)).getText().toString());

        // The link the server recorded carries a valid key. Opening it verifies the key and sets
        // the passcode to 0, so no unlock screen is started.
        InputActivity input = openLink(server.lastLink());
        AlertDialog verified = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.title_reset_key_verified), title(verified));
        assertEquals(0, settings.getPassCode());
        assertNull(shadowOf(input).getNextStartedActivity());   // not asked for the passcode
        verified.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(input);
        // Once the verified dialog is dismissed, the next tap on the input screen starts the
        // settings screen.
        assertEquals(ConfigActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAccountTheChooserLeadsToTheRequestWhoseFailureShowsTheErrorDialog() throws Exception {
        // Changing the path makes the server answer 404, so the request fails.
        System.setProperty("passcode.reset.url", server.getUrl().replace("reset_passcode", "moved"));   // answers 404
        UnlockActivity unlock = tapResetOnUnlock();
        // Without an account, request code 101 asks for the accounts permission; granting it
        // starts the account chooser.
        assertEquals(101, shadowOf(unlock).getLastRequestedPermission().requestCode);
        unlock.onRequestPermissionsResult(101, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(unlock).getNextStartedActivity();
        addGoogleAccount();   // the account picked in the chooser
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(unlock).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        assertEquals(context.getString(R.string.title_reset_request_failed), title(nextDialogAfter(before)));
        assertEquals(context.getString(R.string.btn_passcode_reset_drive_sent2),
                ((Button) unlock.findViewById(R.id.buttonPasscodeAction)).getText().toString());
        // The failed request leaves the server with no recorded link, and the button switches to
        // its second sent text.
        assertNull(server.lastLink());
    }

    @Test
    public void expiredLinkShowsItsErrorAndKeepsThePasscode() {
        addGoogleAccount();
        // The request time is set two hours back, 7,200,000 ms, which makes the key out of date
        // when the link is opened.
        long requested = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        settings.setPasscodeResetRequestTime(requested);
        InputActivity input = openLink(ResetServer.LINK_BASE + "?key="
                + PasscodeUtils.makePasscode(Long.toString(requested / 1000), EMAIL));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.title_reset_key_not_verified), title(dialog));
        assertTrue(shadowOf(dialog).getMessage().toString().contains(context.getString(R.string.error_request_expired)));
        assertEquals(1234, settings.getPassCode());
        // An expired key keeps the code 1234 but clears the stored request time to 0, and the
        // launch still asks for the passcode.
        assertEquals(0, settings.getPasscodeResetRequestTime());
        assertEquals(UnlockActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
    }
}
