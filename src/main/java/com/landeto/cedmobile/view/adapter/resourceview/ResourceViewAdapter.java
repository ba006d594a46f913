/*
 * Supplies a two-page pager in which page 0 is a resource directory fragment in directory mode and
 * page 1 is the same fragment class in search mode, with a placeholder fragment for any other
 * position. invalidateFragment and getItemPosition both call attachAdapter on the directory
 * fragment, so its list rebinds without the pager replacing the fragment.
 */
package com.landeto.cedmobile.view.adapter.resourceview;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.cedmobile.view.fragment.resourceview.DummyFragmentJ;
import com.landeto.cedmobile.view.fragment.resourceview.ResourceDirectoryFragmentJ;

public class ResourceViewAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = "ResourceViewAdapter";
    /**
     * getCount returns this value, so the pager asks getItem only for positions 0 and 1.
     */
    private static final int TAB_COUNT = 2;

    public ResourceViewAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return ResourceDirectoryFragmentJ.newInstance(ResourceControllerJ.DisplayedTab.DIRECTORY);
        } else if (position == 1 ){
            return ResourceDirectoryFragmentJ.newInstance(ResourceControllerJ.DisplayedTab.SEARCH);
        } else {
            Log.w(TAG, "[getItem] Show Dummy");
            return DummyFragmentJ.newInstance("", "");
        }
    }

    public void invalidateFragment(ViewGroup container, int position) {
        // instantiateItem hands back the fragment the pager already shows at this position.
        Fragment fragment = (Fragment) this.instantiateItem(container, position);
        if (fragment instanceof ResourceDirectoryFragmentJ) {
            ((ResourceDirectoryFragmentJ)fragment).attachAdapter();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Called by the pager for each live fragment during notifyDataSetChanged. It re-attaches
        // the fragment's adapter and then returns the default, which for PagerAdapter is
        // POSITION_UNCHANGED, so the fragment is kept rather than recreated.
        ResourceDirectoryFragmentJ fragment = (ResourceDirectoryFragmentJ) object;
        if (fragment != null) {
            fragment.attachAdapter();
        }
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title string.
        return "";
    }
}
