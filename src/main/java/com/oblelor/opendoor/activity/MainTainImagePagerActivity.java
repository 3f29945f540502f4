/*
 * Shows a swipeable full-screen gallery of image URLs from the launching intent, opening at a
 * given page and showing a "current/total" counter. onCreate reads the URL lists, picks one of two
 * adapter constructors, restores any saved page and keeps the counter in step with page changes.
 * The inner adapter inflates one page per full-size URL, loads an optional thumbnail and the full
 * image with Universal Image Loader, and attaches drag, pinch and tap handling. The touch code
 * keeps its gesture state in activity fields shared by every page, so one gesture is tracked at a
 * time; a tap closes the screen.
 */
package com.oblelor.opendoor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

import java.util.ArrayList;

public class MainTainImagePagerActivity extends BaseActivity {

	/**
	 * Key under which onSaveInstanceState stores the current page and onCreate reads it back after
	 * the activity is recreated.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private ViewPager pager;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	
	private ArrayList<String> imageThumbnails;
	
	/**
	 * startPoint holds the first finger's down position, currentMatrix the image matrix taken when
	 * the gesture began, and matrix the result recomputed from that snapshot on each move and
	 * applied to the touched view.
	 */
	private PointF startPoint = new PointF();
	private Matrix matrix = new Matrix();
	private Matrix currentMatrix = new Matrix();

	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * 0 means no gesture, DRAG is set on the first finger down, ZOOM on a second finger down, and
	 * any finger lift sets it back to 0.
	 */
	private int mode = 0;
	/**
	 * Finger spacing when the second finger went down; the zoom factor is the current spacing
	 * divided by this value.
	 */
	private float startDis;
	private PointF midPoint;
	private TextView curPositionText = null;
	private TextView totalNumText = null;
	boolean is = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		
		curPositionText = (TextView) findViewById(R.id.textview_cur_position_image);
		totalNumText = (TextView) findViewById(R.id.textview_total_image);
		
		Intent intent = getIntent();
		// May be absent or empty, in which case the single-list adapter is used and pages show no
		// thumbnail.
		imageThumbnails = intent.getStringArrayListExtra("imageSmall");
		ArrayList<String> imageUrls = intent.getStringArrayListExtra("imageBig");
		int pagerPosition = intent.getIntExtra("position", 0);
		
		// The total comes from the full-size list, for example five URLs show "/5", so the intent
		// must carry imageBig.
		totalNumText.setText("/"+imageUrls.size());
		// Shows the intent position, or the one restored below; onPageSelected updates it once
		// the page changes.
		curPositionText.setText(""+(pagerPosition+1));
		

