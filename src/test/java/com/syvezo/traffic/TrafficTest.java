/*
 * Robolectric tests of the traffic spill reports: a paged pull-to-refresh list of reports, a
 * picture viewer opened from a row, and the edit form that posts a report with pictures. Row
 * lookups skip the list's header and footer views, and counts leave them out. Pictures come either
 * from the gallery, through a fake media provider that points at a copied stub file, or from the
 * camera. The posting tests log in before they open the form.
 */
package com.syvezo.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvezo.user.FakeProvider;
import com.syvezo.user.ServerTestBase;
import com.syvezo.xiangtan.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TrafficTest extends ServerTestBase {

	private static ListView list(Activity a) {
		// The pull-to-refresh wrapper holds the inner ListView, whose adapter also counts the
		// header and footer views.
		return ((PullToRefreshListView) a.findViewById(R.id.traffic_spill_list)).getRefreshableView();
	}

	/** the reports shown (list rows less the header and footers) */
	private static int count(Activity a) {
		ListView list = list(a);
		// A list with no adapter yet counts as zero, so the awaits can poll before the first page
		// loads.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static int rowTitled(Activity a, String title) {
		ListAdapter adapter = list(a).getAdapter();
		// Only report rows between the headers and the footers are scanned; -1 means no title
		// matched.
		for (int i = list(a).getHeaderViewsCount(); i < adapter.getCount() - list(a).getFooterViewsCount(); i++) {
			if (title.equals(text(adapter.getView(i, null, list(a)).findViewById(R.id.title)))) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] bytes(InputStream in) throws Exception {
		try {
			// Reads the whole stream and closes it even when the read fails.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void listPagesThroughReportsAndShowsAReportsPictures() throws Exception {
		final TrafficSpillActivity a = Robolectric.buildActivity(TrafficSpillActivity.class).setup().get();
		await(() -> count(a) > 0);
		// The first page holds exactly 20 reports.
		assertEquals(20, count(a));
		ListView list = list(a);
		assertEquals(2, list.getFooterViewsCount());
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// The more button sits in the last footer and loads the next page.
		footer.findViewById(R.id.more_id).performClick();
		await(() -> count(a) > 20);
		// Once the next page has loaded, one footer is left.
		assertEquals(1, list.getFooterViewsCount());

		int i = rowTitled(a, "建设北路施工");
		View row = list.getAdapter().getView(i, null, list);
		assertEquals("06-20 20:00", text(row.findViewById(R.id.updatetime)));
		assertEquals("u1", text(row.findViewById(R.id.publisher)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture).getVisibility());
		// Clicking the row starts the picture viewer with the report's picture URLs in pics.
		list.performItemClick(row, i, i);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		String[] pics = viewer.getStringArrayExtra("pics");
		assertEquals(1, pics.length);
		// The bytes served at the first URL equal the stub picture.
		assertArrayEquals(bytes(getClass().getResourceAsStream("/stubdata/spill_1.png")), bytes(new URL(pics[0]).openStream()));
		Activity pictures = Robolectric.buildActivity(TrafficSpillPictureActivity.class, viewer).setup().get();
		assertEquals(1, ((LinearLayout) pictures.findViewById(R.id.traffic_spill_pictures)).getChildCount());
	}

	@Test
	public void postAReportWithTwoPicturesAndSeeItInTheList() throws Exception {
		loginAs("zhangsan", "zs123456");
		File photo = new File(app.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), bytes(getClass().getResourceAsStream("/stubdata/spill_2.png")));
		// A fake media provider row gives the photo file's path in the DATA column, so a picked
		// media URI can be read back as that file.
		FakeProvider.register("media", MediaStore.Images.Media.DATA).add(photo.getPath());
		final TrafficSpillActivity list = Robolectric.buildActivity(TrafficSpillActivity.class).setup().get();
		list.toTrafficSpillEdit(null);
		final TrafficSpillEditActivity edit = Robolectric.buildActivity(TrafficSpillEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.traffic_spill_title)).setText("宝塔路口积水");
		((EditText) edit.findViewById(R.id.traffic_spill_content)).setText("宝塔路口东侧积水约10厘米");

		// Item 0 picks from the gallery and returns a URI; item 1 takes a photo and returns no
		// data. Each round waits for one more thumbnail and for the progress dialog to close.
		for (int item = 0; item < 2; item++) {
			edit.findViewById(R.id.traffic_spill_picture_button).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent pick = shadowOf(edit).getNextStartedActivity();
			assertEquals(item == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
					item == 0 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null);
			final int rows = item + 1;
			await(() -> ((LinearLayout) edit.findViewById(R.id.traffic_spill_picture_list)).getChildCount() == rows
					&& !ShadowDialog.getLatestDialog().isShowing());
		}
		edit.doSubmit(null);
		await(() -> edit.isFinishing());

		// A refresh puts the new report first, directly after the header, which is why the row
		// index used below is 1.
		list.onRefresh(null);
		await(() -> rowTitled(list, "宝塔路口积水") == list(list).getHeaderViewsCount());
		View row = list(list).getAdapter().getView(1, null, list(list));
		assertEquals("u1", text(row.findViewById(R.id.publisher)));
		list(list).performItemClick(row, 1, 1);
		String[] pics = shadowOf(list).getNextStartedActivity().getStringArrayExtra("pics");
		assertEquals(2, pics.length);
		assertTrue(bytes(new URL(pics[0]).openStream()).length > 0);
	}

	@Test
	public void aPhotoTakenWhileTheFormWasRecreatedIsUploaded() throws Exception {
		loginAs("zhangsan", "zs123456");
		File photo = new File(app.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), bytes(getClass().getResourceAsStream("/stubdata/spill_2.png")));
		FakeProvider.register("media", MediaStore.Images.Media.DATA).add(photo.getPath());
		ActivityController<TrafficSpillEditActivity> form = Robolectric.buildActivity(TrafficSpillEditActivity.class).setup();
		form.get().findViewById(R.id.traffic_spill_picture_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // take a photo
		// The form is recreated between the camera request and its result, so the photo's place
		// has to outlive recreation.
		form.recreate(); // the system closed the form while the camera was in front
		final TrafficSpillEditActivity edit = form.get();
		// Request code 1 is the camera answer, delivered with no data straight to the recreated
		// form.
		shadowOf(edit).callOnActivityResult(1, Activity.RESULT_OK, null); // crashed: the photo's place was lost
		await(() -> ((LinearLayout) edit.findViewById(R.id.traffic_spill_picture_list)).getChildCount() == 1
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anEmptyReportIsRefusedWithItsMessage() throws Exception {
		TrafficSpillEditActivity edit = Robolectric.buildActivity(TrafficSpillEditActivity.class).setup().get();
		EditText title = (EditText) edit.findViewById(R.id.traffic_spill_title);
		EditText content = (EditText) edit.findViewById(R.id.traffic_spill_content);
		// Submitting with both fields empty puts the same error on each.
		edit.doSubmit(null);
		assertEquals("此项不能为空", title.getError().toString());
		assertEquals("此项不能为空", content.getError().toString());

		title.setText("积水");
		edit.doSubmit(null);
		assertNull(title.getError());
		assertEquals("此项不能为空", content.getError().toString());
		// A refused report neither finishes the form nor shows any dialog.
		assertFalse(edit.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
