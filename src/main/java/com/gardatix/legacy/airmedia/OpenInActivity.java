/*
 * Gives the parent's onCreate a bundle flagged "attachmentfile" in place of saved state, passes
 * the launching intent to StartMainActivity, then closes.
 */
package com.gardatix.legacy.airmedia;

import android.os.Bundle;

public class OpenInActivity extends StartMimeFileActivity {
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	Bundle bundle = new Bundle();
    	bundle.putBoolean("attachmentfile", true);
        super.onCreate(bundle);

        StartMainActivity(getIntent()) ;
        finish() ;

    }
}
