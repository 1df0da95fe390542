/*
 * Lets the logged-in user change the birthday. The picker starts at the stored birthday string,
 * parsed with PATTERN, and otherwise keeps its default date. Save writes the picked date into the
 * shared User object from AccessInfo before sending it with updateUser. If the request fails, the
 * old string is put back; on success the screen closes.
 */
package com.garririx.ticketing.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.ResultTemplate;

import java.util.Calendar;
import java.util.Date;

/**
 * 更改生日
 * 
 */
public class UserBirthdayFragment extends BaseFragment {

	/**
	 * One format for reading and writing User.birthday: four-digit year, then two-digit month and
	 * day, joined by dashes.
	 */
	private static final String PATTERN = "yyyy-MM-dd";

	private DatePicker mDpBirthday;

	private User mUser;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_birthday, null);
		
		initLeftButton(v);
		initTitle(v, R.string.setting);
		initRightButton(v, R.string.save);
		mDpBirthday = (DatePicker) v.findViewById(R.id.dp_birthday);

		mUser = AccessInfo.getInstance().getUser();
		// With no user there is no date to parse; if strToDate returns null, the picker keeps its
		// default date.
		Date birthday = mUser == null ? null : DateUtils.strToDate(mUser.birthday, PATTERN);
		if (birthday != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(birthday);
			// Calendar months are zero-based, as DatePicker expects, so the month passes through
			// unchanged; for example, May is 4 in both.
			mDpBirthday.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		initLoading(v);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_right:
			// Without a user, Save does nothing and no progress is shown.
			if (mUser != null) {
				showProgress();
				Calendar calendar = Calendar.getInstance();
				// Only year, month and day are set; the time of day stays at the current time,
				// which the date-only PATTERN leaves out of the string.
				calendar.set(mDpBirthday.getYear(), mDpBirthday.getMonth(), mDpBirthday.getDayOfMonth());
				final String oldBirthday = mUser.birthday;
				// The shared User is changed before the server replies; oldBirthday keeps the
				// previous string for rollback.
				mUser.birthday = DateUtils.dateToStr(calendar.getTime(), PATTERN);
				new UserManager().updateUser(mUser, new HandleDataAbsListener<ResultTemplate<Boolean>>() {
					@Override
					public void onHandleFinish(ResultTemplate<Boolean> template) {
						if (!template.isSuccess) {
							// The rollback runs even while paused, so the shared User gets its old
							// value back whether or not the screen is visible.
							mUser.birthday = oldBirthday;
						}
						if (!mIsPause) {
							hideProgress();
							if (template.isSuccess) {
								mUICallback.finishFragment();
							} else {
								onCommonError(template);
							}
						}
					}
				});
			}
			break;
		}
	}

}
