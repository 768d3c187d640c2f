/*
 * Empty activity: it only runs the base onCreate and sets no content view.
 */
package com.velriza.tutorial;

import android.app.Activity;
import android.os.Bundle;

public class Tutorial extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

}
