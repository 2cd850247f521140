package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.ralnerio.callrecord.R;

import org.apache.commons.lang.StringUtils;

/**
 * One page of the product intro: the image at the IMAGE_URL argument. A page without IMAGE_URL
 * stays empty.
 */
public class Activity_Setting_Cloud_ACRCloud_Product_Info_Cell extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_setting_cloud_acrcloud_product_info_cell, container, false);

		String imageUrl = getArguments() == null ? null : getArguments().getString("IMAGE_URL");
		if (StringUtils.isNotEmpty(imageUrl)) {
			// 이미지 다운로드 (메모리, 파일 캐시 사용)
			AQuery aq = new AQuery(view);
			aq.id(R.id.iv_product_info_cell_image).image(imageUrl, true, true);
		}

		return view;
	}
}
