/*
 * The doodle menu: a bar of buttons over the player (held as WaxPlayer.doodleMenu) that drives the
 * doodle through its Listener (PlayerFragment.setupDoodleMenu turns each callback into a mark
 * command): draw on/off, rectangle or free line, the next pen colour, the next pen width, undo,
 * clear and close. The bar is added to the given parent hidden; show and hide switch it.
 */
package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.evmenex.airplayer2.R;

public class DoodleMenu implements View.OnClickListener {

	/**
	 * onMarkModeChanged: 1 drawing on, 0 off. onShapeChanged: 1 rectangle, 2 free line.
	 * onPenColorChanged: the colour as RGB. onPenWidthChanged: the width in px.
	 */
	public interface Listener {
		void onBack();
		void onPenColorChanged(int color);
		void onMarkModeChanged(int drawingMode);
		void onShapeChanged(int shapeMode);
		void onPenWidthChanged(int brushSize);
		void onClear();
		void onClose();
		void onOptionSelected(int option);
	}

	/** Pen colours (RGB) and widths (px) the colour and width buttons step through. */
	public static final int[] PEN_COLORS = { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00A0FF, 0xFFFFFF };
	public static final int[] PEN_WIDTHS = { 4, 8, 16 };

	private View menuView = null;
	private Listener listener = null;
	private int colorIndex = 0;
	private int widthIndex = 0;

	public DoodleMenu(Context context, ViewGroup parent) {
		menuView = LayoutInflater.from(context).inflate(R.layout.doodle_menu, parent, false);
		int[] ids = { R.id.doodle_draw, R.id.doodle_rect, R.id.doodle_line, R.id.doodle_color,
				R.id.doodle_width, R.id.doodle_undo, R.id.doodle_clear, R.id.doodle_close };
		for (int id : ids)
			menuView.findViewById(id).setOnClickListener(this);
		menuView.setVisibility(View.GONE);
		if (parent instanceof FrameLayout) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			parent.addView(menuView, params);
		} else if (parent != null) {
			parent.addView(menuView);
		}
	}

	public void setDoodleMenuListener(Listener listener) {
		this.listener = listener;
	}

	public void show() {
		menuView.setVisibility(View.VISIBLE);
		menuView.bringToFront();
		menuView.findViewById(R.id.doodle_draw).requestFocus();
	}

	public void hide() {
		menuView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		int id = v.getId();
		if (id == R.id.doodle_draw) {
			listener.onMarkModeChanged(((CompoundButton) v).isChecked() ? 1 : 0);
		} else if (id == R.id.doodle_rect) {
			listener.onShapeChanged(1);
		} else if (id == R.id.doodle_line) {
			listener.onShapeChanged(2);
		} else if (id == R.id.doodle_color) {
			colorIndex = (colorIndex + 1) % PEN_COLORS.length;
			listener.onPenColorChanged(PEN_COLORS[colorIndex]);
		} else if (id == R.id.doodle_width) {
			widthIndex = (widthIndex + 1) % PEN_WIDTHS.length;
			listener.onPenWidthChanged(PEN_WIDTHS[widthIndex]);
		} else if (id == R.id.doodle_undo) {
			listener.onBack();
		} else if (id == R.id.doodle_clear) {
			listener.onClear();
		} else if (id == R.id.doodle_close) {
			listener.onClose();
		}
	}
}
