/*
 * Bare activity that sets no layout and only runs the default create step.
 */
package uk.co.velveto.edl.ui;

import android.app.Activity;
import android.os.Bundle;

public class GroupDetail extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
