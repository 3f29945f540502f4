/*
 * Reacts to a click on a name span with a short toast of the name and id shown through the
 * application context, ignoring the position; for name "abc" and id "7" the text is "abc &id = 7".
 */
package com.oblelor.opendoor.entity;

import android.text.SpannableString;
import android.widget.Toast;

import com.oblelor.opendoor.base.Myapplication;

public class NameClickListener implements ISpanClick {
	private String userId;
	private SpannableString userName;
	public NameClickListener(SpannableString name, String userid){
		userName = name;
		userId = userid;
	}
	
	@Override
	public void onClick(int position) {
		Toast.makeText(Myapplication.getContext(), userName+" &id = "+userId,Toast.LENGTH_SHORT).show();
	}
	
}
