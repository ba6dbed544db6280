package com.mellabex.library.booking.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiLighterTextView;

import java.util.List;

/**
 * Dialog content that lists the service levels, each as its name over its description, with a
 * Done button below.
 */
public class ServiceLevelInfo extends LinearLayout {

	public ServiceLevelInfo(Context context) {
		super(context);
		View.inflate(context, R.layout.b_service_level_info, this);
	}

	/**
	 * Each entry is {name, description}. The list replaces any rows shown before.
	 */
	public void setServiceLevelsInfo(List<String[]> serviceLevelsInfo) {
		LinearLayout list = (LinearLayout) findViewById(R.id.b_sli_list_ll);
		list.removeAllViews();
		for (String[] serviceLevel : serviceLevelsInfo) {
			UbiDarkerTextView name = new UbiDarkerTextView(getContext(), null);
			name.setText(serviceLevel[0]);
			name.setTypeface(name.getTypeface(), Typeface.BOLD);
			list.addView(name);

			UbiLighterTextView description = new UbiLighterTextView(getContext(), null);
			description.setText(serviceLevel[1]);
			description.setPadding(0, 0, 0, 20);
			list.addView(description);
		}
	}

	public View getDoneButton() {
		return (UbiActionButton) findViewById(R.id.b_sli_done_b);
	}

}
