/*
 * Drives a screen that backs up measurement data to Google Drive and restores it from there
 * through GoogleDocsClient, which reports back through the SyncListener callbacks implemented
 * here. Each start, except a return from help, redraws the screen and calls startExport; once an
 * account is chosen, that shows progress and calls syncFromDrive, and the result arrives in
 * onQueryResult, which sets signedIn and redraws through refreshUi. The import and upload buttons
 * call the client directly, and their outcome callbacks close the progress view with a code and a
 * follow-up action. The flags signedIn, exporting, lastExportDate, retried, returningFromHelp and
 * adClicked decide what refreshUi enables and whether onStop finishes the activity.
 */
package jp.belrovan.simpleweight.export;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import app.measure.AppLog;
import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.Region;
import app.measure.SpeechBubble;
import app.notes.NoteStore;
import progress.ProgressView;
import app.settings.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

/**
 * Registered as the client's SyncListener in onCreate through new GoogleDocsClient(this, this), as
 * MessageView's listener in bindViews, and as the receiver of permission results.
 */
public class ExportActivity extends Activity implements MessageView.MessageViewListener, GoogleDocsClient.SyncListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "ExportActivity";
    /**
     * onActivityResult checks the help, account picker and Play services codes and passes results
     * on to driveClient; the permission code is checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_EXPORT_HELP = 400;
    private static final int REQUEST_CODE_ACCOUNT_PICKER = 100;
    private static final int REQUEST_CODE_AUTHORIZATION = 102;
    private static final int REQUEST_CODE_PLAY_SERVICE = 103;
    private static final int REQUEST_CODE_PERMISSION = 101;

    private MessageView messageView;
    private ImageView statusIcon;
    private TextView statusText;
    private Button importButton;
    private Button exportButton;
    private ProgressView progressView;
    private ImageView autoExportIcon;
    private TextView subtitleText;
    private Button autoExportButton;
    private Button signOutButton;
    private ViewGroup exportContainer;
    private ViewGroup importContainer;
    private FrameLayout adContainer;

    private MeasurementStore dataStore;
    private NoteStore noteStore;

    // Google APIへの接続用クライアント
    private GoogleDocsClient driveClient;
    private AppSettings exportSettings;
    /**
     * Set in onCloseClicked before help opens, so the onStop that follows does not finish this
     * screen and onStart on return skips the reset and the new sync; onStart clears it again.
     */
    private boolean returningFromHelp;
    /**
     * Set by the ad listener, so leaving for a clicked ad does not finish the activity in onStop;
     * cleared after every onStop.
     */
    private boolean adClicked;
    /**
     * Limits authorization recovery to one try in onQueryResult: the first
     * UserRecoverableAuthIOException launches the recovery screen and sets this, and a second one
     * in a row closes the activity; success or that second failure resets it.
     */
    private boolean retried;

    // status
    private boolean signedIn;
    /**
     * True from startExport until onQueryResult; while it is true, refreshUi shows the
     * export-in-progress status whatever the sign-in state.
     */
    private boolean exporting;
    /**
     * Null until onRemoteModified reports a remote time; while null, import stays disabled.
     */
    private Date lastExportDate;

    // AdMob ads
    private AdView adView;

    /**
     * The size must be set on the view before loadAd, and buildAdSize derives it from the current
     * display width.
     */
    private void loadAds() {
        // 広告リクエスト生成
        final AdRequest request = new AdRequest.Builder().build();
        // ad sizeの作成
        final AdSize mAdSize = buildAdSize();
        // 広告サイズセット
        adView.setAdSize(mAdSize);
        // ----- 広告ロード -----
        // 生成済みのリクエストを読み込み実行
        adView.loadAd(request);
    }

    /**
     * The container and its button are both toggled, and a disabled one is drawn at half alpha, so
     * the whole row looks and acts inactive.
     */
    private void setButtonsEnabled(boolean importEnable, boolean exportEnable) {
        importContainer.setEnabled(importEnable);
        importContainer.setAlpha(importEnable ? 1.0f : 0.5f);
        importButton.setEnabled(importEnable);
        exportContainer.setEnabled(exportEnable);
        exportContainer.setAlpha(exportEnable ? 1.0f : 0.5f);
        exportButton.setEnabled(exportEnable);
    }

    /**
     * refreshUi passes driveClient.isAuthorized() here and onCreate passes false; the value picks
     * the subtitle string and dims the auto-export button.
     */
    private void updateAutoExportState(boolean enabled) {
        autoExportIcon.setSelected(enabled);
        String configMessage = getString(enabled ? R.string.export_MainService_ConfigOn : R.string.export_MainService_ConfigOff);
        subtitleText.setText(configMessage);
        autoExportButton.setEnabled(enabled);
        autoExportButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private void setStatus(String msg, boolean ok) {
        statusText.setText(msg);
        statusIcon.setSelected(ok);
    }

    /**
     * The list always starts with the first description. The sign-in prompt is added when the
     * client is not authorized, or the third text when it is authorized and at least one weight is
     * stored; authorized with no weights shows only the first bubble.
     */
    private void updateMessageList() {
        List<SpeechBubble> msgs = new ArrayList<>();
        SpeechBubble msg = new SpeechBubble();
        // 説明
        msg.text = getString(R.string.export_MainService_DescriptionText1);
        msg.fromApp = true;
        msgs.add(msg);
        if (!driveClient.isAuthorized()) {
            msg = new SpeechBubble();
            msg.text = getString(R.string.export_MainService_DescriptionText2);
            msg.fromApp = true;
            msgs.add(msg);
        } else if (dataStore.weightCount() > 0) {
            msg = new SpeechBubble();
            msg.text = getString(R.string.export_MainService_DescriptionText3);
            msg.fromApp = true;
            msgs.add(msg);
        }
        messageView.setMessageList(msgs);
    }

    /**
     * Setting messageView.listener routes onCloseClicked and the other MessageView callbacks to
     * this activity; the ProgressView is built in code and added as the last child of root.
     */
    private void bindViews() {
        ViewGroup root = findViewById(R.id.root);
        messageView = findViewById(R.id.message_view);
        messageView.listener = this;
        statusIcon = findViewById(R.id.status_icon);
        statusText = findViewById(R.id.status_text);
        importButton = findViewById(R.id.import_button);
        exportButton = findViewById(R.id.export_button);
        autoExportIcon = findViewById(R.id.auto_export_icon);
        subtitleText = findViewById(R.id.subtitle_text);
        autoExportButton = findViewById(R.id.auto_export_button);
        signOutButton = findViewById(R.id.sign_out_button);
        exportContainer = findViewById(R.id.export_container);
        importContainer = findViewById(R.id.import_container);
        progressView = new ProgressView(this);
        root.addView(progressView);
    }

    private void showImportConfirmation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Message and Title
        alertDialog.setMessage(R.string.export_MainService_ImportLabel).setTitle(R.string.export_MainService_ImportAlertTitle);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.alert_yes, (dialog, which) -> startImport());
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.alert_no, null);
        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * The status icon is cleared and progress shown before the client call; the outcome arrives in
     * onImportSuccess or onImportFailed.
     */
    private void startImport() {
        setStatus(getString(R.string.export_MainService_GettingData), false);
        progressView.showProgress(getString(R.string.export_MainService_GettingData));
        driveClient.importFromDrive();
    }

    /**
     * The selected state mirrors the auto-export setting, while the enabled state follows signedIn
     * alone.
     */
    private void updateSignOutButton() {
        signOutButton.setSelected(exportSettings.isAutoExportOn());
        if (signedIn) {
            signOutButton.setEnabled(true);
            signOutButton.setAlpha(1.0f);
        } else {
            signOutButton.setEnabled(false);
            signOutButton.setAlpha(0.5f);
        }
    }

    /**
     * Import needs a signed-in account and a known remote modification time (a backup on Drive);
     * export needs a signed-in account and at least one stored item. The status text favours
     * exporting, then signed in, then the sign-in prompt.
     */
    private void refreshUi() {
        // インポートするデータがあるか必ずサインイン済みか
        boolean importEnable = signedIn && lastExportDate != null;
        // ステータスの設定
        boolean exportEnable = signedIn && dataStore.weightCount() > 0;
        // For example, signed in with lastExportDate set and not exporting gives the ExportItem
        // text formatted with that date; signed in with lastExportDate null gives
        // ConnectedMessage.
        String statusContent;
        if (exporting) {
            statusContent = getString(R.string.export_MainService_ExportData);
        } else if (signedIn) {
            if (importEnable) {
                statusContent = String.format(getString(R.string.export_MainService_ExportItem), DateUtils.formatDateTime(lastExportDate, getResources()));
            } else {
                statusContent = getString(R.string.export_MainService_ConnectedMessage);
            }
        } else {
            statusContent = getString(R.string.export_MainService_NeedsSignIn);
        }
        // The status icon is selected exactly when signed in, whichever text was chosen above.
        setStatus(statusContent, signedIn);
        updateAutoExportState(driveClient.isAuthorized());
        setButtonsEnabled(importEnable, exportEnable);
        updateSignOutButton();
    }

    /**
     * The animation pair is applied right after finish so that it is used for this closing
     * transition.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.activity_close_animation);
    }

    /**
     * When ensureAccountSelected returns false, nothing starts here and exporting stays unchanged;
     * onRequestPermissionsResult calls this again once GET_ACCOUNTS is granted.
     */
    private void startExport() {
        if (driveClient.ensureAccountSelected()) {
            exporting = true;
            progressView.showProgress(getString(R.string.export_MainService_ExportData));
            driveClient.syncFromDrive();
        }
    }

    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Determine the screen width (less decorations) to use for the ad width.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Pixels divided by density gives the width in dp, truncated; for example, 1080 px at
        // density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onTimeSelected(long date) {
    }

    /**
     * Only the stored setting and the sign-out button's selected state change here; the
     * auto-export row is redrawn on the next refreshUi.
     */
    public void autoExportButtonPressed(View view) {
        // サービスの設定
        exportSettings.setAutoExportOn(!exportSettings.isAutoExportOn());
        updateSignOutButton();
    }

    @Override
    public void onMessageShown(SpeechBubble msg) {
        // do nothing
    }

    @Override
    public void onPlayServicesMissing() {
        // Either choice closes this activity; OK first tries the market: scheme and falls back to
        // the web store page when no activity handles it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.export_PlayServicesMissing_Prompt).setTitle(R.string.export_PlayServicesMissing_Title);
        dialogBuilder.setPositiveButton(R.string.alert_ok, (dialog, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
            }
            closeActivity();
        });
        dialogBuilder.setNegativeButton(R.string.alert_no, (dialog, which) -> closeActivity());
        dialogBuilder.create().show();
    }

    /**
     * Unlike startExport, this skips ensureAccountSelected; refreshUi enables the button only when
     * signed in with at least one stored weight.
     */
    public void exportButtonPressed(View v) {
        progressView.showProgress(getString(R.string.export_MainService_ExportingData));
        setStatus(getString(R.string.export_MainService_Uploading), false);
        driveClient.uploadExport(getResources());
    }

    @Override
    public void onQueryResult(Exception result) {
        // Stays null except after a second authorization failure, when it closes the activity once
        // progress closes.
        Runnable errorCallback = null;
        // 0: 成功, 1: 認証画面を起動中, -1: 接続エラー, -2: 再試行後も認証できない
        int errorCode;
        if (result == null) {
            // 正常に接続した場合
            AppLog.debug(TAG, "Connected to Google Drive Successfully");
            signedIn = true;
            updateMessageList();
            retried = false;
            errorCode = 0;
        } else if (result instanceof UserRecoverableAuthIOException) {
            // 認証エラーの場合は再実行を行う
            AppLog.debug(TAG, "Not authorized to access to Google Drive. Retrying...");
            if (!retried) {
                // The recovery screen's result returns through onActivityResult with
                // REQUEST_CODE_AUTHORIZATION and is passed on to driveClient.
                Intent recoveryIntent = ((UserRecoverableAuthIOException) result).getIntent();
                startActivityForResult(recoveryIntent, REQUEST_CODE_AUTHORIZATION);
                updateMessageList();
                errorCode = 1;
                retried = true;
            } else {
                // A second recoverable failure in a row: progress closes with -2, then the
                // activity closes.
                errorCode = -2;
                retried = false;
                errorCallback = this::closeActivity;
            }
        } else {
            messageView.showError(getString(R.string.export_ValidateError1));
            errorCode = -1;
            if (result instanceof IOException) {
                String message = result.getMessage();
                // The message is checked for null first, so an IOException without a message is
                // logged as a connection failure instead of throwing.
                if (message != null && message.contains("Network")) {
                    AppLog.debug(TAG, "Network Error: " + result.getMessage());
                } else {
                    AppLog.debug(TAG, "Could not connect to Google Drive: " + result.getMessage());
                }
            } else {
                AppLog.debug(TAG, "Unexpected exception occurred when connecting to Google Drive." + result.getMessage());
            }
        }
        // 認証画面を起動中は進捗表示を閉じない
        if (errorCode != 1) {
            progressView.close(errorCode, null, errorCallback);
        }
        // Cleared in every branch, even while authorization is pending, so the refreshUi that
        // follows never shows the export status.
        exporting = false;
        refreshUi();
    }

    @Override
    public void onExportError(Exception result) {
        // The error message and the redraw run as the close callback, after the progress view
        // closes with -1.
        progressView.close(-1, null, () -> {
            messageView.showError(getString(R.string.export_ExportError));
            refreshUi();
        });
    }

    /**
     * Both stores are reloaded from storage before closing so the imported data replaces what is
     * held in memory. noteStore is checked for null before use.
     */
    @Override
    public void onImportSuccess() {
        progressView.close(0, null, () -> {
            dataStore.reset(getApplicationContext());
            if (noteStore != null) {
                noteStore.reload(getApplicationContext());
            }
            closeActivity();
        });
    }

    public void importButtonPressed(View v) {
        // Uses hasWeights to decide on the overwrite prompt, whereas refreshUi uses weightCount()
        // > 0 to enable export.
        if (dataStore.hasWeights()) {
            // データがある場合は、上書き確認
            showImportConfirmation();
        } else {
            startImport();
        }
    }

    @Override
    public void onUploadStarted() {
        progressView.setMessage(getString(R.string.export_MainService_UploadStarted));
    }

    /**
     * The time is taken as epoch milliseconds, as Date(long) expects; it enables import and fills
     * the status text in refreshUi.
     */
    @Override
    public void onRemoteModified(long time) {
        lastExportDate = new Date(time);
    }

    @Override
    public void onAccountPickerNeeded(Intent intent) {
        // In onActivityResult, a cancelled picker closes the activity, and OK shows progress and
        // passes the result to the client.
        startActivityForResult(intent, REQUEST_CODE_ACCOUNT_PICKER);

    }

    @Override
    public void onImportFailed() {
        progressView.close(-1, null, () -> {
            messageView.showError(getString(R.string.export_ImportError));
            refreshUi();
        });
    }

    public void okButtonPressed(View v) {
        closeActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityResultの処理は、googleClient内でも行う
        if (requestCode == REQUEST_CODE_EXPORT_HELP && resultCode == 4444) {
            finish();
        } else if (requestCode == REQUEST_CODE_ACCOUNT_PICKER) {
            // A cancelled account picker or Play services screen closes this screen and returns
            // before the client sees the result.
            if (resultCode != RESULT_OK) {
                closeActivity();
                return;
            }
            progressView.showProgress(getString(R.string.export_MainService_ExportData));
        } else if (requestCode == REQUEST_CODE_PLAY_SERVICE) {
            if (resultCode != RESULT_OK) {
                closeActivity();
                return;
            }
        }
        driveClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_export);
        //  bind views
        bindViews();
        //--------------
        exportSettings = AppSettings.getInstance(this);
        dataStore = MeasurementStore.getInstance(this);
        noteStore = NoteStore.getInstance(this);
        //--------------
        driveClient = new GoogleDocsClient(this, this);
        // ステータスの初期化
        setStatus(getString(R.string.export_MainService_FirstConfigHelpMessage), false);
        updateAutoExportState(false);
        setButtonsEnabled(false, false);
        returningFromHelp = false;
        // Initialize AdMob ads
        adContainer = findViewById(R.id.ad_container);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Only clicks are tracked; the flag keeps onStop from finishing the activity while the
        // ad's destination is shown.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adClicked = true;
            }
        });
        adContainer.addView(adView);
        loadAds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // With an empty array, the loop below finds nothing, so the denied branch runs as well.
        if (permissions.length == 0) {
            closeActivity();
        }
        // Starts as denied, so if GET_ACCOUNTS is absent from the list or has no matching grant
        // result, the activity closes.
        int result = PackageManager.PERMISSION_DENIED;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                if (i < grantResults.length) {
                    result = grantResults[i];
                }
                // Only the first GET_ACCOUNTS entry is used.
                break;
            }
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            startExport();
        } else {
            // Permissionが付与されなかったため終了
            closeActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start except a return from help hides progress, redraws from current state and
        // starts a new sync.
        if (!returningFromHelp) {
            // ステータスの初期化
            refreshUi();
            updateMessageList();
            updateSignOutButton();
            progressView.setVisibility(View.INVISIBLE);
            startExport();
        }
        returningFromHelp = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for anything but help or a clicked ad finishes the activity, so it is rebuilt
        // from scratch on the next visit.
        if (!returningFromHelp && !adClicked) {
            finish();
        }
        adClicked = false;
    }

    public void createAccountButtonPressed(View view) {
    }

    @Override
    public void onUploadSuccess() {
        // Progress closes with a completion message, and refreshUi then runs as its callback.
        progressView.close(0, getString(R.string.export_MainService_ExportDataComplete), this::refreshUi);
    }

    @Override
    public void onPermissionNeeded() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onDownloadStarted() {
        // Shows a status stamped with the current time, then closes progress with code 0 and
        // closes the activity.
        statusIcon.setSelected(true);
        String message = String.format(getString(R.string.export_MainService_ExportItem), DateUtils.formatDateTime(new Date(), getResources()));
        statusText.setText(message);
        progressView.close(0, null, this::closeActivity);
    }

    /**
     * Auto-export is switched off along with clearing the account, and the screen closes at once.
     */
    public void signOutButtonPressed(View view) {
        driveClient.clearAccount();
        signedIn = false;
        exportSettings.setAutoExportOn(false);
        updateSignOutButton();
        closeActivity();
    }

    @Override
    public void onPreviewDataChanged(Region region) {
    }

    /**
     * MessageView's close action opens help and expects a result under REQUEST_CODE_EXPORT_HELP.
     */
    @Override
    public void onCloseClicked() {
        // ヘルプを開く
        returningFromHelp = true;
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 7);
        startActivityForResult(intent, REQUEST_CODE_EXPORT_HELP);
        overridePendingTransition(R.anim.activity_open_animation, R.anim.no_anim);
    }

    @Override
    public void onPermissionRationale() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.export_PermissionAlert_Prompt).setTitle(R.string.export_PermissionAlert_Title);
        // OK asks for GET_ACCOUNTS again through onPermissionNeeded; No closes the screen.
        dialogBuilder.setPositiveButton("OK", (dialog, which) -> onPermissionNeeded());
        dialogBuilder.setNegativeButton(R.string.alert_no, (dialog, which) -> closeActivity());
        dialogBuilder.create().show();
    }
}
