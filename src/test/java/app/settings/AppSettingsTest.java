/*
 * Checks AppSettings conversions on a freshly reset install. It covers heights to feet and inches,
 * weights held in grams and shown in kilograms or pounds, and BMI from a height in millimetres.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import jp.belrovan.simpleweight.AppTestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private AppSettings settings;

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void feetAndInchesCarryTwelveInchesIntoAFoot() {
        // 180 / 2.54 = 70.9 in, which rounds to 71, or 5'11". 182.6 / 2.54 = 71.9 rounds to 72,
        // which becomes 6'0 rather than 5'12.
        assertArrayEquals(new int[] {5, 11}, AppSettings.toFeetInches(180f));
        assertArrayEquals(new int[] {6, 0}, AppSettings.toFeetInches(182.6f));
        assertEquals("5'6\"", AppSettings.formatFeetInches(5.5f));
        // 0.99 ft is 11.9 in, which rounds to 12, so the foot carries and no inches are shown.
        assertEquals("6'", AppSettings.formatFeetInches(5.99f));
    }

    @Test
    public void weightsAreStoredInGramsWhateverTheUnit() {
        assertEquals(70f, settings.fromStoredWeight(70000), 0f);
        assertEquals("70.25", settings.formatDecimal(70.25f));
        assertEquals("70.2", settings.formatDecimal(70.2f));
        assertEquals("70", settings.formatDecimal(69.999f));
        settings.setWeightUnit("lb");
        assertEquals("154.32", settings.formatDecimal(settings.fromStoredWeight(70000)));
        // 70000 g / 453.59237 = 154.32 lb; 150 lb × 453.59237 = 68038.9 g, stored as 68039.
        assertEquals(68039, settings.toStoredWeight(150f));
    }

    @Test
    public void bmiAndIdealWeightsFollowTheHeightInMillimetres() {
        settings.setUserHeight(1750);
        assertEquals(22.857f, settings.calculateBmi(70000), 0.001f);
        // 70 / 1.75² = 22.857. The limits match BMI 25 and 30 at this height: 25 × 3.0625 =
        // 76.5625 kg and 30 × 3.0625 = 91.875 kg, in grams.
        assertEquals(76563, settings.getMinIdealWeight());
        assertEquals(91875, settings.getMaxIdealWeight());
    }
}
