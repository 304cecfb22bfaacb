/*
 * Splash screen that pages through welcome images and leaves for MainActivity after a three-second
 * countdown, a tap on the skip text, or a left swipe on the last page. initData shows loading and
 * starts GetImgTask, which asks SplashPresenter for the image URLs. The presenter calls back
 * showWelcomeImages, which fills imageViews and the dot indicators before giving the pager its
 * adapter. currentPosition is shared by the page listener, which moves the highlighted dot, and by
 * the touch listener, which lets a swipe leave only from the last page.
 */
package com.zentaria.caa.ipebg.eprotal.activity.splash;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends ZentariaActivity<SplashView, SplashPresenter>
        implements SplashView, ViewPager.OnPageChangeListener, View.OnTouchListener {

    public ViewPager viewPager;
    public LinearLayout pointLayout;
    /**
     * Shared with viewPagerAdapter, which holds this same list, so views added in
     * showWelcomeImages become its pages.
     */
    public ArrayList<ImageView> imageViews;
    public ViewPagerAdapter viewPagerAdapter;
    public List imageUrls = new ArrayList();
    public ImageView currentImageView;
    public CountDownTimer countDownTimer;
    public TextView jumpText;
    /**
     * Index of the page whose dot is enabled, always reduced modulo the page count.
     */
    public int currentPosition = 0;
    public float downX = 0.0f;
    public float upX = 0.0f;

    @Override
    public SplashPresenter createPresenter() {
        return new SplashPresenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash_new;
    }

    @Override
    public boolean showWatermark() {
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        // With one dot per page, the page index picks the dot: moving from page 0 to page 1
        // disables dot 0 and enables dot 1.
        int newPosition = position % imageViews.size();
        View oldPoint = pointLayout.getChildAt(currentPosition);
        oldPoint.setEnabled(false);
        View newPoint = pointLayout.getChildAt(newPosition);
        newPoint.setEnabled(true);
        currentPosition = newPosition;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 空方法实现
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position == imageViews.size() - 1 && positionOffset > 20) {
            navigateToMain();
        }
    }

    @Override
    public void initView() {
        ImageView imageView = findViewById(R.id.splashImageView);
        jumpText = findViewById(R.id.textWelCome);

        // Shows 3 until the first timer tick replaces the number.
        jumpText.setText(getString(R.string.jump_template, 3));
        jumpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                navigateToMain();
            }
        });

        imageViews = new ArrayList<>();
        viewPager = findViewById(R.id.page);
        pointLayout = findViewById(R.id.show_point);

        // The adapter keeps a reference to the still empty list; setAdapter waits until
        // showWelcomeImages has filled it.
        viewPagerAdapter = new ViewPagerAdapter(imageViews);
        // Both listeners are this activity: page changes drive the dots, and touches drive the
        // swipe-to-leave check.
        viewPager.setOnPageChangeListener(this);
        viewPager.setOnTouchListener(this);
    }

    @Override
    public void initData() {
        // 清除设备ID
        SPUtils.getInstance().putString("KEY_FACE_LOGIN_DEVICEID", "");
        // The loading indicator is hidden in GetImgTask.onPostExecute once the presenter call has
        // returned or thrown.
        showLoading();
        new GetImgTask().execute();
    }

    @Override
    public void showWelcomeImages(List result) {
        imageUrls.clear();
        imageUrls.addAll(result);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // All dots share this one 22 by 22 pixel params object with a left margin of 80 pixels.
        LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(22, 22);

        for (int i = 0; i < imageUrls.size(); i++) {
            View imageView = View.inflate(this, R.layout.splash_image, null);
            currentImageView = (ImageView) imageView;
            currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The splash mipmap shows until each image loads, and dontAnimate skips Glide's
            // transition when the image is swapped in.
            Glide.with(this).load(imageUrls.get(i).toString())
                    .placeholder(R.mipmap.splash)
                    .dontAnimate()
                    .into(currentImageView);
            imageViews.add(currentImageView);

            View pointView = new View(this);
            pointParams.leftMargin = 80;
            pointView.setLayoutParams(pointParams);
            pointView.setEnabled(false);
            pointView.setBackgroundResource(R.drawable.dot);
            pointLayout.addView(pointView);
        }

        // The adapter is set only after the loop so the pager counts every page; with no URLs it
        // gets zero pages and no dot is enabled below.
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);

        if (pointLayout.getChildCount() > 0) {
            pointLayout.getChildAt(0).setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated on each resume because onStop cancels it and sets it to null; a timer still
        // running (a resume without a stop) is cancelled first so only one can open MainActivity.
        cancelTimer();
        // Ticks every 1000 ms over 3000 ms; the remaining time is truncated to whole seconds, so
        // 2999 ms shows 2.
        countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                jumpText.setText(getString(R.string.jump_template, secondsLeft));
            }

            @Override
            public void onFinish() {
                navigateToMain();
            }
        };
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                float downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                float upY = event.getY();
                WindowManager wm = (WindowManager) getApplicationContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                int screenWidth = size.x;

                if (currentPosition == imageViews.size() - 1) {
                    // A left swipe on the last page leaves when it covers at least an eighth of
                    // the screen width in integer pixels: on a 1080-pixel screen the threshold is
                    // 135, so moving from x 900 to x 700 (200 pixels) leaves.
                    if ((downX - upX) > 0 && (downX - upX) >= (screenWidth / 8)) {
                        navigateToMain();
                    }
                }
                break;
            default:
                break;
        }
        // Returning false passes the event on to the ViewPager, so paging still works.
        return false;
    }

    public void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top, and finish removes the splash
        // screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public final void cancelTimer() {
        // Nulling the field lets onResume and onStop call this repeatedly without touching a
        // cancelled timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public class GetImgTask extends AsyncTask<Void, Void, String[]> {
        private GetImgTask() {
        }

        @Override
        public String[] doInBackground(Void... params) {
            // Any exception from the presenter call is swallowed and null is returned, so
            // onPostExecute still hides the loading indicator.
            try {
                getPresenter().loadWelcomeImages();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] result) {
            super.onPostExecute(result);
            hideLoading();
        }
    }
}
