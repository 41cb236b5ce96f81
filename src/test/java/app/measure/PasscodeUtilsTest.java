/*
 * Checks each VerifyResult that PasscodeUtils.verifyPasscode returns for a key made from a request
 * time and an email, by changing one input at a time.
 */
package app.measure;

import static org.junit.Assert.assertEquals;

import app.measure.PasscodeUtils.VerifyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeUtilsTest {

    @Test
    public void verifyPasscodeResults() {
        String email = "user@example.com";
        long requested = System.currentTimeMillis() - 59 * 60 * 1000L;   // within the hour
        // The key is built from the request time in whole seconds, written as a decimal string,
        // together with the email.
        String key = PasscodeUtils.makePasscode(Long.toString(requested / 1000), email);
        assertEquals(10, key.length());
        assertEquals(VerifyResult.Verified, PasscodeUtils.verifyPasscode(key, requested, email));
        assertEquals(VerifyResult.Unknown, PasscodeUtils.verifyPasscode(key, requested, "other@example.com"));
        // Moving the request time by one second already gives Unknown, just as a different email
        // does.
        assertEquals(VerifyResult.Unknown, PasscodeUtils.verifyPasscode(key, requested + 1000, email));
        assertEquals(VerifyResult.InvalidKeyReceived, PasscodeUtils.verifyPasscode(null, requested, email));
        // A key one character short is rejected for its form and is never compared.
        assertEquals(VerifyResult.InvalidKeyReceived, PasscodeUtils.verifyPasscode(key.substring(1), requested, email));
        assertEquals(VerifyResult.RequestTimeNotSaved, PasscodeUtils.verifyPasscode(key, 0, email));
        assertEquals(VerifyResult.EmailNotFound, PasscodeUtils.verifyPasscode(key, requested, null));
    }
}
