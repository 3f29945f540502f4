/*
 * Binds a list of posts (SmallData1) to list rows that show the author, time, text, an image grid,
 * inline comments and a praise count. Taps on praise, comment and delete pass the post id to
 * PersonCircleActivity. Every row shows the nickname passed to the constructor, or a fallback text
 * when it is empty, rather than a name from each post. Each click handler records its row in
 * selectIndex, and updateWidget later removes the card at that index from the shared list and
 * refreshes, so it depends on a click having set the index first. Settings are read from the
 * context's private SharedPreferences.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.activity.MainTainImagePagerActivity;
import com.oblelor.opendoor.PersonCircleActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.PinLun;
import com.oblelor.opendoor.entity.PraiseData;
import com.oblelor.opendoor.entity.SmallData1;
import com.oblelor.opendoor.util.DateUtils;
import com.oblelor.opendoor.util.MyGridView;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonCircleAdapter extends BaseAdapter {
	List<SmallData1> allCards;
	PersonCircleActivity personCircleActivity;
	private ImageView comment;
	LayoutInflater mInflater;
	List<PraiseData> praiseData;
	List<PinLun> temList;
	private View commentRow;
	private LinearLayout ll_comm;
	private LinearLayout ll_praise;
	/**
	 * Row index of the most recent praise, comment or delete tap; updateWidget removes the card at
	 * this index.
	 */
	int selectIndex = 0;
	int deletePosition = 0;
	ImageLoader imageLoader;
	long userId = 0;
	String userNickName = "";
	int[] images = { R.drawable.usericon01, R.drawable.usericon02,
			R.drawable.usericon03, R.drawable.usericon04, R.drawable.usericon05,
			R.drawable.usericon06, R.drawable.usericon07, R.drawable.usericon08,
			R.drawable.usericon09, R.drawable.usericon10, R.drawable.usericon11,
			R.drawable.usericon12, R.drawable.usericon13, R.drawable.usericon14,
			R.drawable.usericon15, R.drawable.usericon16, R.drawable.usericon17 };
	/**
	 * Avatar value read once from the "settings" preference "userhead" in the constructor; getView
	 * only checks whether it is empty before loading each card's own icon.
	 */
	String uicon="";
