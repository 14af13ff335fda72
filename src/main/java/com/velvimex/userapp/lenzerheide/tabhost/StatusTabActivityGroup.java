/*
 * Tab group whose root child is ParkStatusActivity, started under the ID "ParkStatusActivity" when
 * the group is created.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.content.Intent;
import android.os.Bundle;

import com.velvimex.userapp.lenzerheide.ParkStatusActivity;

public class StatusTabActivityGroup extends TabGroupActivity{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("ParkStatusActivity",
				new Intent(this, ParkStatusActivity.class));
	}

}
