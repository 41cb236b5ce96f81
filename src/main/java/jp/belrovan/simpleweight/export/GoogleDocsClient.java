/*
 * Connects the app to Google Drive with an OAuth credential for the signed-in account, finds the
 * remote export spreadsheet, uploads a freshly built CSV to it, and imports a downloaded CSV into
 * local data files. ensureAccountSelected must pick an account before syncFromDrive builds the
 * shared Drive client and queries for the export. uploadExport and importFromDrive reuse that
 * client, so a sync has to run first. The query stores selectedFile, which decides whether an
 * upload updates or creates a file and whether an import runs at all. Network work runs on new
 * threads, and results go back to SyncListener through a Handler bound to the caller's thread.
 */
package jp.belrovan.simpleweight.export;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.measure.AppLog;
import app.settings.AppSettings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.client.json.gson.GsonFactory;

import transport.HttpTransportProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class GoogleDocsClient {
    private Activity activity;
    private AppSettings accountStore;
    private SyncListener listener;
    /**
     * Built once in the constructor. Its selected account name comes from the picker result or
     * from the stored setting, and it authorizes every Drive request.
     */
    private GoogleAccountCredential credential;
    /**
     * Stays null until the first syncFromDrive. The upload and import paths use it without
     * building it.
     */
    private Drive drive;
    /**
     * Holds the remote export chosen by queryFiles, or the file returned by the first create
     * upload. While it is null, importFromDrive does nothing and uploadFile creates a new file.
     */
    private File selectedFile;
    /**
     * Mirrors the last ensureAccountSelected result, and stays false until that method has run.
     */
    private boolean authorized;

    private ExportFileConverter exporter;

    public GoogleDocsClient(Activity activity, SyncListener listener) {
        this.accountStore = AppSettings.getInstance(activity);
        // The drive.file scope only reaches files this app created or opened, so the name query
        // only finds exports made through the app.
        this.credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE_FILE));

        exporter = new ExportFileConverter(activity);
        this.activity = activity;
        this.listener = listener;
        authorized = false;
    }

    private java.io.File downloadFile(File file) throws IOException {
        AppLog.log("GoogleDocsClient", "Downloading " + file.getName() + " (" + file.getId() + ")");
        // The temp file goes in the default temp directory and is handed to the caller. Nothing
        // here deletes it.
        java.io.File tmp = java.io.File.createTempFile("SimpleWeight-Import", ".csv");
        OutputStream out = new FileOutputStream(tmp);
        try {
            // files.export converts a Google-native document, such as the spreadsheet uploadFile
            // creates, into CSV bytes. The finally block closes the stream even when the request
            // throws.
            drive.files().export(file.getId(), "text/csv").executeMediaAndDownloadTo(out);
        } finally {
            out.close();
        }

        AppLog.log("GoogleDocsClient", "Downloaded file: " + tmp);
        return tmp;
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        // Every status except SUCCESS counts as unavailable, including services that are present
        // but outdated or disabled.
        return status == ConnectionResult.SUCCESS;
    }

    private void queryFiles(Handler handler) throws IOException {
        // Matches the export name with or without the .csv extension and skips trashed items. It
        // requests only id, name and modifiedTime per file.
        FileList result = drive.files().list()
                .setQ(
                        "(name='SimpleWeight-Export.csv' or name='SimpleWeight-Export')" +
                                " and trashed=false")
                .setFields("files(id, name, modifiedTime)")
                .execute();
        List<File> files = result.getFiles();

        // An empty result leaves selectedFile as it was and posts no onRemoteModified. The caller
        // still reports onQueryResult(null).
        if (files == null || files.size() == 0) {
            AppLog.log("GoogleDocsClient", "Google Drive Query: No files found.");
            return;
        }

        AppLog.log("GoogleDocsClient", "Google Drive Query: " + files.size() + " file(s) found.");

        if (1 < files.size()) {
            AppLog.log("GoogleDocsClient", "Warning: There are more than 1 export files in Google Drive.");

            // Keeps the newest file by modification time, starting from any file already selected.
            // For example, times 1000 and 2500 leave the 2500 file selected.
            for (File file : files) {
                if (selectedFile == null || selectedFile.getModifiedTime().getValue() < file.getModifiedTime().getValue()) {
                    selectedFile = file;
                }
            }

            AppLog.log("GoogleDocsClient", "Selected file: " + selectedFile.getName() + " (" + selectedFile.getModifiedTime() + ", " + selectedFile.getSize() + ")");
        } else {
            selectedFile = files.get(0);
        }

        // Copied into a final long so the posted lambda can capture it. The value is milliseconds
        // since the epoch.
        final long modifiedTime = selectedFile.getModifiedTime().getValue();
        if (listener != null) handler.post(() -> listener.onRemoteModified(modifiedTime));
    }

    private void replaceLocalFiles(java.io.File dataFile, java.io.File bodyFatFile, java.io.File noteFile) {
        // A null data file means the import produced nothing, so all three local files stay
        // untouched.
        if (dataFile == null) return;

        // Moves each temp file over the app-private file of that name. If the weight file fails to
        // move, the other two are not moved. A body-fat failure is only logged, and the note file
        // is still moved.
        if (!dataFile.renameTo(activity.getFileStreamPath("weight_a.dat"))) {
            AppLog.log("GoogleDocsClient", "Failed to replace the weight file with imported file.");
            return;
        }

        if (!bodyFatFile.renameTo(activity.getFileStreamPath("body_fat_a.dat"))) {
            AppLog.log("GoogleDocsClient", "Failed to replace the body fat file with imported file.");
        }

        if (!noteFile.renameTo(activity.getFileStreamPath("note2_a.dat")))
            AppLog.log("GoogleDocsClient", "Failed to replace the note file with imported file.");
    }

    private void uploadFile(java.io.File inputFileData) throws IOException {
        FileContent mediaContent = new FileContent("text/csv", inputFileData);
        // Update sends an empty metadata object, so only the content changes and the name and type
        // stay.
        if (selectedFile != null && selectedFile.getId() != null) {
            drive.files().update(selectedFile.getId(), new File(), mediaContent)
                    .execute();
        } else {
            File fileMetadata = new File();
            fileMetadata.setName("SimpleWeight-Export.csv");
            // The spreadsheet MIME type makes Drive convert the CSV into a Google Sheet, which
            // downloadFile can later export back to CSV.
            fileMetadata.setMimeType("application/vnd.google-apps.spreadsheet");

            AbstractGoogleClientRequest<File> request = drive.files().create(fileMetadata, mediaContent);
            // Direct upload sends the media in a single request instead of a resumable session.
            request.getMediaHttpUploader().setDirectUploadEnabled(true);
            // Stores the created file so later uploads update it instead of creating duplicates.
            selectedFile = request.execute();
        }
    }

    public void syncFromDrive() {
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        HttpTransport httpTransport = HttpTransportProvider.newHttpTransport();

        // The client is built on the first call and reused afterwards. It shares the credential
        // object, so later account changes apply to it.
        if (drive == null)
            drive = new Drive.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName("SimpleWeight for Android")
                    .build();

        // A Handler created with no arguments binds to the calling thread's Looper. This method
        // must therefore be called from a Looper thread, normally the UI thread, and callbacks run
        // there.
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // queryFiles posts onRemoteModified before this onQueryResult(null), so the
                    // listener sees the modification time first.
                    queryFiles(handler);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQueryResult(null);
                            }
                        });
                    }
                } catch (UserRecoverableAuthIOException e) {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQueryResult(e);
                            }
                        });
                    }
                } catch (final Exception e) {
                    AppLog.log("GoogleDocsClient", "Exception occurred while getting the online fine: " + e);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQueryResult(e);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only a successful result with an account name changes anything. A cancelled picker
            // leaves the state as it was.
            case 100:
                // Result of the account picker
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        // The name is saved for later runs and also set on the credential, so
                        // ensureAccountSelected finds a selected name and returns true.
                        accountStore.setExportAccountName(accountName);
                        credential.setSelectedAccountName(accountName);

                        if (ensureAccountSelected()) {
                            syncFromDrive();
                        }
                    }
                }
                break;
            case 101:
            // Retries the account check and syncs if it now passes, whatever resultCode was.
            case 102:
                if (ensureAccountSelected()) {
                    syncFromDrive();
                }
                break;
        }
    }

    /**
     * With both cleared, the next ensureAccountSelected goes back to the stored-name and picker
     * path.
     */
    public void clearAccount() {
        accountStore.setExportAccountName(null);
        credential.setSelectedAccountName(null);
    }

    public void uploadExport(final Resources resources) {
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Building the CSV runs on the worker thread. A null file is turned into an
                    // IOException so the listener gets onExportError, and onUploadStarted is
                    // posted only once a file exists.
                    java.io.File file = exporter.exportCsv(resources);
                    if (file == null) throw new IOException("No data to export");
                    if (listener != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUploadStarted();
                            }
                        });
                    uploadFile(file);
                    if (listener != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUploadSuccess();
                            }
                        });
                } catch (final IOException e) {
                    AppLog.log("GoogleDocsClient",
                            "Exception occurred while downloading export file: " +
                                    e.getMessage());

                    if (listener != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onExportError(e);
                            }
                        });
                }
            }
        });
        thread.start();
    }

    public void importFromDrive() {
        // Without a file selected by an earlier query, nothing runs and no callback is posted.
        if (selectedFile != null) {
            final Handler handler = new Handler();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts as UnexpectedError, so any IOException before a result is parsed ends
                    // in onImportFailed.
                    ExportFileConverter.ImportResult result = ExportFileConverter.ImportResult.UnexpectedError;
                    try {
                        java.io.File file = downloadFile(selectedFile);
                        // This is posted after the download has already completed, just before
                        // parsing begins.
                        if (listener != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDownloadStarted();
                                }
                            });

                        FileInputStream in = new FileInputStream(file);
                        result = exporter.importCsv(in);

                        // Only Success replaces the local files. Every other result leaves them as
                        // they were and reports onImportFailed.
                        switch (result) {
                            case Success:
                                replaceLocalFiles(exporter.getDataFile(), exporter.getBodyFatFile(), exporter.getNoteFile());
                                break;
                        }
                    } catch (IOException e) {
                        AppLog.log("GoogleDocsClient",
                                "Exception occurred while downloading export file: " +
                                        e.getMessage());
                    }

                    if (listener != null) {
                        if (result == ExportFileConverter.ImportResult.Success)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onImportSuccess();
                                }
                            });
                        else
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onImportFailed();
                                }
                            });
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Checks in this order: the credential, Play services, an already-selected account, the
     * GET_ACCOUNTS permission, then the stored account name. Listener callbacks here run
     * synchronously on the calling thread. Every call overwrites authorized, including with false.
     */
    public boolean ensureAccountSelected() {
        if (credential == null) return false;

        boolean result = false;
        if (!isPlayServicesAvailable()) {
            if (listener != null) listener.onPlayServicesMissing();
        } else if (credential.getSelectedAccountName() == null) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.GET_ACCOUNTS)) {
                    if (listener != null) listener.onPermissionRationale();
                } else {
                    if (listener != null) listener.onPermissionNeeded();
                }
            } else {
                // Permission is granted but no account is selected yet, so a previously stored
                // name is restored if one exists.
                String accountName = accountStore.getExportAccountName();
                if (accountName == null) {
                    // Start a dialog from which the user can choose an account
                    if (listener != null)
                        listener.onAccountPickerNeeded(credential.newChooseAccountIntent());
                } else {
                    credential.setSelectedAccountName(accountName);
                    result = true;
                }
            }
        } else {
            result = true;
        }
        authorized = result;
        return result;
    }

    /**
     * Receives progress and outcome events. Callbacks from ensureAccountSelected arrive directly
     * on the caller's thread, while those from the worker threads are posted through a Handler.
     */
    public interface SyncListener {
        void onPlayServicesMissing();

        void onPermissionRationale();

        void onPermissionNeeded();

        void onAccountPickerNeeded(Intent accountPickerIntent);

        void onRemoteModified(long modifiedTime);

        void onDownloadStarted();

        void onImportSuccess();

        void onUploadStarted();

        void onUploadSuccess();

        void onImportFailed();

        void onExportError(Exception e);

        void onQueryResult(Exception e);
    }
}
