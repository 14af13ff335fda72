/*
 * Tab group whose root child is NewsActivity, started under the ID "NewsActivity" when the group
 * is created.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.content.Intent;
import android.os.Bundle;

public class NewsTabActivityGroup extends TabGroupActivity{

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("NewsActivity",
				new Intent(this, com.velvimex.userapp.lenzerheide.NewsActivity.class));
	}

}
