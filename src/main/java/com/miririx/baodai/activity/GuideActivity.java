/*
 * Intro screen that pages through image-and-icon pairs and closes when the start button is
 * pressed. Views are injected by GuideActivity_ViewBinding. initData then attaches the adapter and
 * initListener adds a page listener. startHome stores the current app version name through SpStore
 * before finishing.
 */
package com.miririx.baodai.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.AppUtils;
import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.helper.SpStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity {
  /**
   * Set by GuideActivity_ViewBinding rather than findViewById, so they are null until that binding
   * has run.
   */
  ViewPager mPager;
  Button mBtnStart;

  private GuidePagerAdapter pagerAdapter;

  /**
   * Indexed by the same position as guideIcons, so the two arrays must have the same length.
   * getCount looks only at the icon array.
   */
  private int[] guideImages = new int[] {R.drawable.nav1_images, R.drawable.nav2_images, R.drawable.nav3_images};
  private int[] guideIcons = new int[] {R.drawable.nav1, R.drawable.nav2, R.drawable.nav3};
  
  public void startHome() {
    SpStore.saveVersionName(AppUtils.getAppVersionName());
    finish();
  }

  @Override
  public void initData() {
    pagerAdapter = new GuidePagerAdapter(this, guideIcons);
    mPager.setAdapter(pagerAdapter);
  }

  @Override
  public void initListener() {
    mPager.addOnPageChangeListener(new GuidePageChangeListener());
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_guide;
  }

  class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  }

  class GuidePagerAdapter extends PagerAdapter {
    private Context context;
    private int[] iconIds;

    /**
     * Keeps the view made for each position so destroyItem can remove it. A later instantiateItem
     * for the same position replaces the entry.
     */
    private Map<Integer, View> viewCache = new HashMap<>();

    public GuidePagerAdapter(Context context, int[] iconIds) {
      this.context = context;
      this.iconIds = iconIds;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
      // existing ones.
      return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the cached view rather than the object argument. They are the same view, because
      // instantiateItem returns what it caches.
      View view = viewCache.get(position);

      container.removeView(view);
    }

    @Override
    public int getCount() {
      return iconIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
      // Inflated without a parent, so layout attributes on the item's root are ignored and the
      // ViewPager supplies its own params when the view is added.
      View view = LayoutInflater.from(context).inflate(R.layout.guide_viepager_item, null);

      ImageView img = view.findViewById(R.id.img);
      ImageView icon = view.findViewById(R.id.icon);
      img.setImageResource(guideImages[pos]);
      icon.setImageResource(iconIds[pos]);

      container.addView(view);
      viewCache.put(pos, view);
      return view;
    }
  }
}
