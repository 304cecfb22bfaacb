/*
 * Pager adapter that shows a shared list of ImageViews as pages and uses each ImageView itself as
 * the page key, so isViewFromObject compares by identity.
 */
package com.zentaria.caa.ipebg.eprotal.activity.splash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

  public ArrayList<ImageView> images;

  public ViewPagerAdapter(ArrayList<ImageView> images) {
    this.images = images;
  }

  @Override
  public int getCount() {
    return images.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // 循环使用ImageView，数组可能越界，所以得循环取余
    container.removeView(images.get(position % images.size()));
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // 循环使用ImageView，数组可能越界，所以得循环取余
    container.addView(images.get(position % images.size()));
    // Since getCount is the list size, position is always below it and the modulo leaves it
    // unchanged: with 3 images, 2 % 3 is 2.
    return images.get(position % images.size());
  }

}
