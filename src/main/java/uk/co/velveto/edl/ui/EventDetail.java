/*
 * Activity that shows the projects-list layout with the base class's first action button hidden.
 */
package uk.co.velveto.edl.ui;

import android.os.Bundle;

public class EventDetail extends EthOSBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projects_list);
		hideActionButton(ACTION_BUTTON1);
	}
}
