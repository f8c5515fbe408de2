/*
 * Runs KDNativeDownload against Robolectric's DownloadManager shadow. Each test starts one
 * download through create, then changes the shadow request's status, sizes and reason, and checks
 * what the download reports. The tests cover the request headers and destination, the mapping from
 * status to state, lookup by id, and what Finish and Cancel do to the file and the entry.
 * RequeryShadow is installed for the whole class so that the download's cursor can requery and has
 * a reason column.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KDNativeDownloadTest.RequeryShadow.class)
public class KDNativeDownloadTest {

	/** Robolectric's cursor cannot requery and has no reason: this one answers both. */
	@Implements(DownloadManager.class)
	public static class RequeryShadow extends ShadowDownloadManager {
		/**
		 * Static, so a test sets it before it reads an error, and every wrapped cursor returns it.
		 * It is not reset between tests.
		 */
		static int reason;

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public boolean requery() {
					// Reports success without doing anything.
					return true;
				}

				@Override
				public int getInt(int column) {
					// Only the reason column is overridden; every other column comes from the
					// shadow's cursor.
					return column == getColumnIndex(DownloadManager.COLUMN_REASON) ? reason : super.getInt(column);
				}
			};
		}
	}

	KDNativeContext context;
	ShadowDownloadManager manager;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new KDNativeContext(activity);
		manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	KDNativeDownload download;

	long start(String url) {
		// Headers are separated by CRLF and split at the first ": ", so "X-Token: a: b" has the
		// value "a: b". With the last argument true, the test expects the request to be allowed
		// over metered networks.
		download = KDNativeDownload.create(context, url, "Range: bytes=0-\r\nX-Token: a: b", true);
		// The download's own cursor gives the manager's id, which query later takes as a decimal
		// string.
		return download.m_Cursor.getLong(download.m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	}

	ShadowDownloadManager.ShadowRequest request(long id) {
		return shadowOf(manager.getRequest(id));
	}

	void assertGone(long id) {
		// A lookup of an id the manager does not know throws KDNativeError with KD_ENOENT, and
		// error() returns that code.
		assertEquals(KDNativeError.KD_ENOENT, TestStore.error(() -> KDNativeDownload.query(context, String.valueOf(id))));
	}

	File localFile() {
		// The local URI is a file: URI, so URI.create and File can resolve it.
		return new File(URI.create(download.m_Cursor.getString(download.m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
	}

	@Test
	public void createSendsHeadersAndDestinationAndIsFoundById() {
		long id = start("https://example.com/files/pack.obb");

		ShadowDownloadManager.ShadowRequest request = request(id);
		assertEquals(new Pair<>("Range", "bytes=0-"), request.getRequestHeaders().get(0));
		assertEquals(new Pair<>("X-Token", "a: b"), request.getRequestHeaders().get(1));
		assertTrue(request.getAllowedOverMetered());
		// The destination is the app's external files directory, named after the last URL segment
		// with ".G5_download" added, so pack.obb becomes pack.obb.G5_download.
		assertEquals(new File(context.getActivity().getExternalFilesDir(null), "pack.obb.G5_download").toURI().getPath(),
			request.getDestination().getPath());

		assertEquals("https://example.com/files/pack.obb", KDNativeDownload.query(context, String.valueOf(id)).GetURL());
		// id + 1 was never enqueued, and an empty id is rejected the same way.
		assertGone(id + 1);
		assertEquals(KDNativeError.KD_ENOENT, TestStore.error(() -> KDNativeDownload.query(context, "")));
	}

	@Test
	public void progressStateAndLocalizedReason() {
		long id = start("https://example.com/a.bin");
		request(id).setTotalSize(1000);
		request(id).setBytesSoFar(250);

		// A pending download counts as running.
		request(id).setStatus(DownloadManager.STATUS_PENDING);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, download.GetState());
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, download.GetState());
		assertEquals(250, download.GetBytes());
		assertEquals(1000, download.GetBytesTotal());

		request(id).setStatus(DownloadManager.STATUS_PAUSED);
		// The reason comes through RequeryShadow, and the download turns it into a localized text.
		RequeryShadow.reason = DownloadManager.PAUSED_QUEUED_FOR_WIFI;
		assertEquals(KDNativeDownload.KD_DOWNLOAD_PAUSED, download.GetState());
		assertEquals("Download paused: waiting for Wi-Fi.", download.GetLocalizedError());

		request(id).setStatus(DownloadManager.STATUS_FAILED);
		RequeryShadow.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
		assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, download.GetState());
		assertEquals("Download failed: not enough storage space.", download.GetLocalizedError());
		// Reason 0 gives no error text at all.
		RequeryShadow.reason = 0;
		assertNull(download.GetLocalizedError());

		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_COMPLETED, download.GetState());
		// Status 0 is none of DownloadManager's statuses, so GetState throws KD_EINVAL.
		request(id).setStatus(0);
		assertEquals(KDNativeError.KD_EINVAL, TestStore.error(download::GetState));
	}

	@Test
	public void finishMovesTheFileToThePathAndRemovesTheEntry() throws Exception {
		long id = start("https://example.com/b.bin");
		File from = localFile();
		// Robolectric makes no file, so the test creates the partial download itself.
		from.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(from)) {
			out.write("payload".getBytes());
		}
		File to = new File(context.getActivity().getFilesDir(), "b.bin");

		// Finish moves the file to the given path and removes the manager's entry, so the later
		// lookup gives KD_ENOENT.
		download.Finish(to.getPath());

		assertEquals("payload", new String(Files.readAllBytes(to.toPath())));
		assertFalse(from.exists());
		assertGone(id);
	}

	@Test
	public void cancelDeletesThePartialFileAndTheEntry() throws Exception {
		long id = start("https://example.com/c.bin");
		File partial = localFile();
		partial.getParentFile().mkdirs();
		assertTrue(partial.createNewFile());

		// Cancel deletes both the partial file and the entry.
		download.Cancel();

		assertFalse(partial.exists());
		assertGone(id);
	}
}
