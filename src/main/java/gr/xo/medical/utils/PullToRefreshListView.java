package gr.xo.medical.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gr.xo.medical.R;

/**
 * A ListView with a header row (so list positions are one ahead of the adapter's). Pulling the
 * list down past the header while at the top and releasing calls onRefresh().
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private View mHeader;
	private TextView mHeaderText;
	private OnRefreshListener mOnRefreshListener;
	private int mState = PULL_TO_REFRESH;
	private float mDownY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.text);
		// Not selectable, so a tap on the header is no item click.
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(PULL_TO_REFRESH);
	}

	/**
	 * The header row stays (positions keep their offset) but shows nothing and cannot be pulled.
	 */
	public void hideHeader() {
		mHeaderText.setVisibility(View.GONE);
	}

	public void showHeader() {
		mHeaderText.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState != REFRESHING && mHeaderText.getVisibility() == View.VISIBLE
					&& getFirstVisiblePosition() == 0) {
				setState(ev.getY() - mDownY > mHeader.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mState == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setState(int state) {
		mState = state;
		if (state == RELEASE_TO_REFRESH)
			mHeaderText.setText(R.string.ptr_release_to_refresh);
		else if (state == REFRESHING)
			mHeaderText.setText(R.string.ptr_refreshing);
		else
			mHeaderText.setText(R.string.ptr_pull_to_refresh);
	}
}
