/*
 * Tab group whose root child is ShowroomActivity, started under the ID "ShowroomActivity" as soon
 * as the group is created.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.content.Intent;
import android.os.Bundle;

import com.velvimex.userapp.lenzerheide.ShowroomActivity;

public class InfoTabActivityGroup extends TabGroupActivity{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("ShowroomActivity",	new Intent(this, ShowroomActivity.class));
	}

}
