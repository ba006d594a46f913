package roboguice.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import roboguice.RoboGuice;

/**
 * Stand-in for RoboGuice 2.0's RoboFragment, which extends the support library's Fragment: this one
 * extends androidx's, the fragment type the app's activities host. It injects the fragment's members
 * in onCreate with the application's injector, since the host activities are no RoboGuice activities.
 */
public abstract class RoboFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoboGuice's onViewCreated view injection is absent here.
        RoboGuice.getBaseApplicationInjector(getActivity().getApplication()).injectMembers(this);
    }
}
