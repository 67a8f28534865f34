/*
 * Supplies ViewPager pages built from a JSON array: instantiateItem inflates a page and gives it
 * the bitmap from bitmapAt, and destroyItem only detaches the view. Bitmaps are cached by
 * position, so a page shown again reuses its decoded bitmap until recycleCacheAll frees them all.
 */
package com.telverel.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatix.legacy.airmedia.R;

import org.json.JSONArray;

/**
 * One page per item of the array, each item {"resid": drawable id, "name": ...}. A page shows its
 * drawable, decoded once and kept until recycleCacheAll.
 */
public class ViewPagerAdapter extends PagerAdapter
{
  private final Context mContext;
  private final JSONArray mItems;
  /**
   * Decoded bitmaps, keyed by page position.
   */
  private final SparseArray<Bitmap> mCache = new SparseArray<Bitmap>();

  public ViewPagerAdapter(Context context, JSONArray items)
  {
    mContext = context;
    mItems = items;
  }

  @Override
  public int getCount()
  {
    return mItems.length();
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // instantiateItem returns the page view itself, so the view is its own key.
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    View page = LayoutInflater.from(mContext).inflate(R.layout.viewpager_itemview, container, false);
    ImageView image = (ImageView) page.findViewById(R.id.album_imgview);
    image.setImageBitmap(bitmapAt(position));
    container.addView(page);
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    // The page's bitmap stays cached for the next time the page is shown.
    container.removeView((View) object);
  }

  /** Recycles every bitmap decoded so far; pages instantiated later decode theirs again. */
  public void recycleCacheAll()
  {
    for (int i = 0; i < mCache.size(); i++)
    {
      Bitmap bm = mCache.valueAt(i);
      if (bm != null && !bm.isRecycled())
      {
        bm.recycle();
      }
    }
    mCache.clear();
  }

  private Bitmap bitmapAt(int position)
  {
    Bitmap bm = mCache.get(position);
    // A recycled entry, for example after recycleCacheAll, is decoded again.
    if (bm == null || bm.isRecycled())
    {
      // optInt gives 0 when "resid" is missing.
      int resId = mItems.optJSONObject(position).optInt("resid");
      bm = BitmapFactory.decodeResource(mContext.getResources(), resId);
      mCache.put(position, bm);
    }
    return bm;
  }
}
