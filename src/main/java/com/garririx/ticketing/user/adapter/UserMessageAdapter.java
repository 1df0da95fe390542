/*
 * Shows one message per row with its title, a time and its description, reusing recycled rows
 * through the Holder kept in each row's tag.
 */
package com.garririx.ticketing.user.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.domain.model.UserMessage;

/**
 * 我的消息列表，每行显示标题、时间和摘要。
 */
public class UserMessageAdapter extends TicketingBaseAdapter<UserMessage> {

	public UserMessageAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A row is inflated only when there is none to recycle; its Holder caches the three
		// TextViews so later binds skip findViewById.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_user_msg, null);
			holder = new Holder();
			holder.tvMsgTitle = (TextView) convertView.findViewById(R.id.tv_msg_title);
			holder.tvMsgTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
			holder.tvShortContent = (TextView) convertView.findViewById(R.id.tv_short_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		UserMessage msg = getItem(position);
		holder.tvMsgTitle.setText(msg.title);
		// 有更新时间时显示更新时间，否则显示创建时间
		holder.tvMsgTime.setText(TextUtils.isEmpty(msg.updateTime) ? msg.createTime : msg.updateTime);
		holder.tvShortContent.setText(msg.description);

		return convertView;
	}

	class Holder {
		TextView tvMsgTitle;
		TextView tvMsgTime;
		TextView tvShortContent;
	}
}
