package com.beldario.appid1443.images;

import android.content.Context;
import android.widget.ImageView;

final class SquareImageView extends ImageView
{
	public SquareImageView(Context context) {
		super(context);
	}

	// keeps the view square: height follows the measured width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is set to the measured width, so grid cells stay square whatever the column
		// width.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