Context mContext;
	/**
	 * Keeps a reference to the caller's list, so removals in updateWidget also change the caller's
	 * list, and the caller's own changes appear after notifyDataSetChanged.
	 */
	public PersonCircleAdapter(Context context, List<SmallData1> cards,
			PersonCircleActivity personCircleActivity, String userNickName) {
		super();
		this.mContext = context;
		this.allCards = cards;
		this.personCircleActivity = personCircleActivity;
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(context);
		this.userNickName = userNickName;
		uicon = getStringSharePreferences("settings", "userhead");
	}

	@Override
	public int getCount() {
		return allCards.size();
	}

	@Override
	public Object getItem(int position) {
		return allCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SmallData1 forumCard = allCards.get(position);
		// Rows are recycled: a convertView from an earlier position still holds its old content
		// and listeners, so every view below is set again on each call.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fragment_forum_card_listview_item2, null, false);
		}
		ll_comm = (LinearLayout) convertView.findViewById(R.id.ll_comm);
		ImageView userHead = (ImageView) convertView
				.findViewById(R.id.circle_user_head);
		TextView userName = (TextView) convertView
				.findViewById(R.id.circle_user_name);
		TextView publishTime = (TextView) convertView
				.findViewById(R.id.circle_user_publish_time);
		TextView userContent = (TextView) convertView
				.findViewById(R.id.circle_user_content);
		MyGridView picGrid = (MyGridView) convertView
				.findViewById(R.id.circle_gridview_pics);
		TextView praiseBtn = (TextView) convertView
				.findViewById(R.id.btn_praise);
		comment = (ImageView) convertView.findViewById(R.id.iv_pinlun);
		TextView btn_delete = (TextView) convertView
				.findViewById(R.id.btn_delete);
		btn_delete.setVisibility(View.VISIBLE);
	
		
		// The stored userhead preference only gates loading, and the URL shown comes from the
		// card; when the preference is empty, a recycled row keeps its previous avatar.
		if (!StringHelper.isNullOrEmpty(uicon)) {
			imageLoader.displayImage(forumCard.getuicon(), userHead);
		}

		if (!StringHelper.isNullOrEmpty(userNickName))
			userName.setText(userNickName);
		else
			userName.setText("未知");

		// Only the first 19 characters of the stored time are shown; an empty time falls back to
		// DateUtils.friendly_time applied to a placeholder.
		if (!StringHelper.isNullOrEmpty(forumCard.gettime()))
			publishTime.setText(forumCard.gettime().substring(0, 19));
		else
			publishTime.setText(DateUtils.friendly_time("未知"));

		if (!StringHelper.isNullOrEmpty(forumCard.getylcontent())) {
			userContent.setText(forumCard.getylcontent());
		} else
			userContent.setText("未知");

		// This local list of image URLs shadows the int[] field named images.
		List<String> images = new ArrayList<String>();
	
			String imgs = forumCard.getylimages();
			// Image string cases: "null" or "?" hides the grid. A string with a comma, or longer
			// than 10 characters, is split on commas, so "u1.jpg,u2.jpg" gives two entries. A
			// short string without a comma, such as "a.jpg", adds nothing, and the grid is hidden
			// further down because the list is empty.
			if (imgs.equals("null") || imgs.equals("?")) {
				picGrid.setVisibility(View.GONE);
			} else if (imgs.contains(",") || imgs.length() > 10) {
				picGrid.setVisibility(View.VISIBLE);
				String[] imgArray = imgs.split(",");
				for (int i = 0; i < imgArray.length; i++) {
					images.add(imgArray[i]);
				}

			}
		
		
		if (ll_comm != null) {
			// Clears comment rows left over from a recycled row, then adds one inflated row per
			// comment, indented 150 pixels, with the text prefixed by a colon.
			ll_comm.removeAllViews();
		    if(forumCard.getcommect()!=null){
		    	for (int i = 0; i < forumCard.getcommect().size(); i++) {
		    		String commentUser = forumCard.getcommect().get(i).getcuser_name();
		    		String commentContent = forumCard.getcommect().get(i).getment_content();
		    		commentRow = mInflater.inflate(R.layout.commect, null, false);
					TextView comm= (TextView) commentRow.findViewById(R.id.comm_id);
					TextView comm_content=(TextView) commentRow.findViewById(R.id.comm_content);
					commentRow.setPadding(150, 0, 0, 0);
					comm.setText(commentUser);
					comm_content.setText(":"+commentContent);
                    ll_comm.addView(commentRow);
				}
		    }
		} else {
			for (int i = 0; i < allCards.get(position).getcommect().size(); i++) {
				
				
				View commentRow = mInflater.inflate(R.layout.commect,null, false);
				TextView comm= (TextView) commentRow.findViewById(R.id.comm_id);
				TextView comm_content=(TextView) commentRow.findViewById(R.id.comm_content);
				
				
				String commentUser = forumCard.getcommect().get(i).getcuser_name();
	    		String commentContent = forumCard.getcommect().get(i).getment_content();
				
				commentRow.setPadding(150, 0, 0, 0);
				comm.setText(commentUser);
				comm_content.setText(commentContent);
				
				ll_comm.addView(commentRow);
				
			}

		}

		// Column count: one or two images use 2 columns, and three or four use 3. Five or more set
		// no count here, so the grid keeps its layout value or whatever an earlier binding set.
		if (images.size() > 0) {
			if (images.size() == 1 || images.size() == 2)
				picGrid.setNumColumns(2);
			else if (images.size() == 3)
				picGrid.setNumColumns(3);
			else if (images.size() == 4)
				picGrid.setNumColumns(3);
			picGrid.setVisibility(View.VISIBLE);
			picGrid.setAdapter(new MyImageAdapter2(mContext, images, picGrid));

			// Here position is the index of the tapped image, not the list row; the same URL list
			// goes to the pager as both the small and the big images.
			picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ArrayList<String> imageSmalls = new ArrayList<String>();
					ArrayList<String> imageBigs = new ArrayList<String>();
					Intent intent = new Intent(mContext,
							MainTainImagePagerActivity.class);
					for (String para : images) {
						imageSmalls.add(para);
						imageBigs.add(para);
					}
					intent.putStringArrayListExtra("imageSmall", imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageBigs);
					intent.putExtra("position", position);

					mContext.startActivity(intent);

				}
			});

		} else {
			picGrid.setVisibility(View.GONE);
		}
		// Shows how many entries the praise list holds, or 0 when the list is null.
		if (forumCard.getPraise() != null) {
			praiseBtn.setText(forumCard.getPraise().size() + "");
		} else
			praiseBtn.setText("0");

		// Each handler stores the row position in selectIndex before passing the post id to the
		// activity, so a later updateWidget acts on that row.
		praiseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectIndex = position;
				personCircleActivity.invokePraise(allCards.get(position)
						.getylId());
			
			}
		});
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectIndex = position;
				personCircleActivity.invokeComment(allCards.get(position)
						.getylId());
			}
		});
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectIndex = position;
				personCircleActivity.invokeDelete(allCards.get(position)
						.getylId());
			}
		});

		return convertView;
	
}

	/**
	 * Only re-binds the visible rows; new praise counts appear only if the cards' praise lists
	 * were updated beforehand.
	 */
	public void updatePraiseWidget() {
		notifyDataSetChanged();
	}

	/**
	 * 刷新控件
	 */
	public void updateWidget() {
		// Removes the card at selectIndex from the shared list; if that index is no longer in
		// range, get throws IndexOutOfBoundsException.
		SmallData1 sd = allCards.get(selectIndex);
		allCards.remove(sd);
		notifyDataSetChanged();
	}


	/**
	 * A missing key returns "".
	 */
	protected String getStringSharePreferences(String fileName,
			String preferenceName) {
		return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(
				preferenceName, "");
	}

	/**
	 * A missing key returns 0.
	 */
	protected long getLongSharePreferences(String fileName,
			String preferenceName) {
		return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getLong(
				preferenceName, 0L);
	}

	/**
	 * A missing key returns 30.
	 */
	protected int getIntSharePreferences(String fileName, String preferenceName) {
		return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(
				preferenceName, 30);
	}
}
