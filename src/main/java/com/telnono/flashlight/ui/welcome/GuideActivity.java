/*
 * Shows a four-page onboarding pager with a row of four dots that follows the selected page, and
 * leaves for MainActivity from the last page. initView inflates the pages and finds the dots,
 * initData wraps the pages in GuideAdapter and syncs the dots, and initListener wires page
 * changes, a left swipe on the last page and two buttons on that page. Each of the three ways on
 * to MainActivity writes has_show_49_guide to the kuaijie preferences, which WelcomeActivity reads
 * to skip this guide on later launches, and sets a GuideDownload extra.
 */
package com.telnono.flashlight.ui.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.home.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
    private ViewPager mViewPager;
    /**
     * The four inflated pages in display order; this same list instance is handed to GuideAdapter.
     */
    private List<View> mViews;
    private GuideAdapter mAdapter;

    // Guide中的View
    private View mGuide1;
    private View mGuide2;
    private View mGuide3;
    private View mGuide4;

    private TextView mTvEnter4;
    private TextView mTvJump;

    // 底部的四个小点
    private ImageView mDot1;
    private ImageView mDot2;
    private ImageView mDot3;
    private ImageView mDot4;

    private SharedPreferences mSharedPreferences;
    /**
     * X of the last ACTION_DOWN seen on the fourth page, kept across touch events until the
     * matching ACTION_UP compares against it.
     */
    private int lastX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    @Override
    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.vPager);
        // Pages are inflated with no parent because the adapter attaches them to the ViewPager
        // itself when each page is instantiated.
        mGuide1 = LayoutInflater.from(this).inflate(R.layout.item_guide_pager_1, null);
        mGuide2 = LayoutInflater.from(this).inflate(R.layout.item_guide_pager_2, null);
        mGuide3 = LayoutInflater.from(this).inflate(R.layout.item_guide_pager_3, null);
        mGuide4 = LayoutInflater.from(this).inflate(R.layout.item_guide_pager_4, null);
        mDot1 = (ImageView) findViewById(R.id.dot_1);
        mDot2 = (ImageView) findViewById(R.id.dot_2);
        mDot3 = (ImageView) findViewById(R.id.dot_3);
        mDot4 = (ImageView) findViewById(R.id.dot_4);
        // Both buttons belong to the fourth page's layout, not the activity layout, so they are
        // looked up on mGuide4; initView must run before initListener uses them.
        mTvEnter4 = (TextView)mGuide4.findViewById(R.id.btn_enter4);
        mTvJump = (TextView)mGuide4.findViewById(R.id.btn_jump);
    }

    @Override
    protected void initData() {
        // Same preference file WelcomeActivity opens, so the flag written here is the one it
        // checks.
        mSharedPreferences = getSharedPreferences("kuaijie", MODE_PRIVATE);
        mViews = new ArrayList<View>();
        mViews.add(mGuide1);
        mViews.add(mGuide2);
        mViews.add(mGuide3);
        mViews.add(mGuide4);

        mAdapter = new GuideAdapter(mViews);
        mViewPager.setAdapter(mAdapter);
        // Keeps one page on each side of the current one attached; pages further away are detached
        // through destroyItem and re-added from the same View instances when scrolled back.
        mViewPager.setOffscreenPageLimit(1);
        // Lights the dot for the starting page, index 0 on a fresh pager, so a dot is lit before
        // any page change is reported.
        setDots(mViewPager.getCurrentItem());
    }

    @Override
    protected void initListener() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // arg0 is the newly selected page index, 0 to 3 with four pages.
                setDots(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the last page, index 3, reacts; on the other pages touches go straight to
                // normal paging.
                if (mViewPager.getCurrentItem() == 3) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Exits only when the finger ended more than 100 px left of where it
                            // went down, e.g. down at 500 and up at 380 gives 120 and exits, while
                            // up at 420 gives 80 and stays.
                            if (lastX - event.getX() > 100) {
                                // commit() writes synchronously, so the flag is stored before
                                // MainActivity starts.
                                mSharedPreferences.edit().putBoolean("has_show_49_guide", true).commit();
                                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                                // GuideDownload is false here; only the enter button sends true.
                                intent.putExtra("GuideDownload", false);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                }
                // Returning false leaves the event to the ViewPager, so dragging still pages and
                // this listener only observes.
                return false;
            }
        });

        mTvEnter4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharedPreferences.edit().putBoolean("has_show_49_guide", true).commit();
                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                // The only exit that sends GuideDownload true.
                intent.putExtra("GuideDownload", true);
                startActivity(intent);
                finish();
            }
        });

        mTvJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same outcome as the swipe exit: flag stored and GuideDownload false.
                mSharedPreferences.edit().putBoolean("has_show_49_guide", true).commit();
                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                intent.putExtra("GuideDownload", false);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Enables exactly one dot matching pos; any position outside 0 to 3 leaves all four dots as
     * they were.
     */
    private void setDots(int pos) {
        switch (pos) {
            case 0:
                mDot1.setEnabled(true);
                mDot2.setEnabled(false);
                mDot3.setEnabled(false);
                mDot4.setEnabled(false);
                break;
            case 1:
                mDot1.setEnabled(false);
                mDot2.setEnabled(true);
                mDot3.setEnabled(false);
                mDot4.setEnabled(false);
                break;
            case 2:
                mDot1.setEnabled(false);
                mDot2.setEnabled(false);
                mDot3.setEnabled(true);
                mDot4.setEnabled(false);
                break;
            case 3:
                mDot1.setEnabled(false);
                mDot2.setEnabled(false);
                mDot3.setEnabled(false);
                mDot4.setEnabled(true);
                break;
        }
    }

    @Override
    protected void clearMemory() {

    }

    /**
     * Serves a fixed list of prebuilt page views; the object returned for each page is the View
     * itself.
     */
    public class GuideAdapter extends PagerAdapter {
        private List<View> views;

        public GuideAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // True when the page view is the very object instantiateItem returned, which holds
            // because that object is the view.
            return container == object;
        }
    }
}
