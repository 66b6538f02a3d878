/*
 * Shows a rotating banner ad. When the window gains focus while the view is visible, it asks
 * MogoTask for an ad and passes it mHandler, which takes message 1 carrying a MogoAd and message 2
 * as a request to fetch again. Message 1 starts a Universal Image Loader load with this view as
 * the listener. onLoadingComplete then lays out either the full picture or the icon-with-text
 * layout, reports the impression and schedules the next request. mDisplay, mHandler's queue and
 * mRequest are the shared state that focus loss clears, and clicks open the current ad's clk_url.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.MogoAd;
import com.telnono.flashlight.util.DeviceUtils;
import com.telnono.flashlight.util.MogoTask;

public class MogoBannerView extends RelativeLayout implements
        ImageLoadingListener {
    private static final String TAG = MogoBannerView.class.getSimpleName();

    private DisplayImageOptions mOptions;

    private ImageView mAdImg;

    private RelativeLayout mAdTextLayout;
    private ImageView mAdIcon;
    private TextView mAdTitle;
    private TextView mAdText;

    /**
     * Ad from the latest message 1. It is null until one arrives or when a message carries null,
     * and is read later by the click listener and onLoadingComplete.
     */
    private MogoAd mAd;
    /**
     * Gate set only in onWindowFocusChanged; while false the handler drops every message.
     */
    private boolean mDisplay;
    /**
     * Thread from the latest getAdsMogoBanner call, kept only so focus loss can interrupt it.
     */
    private Thread mRequest;

    // 1: 收到广告数据，加载广告图片；2: 重新请求广告
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message already queued when focus was lost is ignored here, so a hidden banner
            // never starts a load or a new request.
            if (!mDisplay)
                return;
            switch (msg.what) {
            case 1:
                mAd = (MogoAd) msg.obj;
                if (mAd != null) {
                    // 2: 图片广告，1: 图文广告
                    if (mAd.ad_type == 2) {
                        ImageLoader
                                .getInstance()
                                .displayImage(mAd.img.src, mAdImg, mOptions, MogoBannerView.this);
                    } else if (mAd.ad_type == 1) {
                        ImageLoader
                                .getInstance()
                                .displayImage(mAd.txt.icon, mAdIcon, mOptions, MogoBannerView.this);
                    }
                }
                break;
            case 2:
                mRequest = MogoTask.getInstance().getAdsMogoBanner(getContext(),
                        mHandler, 20000);
                break;
            }
        }
    };

    public MogoBannerView(Context context) {
        this(context, null);
    }

    public MogoBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MogoBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化图片加载选项
     */
    protected void init() {
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
        // memory but drops transparency.
        mOptions =
                new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
    }

    /**
     * 关联xml 控件
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs only when this view is inflated from XML, so if the view is created
        // in code these children stay null. The lookups below and the handler's use of mAdImg and
        // mAdIcon depend on this inflation having run.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_mogoview,
                this);
        mAdImg = (ImageView) findViewById(R.id.ad_img);
        mAdTextLayout = (RelativeLayout) findViewById(R.id.ad_text_layout);
        mAdIcon = (ImageView) findViewById(R.id.ad_icon);
        mAdTitle = (TextView) findViewById(R.id.ad_title);
        mAdText = (TextView) findViewById(R.id.ad_text);

        // 处理广告点击
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click before any ad arrives, or on an ad without a click URL, does nothing.
                if (mAd == null || TextUtils.isEmpty(mAd.clk_url))
                    return;
                // Click tracking is sent before the browser is opened, so it is reported even if
                // starting the activity then fails.
                MogoTask.getInstance().clickAdsMogo(mAd.clk_track);
                try {
                    Uri uri = Uri.parse(mAd.clk_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.v(TAG, "Window focus " + hasWindowFocus);
        // Gaining focus while visible starts a request with no delay. Every other case stops the
        // display and cancels pending work.
        if (hasWindowFocus && getVisibility() == VISIBLE) {
            mDisplay = true;
            mRequest = MogoTask.getInstance().getAdsMogoBanner(getContext(), mHandler, 0);
        } else {
            mDisplay = false;
            // Both message kinds are removed, so neither a pending ad delivery nor a scheduled
            // re-request survives.
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
            // The request and the picture load still under way are cancelled, so a regained focus
            // starts the only cycle.
            if (mRequest != null)
                mRequest.interrupt();
            ImageLoader.getInstance().cancelDisplayTask(mAdImg);
            ImageLoader.getInstance().cancelDisplayTask(mAdIcon);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /**
     * 广告图片加载好之后处理和设置数据
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // view is the ImageView given to displayImage, i.e. mAdImg for type 2. The height keeps a
        // 320:50 ratio to screen width with integer math, multiplying first: a width of 1080 gives
        // 54000 / 320 = 168 pixels.
        if (mAd.ad_type == 2) {
            mAdTextLayout.setVisibility(GONE);
            view.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height =
                    50 * DeviceUtils.getScreenWidth(getContext()) / 320;
            view.setLayoutParams(lp);
        } else if (mAd.ad_type == 1) {
            mAdImg.setVisibility(GONE);
            mAdTextLayout.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mAdTextLayout
                            .getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height =
                    50 * DeviceUtils.getScreenWidth(getContext()) / 320;
            mAdTextLayout.setLayoutParams(lp);
            mAdTitle.setText(mAd.txt.title);
            mAdText.setText(mAd.txt.text);
        }

        // Besides focus gain, the next request is started only here and in onLoadingFailed, which
        // pass 20000 where focus gain passes 0. The impression is reported only after the ad is
        // laid out.
        mRequest = MogoTask.getInstance().getAdsMogoBanner(getContext(), mHandler,
                20000);
        MogoTask.getInstance().showAdsMogo(mAd.imp_track);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A failed picture still schedules the next request, so one bad image does not end the
        // rotation. A cancelled load schedules nothing, and only regained focus restarts the
        // cycle.
        mRequest = MogoTask.getInstance().getAdsMogoBanner(getContext(), mHandler,
                20000);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

}
