package com.evmenex.droidsender.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The manifest's SenderApplication sets the rows' view and icon ids as the app starts.
@RunWith(RobolectricTestRunner.class)
public class MediaListAdapterTest {
	/** The sources list: the add row (type 1), an SMB host with a count (type 4) and a DLNA server (type 2). */
	private static MediaListAdapter sources() {
		Context context = RuntimeEnvironment.getApplication();
		List<AppConstants.ListEntry> entries = new ArrayList<AppConstants.ListEntry>();
		entries.add(new AppConstants().new ListEntry(1, 1, "Add", "", "", false, null, "", ""));
		AppConstants.ListEntry nas = new AppConstants().new ListEntry(4, 1, "NAS", "192.0.2.5", "", true, null, "", "");
		nas.totalBytes = 3;
		entries.add(nas);
		entries.add(new AppConstants().new ListEntry(2, 1, "Media server", "192.0.2.6", "", false, null, "", ""));
		return new MediaListAdapter(context, entries, 0xFFFFFF00);
	}

	@Test
	public void showsSourcesWithTheirIconNameCountAndAddress() {
		MediaListAdapter adapter = sources();
		View row = adapter.getView(1, null, null);
		assertEquals("NAS", ((TextView) row.findViewById(R.id.media_name)).getText().toString());
		assertEquals("(3)", ((TextView) row.findViewById(R.id.media_size)).getText().toString());
		assertEquals("192.0.2.5", ((TextView) row.findViewById(R.id.media_path)).getText().toString());
		assertEquals(R.drawable.icon_folder_locked,
				shadowOf(((ImageView) row.findViewById(R.id.media_thumb)).getDrawable()).getCreatedFromResId());
		row = adapter.getView(2, row, null);
		assertEquals("Media server", ((TextView) row.findViewById(R.id.media_name)).getText().toString());
		assertEquals(R.drawable.icon_folder,
				shadowOf(((ImageView) row.findViewById(R.id.media_thumb)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRecycledRowShowsItsOwnIconAndNoCountOfTheRowBefore() {
		MediaListAdapter adapter = sources();
		View row = adapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.media_thumb).getVisibility());
		row = adapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.media_thumb).getVisibility());
		row = adapter.getView(2, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.media_size)).getText().toString());
	}
}
