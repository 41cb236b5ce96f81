/*
 * Checks that the add-on details screen is declared in the manifest and shows its title text.
 */
package jp.belrovan.simpleweight.addon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.TextView;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddOnDetailsActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
    }

    @Test
    public void declaredScreenShowsTheAddOnDetails() throws Exception {
        Activity addOn = Robolectric.buildActivity(AddOnDetailsActivity.class).setup().get();
        // getActivityInfo throws NameNotFoundException for an undeclared activity, which fails the
        // test; its return value is not used.
        addOn.getPackageManager().getActivityInfo(new ComponentName(addOn, AddOnDetailsActivity.class), 0);
        assertEquals(addOn.getString(R.string.addon_details_title),
                ((TextView) addOn.findViewById(R.id.addon_details_title)).getText().toString());
    }
}
