/*
 * Hosts the weather tab, starting WeatherActivity as the first child of this tab group under the
 * id "WeatherActivity".
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.content.Intent;
import android.os.Bundle;

import com.velvimex.userapp.lenzerheide.WeatherActivity;

public class WeatherTabActivityGroup extends TabGroupActivity {
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        startChildActivity("WeatherActivity", new Intent(this, WeatherActivity.class));
    }
}
