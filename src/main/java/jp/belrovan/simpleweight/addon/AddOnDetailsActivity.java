/*
 * Shows the add-on details screen by inflating its layout; the activity has no state or logic of
 * its own.
 */
package jp.belrovan.simpleweight.addon;

import android.app.Activity;
import android.os.Bundle;

import jp.belrovan.simpleweight.R;

public class AddOnDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon_details);
    }

}
