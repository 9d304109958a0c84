/*
 * Mutable pair that ties a Bitmap to a pad code string; both fields stay null until their setters
 * are called.
 */
package com.brivitor.tw.bean;

import android.graphics.Bitmap;

public class BitmapBean {
	private String padCode;
	private Bitmap bitmap;
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public String getPadCode() {
		return padCode;
	}
	public void setPadCode(String padCode) {
		this.padCode = padCode;
	}
	
	
}
