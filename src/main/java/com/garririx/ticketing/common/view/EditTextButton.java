/*
 * Builds a horizontal row with a label on the left and a box on the right. The box holds a
 * non-focusable EditText and an arrow ImageView. Custom attributes read from the EditTextButton
 * styleable set the label, the box background, the text width, the hint, the initial text and the
 * arrow image. Callers read and write the text through the content methods, and they react to taps
 * through the listener set on the box.
 */
package com.garririx.ticketing.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garririx.ticketing.R;

public class EditTextButton extends LinearLayout{
	
	private EditText mEditText;
	private MyLinearLayout mLinearLayout;

	public EditTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(HORIZONTAL);
		
		// Vertical centering keeps the label level with the taller box beside it.
		LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewParams.gravity = Gravity.CENTER_VERTICAL;
		TextView tvLabel = new TextView(getContext());
		tvLabel.setTextColor(context.getResources().getColor(R.color.main_font));
		tvLabel.setTextSize(getResources().getInteger(R.integer.edit_button_font_size));
		this.addView(tvLabel, textViewParams);
		
		mLinearLayout = new MyLinearLayout(context);
		mLinearLayout.setOrientation(HORIZONTAL);
		LayoutParams editTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the EditText take the box's spare width, which pushes the arrow to the
		// right end.
		editTextParams.weight = 1;
		editTextParams.gravity = Gravity.CENTER_VERTICAL;
		
		mEditText = new EditText(getContext());
		mEditText.setBackgroundDrawable(null);
		// With focus off, the EditText takes no keyboard input. Its text changes only through the
		// text_string attribute or setEditTextContent.
		mEditText.setFocusable(false);
		mEditText.setTextSize(getResources().getInteger(R.integer.edit_button_font_size));
		mLinearLayout.addView(mEditText, editTextParams);
		
		LayoutParams imageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewParams.gravity = Gravity.CENTER_VERTICAL;
		// These margins are raw pixels, not dp.
		imageViewParams.leftMargin = 10;
		imageViewParams.rightMargin = 10;
		ImageView iv = new ImageView(getContext());
		mLinearLayout.addView(iv, imageViewParams);
		
		LayoutParams boxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 on a wrap_content width gives the box whatever row width the label leaves over.
		// It also sits 20 pixels right of the label.
		boxParams.weight = 1;
		boxParams.leftMargin = 20;
		// The box, not the EditText, takes focus, so the whole box acts as the tappable target.
		mLinearLayout.setFocusable(true);
		mLinearLayout.setFocusableInTouchMode(true);
		boxParams.gravity = Gravity.CENTER_VERTICAL;
		
		this.addView(mLinearLayout, boxParams);
		
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextButton);
		if (typeArray.hasValue(R.styleable.EditTextButton_label)){
			String label = typeArray.getString(R.styleable.EditTextButton_label);
			if (!TextUtils.isEmpty(label)){
				tvLabel.setText(label);
			}
		}
		if (typeArray.hasValue(R.styleable.EditTextButton_backgroud)){
			Drawable backgroundDrawable = typeArray.getDrawable(R.styleable.EditTextButton_backgroud);
			mLinearLayout.setBackgroundDrawable(backgroundDrawable);
		}
		if (typeArray.hasValue(R.styleable.EditTextButton_text_length)){
			int textLength = typeArray.getInteger(R.styleable.EditTextButton_text_length, 0);
			// The integer attribute is used directly as a pixel width. Its default of 0 is never
			// reached because hasValue is checked first.
			mEditText.setWidth(textLength);
		}
		if (typeArray.hasValue(R.styleable.EditTextButton_hint_string)){
			String hintString = typeArray.getString(R.styleable.EditTextButton_hint_string);
			if (!TextUtils.isEmpty(hintString)){
				mEditText.setHint(hintString);
			}
		}
		if (typeArray.hasValue(R.styleable.EditTextButton_text_string)){
			String string = typeArray.getString(R.styleable.EditTextButton_text_string);
			if (!TextUtils.isEmpty(string)){
				// A non-empty initial text replaces any hint set above.
				mEditText.setHint("");
				mEditText.setText(string);
			}
		}
		if (typeArray.hasValue(R.styleable.EditTextButton_arrow)){
			Drawable arrowDrawable = typeArray.getDrawable(R.styleable.EditTextButton_arrow);
			iv.setImageDrawable(arrowDrawable);
		}
		// The TypedArray must be recycled after its values have been read.
		typeArray.recycle();
	}
	
	/**
	 * Adds no child views. The content and click methods need views built by the attribute
	 * constructor.
	 */
	public EditTextButton(Context context) {
		super(context);
	}

	public String getEditTextContent(){
		return mEditText.getText().toString();
	}

	public void setEditTextContent(String content){
		mEditText.setText(content);
	}
	
	/**
	 * 设置内部布局的点击事件
	 */
	public void setOnETBClickListener(OnClickListener onClickListener) {
		// The listener goes on the inner box only, so taps on the label don't trigger it.
		mLinearLayout.setOnClickListener(onClickListener);
	}

}
