/*
 * Adds a search mode to a drawer page's MenuBar. initialize finds the search field and hooks a
 * text watcher to it; startSearch swaps the search button for the field and raises the keyboard;
 * stopSearch clears the field and swaps the button back. initialize must run before startSearch or
 * stopSearch, because both use the field it finds.
 */
package com.ss.squarehome;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ss.squarehome.phone.R;
import com.ss.utils.MenuBar;

/**
 * Menu bar of a drawer page. Layouts with R.id.editSearch get a search field, kept hidden in its
 * container until startSearch; every text change is passed to the page's onSearch.
 */
public class AppDrawerMenuBar extends MenuBar {

	/**
	 * The page that receives the search text; destroy clears it so later text changes reach no
	 * page.
	 */
	private AppDrawerListView list;
	private EditText editSearch;

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit and passes the whole current text, so the page filters on the
			// full string each time.
			if(list != null)
				list.onSearch(s.toString());
		}
	};

	public AppDrawerMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(AppDrawerListView list, MenuBar.OnMenuClickedListener l) {
		this.list = list;
		setOnMenuClickedListener(l);

		editSearch = (EditText)findViewById(R.id.editSearch);
		if(editSearch != null) {
			// The field's container is a direct child, so MenuBar gave it a touch listener that
			// swallows touches and reports menu clicks. The field handles its own touches.
			getSearchLayout().setOnTouchListener(null);
			editSearch.addTextChangedListener(watcher);
		}
	}

	private View getSearchLayout() {
		return (View)editSearch.getParent();
	}

	/**
	 * "" when the bar has no search field or nothing is typed.
	 */
	public String getSearchString() {
		return editSearch == null ? "" : editSearch.getText().toString();
	}

	public void startSearch() {
		// The search button gives way to the field's container; stopSearch reverses both steps in
		// the opposite order.
		findViewById(R.id.menuSearch).setVisibility(View.GONE);
		getSearchLayout().setVisibility(View.VISIBLE);
		editSearch.requestFocus();
		// Posted, because the field is not laid out yet right after becoming visible.
		editSearch.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Clearing the text makes the watcher reload the page unfiltered.
	 */
	public void stopSearch() {
		editSearch.setText("");
		hideKeyboard();
		editSearch.clearFocus();
		getSearchLayout().setVisibility(View.GONE);
		findViewById(R.id.menuSearch).setVisibility(View.VISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
	}

	@Override
	public void destroy() {
		// The watcher is removed before list is cleared, and the keyboard is hidden in case a
		// search was still open.
		super.destroy();
		if(editSearch != null) {
			editSearch.removeTextChangedListener(watcher);
			hideKeyboard();
		}
		list = null;
	}
}
