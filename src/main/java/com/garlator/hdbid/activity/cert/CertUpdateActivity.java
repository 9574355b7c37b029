/*
 * Certificate update screen that only inflates its layout; it loads no data and wires no views.
 */
package com.garlator.hdbid.activity.cert;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;

public class CertUpdateActivity extends BaseActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_cert_update);
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}
}
