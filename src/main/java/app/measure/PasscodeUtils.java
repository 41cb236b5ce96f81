/*
 * Builds and checks a ten-character reset passcode derived from a request time and an account
 * e-mail, and shows the dialogs around that flow. sendResetRequest sends the e-mail and the
 * request time in seconds over HTTP on a background thread. verifyPasscode recomputes the expected
 * code from the request time, divided by 1000 to the same seconds, and the account name, then
 * compares it with the entered key. showVerifyResultDialog maps each VerifyResult to a title and
 * message. No state is kept here, so the caller must pass the request time to verifyPasscode.
 */
package app.measure;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class PasscodeUtils {
    // First 10 hex digits of the MD5 over the request time (twice) and the e-mail.
    public static String makePasscode(String requestTimeString, String email) {
        String passcode = md5Hex(requestTimeString + requestTimeString + email);
        // md5Hex yields 32 hex characters, of which the first 10 are kept. Null comes back only
        // when the digest is empty because MD5 was unavailable.
        return 10 < passcode.length() ? passcode.substring(0, 10) : null;
    }

    /**
     * Returns the name of the first account, in the order AccountManager lists them, whose type
     * matches the literal below, or null when there is none.
     */
    public static String getGoogleAccountName(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Produces lower-case hex of the MD5 of the string's bytes in the platform default charset.
     * Each byte is masked with 0xFF before %02x, so a negative byte prints as two digits instead
     * of a sign-extended value. On NoSuchAlgorithmException the empty string is returned.
     */
    private static String md5Hex(String message) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte aHash : hash) {
                hex.append(String.format("%02x", 0xFF & aHash));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Builds the GET URL from the passcode.reset.url system property, or a built-in default, plus
     * the URL-encoded e-mail and requestTime in whole seconds, the same seconds string that
     * verifyPasscode hashes. A null e-mail is sent as the text null.
     */
    public static void sendResetRequest(String email, long requestTime, final Runnable onSuccess, final Runnable onFailure) {
        final String tag = "PasscodeResetUtil";
        String encodedEmail;
        try {
            encodedEmail = URLEncoder.encode(String.valueOf(email), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedEmail = String.valueOf(email);
        }
        final String url = System.getProperty("passcode.reset.url", "https://app.example/reset_passcode/") +
                "?email=" + encodedEmail +
                "&request_time=" + requestTime / 1000;

        AppLog.log(tag, "Sending passcode reset request: " + url);

        // The request runs on AsyncTask's shared background executor, so onSuccess and onFailure
        // run on that worker thread and must post to the UI thread before touching views.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Request req = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    okhttp3.Response response = client.newCall(req).execute();
                    // The body is read and logged before the status check, so error responses are
                    // logged too. A non-2xx code is turned into an IOException so that it reaches
                    // onFailure in the same way as a network error.
                    String str = response.body().string();
                    AppLog.log(tag, "Received passcode reset response: " + str);
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } catch (IOException e) {
                    AppLog.log(tag, "Failed to send passcode reset request with exception: " + e);
                    if (onFailure != null) { onFailure.run(); }
                }
            }
        });
    }

    public static void showResetSentDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_reset_sent)
                .setMessage(R.string.desc_reset_sent)
                .setNegativeButton("OK", null)
                .create()
                .show();
    }

    public static void showResetErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_reset_request_failed)
                .setMessage(R.string.desc_reset_request_failed)
                .setNegativeButton("OK", null)
                .create()
                .show();
    }

    /**
     * Every result except Verified sets error, so the message becomes three parts joined by
     * spaces. Unknown, which verifyPasscode returns on a plain mismatch, adds an empty middle
     * part. When onOK is given, it runs when the OK button is pressed.
     */
    public static void showVerifyResultDialog(PasscodeUtils.VerifyResult result, Context context, final Runnable onOK) {
        String title = context.getString(R.string.title_reset_key_not_verified);
        String message = null;
        String error = null;
        switch (result) {
            case Verified:
                title = context.getString(R.string.title_reset_key_verified);
                message = context.getString(R.string.desc_reset_key_verified);
                break;
            case RequestExpired:
                error = context.getString(R.string.error_request_expired);
                break;
            case InvalidKeyReceived:
            case RequestTimeNotSaved:
            case InvalidRequestTimeSaved:
            case EmailNotFound:
            case InvalidKeyGenerated:
                error = context.getString(R.string.error_key_generation_failed);
                break;
            case Unknown:
                error = "";
                break;
            default:
                break;
        }

        if (error != null) {
            message = String.format("%s %s %s", context.getString(R.string.desc_reset_key_not_verified_error), error, context.getString(R.string.desc_reset_error_contact));
        }

        DialogInterface.OnClickListener handler = null;
        if (onOK != null) {
            handler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOK.run();
                }
            };
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("OK", handler)
                .create()
                .show();
    }

    /**
     * Runs the checks in a fixed order and returns the first failure: entered key not exactly 10
     * characters, request time 0, more than 3,600,000 ms since requestTime, account name shorter
     * than 3 characters, then the recomputed code. A mismatch yields Unknown.
     */
    public static VerifyResult verifyPasscode(String enteredKey, long requestTime, String accountName) {
        if (enteredKey == null || enteredKey.length() != 10) {
            return VerifyResult.InvalidKeyReceived;
        }
        if(requestTime == 0) {
            return VerifyResult.RequestTimeNotSaved;
        }

        // The hash uses the request time in whole seconds, as sendResetRequest sends it;
        // requestTime 5,000,999 gives the string 5000.
        String requestTimeString = Long.toString(requestTime / 1000);
        if (requestTimeString == null || requestTimeString.length() < 1) {
            return VerifyResult.InvalidRequestTimeSaved;
        } else if(1 * 60 * 60 * 1000 < System.currentTimeMillis() - requestTime) {
            return VerifyResult.RequestExpired;
        }

        if (accountName == null || accountName.length() < 3) {
            return VerifyResult.EmailNotFound;
        }

        String expectedPasscode = PasscodeUtils.makePasscode(requestTimeString, accountName);
        if (expectedPasscode == null || expectedPasscode.length() < 10) {
            return VerifyResult.InvalidKeyGenerated;
        }

        if (expectedPasscode.equals(enteredKey)) {
            return VerifyResult.Verified;
        }

        return VerifyResult.Unknown;
    }

    /**
     * Outcomes of verifyPasscode, which showVerifyResultDialog turns into dialog text.
     */
    public enum VerifyResult {
        Verified,
        InvalidKeyReceived,
        RequestTimeNotSaved,
        InvalidRequestTimeSaved,
        RequestExpired,
        EmailNotFound,
        InvalidKeyGenerated,
        Unknown
    }
}
