/*
 * Screen for editing four padding values passed in and returned through intent extras under the
 * EXTRA_ keys. onCreate fills the four text fields from the launching intent, showing 0 for any
 * missing extra, and presets a cancelled result so leaving any other way reports RESULT_CANCELED.
 * Pressing OK reads the fields back, puts them into a result intent, returns RESULT_OK and
 * finishes.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ss.squarehome.phone.R;

public class PaddingEditActivity extends Activity implements View.OnClickListener {
	
	public static final String EXTRA_PADDING_LEFT = "paddingLeft";
	public static final String EXTRA_PADDING_TOP = "paddingTop";
	public static final String EXTRA_PADDING_RIGHT = "paddingRight";
	public static final String EXTRA_PADDING_BOTTOM = "paddingBottom";

	private EditText paddingLeft;
	private EditText paddingTop;
	private EditText paddingRight;
	private EditText paddingBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_padding);

		paddingLeft = (EditText)findViewById(R.id.editPaddingLeft);
		paddingTop = (EditText)findViewById(R.id.editPaddingTop);
		paddingRight = (EditText)findViewById(R.id.editPaddingRight);
		paddingBottom = (EditText)findViewById(R.id.editPaddingBottom);
		
		paddingLeft.setText(Integer.toString(getIntent().getIntExtra(EXTRA_PADDING_LEFT, 0)));
		paddingTop.setText(Integer.toString(getIntent().getIntExtra(EXTRA_PADDING_TOP, 0)));
		paddingRight.setText(Integer.toString(getIntent().getIntExtra(EXTRA_PADDING_RIGHT, 0)));
		paddingBottom.setText(Integer.toString(getIntent().getIntExtra(EXTRA_PADDING_BOTTOM, 0)));

		findViewById(R.id.btnOk).setOnClickListener(this);
		// Stays in force unless the OK button replaces it in onClick.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOk) {
			Bundle data = new Bundle();
			Intent intent = new Intent();

			String s = paddingLeft.getText().toString();
			// An empty field becomes 0; other text goes through Integer.parseInt, which throws
			// NumberFormatException if it is not a whole number in int range.
			data.putInt(EXTRA_PADDING_LEFT, s.length() > 0 ? Integer.parseInt(s) : 0);
			s = paddingTop.getText().toString();
			data.putInt(EXTRA_PADDING_TOP, s.length() > 0 ? Integer.parseInt(s) : 0);
			s = paddingRight.getText().toString();
			data.putInt(EXTRA_PADDING_RIGHT, s.length() > 0 ? Integer.parseInt(s) : 0);
			s = paddingBottom.getText().toString();
			data.putInt(EXTRA_PADDING_BOTTOM, s.length() > 0 ? Integer.parseInt(s) : 0);

			intent.putExtras(data);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
