/*
 * A ListView that hides a search header above the first row. The user reveals the header by
 * pulling down while the list is scrolled to the top. Touch events drive a small state machine: a
 * down press records the start, moves past a threshold start the pull and grow the header's top
 * padding, and release either keeps or hides the header. After release, onDraw eases the padding
 * back to its resting value. Text typed in the header filters the wrapped CardAdapter with the
 * current locale. Item clicks are relayed to an externally set listener.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.adapters.CardAdapter;

import java.util.Locale;

public class CardListView extends ListView
	implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static final String tag = CardListView.class.getSimpleName();
	
	/**
	 * Pixels the header's top padding moves toward its default on each draw pass after a pull.
	 */
	private static final int COLLAPSE_STEP = 20;
	
	/**
	 * Pixels the finger must travel downward before a pull starts; this distance is also
	 * subtracted from the drag distance when sizing the header.
	 */
	private final int PULL_ACTIVATED_DIFF = 30; 
	
	/**
	 * Y of the down press that may start a pull; reset to -1 on release.
	 */
	private int tapY;
	private int searchViewHeight;
	private int searchPanelTopPadding, searchPanelBottomPadding;
	
	private boolean pullingHeader;
	private boolean searchIsVisible;
	private boolean pullThresholdActivated;
	private boolean overscrollBegan;
	
	private EditText txtSearch;
	private ImageButton btnCloseSearch, btnEraseSearch;
	
	private OnItemClickListener onItemClickListener;
	
    private View searchView;
	
	public CardListView(Context context) {
		super(context);
		setup();
	}
	
	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public CardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {
		setOnScrollListener(this);
		setOnItemClickListener(this);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		setupHeader();
	}
	
	/**
	 * Runs from every constructor, so the header is added before any adapter is set. Its natural
	 * height and paddings are captured first, because hideHeader and the pull logic overwrite the
	 * padding.
	 */
	private void setupHeader() {
		searchView = LayoutInflater.from(getContext()).inflate(R.layout.search_header, null);
		txtSearch = (EditText) searchView.findViewById(R.id.txtSearchKeyword);
		// AbsListView implements TextWatcher, so the list itself receives the header's text
		// changes through onTextChanged.
		txtSearch.addTextChangedListener(this);
		btnCloseSearch = (ImageButton) searchView.findViewById(R.id.btn_close_search);
		btnCloseSearch.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideHeader();
					}
				}
		);
		btnEraseSearch = (ImageButton) searchView.findViewById(R.id.btn_clear_search);
		btnEraseSearch.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						txtSearch.setText("");
						applyTextFilter("");
					}
				}
		);
		searchViewHeight = getSearchViewHeight();
		searchPanelTopPadding = searchView.getPaddingTop();
		searchPanelBottomPadding = searchView.getPaddingBottom();
		addHeaderView(searchView);
		hideHeader();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
		applyTextFilter(s);
	}
	
	/**
	 * With a header added, ListView wraps the adapter, so the CardAdapter is reached through
	 * WrapperListAdapter. This requires an adapter to be set, and the wrapped adapter must be a
	 * CardAdapter.
	 */
	private void applyTextFilter(CharSequence s) {
		Locale currentLocale = getContext().getResources().getConfiguration().locale;
		WrapperListAdapter wrapper = (WrapperListAdapter) getAdapter();
		((CardAdapter)wrapper.getWrappedAdapter()).applyTextFilter(s.toString(), currentLocale);
	}
	
	private void showHeader() {
		searchIsVisible = true;
		txtSearch.setVisibility(View.VISIBLE);
		btnCloseSearch.setVisibility(View.VISIBLE);
		btnEraseSearch.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also clears pullThresholdActivated, so the next release without a full pull hides the header
	 * again.
	 */
	private void hideHeader() {
		searchIsVisible = false;
		txtSearch.setVisibility(View.GONE);
		btnCloseSearch.setVisibility(View.GONE);
		btnEraseSearch.setVisibility(View.GONE);
		setSearchPanelPaddingToDefault();
		pullThresholdActivated = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header is position 0, so once it has scrolled out of view the search panel is
		// closed.
		if (firstVisibleItem > 0)
			hideHeader();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(event);
				break;
			case MotionEvent.ACTION_UP:
				onActionUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onActionMove(event);
				break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * A pull can only begin when the top row is visible and the search is not already open.
	 */
	private void onActionDown(MotionEvent event) {
		if (getFirstVisiblePosition() == 0 && !searchIsVisible) {
			tapY = (int)event.getY();
			overscrollBegan = true;
		}
	}
	
	/**
	 * A release that did not pass the threshold hides the header the pull had revealed.
	 */
	private void onActionUp(MotionEvent event) {
		tapY = -1;
		pullingHeader = false;
		overscrollBegan = false;
		if (!pullThresholdActivated) {
			hideHeader();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		checkPaddingCorrect();
	}
	
	/**
	 * Runs only after a kept pull has been released, moving the top padding toward its default by
	 * 20 px per draw. For example, from -24 toward 10: the gap of 34 is more than 20, so the
	 * padding becomes -4; the gap of 14 then snaps it to 10.
	 */
	private void checkPaddingCorrect() {
		if (!pullingHeader && searchIsVisible && !overscrollBegan) {
			int currentSearchTopPadding = searchView.getPaddingTop();
			if (Math.abs(currentSearchTopPadding - searchPanelTopPadding) > COLLAPSE_STEP) {
				int delta = COLLAPSE_STEP;
				if (currentSearchTopPadding > searchPanelTopPadding) delta = -COLLAPSE_STEP;
				setSearchPanelPadding(currentSearchTopPadding + delta, searchPanelBottomPadding);
			} else if (currentSearchTopPadding != searchPanelTopPadding){
				setSearchPanelPadding(searchPanelTopPadding, searchPanelBottomPadding);
			}
		}
	}
	
	private void onActionMove(MotionEvent event) {
		// While pulling, the threshold is passed once the drag beyond 30 px exceeds half the
		// header height. For example, with a height of 100 and a drag of 90: 60 > 50 activates it.
		// The padding is (90 - 30 - 100) * 0.6 = -24; the compound assignment truncates to int.
		int touchDiffY = (int)(event.getY() - tapY);
		if (pullingHeader) {
			pullThresholdActivated = (touchDiffY - PULL_ACTIVATED_DIFF > searchViewHeight/2);
			int diffY = touchDiffY - PULL_ACTIVATED_DIFF - searchViewHeight;
			
			diffY *= 0.6f;
			setSearchPanelPadding(diffY, searchPanelBottomPadding);
		} else if (!pullingHeader && !searchIsVisible && overscrollBegan && touchDiffY > PULL_ACTIVATED_DIFF) {
			pullingHeader = true;
			// Starting at minus the full height keeps the freshly shown header above the visible
			// area, so it slides in as the drag continues.
			setSearchPanelPadding(-searchViewHeight, 0);
			showHeader();
		}
	}
	
	private void setSearchPanelPaddingToDefault() {
		setSearchPanelPadding(searchPanelTopPadding, 0);
	}
	
	private void setSearchPanelPadding(int paddingTop, int paddingBottom) {
		searchView.setPadding(searchView.getPaddingLeft(), paddingTop, searchView.getPaddingRight(), paddingBottom);
	}
	

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		if (listener == this) {
			super.setOnItemClickListener(listener);
		} else {
			this.onItemClickListener = listener;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(parent, view, position, id);
	}
    
    /**
     * Measures the header, not yet attached, against the display size and returns its measured
     * height.
     */
    private int getSearchViewHeight() {
    	final DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		searchView.measure(metrics.widthPixels, metrics.heightPixels);
    	return searchView.getMeasuredHeight();
    }
    
}
