/*
 * Extends ListView with a non-selectable header and a "load more" footer, and drives page loading
 * through a shared PageParams. Three triggers call loadMore: a footer click, a pull-up drag at the
 * bottom tracked in onTouchEvent, and onScroll when auto-load is on. canLoadMore gates each of
 * them. loadMore advances pageIndex and hands the same PageParams to the listener. The caller then
 * sets isLastPage and passes the page to onLoadedResult, which appends it through the adapter and
 * refreshes the footer text.
 */
package com.garririx.ticketing.common.view.page_listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garririx.ticketing.R;
import com.garririx.ticketing.common.TicketingBaseAdapter;
import com.garririx.ticketing.common.UICallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页加载的ListView。第一行为表头（item点击的position需减1），最后一行为"查看更多"：
 * 点击它、在列表底部向上拖动（或开启自动加载时滚动到底部）即加载下一页，已是最后一页时显示提示。
 */
public class PageListView extends ListView implements AbsListView.OnScrollListener {

	/** 分页加载监听 */
	public interface PageListViewListener {
		/** 刷新 */
		void onRefresh(PageParams pageParams);

		/** 加载下一页，pageParams.pageIndex 已指向要加载的页 */
		void onLoadMore(PageParams pageParams);
	}

	/** 分页参数 */
	public static class PageParams {
		/** 当前页（从1开始） */
		public int pageIndex = 1;
		/** 每页条数 */
		public int pageSize;
		/** 是否已是最后一页 */
		public boolean isLastPage;
	}

	/** 向上拖动超过该距离（dp）松开后加载下一页 */
	private static final int PULL_LOAD_DISTANCE_DP = 50;

	/**
	 * Inner content views are toggled rather than the header and footer rows themselves, so those
	 * rows stay in the list and keep their positions.
	 */
	private View mHeaderContent;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;

	private boolean mPullLoadEnable;
	private boolean mPullRefreshEnable;
	private boolean mAutoLoadAtFooterEnable;
	/** 是否正在加载下一页 */
	private boolean mLoading;
	/** 向上拖动开始时的位置，-1表示没有拖动 */
	private float mPullStartY = -1;
	private boolean mPullReady;

	private PageListViewListener mListener;
	private TicketingBaseAdapter mAdapter;
	/**
	 * This object is the same one passed to onLoadMore, so listener changes to isLastPage are seen
	 * here directly.
	 */
	private PageParams mPageParams = new PageParams();

	public PageListView(Context context) {
		super(context);
		init(context);
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.paged_listview_header, this, false);
		mHeaderContent = header.findViewById(R.id.paged_listview_header_content);
		// Passing false as isSelectable keeps the header from being clicked or selected, but it
		// still occupies position 0.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.paged_listview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.paged_listview_footer_content);
		mFooterProgressBar = (ProgressBar) footer.findViewById(R.id.paged_listview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.paged_listview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);

