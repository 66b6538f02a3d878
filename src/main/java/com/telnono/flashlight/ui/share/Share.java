/*
 * Builds a bottom action sheet once; a button tap sends the text plus target as a plain-text
 * ACTION_SEND. The six app buttons map by index from VIEW_IDS to PACKAGES, and tv_more opens the
 * system chooser instead. A missing app ends in a toast. layout_wxcircle targets one activity
 * class, and layout_sina is started for a result with REQUEST_SSO, leaving a new SsoHandler for
 * getSsoHandler.
 */
package com.telnono.flashlight.ui.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.telnono.flashlight.R;
import com.telnono.flashlight.util.Utils;

/**
 * <p>
 * 分享：底部弹出的分享面板，把文字发给选中的应用
 */
public class Share implements View.OnClickListener {

	private static final int[] VIEW_IDS = { R.id.layout_wx, R.id.layout_wxcircle,
			R.id.layout_sina, R.id.layout_qq, R.id.layout_qzone, R.id.layout_renn };
	private static final String[] PACKAGES = { "com.tencent.mm", "com.tencent.mm",
			"com.sina.weibo", "com.tencent.mobileqq", "com.qzone", "com.renren.mobile.android" };
	/** 微信朋友圈 **/
	private static final String WX_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	/** 微博授权的请求码 **/
	private static final int REQUEST_SSO = 32973;

	private Activity mActivity;
	private String mContent;
	private String mQQContent;
	private String mTarget;
	private Dialog mDialog;
	/** 微博授权，发起微博登录后才有 **/
	private SsoHandler mSsoHandler;

	public Share(Activity activity, String content, String target) {
		// The same text is used for every button.
		this(activity, content, content, target);
	}

	public Share(Activity activity, String content, String qqContent, String target) {
		mActivity = activity;
		mContent = content;
		mQQContent = qqContent;
		mTarget = target;
	}

	public SsoHandler getSsoHandler() {
		return mSsoHandler;
	}

	public void showDialog() {
		// The dialog and its listeners are built on the first call only; later calls show the same
		// dialog.
		if (mDialog == null) {
			mDialog = new Dialog(mActivity, R.style.ActionSheet);
			mDialog.setContentView(R.layout.dialog_share_action_sheet);
			for (int id : VIEW_IDS) {
				mDialog.findViewById(id).setOnClickListener(this);
			}
			mDialog.findViewById(R.id.tv_more).setOnClickListener(this);
			Window window = mDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			window.setWindowAnimations(R.style.ActionSheetAnimation);
			mDialog.setCanceledOnTouchOutside(true);
		}
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		mDialog.dismiss();
		int id = v.getId();
		// QQ and Qzone get their own text; the link is added where the text lacks it.
		String text = id == R.id.layout_qq || id == R.id.layout_qzone ? mQQContent : mContent;
		// Appends the target when it is absent: text "abc" with target "T" becomes "abc T". Text
		// that already holds "T" is left as is.
		if (!text.contains(mTarget)) {
			text += " " + mTarget;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (id == R.id.tv_more) {
			// The chooser gets no package, so any app that takes plain text can receive it.
			mActivity.startActivity(Intent.createChooser(intent,
					mActivity.getString(R.string.menu_share)));
			return;
		}
		String pkg = null;
		// Finds the package at the tapped id's index; the first two ids share one package.
		for (int i = 0; i < VIEW_IDS.length; i++) {
			if (VIEW_IDS[i] == id) {
				pkg = PACKAGES[i];
			}
		}
		// Checked before any start, so the explicit class or package below is only used for an
		// installed app.
		if (!Utils.isInstall(mActivity, pkg)) {
			Toast.makeText(mActivity, "未安装该应用，无法分享", Toast.LENGTH_SHORT).show();
			return;
		}
		if (id == R.id.layout_wxcircle) {
			intent.setClassName(pkg, WX_TIMELINE);
		} else {
			intent.setPackage(pkg);
		}
		if (id == R.id.layout_sina) {
			// 微博经授权分享，结果回到界面的 onActivityResult
			mSsoHandler = new SsoHandler();
			mActivity.startActivityForResult(intent, REQUEST_SSO);
			return;
		}
		mActivity.startActivity(intent);
	}
}
