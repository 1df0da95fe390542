/*
 * Shows the signed-in user's profile and routes each profile row to its own editing screen.
 * onCreateView finds the value views, registers the fragment as click listener on each row, reads
 * the user from AccessInfo once and fills the fields through loadData. onClick opens an editor
 * fragment through mUICallback for the tapped row, while the left button and onBack both put a tab
 * index into the activity's intent, set RESULT_OK and finish the activity.
 */
package com.garririx.ticketing.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.UIUtils;
import com.garririx.ticketing.domain.model.User;

public class UserInfoFragment extends BaseFragment{
  public  static final String KEY_USER = "UserInfoFragment_user";
    private TextView mTvNickname;
    private TextView mTvGender;
    private ImageView mIvGender;
    private TextView mTvBirthday;
    private TextView mTvMail;
    private TextView mTvPhone;
    private TextView mTvRealname;
    private TextView mTvCard;
    /**
     * Read from AccessInfo only in onCreateView, so the fields show the user as it was when this
     * view was built.
     */
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment's container does not take part in
        // inflation.
        View view = inflater.inflate(R.layout.fragment_user_info, null);
        initLeftButton(view);
        initTitle(view, R.string.user_info);

        mTvNickname = (TextView)view.findViewById(R.id.tv_nickname);
        mTvGender = (TextView)view.findViewById(R.id.tv_gender);
        mIvGender = (ImageView) view.findViewById(R.id.iv_gender);
        mTvBirthday = (TextView)view.findViewById(R.id.tv_birthday);
        mTvMail = (TextView)view.findViewById(R.id.tv_mail);
        mTvPhone = (TextView)view.findViewById(R.id.tv_phone);
        mTvRealname = (TextView)view.findViewById(R.id.tv_realname);
        mTvCard = (TextView)view.findViewById(R.id.tv_card);

        View layout_nickname = view.findViewById(R.id.layout_nickname);
        View layout_gender = view.findViewById(R.id.layout_gender);
        View layout_birthday = view.findViewById(R.id.layout_birthday);
        View layout_mail = view.findViewById(R.id.layout_mail);
        View layout_phone = view.findViewById(R.id.layout_phone);
        View layout_realname = view.findViewById(R.id.layout_realname);
        View layout_card = view.findViewById(R.id.layout_card);

        layout_nickname.setOnClickListener(this);
        layout_gender.setOnClickListener(this);
        layout_birthday.setOnClickListener(this);
        layout_mail.setOnClickListener(this);
        layout_phone.setOnClickListener(this);
        layout_realname.setOnClickListener(this);
        layout_card.setOnClickListener(this);

        // Must run after all the findViewById calls above, because loadData writes straight into
        // those views.
        mUser = AccessInfo.getInstance().getUser();
        loadData();
        return view;
    }

    /**
     * When mUser is null, no field is set and every view keeps its layout default; only a toast
     * reports the failure.
     */
    private void loadData() {
        if (mUser != null) {
            // An empty or null nickname leaves the layout's default text instead of blanking the
            // field.
            if (!TextUtils.isEmpty(mUser.nickname)) {
                mTvNickname.setText(mUser.nickname);
            }
            // Only sex == 0 counts as male; any other value, for example 1 or -1, shows the female
            // label and icon.
            if (mUser.sex == 0) {
                mTvGender.setText(getActivity().getString(R.string.male));
                mIvGender.setImageResource(R.drawable.gender_m);
            } else {
                mTvGender.setText(getActivity().getString(R.string.female));
                mIvGender.setImageResource(R.drawable.gender_w);
            }

            // Unlike the nickname, these fields are set with no emptiness check, so a null or
            // empty value replaces the layout text.
            mTvBirthday.setText(mUser.birthday);
            mTvMail.setText(mUser.email);
            mTvPhone.setText(mUser.phone);
            mTvRealname.setText(mUser.name);
            mTvCard.setText(mUser.card);
        } else {
            UIUtils.showToast(getActivity(), R.string.failed_load_user_info);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_nickname:
                // Each row pushes a fresh editor instance, so no state carries over from an
                // earlier visit to the same editor.
                mUICallback.contentChange(new UserNicknameFragment(), true);
                break;
            case R.id.layout_gender:
                mUICallback.contentChange(new UserGenderFragment(), true);
                break;
            case R.id.layout_birthday:
                mUICallback.contentChange(new UserBirthdayFragment(), true);
                break;
            case R.id.layout_mail:
                mUICallback.contentChange(new UserMailFragment(), true);
                break;
            case R.id.layout_phone:
                mUICallback.contentChange(new UserPhoneFragment(), true);
                break;
            case R.id.layout_realname:
                mUICallback.contentChange(new UserRealNameFragment(), true);
                break;
            case R.id.layout_card:
                mUICallback.contentChange(new UserCardFragment(), true);
                break;
            // Does the same as onBack, so the left title button and the back key leave this screen
            // the same way.
            case R.id.layout_left:
                // 返回到主页面，并切换到索引为2的标签页
                Intent intent = getActivity().getIntent();
                intent.putExtra("MainActivity_TAB_INDEX", 2);
                getActivity().setResult(getActivity().RESULT_OK, intent);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onBack() {
        // 返回到主页面，并切换到索引为2的标签页
        Intent intent = getActivity().getIntent();
        intent.putExtra("MainActivity_TAB_INDEX", 2);
        getActivity().setResult(getActivity().RESULT_OK, intent);
        getActivity().finish();
    }
}
