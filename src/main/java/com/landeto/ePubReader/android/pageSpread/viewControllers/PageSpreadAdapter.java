/*
 * Feeds a fragment pager with one renderer fragment per page-spread item, built on demand in
 * getItem from the item at that position. It also tracks which fragments the pager currently
 * holds, by position, so callers can reach a live page.
 */
package com.landeto.ePubReader.android.pageSpread.viewControllers;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;

import java.util.ArrayList;

public class PageSpreadAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = PageSpreadAdapter.class.getSimpleName();

    private ArrayList<PageSpreadViewPagerItem> dataSet;
    /**
     * Filled in instantiateItem and emptied in destroyItem, so it holds only pages that have been
     * created and not yet destroyed.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
    public PageSpreadAdapter(FragmentManager fm, int flags) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return PageSpreadRendererFragment.createInstance(dataSet.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position,fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }


    /**
     * Null for any position whose page is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page rather than
        // reuse existing fragments.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        if (dataSet == null) {
            return 0;
        }else if(dataSet.isEmpty()){
            return 0;
        }else{
            return dataSet.size();
        }
    }

    public void setDataSet(ArrayList<PageSpreadViewPagerItem> pageSpreadViewPagerItems) {
        this.dataSet = pageSpreadViewPagerItems;
    }
}
