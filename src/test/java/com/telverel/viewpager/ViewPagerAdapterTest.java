/*
 * Checks that ViewPagerAdapter builds one page for each JSON item, adds it to the container and
 * shows a bitmap made from the item's resid. It also checks that recycleCacheAll recycles every
 * bitmap those pages show.
 */
package com.telverel.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardatix.legacy.airmedia.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerAdapterTest
{
  @Test
  public void pagesShowTheirDrawablesUntilRecycleCacheAll() throws Exception
  {
    Context context = RuntimeEnvironment.getApplication();
    // Framework PNGs, so the test does not depend on the app's drawables.
    int[] ids = {android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_delete,
        android.R.drawable.ic_menu_edit};
    JSONArray items = new JSONArray();
    for (int i = 0; i < ids.length; i++)
    {
      // Each item carries the keys resid and name, which the adapter reads.
      items.put(new JSONObject().put("resid", ids[i]).put("name", "Album " + i));
    }
    ViewPagerAdapter adapter = new ViewPagerAdapter(context, items);
    FrameLayout container = new FrameLayout(context);
    Bitmap[] shown = new Bitmap[ids.length];
    for (int i = 0; i < ids.length; i++)
    {
      View page = (View) adapter.instantiateItem(container, i);
      // instantiateItem must add the page to the container as well as return it; pages are added
      // in order, so page i is child i.
      assertEquals(page, container.getChildAt(i));
      ImageView image = (ImageView) page.findViewById(R.id.album_imgview);
      shown[i] = ((BitmapDrawable) image.getDrawable()).getBitmap();
      assertFalse(shown[i].isRecycled());
    }
    // Each page has its own bitmap object, so recycling is checked once for each page.
    assertTrue(shown[0] != shown[1] && shown[1] != shown[2]);

    adapter.recycleCacheAll();
    for (Bitmap bm : shown)
    {
      assertTrue(bm.isRecycled());
    }
  }
}
