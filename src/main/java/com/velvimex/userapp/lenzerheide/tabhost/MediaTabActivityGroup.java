/*
 * Tab group whose root child is MediaActivity, started under the ID "MediaActivity" as soon as the
 * group is created.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.content.Intent;
import android.os.Bundle;

import com.velvimex.userapp.lenzerheide.MediaActivity;

public class MediaTabActivityGroup extends TabGroupActivity{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("MediaActivity",
				new Intent(this, MediaActivity.class));
	}

}
