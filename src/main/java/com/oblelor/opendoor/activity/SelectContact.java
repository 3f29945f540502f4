/*
 * Lists every phone entry from the contacts provider, sorted by display name, and returns the
 * tapped entry's number to the caller as the "number" extra with RESULT_OK. readContacts fills the
 * contacts list before onCreate wraps that list in a SimpleAdapter, so the screen shows what was
 * loaded at creation. Without contact permission the list stays empty and a toast explains why.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择联系人：列出通讯录里的姓名和号码，点选后把号码（"number"）返回
 */
public class SelectContact extends BaseActivity {

	private ListView mListView;
	private List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact);
		((TextView) findViewById(R.id.title)).setText("选择联系人");
		mListView = (ListView) findViewById(R.id.lv_select_contact);
		// Must run before setAdapter; the adapter holds this same list and is not notified of
		// later changes.
		readContacts();
		mListView.setAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// position indexes contacts directly because the adapter shows that list in the
				// same order.
				data.putExtra("number", contacts.get(position).get("number"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void readContacts() {
		Cursor cursor = null;
		try {
			// Returns one row per phone number, so a contact with two numbers appears twice;
			// columns 0 and 1 follow this projection.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			while (cursor != null && cursor.moveToNext()) {
				Map<String, String> contact = new HashMap<String, String>();
				contact.put("name", cursor.getString(0));
				contact.put("number", cursor.getString(1));
				contacts.add(contact);
			}
		} catch (SecurityException e) {
			showToast("没有读取联系人的权限");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}
