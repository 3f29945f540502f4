/*
 * A fragment screen that wires clickable panels, reads the saved phone and community, and starts
 * background HTTP requests for a service phone number and a shop address, saving both through
 * Constants. Each request runs on its own thread and reports back by posting message codes to the
 * shared handler, which runs on the main thread. Tapping the friend panel fetches an open/closed
 * flag, and the handler then either shows a closed notice or opens PersonCenterActivity. phone and
 * community must be loaded before any request starts, because every request body is built from
 * them.
 */
package com.oblelor.opendoor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseFragment;
import com.oblelor.opendoor.entity.Shopping;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Friendcircle extends BaseFragment implements View.OnClickListener {
	private View friendview;
	private LinearLayout layout_friend, layout_severs, doctoe, layout_shopping;
	private String community;
	private String mobile, phone;
	private Shopping shopping;
	/**
	 * Storage keys for Constants: the shop URL is saved under SHOP, and the service number under
	 * PHONE, which the severs tap reads back.
	 */
	private String SHOP = "shop";
	private String PHONE = "telphone";
	private LinearLayout tools;
	private String servicePhone;// 联系电话
	/**
	 * Message codes posted to handler; only ADVERTISE_YOULIN has a case there, so failures and
	 * NETWORK_ERROR arrive without any visible effect.
	 */
	public static final int ADVERTISE_SUCCESS = 901;
	public static final int ADVERTISE_FAILED = 902;
	public static final int ADVERTISE_YOULIN = 903;
	private Dialog loginDialog;
	private View im;

	/**
	 * Raw list that initview fills with two community names.
	 */
	List list = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		friendview = inflater.inflate(R.layout.fragment_friend_circle, null,
				false);

		// Read before initview and shopping, since both start requests whose parameters come from
		// these two fields.
		phone = getStringSharePreferences("settings", "phone");
		community = getStringSharePreferences("settings",
				"community");
		shopping = new Shopping();
		initview();
		shopping();
		return friendview;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 初始化控件
	private void initview() {

		layout_friend = (LinearLayout) friendview
				.findViewById(R.id.layout_friend);
		layout_friend.setOnClickListener(this);
		layout_severs = (LinearLayout) friendview
				.findViewById(R.id.layout_severs);
		layout_severs.setOnClickListener(this);
		doctoe = (LinearLayout) friendview.findViewById(R.id.layout_doctor);
		doctoe.setOnClickListener(this);
		tools = (LinearLayout) friendview.findViewById(R.id.layout_tools);
		tools.setOnClickListener(this);
		// Starts the service-number request as soon as the panels are wired, so a later severs tap
		// can find the number in storage.
		sendAdvertiseReq();
		list.add("世融嘉城");
		list.add("世融嘉轩");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_friend:
				// The returned int is ignored; the real decision reaches the user later through
				// handler.
				getYouLinState();

				break;
			case R.id.layout_tools:
				showFinishAlert("芝麻维修，即将开放");
				break;
			case R.id.layout_severs:
				// Reads the number the service request stored under PHONE ("telphone"), or "" if
				// nothing was saved yet.
				servicePhone = Constants.getString(getActivity(), PHONE, "");
				System.out.println("telphone:=========" + servicePhone);
				showcallAter("联系我们" + servicePhone);
				break;
		}
	}

	/*
	 * 获取友邻圈开放状态
	 */
	private int youlin_state;

	/**
	 * Returns youlin_state right away while the thread is still running, so the value is from the
	 * previous reply, or 0 on the first tap, the int field default.
	 */
	private int getYouLinState() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {

					// 发送请求
					String result = HttpPostHelper
							.download2("/youlin/list/",
									initAdvertiseParams());
					if (StringHelper.isNullOrEmpty(result)) {

						handler.sendEmptyMessage(ADVERTISE_FAILED);
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(result);
						// optInt gives 0 when the key is missing, so a reply without youlin_state
						// counts as closed.
						int code = jsonObject.optInt("state");
						youlin_state = jsonObject.optInt("youlin_state");
						// Posted before state is checked, so any parseable reply drives the
						// dialog; e.g. {"state":200,"youlin_state":1} opens PersonCenterActivity,
						// while youlin_state 0 shows the closed notice.
						Message msg = new Message();
						msg.what = ADVERTISE_YOULIN;
						msg.arg1 = youlin_state;
						handler.sendMessage(msg);

						// The same state 200 / code 100 check as sendAdvertiseReq, storing mobile
						// under PHONE when it passes.
						if (code == 200) {

							int resultCode = jsonObject.optInt("code");
							System.out.println("成功++++++" + resultCode);
							if (resultCode == 100) {
								// getString throws JSONException when "mobile" is absent, which
								// lands in the catch and posts ADVERTISE_FAILED instead of storing
								// a value.
								// Runs on the worker thread; the view's context stays set when
								// the fragment is detached before the reply arrives.
								Constants.putString(friendview.getContext(), PHONE,
										jsonObject.getString("mobile"));

							} else {
								handler.sendEmptyMessage(ADVERTISE_FAILED);
							}
						} else if (code == 404) {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						} else {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(ADVERTISE_FAILED);
					}
				}
			}.start();
		} else {
			// No connection: the code is posted, but handler has no case for it.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
		return youlin_state;
	}

	/*
	 * 开发中提示
	 */
	protected void showFinishAlert(String message) {
		// A null or empty message falls back to the default shop-coming-soon text.
		String text = StringHelper.isNullOrEmpty(message) ? "友邻商城，即将开放"
				: message;
		new AlertDialog.Builder(getActivity())
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(text)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();

							}

						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling with back or similar finishes the host activity, while both
					// buttons only close the dialog.
					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();

					}
				}).show();
	}

	/**
	 * 获取服务电话
	 */
	private void sendAdvertiseReq() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {

					// 发送请求
					String result = HttpPostHelper.download2(
							"/service/",
							initAdvertiseParams());
					if (StringHelper.isNullOrEmpty(result)) {
						// 无结果
						handler.sendEmptyMessage(ADVERTISE_FAILED);
						return;
					}

					try {

						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.optInt("state");
						// A number is stored only when state is 200 and code is 100; 404, other
						// states and other codes all post ADVERTISE_FAILED.
						if (code == 200) {

							int resultCode = jsonObject.optInt("code");
							System.out.println("成功++++++" + resultCode);
							if (resultCode == 100) {
								Constants.putString(friendview.getContext(), PHONE,
										jsonObject.getString("mobile"));

							} else {
								handler.sendEmptyMessage(ADVERTISE_FAILED);
							}
						} else if (code == 404) {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						} else {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(ADVERTISE_FAILED);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage runs there rather than on the request threads.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the fragment left its activity has no screen to show on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {

				case ADVERTISE_YOULIN:
					if (msg.arg1 == 0) {
						showFinishAlert("友邻圈暂被关闭,请等待开放!");
					} else {
						openActivity(PersonCenterActivity.class);
					}
					break;
			}
		}
	};

	// 获取商城地址
	private void shopping() {
		if (isConnNet(this)) {
			new Thread() {
				public void run() {

					// 发送请求
					String result = HttpPostHelper.download2(
							"/shop/",
							initAdvertiseParams());
					if (StringHelper.isNullOrEmpty(result)) {

						handler.sendEmptyMessage(ADVERTISE_FAILED);
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.optInt("state");

						if (code == 200) {

							int resultCode = jsonObject.optInt("code");
							System.out.println("成功" + resultCode);
							if (resultCode == 100) {
								// get throws JSONException when shop_url is absent, which posts
								// ADVERTISE_FAILED; toString turns any JSON value into text before
								// it is kept in shopping and stored under SHOP.
								String shopUrl = jsonObject.get("shop_url")
										.toString();
								shopping.setshop_url(shopUrl);
								Constants.putString(friendview.getContext(), SHOP,
										shopping.getshop_url());

							} else {
								handler.sendEmptyMessage(ADVERTISE_FAILED);
							}
						} else if (code == 404) {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						} else {
							handler.sendEmptyMessage(ADVERTISE_FAILED);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(ADVERTISE_FAILED);
					}

				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * 请求参数
	 *
	 * @return
	 */
	private HashMap<String, Object> initAdvertiseParams() {
		// Every request body has the same two keys, phone and community, taken from the fields
		// filled in onCreateView.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community", community);

		return paramsMap;
	}

	/**
	 * The dialog text and the dialed number both come from the servicePhone field, not from
	 * message, so the caller must set servicePhone first, as the severs case does.
	 */
	protected void showcallAter(String message) {

		Dialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle("联系我们：")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("联系我们:" + servicePhone)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {

								// ACTION_CALL places the call directly instead of opening the
								// dialer, and it needs the CALL_PHONE permission.
								Intent intent = new Intent(Intent.ACTION_CALL);
								// 指定电话号码
								intent.setData(Uri.parse("tel:" + servicePhone));
								startActivity(intent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();

							}

						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// As in showFinishAlert, cancelling closes the whole activity, not just
						// the dialog.
						getActivity().finish();

					}
				}).show();
	}


	@Override
	public void dismissLoadingDialog() {
		// Clearing the reference makes the next showLoadingDialog build a fresh Dialog.
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
			loginDialog = null;
		}
	}

	/**
	 * Depends on im having been set from the freshly inflated dialog view; showLoadingDialog
	 * assigns it just before calling this.
	 */
	private void initAnimation() {
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotating_loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		im.startAnimation(operatingAnim);
	}

	@Override
	public void showLoadingDialog(String msg) {
		// The Dialog object is reused while it exists, but its content view is inflated again on
		// every call.
		if (loginDialog == null) {
			loginDialog = new Dialog(getActivity(),
					R.style.MyDialog);// 创建自定义样式dialog
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.login_dialog, null);
		TextView text = (TextView) v.findViewById(R.id.login_dialog_textview);
		text.setText(msg);
		im = (ImageView) v.findViewById(R.id.login_dialog_progressbar);
		// A dialog that is already showing is closed first, then shown again below with the new
		// text and a restarted spin.
		if (loginDialog.isShowing()) {
			loginDialog.dismiss();
			im.clearAnimation();
		}
		Window window = loginDialog.getWindow();
		window.setGravity(Gravity.CENTER);// 设置显示在屏幕中央
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is 80% opaque and 85% of the display width; e.g. a 1080-pixel-wide display
		// gives (int)(1080 * 0.85) = 918 pixels.
		lp.alpha = (float) 0.80;
		lp.width = (int) (display.getWidth() * 0.85);// 手机屏幕的85%
		window.setAttributes(lp);
		loginDialog.setCanceledOnTouchOutside(false);// 触摸屏幕不自动取消显示
		loginDialog.setContentView(v);
		// Neither back nor an outside touch closes it, so dismissLoadingDialog is the only way to
		// close it.
		loginDialog.setCancelable(false);
		initAnimation();
		loginDialog.show();
	}
}
