/*
 * Builds the list adapter for a settings page from a flat string array. The first string becomes a
 * section divider; each later pair of strings becomes an option with a title and a description.
 * Each row is inflated from the settings section layout. The title of the row decides whether it
 * shows a checkbox, or whether the current account name is appended to it.
 */
package com.landeto.cedmobile.view.adapter.settings;

import analytics.Analytics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.OptionVO;

import java.util.ArrayList;
import java.util.List;

public class SettingsBaseAdapterFactory implements SettingsAdapterProvider {

  @Override
  public BaseAdapter getAdapter(final String[] optionsGeneral) {
    return new BaseAdapter() {
      // Built once when the adapter is created. For example, {"General","A","a desc","B","b desc"}
      // gives three entries: the divider "General", then A and B.
      private final List<OptionVO> opts = assemble(optionsGeneral);

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // getElement inflates a new row on every call, and convertView is not passed to it.
        View layout = getElement(opts, position);
        // The row carries its OptionVO as a tag, so code that holds only the row view can get back
        // the option behind it.
        layout.setTag(opts.get(position));
        return layout;
      }

      @Override
      public Object getItem(int position) {
        return this.opts.get(position);
      }

      @Override
      public int getCount() {
        // Worked from the raw array, not from opts. For five strings, (5 + 1) / 2 = 3, which
        // matches the three entries that assemble builds.
        return getLength(optionsGeneral);
      }

      /**
       * Just return zero here since we don't have any native identifiers.
       *
       * @return Zero
       */
      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public boolean isEnabled(int position) {
        // Divider rows are reported as disabled, so the list does not treat them as selectable
        // items.
        return !this.opts.get(position).isSectionDivider();
      }
    };
  }

  private static View getElement(List<OptionVO> options, int position) {

    LayoutInflater inflater = (LayoutInflater)
        App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View rootView = inflater.inflate(R.layout.settings_section, null);
    View mainOptionsLayout = rootView.findViewById(R.id.standard_element_layout);
    TextView sectionTitle = (TextView) rootView.findViewById(R.id.section_label);
    View sectionTitleRule = rootView.findViewById(R.id.section_label_rule);
    TextView elementTitle = (TextView) rootView.findViewById(R.id.element_title);
    TextView elementDescription = (TextView) rootView.findViewById(R.id.element_description);

    LinearLayout checkboxLayout = (LinearLayout) rootView.findViewById(R.id.layout_checkbox_container);
    CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.element_checkbox);

    // A divider shows only the section label and its rule. The option body is set to GONE, so it
    // takes up no space.
    if (options.get(position).isSectionDivider()) {
      sectionTitle.setText(options.get(position).getTitle());
      sectionTitle.setVisibility(View.VISIBLE);
      sectionTitleRule.setVisibility(View.VISIBLE);
      mainOptionsLayout.setVisibility(View.GONE);
    } else {
      CharSequence thisTitle = options.get(position).getTitle();
      elementTitle.setText(thisTitle);

      String thisTitleString = thisTitle.toString();
      // The titles are matched case-insensitively against localized strings. The low-band and
      // analytics-toast options reveal the checkbox, and only the analytics-toast one sets its
      // checked state from the current debug toast setting.
      if (thisTitleString.equalsIgnoreCase(App.getContext().getString(R.string.option_low_band)) ||
          thisTitleString.equalsIgnoreCase(App.getContext().getString(R.string.test_show_analytics_toast))) {
        checkboxLayout.setVisibility(View.VISIBLE);
        if (thisTitleString.equalsIgnoreCase(App.getContext().getString(R.string.test_show_analytics_toast))) {
          checkbox.setChecked(Analytics.getDebugToastEnabled());
        }
      } else if (thisTitleString.equalsIgnoreCase(App.getContext().getString(R.string.option_log_out))) {
        try {
          // The log-out title becomes, for example, "Log out name", using the registered account's
          // name. If no account is registered, the exception is logged and the plain title stays.
          thisTitleString = thisTitleString + " " + AccountUtil.getAccount().name;
          elementTitle.setText(thisTitleString);
        } catch (NoRegisteredUserException e) {
          DevUtil.logE(e);
        }
      }

      elementDescription.setText(options.get(position).getDescription());
    }
    return rootView;

  }

  private static int getLength(String[] options) {
    return (options.length + 1) / 2;
  }

  /**
   * Index 0 is stored as a divider. After that, the loop reads two strings per option, title then
   * description, and the ++i inside the call moves past the description.
   */
  private List<OptionVO> assemble(String[] rawOptions) {
    List<OptionVO> options = new ArrayList<>();
    for (int i = 0; i < rawOptions.length; ++i) {
      if (i == 0)
        options.add(new OptionVO(rawOptions[i], true));
      else
        options.add(new OptionVO(rawOptions[i], rawOptions[++i]));
    }
    return options;
  }
}
