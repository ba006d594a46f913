package com.landeto.cedmobile.view.fragment.info;

import analytics.Analytics;
import analytics.AnalyticsEnums;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.view.activity.LoginActivity;

/**
 * The Info Fragment Tabs of the application.
 */
public class InfoFragmentTabFragment extends Fragment {

    /**
     * Resolved once at class load from the application context, so a later locale change does not
     * update it.
     */
    public static final String TITLE
            = App.getContext().getResources().getString(R.string.drawer_info);

    public static final String INFO_FRAGMENT = "infoFragment";

    private static final int LANDSCAPE_MARGIN_RIGHT = 200;
    private static final int LANDSCAPE_MARGIN_LEFT = 200;

    private View rootView;

    private int containerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes a non-null container; a fragment added without a container would throw here.
        containerId = container.getId();
        rootView = inflater.inflate(R.layout.info_fragment, null);
        setupTabs(rootView);
        Analytics.trackScreenView(getActivity(),
                AnalyticsEnums.AnalyticsView.ABOUT, AppConfig.getAuthenticationType().getValue());

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    private void setupTabs(View view) {
        final FragmentTabHost tabHost = (FragmentTabHost)
                view.findViewById(android.R.id.tabhost);
        // Tab fragments go into the child fragment manager and are shown in R.id.realtabcontent
        // inside this layout.
        tabHost.setup(this.getActivity(), this.getChildFragmentManager(),
                R.id.realtabcontent);

        tabHost.setBackgroundColor(
            ContextCompat.getColor(this.getActivity(),
                R.color.white));
        final Resources resources = this.getActivity().getResources();
        final String license = resources.getString(R.string.ha_license);
        final String about = resources.getString(R.string.ha_about);

        // Tab tags "about" and "licenses" must stay unique within this host.
        tabHost.addTab(tabHost.newTabSpec("about")
            .setIndicator(about, null), AboutFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("licenses")
            .setIndicator(license, null), LicenseListFragment.class, null);

        setLayoutParamsForDevice(view);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Under LoginActivity the up arrow is hidden, as there is no screen to go back to.
        if (this.getActivity() instanceof LoginActivity) {
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // The ABOUT screen view is tracked here and also in onCreateView, so a first display
        // records it twice.
        Analytics.trackScreenView(getActivity(),
                AnalyticsEnums.AnalyticsView.ABOUT, AppConfig.getAuthenticationType().getValue());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.login, menu);
        // The login menu is inflated but its group is hidden, keeping those items off this screen.
        menu.setGroupVisible(R.id.login_menu_group, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, onConfigurationChanged would pass null to setLayoutParamsForDevice if called
        // before the view is recreated.
        rootView = null;

    }

    /**
     * Applies 200 px left and right margins in landscape and none otherwise; only the tab host
     * gets these params, the scroll view params are built but never applied.
     */
    private void setLayoutParamsForDevice(final View view){
        int orientation = DisplayUtil.getDeviceOrientation(this.getActivity());

        final LinearLayout.LayoutParams tabContent
                = new LinearLayout.LayoutParams
                (
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

        final LinearLayout.LayoutParams scrollViewLayoutParams
                = new LinearLayout.LayoutParams
                (
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        final FragmentTabHost fragmentTabHost = (FragmentTabHost)
                view.findViewById(android.R.id.tabhost);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){


            // Values are raw pixels, not dp, so the visible margin varies with screen density.
            tabContent.setMargins(LANDSCAPE_MARGIN_LEFT, 0,
                    LANDSCAPE_MARGIN_RIGHT, 0);
            scrollViewLayoutParams.setMargins(LANDSCAPE_MARGIN_LEFT, 0,
                    LANDSCAPE_MARGIN_RIGHT, 0);
        }else{

            tabContent.setMargins(0, 0, 0, 0);
            scrollViewLayoutParams.setMargins(0, 0, 0, 0);


        }


        fragmentTabHost.setLayoutParams(tabContent);

    }

    /**
     * Called by the system when the device configuration changes while your
     * activity is running.  Note that this will only be called if
     * you have selected configurations you would like to handle with the
     * {@link android.R.attr#configChanges} attribute in your manifest.  If
     * any configuration change occurs that is not selected to be reported
     * by that attribute, then instead of reporting it the system will stop
     * and restart the activity (to have it launched with the new
     * configuration).
     * <p>
     * <p>At the time that this function has been called, your Resources
     * object will have been updated to return resource values matching the
     * new configuration.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies margins because the view is kept across a handled rotation rather than
        // recreated.
        setLayoutParamsForDevice(rootView);
      }

}
