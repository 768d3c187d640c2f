package com.velriza;

import android.app.Application;
import android.content.Context;

public class VelrizaApplication extends Application {
	/** For code with no context of its own (Tabs.checkIfRegistered). */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
