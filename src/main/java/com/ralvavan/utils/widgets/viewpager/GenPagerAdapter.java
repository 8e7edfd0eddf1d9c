/*
 * Builds one page per list element by creating the configured view class through reflection with
 * its Context constructor. The adapter adds that view to the ViewPager and passes it the element
 * through PagerItemListener. The list is held by reference, so getCount follows its current size.
 */
package com.ralvavan.utils.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A view pager adapter which genericly display items according to their View type. Our generic item need to implements the PagerItemListener interface to update its model with the POJO
 */
public class GenPagerAdapter<T> extends PagerAdapter {

    protected Context _context;
    protected List<T> _dataItems;
    protected Class<?> _classItem;

    public GenPagerAdapter(Context c, List<T> dataItems, Class<?> classItem) {
        _context = c;
        _dataItems = dataItems;
        _classItem = classItem;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so
        // edits to the shared list are shown.
        return POSITION_NONE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(View collection, int position) {
        T item = _dataItems.get(position);
        View v = null;

        try {
            // Only a public constructor that takes exactly one Context is looked up. On any
            // failure the error is logged and null is returned without adding a page.
            Constructor<?> con = _classItem.getConstructor(Context.class);
            v = (View) con.newInstance(_context);
        } catch (Exception e) {
            Log.e("AFGenAdapter", "Error when creating item : " + e);
            e.printStackTrace();
        }

        if (v != null) {
            v.setTag(position);
            ((ViewPager) collection).addView(v);
            // Throws ClassFormatError when the view class does not implement PagerItemListener.
            updateModel(v, item);
        }

        return v;
    }

    @SuppressWarnings("unchecked")
    private void updateModel(View v, T item) {
        if (v instanceof PagerItemListener<?>) {
            PagerItemListener<T> itemView = (PagerItemListener<T>) v;
            itemView.updateModel(item);
        } else {
            throw new ClassFormatError(v.getClass().getName() + " is not supported in GenPagerAdapter.");
        }
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its view itself, because instantiateItem returns that view.
        return view == object;
    }

    @Override
    public int getCount() {
        return _dataItems.size();
    }

}
