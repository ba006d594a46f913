/*
 * Shows the launch statement from the launch.html asset with an agree button. Pressing agree
 * clears the first-launch flag and removes this fragment. It then either starts
 * CentralFragmentActivity or adds a new LoginFragment to the activity's
 * generic_fragment_container, depending on the stored account. The web view and button are looked
 * up through the activity rather than through the view returned from onCreateView.
 */
package com.landeto.cedmobile.view.fragment.info;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.view.activity.CentralFragmentActivity;
import com.landeto.cedmobile.view.fragment.bookbag.BookListFragment;
import com.landeto.cedmobile.view.fragment.login.LoginFragment;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SplashFragment extends Fragment {

    /**
     * Self-reference used by the click listener, where this would mean the listener, not the
     * fragment.
     */
    private SplashFragment splashFragment;

    private LoginFragment loginFragment;

    private BookListFragment bookListFragment;

    public SplashFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned in onCreate, before the view and its click listener exist, so it is set by the
        // time agree is pressed.
        splashFragment = this;
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_splash, container, false);
        v.setBackgroundColor( ContextCompat.getColor(getActivity(),R.color.white ));
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView) getActivity().findViewById(R.id.statement);

        AssetManager assets = getActivity().getAssets();

        try {
            InputStream is = assets.open("launch.html");
            String str = IOUtils.toString(is);
            IOUtils.closeQuietly(is);
            // With a null base URL the page's base defaults to about:blank, so relative links in
            // the asset are not resolved against the asset folder.
            webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
            // Color 0 is fully transparent ARGB, letting the white background set in onCreateView
            // show through.
            webView.setBackgroundColor(0);
            webView.getSettings().setDefaultFontSize(16);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keeps the soft keyboard hidden while the statement is on screen.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        Button agreebtn = (Button) getActivity().findViewById(R.id.agree_btn);
        agreebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, so the flag is false even if the account lookup below throws.
                AppConfig.setFirstLaunch(false);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(splashFragment)
                        .commit();

                try {
                    // Opens the central activity only when an account exists with an empty stored
                    // password and a non-empty username; any other combination goes to login. For
                    // example, an account with username "a" and password "x" leads to
                    // LoginFragment.
                    if (AccountUtil.hasAccount() && AccountUtil.getPassword().length() == 0 && !AccountUtil.getUsername().equals("")) {
                        Intent intent = new Intent(getActivity(), CentralFragmentActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        // Kept in a field, but each press of agree creates and adds a new
                        // instance.
                        loginFragment = new LoginFragment();

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.generic_fragment_container, loginFragment)
                                .commit();
                    }
                } catch (NoRegisteredUserException e) {
                    // This fragment has already been removed at this point, so when AccountUtil
                    // throws, the stack trace is printed and neither the central activity nor the
                    // login screen is opened.
                    e.printStackTrace();
                }
            }
        });

    }
}
