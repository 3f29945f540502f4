/*
 * Binds a list of posts (SmallData) to list rows with avatar, author name, time, text, an image
 * grid, inline comments and a praise count. Taps on praise and comment pass the post id to
 * PersonCenterActivity. Unlike PersonCircleAdapter, names come from each card, avatars come from
 * the image loader's memory cache when present, and no delete handler is set. getView stores the
 * bound card and the tapped row in fields, so those fields reflect the most recent binding or tap.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.PinLun;
import com.oblelor.opendoor.entity.SmallData;
import com.oblelor.opendoor.fragment.PersonCenterActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.DateUtils;
import com.oblelor.opendoor.util.MyGridView;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class YouLinCircleAdapter extends BaseAdapter {
	List<SmallData> allCards;
	PersonCenterActivity personCenterActivity;
	private ImageView comment;
	LayoutInflater mInflater;

	protected static final String INPUT_METHOD_SERVICE = null;
	List<PinLun> temList;
	private View commentRow;
	private LinearLayout ll_comm;
	private LinearLayout ll_comm2;
	private LinearLayout ll_praise;
	private PinLun pinLun2;
	/**
	 * Card bound by the most recent getView call; rows bind in any order, so it is not tied to a
	 * particular position.
	 */
	private SmallData forumCard;
	private TextView textView;
	
	int count = 0;

	/**
	 * Row of the last praise or comment tap.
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
	Context mContext;
	private String username;
	private TextView praiseBtn;
private boolean praise=true;
private String praiseSeparator=",";
private String praiseSuffix="人觉得赞";
	/**
	 * Keeps the caller's list and reads the "settings" preference "username" once at construction.
	 */
	public YouLinCircleAdapter(Context context, List<SmallData> cards,
			PersonCenterActivity personCenterActivity) {
		super();
		this.mContext = context;
		this.allCards = cards;
		this.personCenterActivity = personCenterActivity;
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(context);
		username = getStringSharePreferences("settings", "username");
		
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

	    // Recycled rows keep their previous content and listeners, so each view below is set again
	    // on every call.
	    forumCard = allCards.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fragment_forum_card_listview_item2, null, false);
			
		}
		
		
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
		praiseBtn = (TextView) convertView.findViewById(R.id.btn_praise);
		
		
		comment = (ImageView) convertView.findViewById(R.id.iv_pinlun);
		ll_comm2 = (LinearLayout) convertView.findViewById(R.id.ll_comm);
	
		
		// A null or empty avatar URL becomes "", so the memory-cache lookup and the load both get
		// a non-null key.
		String logoUri = forumCard.getuicon();
		if (StringHelper.isNullOrEmpty(logoUri)) {
			logoUri = "";
		}
	
		// Use the cached avatar if present, otherwise load it
		Bitmap tempBitmap = imageLoader.getMemoryCache().get(logoUri);
		// A cache hit sets the bitmap directly, without the rounded display options used on the
		// load path.
		if (tempBitmap != null) {
			userHead.setImageBitmap(tempBitmap);
		} else {
			imageLoader.displayImage(logoUri, userHead,
					Constants.roundOptions);
		}

		if (!StringHelper.isNullOrEmpty(forumCard.getuname()))
			userName.setText(forumCard.getuname());
		else
			userName.setText("未知");

		// Shows only the first 19 characters of the time string.
		if (!StringHelper.isNullOrEmpty(forumCard.gettime()))
			publishTime.setText(forumCard.gettime().substring(0, 19));
		else
			publishTime.setText(DateUtils.friendly_time("未知"));

		if (!StringHelper.isNullOrEmpty(forumCard.getylcontent())) {
			userContent.setText(forumCard.getylcontent());
		} else
			userContent.setText("未知");

		List<String> images = new ArrayList<String>();



			String imgs = forumCard.getylimages();

			// Same cases as PersonCircleAdapter: "null" or "?" hides the grid. A comma, or more
			// than 10 characters, splits the string on commas. A short string without a comma
			// leaves the list empty, which hides the grid below.
			if (imgs.equals("null") || imgs.equals("?")) {
				picGrid.setVisibility(View.GONE);
			} else if (imgs.contains(",") || imgs.length() > 10) {
				picGrid.setVisibility(View.VISIBLE);
				String[] imgArray = imgs.split(",");
				for (int i = 0; i < imgArray.length; i++) {
					images.add(imgArray[i]);
				}

			}
		
		
		
		
if (ll_comm2 != null) {
	// Removes comment rows left over from a recycled row, then adds one row per comment with the
	// user name, the colon-prefixed text and 150 pixels of left padding.
	ll_comm2.removeAllViews();
	if(forumCard.getcommect()!=null){
		for (int i = 0; i < forumCard.getcommect().size(); i++) {
			String commentUser = forumCard.getcommect().get(i).getcuser_name();
			String commentContent = forumCard.getcommect().get(i).getment_content();
			commentRow = mInflater.inflate(R.layout.commect, null, false);
			TextView comm= (TextView) commentRow.findViewById(R.id.comm_id);
			TextView comm_content=(TextView) commentRow.findViewById(R.id.comm_content);
			comm.setText(commentUser);
			comm_content.setText(":"+commentContent);
			commentRow.setPadding(150, 0, 0, 0);
		    ll_comm2.addView(commentRow);
			
		}
	}
} else {
	for (int i = 0; i < allCards.get(position).getcommect().size(); i++) {
		
		
		View commentRow = mInflater.inflate(R.layout.commect,null, false);
		TextView comm= (TextView) commentRow.findViewById(R.id.comm_id);
		TextView comm_content=(TextView) commentRow.findViewById(R.id.comm_content);
		
		String commentUser = temList.get(i).getcuser_name();
		String commentContent = temList.get(i).getment_content();
		
		comm.setText(commentUser);
		comm_content.setText(commentContent);
		
		commentRow.setPadding(150, 0, 0, 0);
		ll_comm2.addView(commentRow);
		
	}
	
}
	
	

		if (images.size() > 0) {
			// Every count from one to four uses 3 columns; five or more leave the column count as
			// already set.
			if (images.size() == 1 || images.size() == 2)
				picGrid.setNumColumns(3);
			else if (images.size() == 3)
				picGrid.setNumColumns(3);
			else if (images.size() == 4)
				picGrid.setNumColumns(3);
			picGrid.setVisibility(View.VISIBLE);
			picGrid.setAdapter(new MyImageAdapter2(mContext, images, picGrid));

			// The listener's position is the index of the tapped image; the pager gets the same
			// URL list as both small and big images and opens at that index.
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

		
//点赞数量
	 if (allCards.get(position).getPraise() != null) {
			praiseBtn.setText(allCards.get(position).getPraise().size() + "");
		} else
			praiseBtn.setText("0");

	System.out.println(position+"=====================");
		// Both handlers save the row in selectIndex before handing the post id to the activity.
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectIndex=position;	
				personCenterActivity.invokeComment(allCards.get(position).getylId());
			}
		});
		
			
	
		praiseBtn.setOnClickListener(new View.OnClickListener() {
		
			

			@Override
			public void onClick(View v) {
				selectIndex = position;
				
				personCenterActivity.invokePraise(allCards.get(position)
						.getylId());

			}
		});

		return convertView;
	
	}

	/**
	 * Only triggers a re-bind, and the result of the getPraise call is discarded, so counts change
	 * only if the cards' lists were already updated.
	 */
	public void updatePraiseWidget() {
		forumCard.getPraise();
		notifyDataSetChanged();
	}


	
	
	/**
	 * A missing key yields "".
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

}
