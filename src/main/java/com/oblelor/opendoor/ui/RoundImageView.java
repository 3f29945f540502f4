/*
 * Draws the image through ImageView's own onDraw into an offscreen bitmap the size of the view. It
 * then paints that bitmap as a shader into a centred circle whose diameter is the shorter side.
 */
package com.oblelor.opendoor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（头像）：按ImageView的方式画好图片，再以圆形画出
 */
public class RoundImageView extends ImageView {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Returns before allocating, because Bitmap.createBitmap throws for a zero width or
		// height.
		if (getDrawable() == null || width == 0 || height == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(bitmap));
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// For a 200x100 view the centre is (100, 50) and the radius is 50.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, mPaint);
	}
}
