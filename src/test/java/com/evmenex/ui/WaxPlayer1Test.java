package com.evmenex.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.BaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaxPlayer1Test {

	private static boolean showsText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (showsText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void thePopUpShowsTheTextAndOkClosesIt() {
		Intent intent = new Intent().putExtra("toast", "Code rejected");
		ActivityController<WaxPlayer1> c = Robolectric.buildActivity(WaxPlayer1.class, intent).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(showsText(dialog.getWindow().getDecorView(), "Code rejected"));

		((BaseDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertFalse(dialog.isShowing());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void withoutTextThePopUpClosesAtOnce() {
		WaxPlayer1 popUp = Robolectric.buildActivity(WaxPlayer1.class, new Intent()).setup().get();
		assertTrue(popUp.isFinishing());
	}
}
