/*
 * Binds a list of Circle posts to list rows, each showing the poster's avatar, name, relative
 * publish time, text, a picture grid, the names of those who liked it and a like button. getView
 * reads every value from the Circle at its position. updatePraiseWidget changes the liked flag and
 * praise list of the card at selectIndex in place, then calls notifyDataSetChanged so the rows are
 * redrawn from that state. The user's nickname is read once from shared preferences in the
 * constructor and is used to add or find that user's own like.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.activity.MainTainImagePagerActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.Circle;
import com.oblelor.opendoor.entity.CirclePic;
import com.oblelor.opendoor.entity.CirclePraise;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.DateUtils;
import com.oblelor.opendoor.util.MyGridView;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ForumRecentCardAdapter extends BaseAdapter {
	
	Context mContext;
	List<Circle> allCards;
	
	
	LayoutInflater mInflater;
	
	ImageLoader imageLoader;
	
	int selectIndex = 0;
	int deletePosition = 0;
	long userId = 0;
	String userNickName = "";
	public ForumRecentCardAdapter(Context mContext,
			List<Circle> allCards) {
		this.mContext = mContext;

		this.allCards = allCards;
		
		imageLoader = ImageLoader.getInstance();
		
		mInflater = LayoutInflater.from(mContext);
		userNickName = getStringSharePreferences("settings", "username");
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

		final Circle forumCard = allCards.get(position);
		final List<CirclePic> picLists = forumCard.getPics();
		final List<CirclePraise> praiseLists = forumCard.getPraises();
	
		
		// Views are looked up on every call, whether the row is new or recycled, so each field
		// below must be set on both paths or it keeps the previous post's value.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_forum_card_listview_item, null, false);
		}
		ImageView userHead = (ImageView) convertView.findViewById(R.id.circle_user_head);
		TextView userName = (TextView) convertView.findViewById(R.id.circle_user_name);
		TextView publishTime = (TextView) convertView.findViewById(R.id.circle_user_publish_time);
		TextView userContent = (TextView) convertView.findViewById(R.id.circle_user_content);
		MyGridView picGrid = (MyGridView) convertView.findViewById(R.id.circle_gridview_pics);
		ImageView praiseBtn = (ImageView) convertView.findViewById(R.id.btn_praise);
		RelativeLayout layoutLikes = (RelativeLayout) convertView.findViewById(R.id.layout_likes);
		TextView praiseListText = (TextView) convertView.findViewById(R.id.circle_item_praise_list);

		
		// A null or empty avatar address becomes an empty string, so the memory-cache lookup and
		// displayImage get a non-null key. A cached bitmap is shown at once; otherwise the loader
		// fetches it with the round display options.
		String logoUri = forumCard.getCircle_user_head();
		if(StringHelper.isNullOrEmpty(logoUri)){
			logoUri = "";
		}
		Bitmap bitmap = imageLoader.getMemoryCache().get(logoUri);
		if (bitmap != null) {
			userHead.setImageBitmap(bitmap);
		} else {
				imageLoader.displayImage(logoUri, userHead,
						Constants.roundOptions);
		}
		
		if(!StringHelper.isNullOrEmpty(forumCard.getCircle_user_name())){
			userName.setText(forumCard.getCircle_user_name());
		}else{
			userName.setText("未知");
		}
		
		if(!StringHelper.isNullOrEmpty(forumCard.getCircle_publish_time())){
			publishTime.setText(DateUtils.friendly_time(forumCard.getCircle_publish_time()));
		}else{
			publishTime.setText(DateUtils.friendly_time("未知"));
		}

		if(!StringHelper.isNullOrEmpty(forumCard.getCircle_content())){
			userContent.setText(forumCard.getCircle_content());
		}else{
			userContent.setText("未知");
		}

        

        // Column count follows the picture count: 1 or 2 pictures give 2 columns, and 3 or 4 give
        // 3. Above 4 the grid keeps its current setting here, but MyImageAdapter sets 3 columns
        // for 3 or more when it draws the cells.
        if(picLists.size()>0){
			if (picLists.size() == 1 || picLists.size() == 2) {
				picGrid.setNumColumns(2);
			} else if (picLists.size() == 3) {
				picGrid.setNumColumns(3);
			} else if (picLists.size() == 4) {
				picGrid.setNumColumns(3);
			}
			picGrid.setVisibility(View.VISIBLE);
			picGrid.setAdapter(new MyImageAdapter(mContext, picLists, picGrid));
			
			picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					// Both extras list the same picture addresses in list order, and the tapped
					// cell's index goes in as position.
					ArrayList<String> imageSmalls = new ArrayList<String>();
					ArrayList<String> imageBigs = new ArrayList<String>();
					Intent intent = new Intent(mContext,
							MainTainImagePagerActivity.class);
					for (CirclePic pic : picLists) {
						imageSmalls.add(pic.getCircle_pic());
						imageBigs.add(pic.getCircle_pic());
					}
					intent.putStringArrayListExtra("imageSmall",
							imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageBigs);
					intent.putExtra("position", itemPosition);
					mContext.startActivity(intent);
				}
			});
        }else{
        	picGrid.setVisibility(View.GONE);
        }
		
		
		// Builds a comma-separated list of names, then appends the count and a fixed suffix. For
		// likers A and B the text is "A, B" followed by "2" and the suffix, with no separator
		// before the count.
		if(praiseLists.size()>0){
			layoutLikes.setVisibility(View.VISIBLE);
			String liketext = "";
			for (int i = 0; i < praiseLists.size(); i++) {
					if (i != praiseLists.size() - 1) {
						liketext += praiseLists.get(i).getPraise_user_name() + ", ";
					} else {
						liketext += praiseLists.get(i).getPraise_user_name();
					}
			}
			liketext += praiseLists.size()+"人觉得很赞！";
			praiseListText.setText(liketext);
		}else{
			layoutLikes.setVisibility(View.GONE);
		}
		

		// Only "0" and "1" are handled. Any other value leaves the button's selected state as the
		// recycled row last had it.
		if (forumCard.getCircle_is_praised().equals("0")) {
			praiseBtn.setSelected(false);
		} else if (forumCard.getCircle_is_praised().equals("1")) {
			praiseBtn.setSelected(true);
		}
		praiseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "您点击的是第" + position + "个位置", Toast.LENGTH_LONG).show();
			}
		});
		
		return convertView;
	}
	
	
	/**
	 * Toggles the user's like on the card at selectIndex. If the card is liked, it is marked "0"
	 * and the praise whose name equals userNickName is removed, found through a parallel list of
	 * names: for praises [A, Me, B] and nickname Me, indexOf gives 1 and the list becomes [A, B].
	 * If it is not liked, it is marked "1" and a new praise is added.
	 */
	public void updatePraiseWidget(int type) {
		List<String> praiseNames = new ArrayList<String>();
		Circle selectCircle = allCards.get(selectIndex);
		if(!selectCircle.getCircle_is_praised().equals("0")){
			selectCircle.setCircle_is_praised("0");
			List<CirclePraise> praises = selectCircle.getPraises();
			for (int i = 0; i < praises.size(); i++) {
				praiseNames.add(praises.get(i).getPraise_user_name());
			}
			int userIndex = praiseNames.indexOf(userNickName);
			praises.remove(userIndex);
			selectCircle.setPraises(praises);
		}else{
			selectCircle.setCircle_is_praised("1");
			List<CirclePraise> praises = selectCircle.getPraises();
			CirclePraise cp = new CirclePraise();
			// A new like goes to the front of the list under the user's nickname.
			cp.setPraise_user_name(userNickName);
			praises.add(0, cp);
			selectCircle.setPraises(praises);
		}
		// Removing the card and putting it back at the same index keeps its place.
		// notifyDataSetChanged then makes the list call getView again, so the new flag and names
		// show.
		allCards.remove(selectCircle);
		allCards.add(selectIndex, selectCircle);
		notifyDataSetChanged();
	}


    /**
     * Reads a string from the named private preferences file and returns an empty string when the
     * key is absent; the long variant below returns 0.
     */
    protected String getStringSharePreferences(String filename, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
	protected long getLongSharePreferences(String filename, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
		return preferences.getLong(key, 0);
	}
}
