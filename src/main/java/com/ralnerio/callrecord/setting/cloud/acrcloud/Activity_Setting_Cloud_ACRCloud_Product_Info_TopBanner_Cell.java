/*
 * Inflates one top-banner page and fills its image and two texts from the fragment arguments.
 * Without arguments, the layout's own image and texts stay.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerio.callrecord.R;

/**
 * One page of the top banner: the drawable BANNER_IMG_ID with the BANNER_TITLE and BANNER_MSG
 * texts.
 */
public class Activity_Setting_Cloud_ACRCloud_Product_Info_TopBanner_Cell extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_setting_cloud_acrcloud_product_info_topbanner_cell, container, false);

		ImageView iv_topbanner_image = (ImageView) view.findViewById(R.id.iv_topbanner_image);
		TextView tv_topbanner_title = (TextView) view.findViewById(R.id.tv_topbanner_title);
		TextView tv_topbanner_msg = (TextView) view.findViewById(R.id.tv_topbanner_msg);

		Bundle args = getArguments();
		if (args != null) {
			int imgId = args.getInt("BANNER_IMG_ID", 0);
			// 0 is the default when BANNER_IMG_ID is absent, and it is never a valid resource id,
			// so the layout's image is kept in that case.
			if (imgId != 0) {
				iv_topbanner_image.setImageResource(imgId);
			}
			// A missing title or message gives empty text, which replaces any text the layout had.
			tv_topbanner_title.setText(args.getString("BANNER_TITLE", ""));
			tv_topbanner_msg.setText(args.getString("BANNER_MSG", ""));
		}

		return view;
	}
}
