/*
 * Binds DiscoverBean items to grid cells that show an icon and a name. Cell views are reused
 * through a Holder stored in the view tag.
 */
package com.garririx.ticketing.discover;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;

/**
 * 发现首页的图标网格，每格显示图标和名称。
 */
public class DiscoverAdapter extends TicketingBaseAdapter<DiscoverBean> {

	public DiscoverAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// The view is inflated without a parent, so root layout params from the XML are not
			// applied.
			convertView = mLayoutInflater.inflate(R.layout.item_discover_home, null);
			holder = new Holder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		DiscoverBean bean = getItem(position);
		// 配置中的图标名找不到时iconResId为0，此时不显示图标
		if (bean.getIconResId() != 0) {
			holder.iv.setImageResource(bean.getIconResId());
		} else {
			// Clearing the image matters because a recycled cell may still show the previous
			// item's icon.
			holder.iv.setImageDrawable(null);
		}
		holder.tv.setText(bean.getName());

		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView tv;
	}
}