		// A saved page overrides the intent position, so the gallery reopens where the user was.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
			curPositionText.setText(""+(pagerPosition+1));
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				curPositionText.setText(""+(position+1));
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The two-list constructor is used only when thumbnails exist, since only it sets the
		// adapter's thumbnail list.
		if (imageThumbnails==null||imageThumbnails.size()==0) {
			pager.setAdapter(new ImagePagerAdapter(imageUrls));
		} else
			pager.setAdapter(new ImagePagerAdapter(imageThumbnails, imageUrls));
		// Called after setAdapter, so the pager already knows how many pages there are when it
		// jumps to the start page.
		pager.setCurrentItem(pagerPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The item is still passed to the superclass after the home case has called finish.
	    if (item.isCheckable()) item.setChecked(true);
	    switch (item.getItemId()) {

	        case android.R.id.home:
	            finish();
	            break;

	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page shown now, not the one the intent asked for.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	@Override
	protected void onResume() {
	    super.onResume();

	}

	@Override
	protected void onPause() {
	    super.onPause();

	}

	
	
	private class ImagePagerAdapter extends PagerAdapter {

		Display display = getWindowManager().getDefaultDisplay();

		private ArrayList<String> images;
		private LayoutInflater inflater;
		/**
		 * Both option sets are the same: images are cached in memory and on disk, an empty or
		 * failed URL shows the launcher icon, and bitmaps are scaled exactly to RGB_565, which
		 * takes two bytes per pixel.
		 */
		DisplayImageOptions optionThumbnail = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		DisplayImageOptions optionImage = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		/**
		 * Leaves the adapter's thumbnail list null, so instantiateItem loads only the full image.
		 */
		ImagePagerAdapter(ArrayList<String> images) {
			this.images = images;
			inflater = getLayoutInflater();
		}
		/**
		 * The adapter's own thumbnail list, separate from the activity field of the same name;
		 * only the two-list constructor assigns it.
		 */
		private ArrayList<String> imageThumbnails;

		public ImagePagerAdapter(ArrayList<String> thumbnails,
				ArrayList<String> images) {
			this.images = images;
			this.imageThumbnails = thumbnails;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// Page count follows the full-size list, so a shorter thumbnail list only leaves the
			// last pages without a thumbnail.
			return images.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			final String url = images.get(position);
			ViewPager pager = (ViewPager) view;
			final View imageLayout = inflater.inflate(R.layout.item_pager_image, pager, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			ImageView imgThumb = (ImageView) imageLayout.findViewById(R.id.image_thumbnail);

			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// size() - 1 >= position means the index exists: with 3 thumbnails, pages 0 to 2 get
			// one and page 3 does not.
			if (imageThumbnails != null
					&& imageThumbnails.size() - 1 >= position) {

				String thumbnailUrl = imageThumbnails.get(position);
				imageLoader.displayImage(thumbnailUrl, imgThumb, optionThumbnail);
			}
			// The full image loads into its own view of the page layout, separately from the
			// thumbnail view.
			imageLoader.displayImage(url, imageView, optionImage);
			

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageView.getParent().requestDisallowInterceptTouchEvent(true);
					finish();
				}
			});

			imageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_MASK strips the pointer index bits, so a second finger's down or up
					// matches the cases below whichever finger it is.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						System.out.println("ACTION_DOWN");
						mode = DRAG;
						// Snapshot of the current image matrix; each later move builds from it, so
						// offsets do not pile up from one event to the next.
						currentMatrix.set(imageView.getImageMatrix());
						startPoint.set(event.getX(), event.getY());
						break;
					// 第二根手指按下，进入缩放
					case MotionEvent.ACTION_POINTER_DOWN:
						// Stops the ViewPager from taking the pinch as a page swipe.
						imageView.getParent().requestDisallowInterceptTouchEvent(true);
						System.out.println("Pointer");
						// setImageMatrix has an effect only in MATRIX scale type, so the switch
						// happens when zooming begins.
						imageView.setScaleType(ImageView.ScaleType.MATRIX);
						mode = ZOOM;
						startDis = distance(event);
						// At 10 pixels or less, midPoint and the snapshot are not refreshed and
						// the previous values stay in use.
						if (startDis > 10f) { // 手指间的初始距离
							midPoint = mid(event);
							currentMatrix.set(imageView.getImageMatrix());
						}
						break;
						// 用户抬起手指
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						// Squared distance from the down point: 400 means a 20-pixel radius, so a
						// lift within that radius counts as a tap and closes the screen. Only a
						// one-finger gesture can be a tap; a zoom ends without closing.
						if (mode == DRAG && (event.getX() - startPoint.x) * (event.getX() - startPoint.x) + 
								(event.getY() - startPoint.y) * (event.getY() - startPoint.y) <= 400) {
							finish();
						}
						mode = 0;
						break;
						// 用户动作
					case MotionEvent.ACTION_MOVE:
						System.out.println("Move");
						// Drag: down at (100,100) and a move to (130,90) give the snapshot shifted
						// by (30,-10).
						if (mode == DRAG) {
							
							float dx = event.getX() - startPoint.x;
							float dy = event.getY() - startPoint.y;
							
							matrix.set(currentMatrix);
							matrix.postTranslate(dx, dy);
						} else if (mode == ZOOM) {
							float endDis = distance(event);// 结束距离
							if (endDis > 10f) {
								// For example, fingers 200 pixels apart at the start and 300 now
								// give a scale of 1.5 around the midpoint.
								float scale = endDis / startDis;// 得到缩放倍数
								matrix.set(currentMatrix);

								matrix.postScale(scale, scale, midPoint.x,
										midPoint.y);

							}
							// A spacing of exactly zero, both pointers on the same spot, closes
							// the screen.
							if (endDis==0) {
								finish();
							}
						}
						break;
					}
					// Runs after every event, so down and up events re-apply the last computed
					// matrix.
					imageView.setImageMatrix(matrix);
					// Returning true consumes every event for this image view.
					return true;
				}
			});
			// The page is added to the pager before being returned, which is what the pager
			// expects from instantiateItem.
			pager.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own root layout, the object instantiateItem returns.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no state of its own.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Reads pointers 0 and 1, so a second pointer must be down; it is called only in ZOOM
		 * mode, which any finger lift ends. Fingers at (0,0) and (30,40) give 50.
		 */
		protected float distance(MotionEvent event) {

			float dx = event.getX(1) - event.getX(0);
			float dy = event.getY(1) - event.getY(0);
			return (float) Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Fingers at (0,0) and (30,40) give the point (15,20).
		 */
		protected PointF mid(MotionEvent event) {
			float midx = (event.getX(1) + event.getX(0)) / 2;
			float midy = (event.getY(1) + event.getY(0)) / 2;
			return new PointF(midx, midy);

		}

		private Dialog dialog;
		ImageView imageViews;

	}
}