		// The list is its own scroll listener, so a caller setting a different listener would turn
		// off auto-load.
		setOnScrollListener(this);
		// Both flags start false, so the header and footer stay hidden until setPullRefreshEnable
		// or setPullLoadEnable turns them on.
		updateHeader();
		updateFooter();
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		updateFooter();
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		updateHeader();
	}

	/** 滚动到底部时是否自动加载下一页 */
	public void setAutoLoadAtFooterEnable(boolean enable) {
		mAutoLoadAtFooterEnable = enable;
	}

	public void setPagedListViewListener(PageListViewListener listener) {
		mListener = listener;
	}

	/** 列表本身不需要切换界面，不保存 */
	public void setUiCallBack(UICallback uiCallback) {
	}

	/**
	 * Use this rather than setAdapter, because onLoadedResult and updateFooter read mAdapter.
	 */
	public void setPageListAdapter(TicketingBaseAdapter adapter) {
		mAdapter = adapter;
		setAdapter(adapter);
		updateFooter();
	}

	/** 重置分页参数：从第1页开始 */
	public void resetPageParams(int pageSize) {
		mPageParams = new PageParams();
		mPageParams.pageSize = pageSize;
		// Clearing mLoading here lets a reset during a pending load start a new load at once.
		mLoading = false;
		updateFooter();
	}

	public PageParams getPageParams() {
		return mPageParams;
	}

	public void setPageParams(PageParams pageParams) {
		mPageParams = pageParams;
		updateFooter();
	}

	/**
	 * 一页数据加载完成：追加到列表末尾。是否最后一页由 PageParams.isLastPage 决定。
	 */
	@SuppressWarnings("unchecked")
	public void onLoadedResult(List list) {
		// A null page still clears the loading state and refreshes the footer, so a failed load
		// can be retried.
		mLoading = false;
		if (mAdapter != null) {
			// Copies the old rows and appends the new ones into a new list; the adapter's list
			// object is replaced, not changed in place.
			List dataList = new ArrayList();
			if (mAdapter.getDataList() != null) {
				dataList.addAll(mAdapter.getDataList());
			}
			if (list != null) {
				dataList.addAll(list);
			}
			mAdapter.setData(dataList);
		}
		updateFooter();
	}

	/** 是否可以加载下一页 */
	private boolean canLoadMore() {
		return mPullLoadEnable && !mLoading && !mPageParams.isLastPage;
	}

	/** 加载下一页 */
	private void loadMore() {
		if (!canLoadMore()) {
			return;
		}
		mLoading = true;
		// Incremented before the callback, so with page 1 shown the listener receives pageIndex 2.
		// The index is not moved back if that load fails.
		mPageParams.pageIndex++;
		updateFooter();
		if (mListener != null) {
			mListener.onLoadMore(mPageParams);
		}
	}

	private void updateHeader() {
		mHeaderContent.setVisibility(mPullRefreshEnable ? View.VISIBLE : View.GONE);
	}

	private void updateFooter() {
		boolean empty = mAdapter == null || mAdapter.getCount() == 0;
		// The footer is hidden when loading is disabled, or when the last page came back with no
		// rows at all.
		if (!mPullLoadEnable || (mPageParams.isLastPage && empty)) {
			mFooterContent.setVisibility(View.GONE);
			return;
		}
		mFooterContent.setVisibility(View.VISIBLE);
		if (mLoading) {
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.paged_listview_header_hint_loading);
		} else if (mPageParams.isLastPage) {
			mFooterProgressBar.setVisibility(View.GONE);
			mFooterHint.setText(R.string.last_page);
		} else {
			mFooterProgressBar.setVisibility(View.GONE);
			// mPullReady switches the hint while a drag passes the pull threshold.
			mFooterHint.setText(mPullReady ? R.string.paged_listview_footer_hint_ready
					: R.string.paged_listview_footer_hint_normal);
		}
	}

	/** 列表是否已显示到最后一行 */
	private boolean isAtEnd() {
		int count = getCount();
		// getCount includes the header and footer rows, so this is true once the footer row is
		// visible.
		return count > 0 && getLastVisiblePosition() == count - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPullStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag counts only if the gesture started on this view, a load is allowed and the
			// footer is showing.
			if (mPullStartY >= 0 && canLoadMore() && isAtEnd()) {
				float distance = mPullStartY - ev.getY();
				// The threshold is in pixels; with density 2, a drag of more than 100 px sets
				// ready.
				boolean ready = distance > PULL_LOAD_DISTANCE_DP * getResources().getDisplayMetrics().density;
				if (ready != mPullReady) {
					mPullReady = ready;
					updateFooter();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release on a ready drag loads. CANCEL clears the drag without loading.
			boolean load = mPullReady && ev.getAction() == MotionEvent.ACTION_UP;
			mPullStartY = -1;
			mPullReady = false;
			if (load) {
				loadMore();
			} else {
				updateFooter();
			}
			break;
		}
		// The superclass always gets the event, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires on every scroll callback while the end is visible; canLoadMore's mLoading check
		// stops repeated requests until onLoadedResult runs.
		if (mAutoLoadAtFooterEnable && mAdapter != null && mAdapter.getCount() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}
}
