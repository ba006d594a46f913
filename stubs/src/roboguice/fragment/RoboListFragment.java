package roboguice.fragment;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import roboguice.RoboGuice;

/**
 * Stand-in for RoboGuice 2.0's RoboListFragment, which extends the support library's ListFragment:
 * this one extends androidx's, the fragment type the app's activities host. It injects the fragment's
 * members (@Inject, @InjectResource) in onCreate with the application's injector, since the host
 * activities are no RoboGuice activities.
 */
public abstract class RoboListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoboGuice's onViewCreated view injection is absent here.
        RoboGuice.getBaseApplicationInjector(getActivity().getApplication()).injectMembers(this);
    }
}
