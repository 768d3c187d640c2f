package com.velriza;

import android.app.Application;

public class VelrizaApplication extends Application {
}
