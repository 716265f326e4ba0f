package com.evmenex.droidsender.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.MediaMeta;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The manifest's SenderApplication sets the rows' view and icon ids as the app starts.
@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsFilesWithIconNameAndSize() {
		Context context = RuntimeEnvironment.getApplication();
		AppConstants.mediaMeta = new MediaMeta(context);
		List<AppConstants.FileItem> items = new ArrayList<AppConstants.FileItem>();
		AppConstants a = new AppConstants();
		items.add(a.new FileItem(2, 32, "videos", "smb://192.0.2.5/media/videos/", 1, false, 0, "", null));
		items.add(a.new FileItem(2, 2, "clip.mp4", "smb://192.0.2.5/media/clip.mp4", 100000, false, 0, "", null));
		items.add(a.new FileItem(2, 16, "readme.txt", "smb://192.0.2.5/media/readme.txt", 5, false, 0, "", null));
		FileListAdapter adapter = new FileListAdapter(context, items, 0xFFFFFF00);

		View row = adapter.getView(0, null, null);
		assertEquals("videos", text(row, R.id.file_name));
		assertEquals("(1)", text(row, R.id.file_size));
		assertEquals(R.drawable.icon_folder, shadowOf(((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
		row = adapter.getView(1, row, null);
		assertEquals("clip.mp4", text(row, R.id.file_name));
		assertEquals("97.7KB", text(row, R.id.file_size));
		// a video shows its frame, the video icon until a frame is made
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getBitmap());
		row = adapter.getView(2, row, null);
		assertEquals("5B", text(row, R.id.file_size));
		assertEquals(R.drawable.icon_file, shadowOf(((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
	}
}
