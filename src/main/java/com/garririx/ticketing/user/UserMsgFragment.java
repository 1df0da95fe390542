/*
 * Lists the user's messages page by page and opens a message's details screen on tap. onCreateView
 * sets up the PageListView with load-more only and asks for the first page, loadPageData fetches
 * pages through UserManager, and each success is also copied into mSavedData. When the view is
 * built again on the same fragment instance, loadData restores the list from mSavedData instead of
 * fetching. Taps pass the message to the text or HTML details fragment through mUICallback's
 * fragment arguments, and the right title button opens a lazily built confirmation dialog.
 */
package com.garririx.ticketing.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.view.CommonDialog;
import com.garririx.ticketing.common.view.page_listview.PageListView;
import com.garririx.ticketing.domain.model.UserMessage;
import com.garririx.ticketing.manager.UserManager;
import com.garririx.ticketing.manager.common.HandleDataAbsListener;
import com.garririx.ticketing.manager.common.PageListResultTemplate;
import com.garririx.ticketing.user.adapter.UserMessageAdapter;

import java.util.List;

public class UserMsgFragment extends BaseFragment implements
        PageListView.PageListViewListener, AdapterView.OnItemClickListener{

    private PageListView mListView;
    private View layoutNoData;
    private UserMessageAdapter mAdapter;
    private CommonDialog mClearDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_msg, null);
        initLeftButton(view);
        initTitle(view, R.string.my_msg);
        initLoading(view);

        // 无数据时显示的布局
        TextView tvMessage = (TextView)view.findViewById(R.id.tv_no_data);
        tvMessage.setText(R.string.no_msg);
        layoutNoData = view.findViewById(R.id.layout_no_data);
        // List数据
        mListView = (PageListView)view.findViewById(R.id.lv_msg);
        // Load-more by pull is on, pull-to-refresh and automatic loading at the footer are off, so
        // more pages come only from the user pulling up.
        mListView.setDividerHeight(1);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setAutoLoadAtFooterEnable(false);
        mListView.setPagedListViewListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setUiCallBack(mUICallback);
        mAdapter = new UserMessageAdapter(getActivity());
        mListView.setPageListAdapter(mAdapter);
        mListView.resetPageParams(Constants.PAGE_SIZE);
        // The list stays hidden until the first result or a restore makes it visible, and the
        // progress view covers the wait.
        mListView.setVisibility(View.GONE);

        showProgress();
        loadData(mListView.getPageParams());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page callback checks mListView for null to drop a result that arrives after this
        // point.
        mListView = null;
        mAdapter = null;
    }

    /**
     * State kept on the fragment instance across view rebuilds: the total count, the list's paging
     * parameters and the loaded items.
     */
    class SavedData {
        int count;
        PageListView.PageParams pageParams;
        List<UserMessage> dataList;
    }
    private SavedData mSavedData;

    private void loadData(PageListView.PageParams pageParams) {
        // mSavedData exists only after at least one page loaded successfully, so the first visit
        // always goes to the server.
        if (mSavedData == null) {
            loadPageData(pageParams);
        } else {
            hideProgress();
            PageListView.PageParams tempParams = mSavedData.pageParams;
            mListView.setVisibility(View.VISIBLE);
            // Recomputed on restore: with pageIndex 2 and pageSize 10, a count of 20 gives 20 >=
            // 20 and marks the last page, while a count of 25 leaves more to load.
            tempParams.isLastPage = tempParams.pageIndex * tempParams.pageSize >= mSavedData.count;
            mListView.setPageParams(tempParams);
            mListView.onLoadedResult(mSavedData.dataList);
            layoutNoData.setVisibility(mAdapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void loadPageData(final PageListView.PageParams pageParams) {
        // Cleared before the request so the list does not treat the set as complete while the page
        // is still loading.
        pageParams.isLastPage = false;
        UserManager userManager = new UserManager();
        userManager.getMyMessageByPage(pageParams.pageIndex, pageParams.pageSize,
                new HandleDataAbsListener<PageListResultTemplate<List<UserMessage>>>() {
                    @Override
                    public void onHandleFinish(PageListResultTemplate<List<UserMessage>> resultTemplate) {
                        if (mListView == null) {
                            // 页面已销毁
                            return;
                        }
                        hideProgress();
                        if (resultTemplate.isSuccess) {
                            mListView.setVisibility(View.VISIBLE);
                            // The same rule as in the restore path, taking the count from the
                            // server's result.
                            pageParams.isLastPage = pageParams.pageIndex * pageParams.pageSize >= resultTemplate.count;
                            mListView.onLoadedResult(resultTemplate.result);
                            layoutNoData.setVisibility(mAdapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
                            // Saved after every successful page, so the cache holds all items
                            // loaded so far together with the current paging state.
                            if (mSavedData == null) {
                                mSavedData = new SavedData();
                            }
                            mSavedData.dataList = mAdapter.getDataList();
                            mSavedData.count = resultTemplate.count;
                            mSavedData.pageParams = mListView.getPageParams();
                        } else {
                            // A failed load reports the error and then leaves the screen the same
                            // way as onBack.
                            onCommonError(resultTemplate);
                            onBack();
                        }
                    }
                });
    }

    /**
     * Left empty; pull-to-refresh is switched off in onCreateView.
     */
    @Override
    public void onRefresh(PageListView.PageParams pageParams) {

    }

    @Override
    public void onLoadMore(final PageListView.PageParams pageParams) {
        // Uses the list's own paging parameters rather than the argument passed in.
        loadPageData(mListView.getPageParams());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is skipped and the rest are shifted by one, so a tap at position 3 reads
        // adapter item 2.
        if(position >= 1){
            UserMessage item = mAdapter.getItem(position-1);
            // Messages of any type other than text or HTML are ignored on tap.
            if(item.type == UserMessage.TYPE_TEXT){
                mUICallback.addFragmentArg(UserMsgTypeTextDetailsFragment.KEY_USER_MESSAGE, item);
                mUICallback.contentChange(new UserMsgTypeTextDetailsFragment(), true);
            }else if(item.type == UserMessage.TYPE_HTML){
                mUICallback.addFragmentArg(UserMsgTypeHtmlDetailsFragment.KEY_USER_MESSAGE, item);
                mUICallback.contentChange(new UserMsgTypeHtmlDetailsFragment(), true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.layout_right:
                // The dialog is built once and reused; its buttons report to this fragment's
                // onClick.
                if(mClearDialog == null){
                    mClearDialog = new CommonDialog(getActivity());
                    mClearDialog.setTitle(R.string.confirm_clear_msg_title);
                    mClearDialog.setContent(R.string.confirm_clear_msg_content);
                    mClearDialog.setBtnOkLabel(R.string.is);
                    mClearDialog.setBtnCancelLabel(R.string.isnot);
                    mClearDialog.setOnDialogClickListener(this);
                }
                mClearDialog.show();
                break;
            // Cancel only hides the dialog, so the same instance can be shown again.
            case R.id.btn_cancel:
                mClearDialog.hide();
                break;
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
