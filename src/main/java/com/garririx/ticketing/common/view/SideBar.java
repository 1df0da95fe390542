/*
 * Draws the letters A to Z stacked evenly down the view and maps a touch to a letter by its
 * vertical position. On a down or move onto a new letter, it shows the letter in the attached
 * TextView and calls scrollToSection. scrollToSection asks the adapter's SideBarListener for the
 * group's first row and scrolls the ScrollView to that row. An up or cancel clears the highlight
 * and hides the TextView. Without setTextView and setScrollView, touches only redraw the bar.
 */
package com.garririx.ticketing.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garririx.ticketing.R;

/**
 * 侧边字母索引栏（A-Z）。触摸时在浮动的TextView中显示当前字母，并把ScrollView滚动到该字母分组的第一行。
 * ListView的Adapter需实现 SideBarListener；ListView须显示全部行（如 ScrollListView），由ScrollView滚动。
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint mPaint = new Paint();
	/** 显示当前字母的浮动TextView */
	private TextView mTextView;
	private ScrollView mScrollView;
	private ListView mListView;
	/** ListView在ScrollView内容中的起始高度 */
	private int mTopHeight;
	/** 当前触摸的字母下标，-1表示没有 */
	private int mChoose = -1;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(getResources().getColor(R.color.side_bar_char));
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setScrollView(ScrollView scrollView, ListView listView) {
		mScrollView = scrollView;
		mListView = listView;
	}

	public void setTopHeight(int topHeight) {
		mTopHeight = topHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Each letter gets an equal slice of the height, and the text size is 80% of the smaller
		// of the slice height and the view width.
		float itemHeight = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setFakeBoldText(i == mChoose);
			// ascent is negative, so subtracting ascent and descent centers the glyph baseline
			// vertically within its slice.
			float y = itemHeight * i + (itemHeight - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For example, with a height of 520, y = 130 gives 130/520*26 = 6.5, truncated to 6, which
		// is G. Touches above or below the view are clamped to A or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != mChoose) {
				mChoose = index;
				String letter = LETTERS[index];
				if (mTextView != null) {
					mTextView.setText(letter);
					mTextView.setVisibility(View.VISIBLE);
				}
				scrollToSection(letter);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		}
		// Returning true for every event keeps the move and up events arriving after the down.
		return true;
	}

	/** 滚动到该字母分组的第一行 */
	private void scrollToSection(String letter) {
		if (mScrollView == null || mListView == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		if (!(adapter instanceof SideBarListener)) {
			return;
		}
		int position = ((SideBarListener) adapter).getSectionPosition(letter);
		if (position < 0) {
			return;
		}
		// Because the list lays out all its rows, the child index is the position minus the first
		// visible position. The row's top plus mTopHeight gives the ScrollView offset. A letter
		// with no group yields a negative position and leaves the scroll unchanged.
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		if (row != null) {
			mScrollView.scrollTo(0, mTopHeight + row.getTop());
		}
	}
}
