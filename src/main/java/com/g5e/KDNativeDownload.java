/*
 * Wraps one Android DownloadManager entry for a native caller, reading it through a cursor
 * filtered to that entry's id. create enqueues a request into the app's external files directory
 * and then calls query, which opens the cursor that the wrapper owns until destroy closes it. The
 * progress and state getters requery and rewind the cursor before each read, so they see the
 * manager's current row; manager status and reason codes are mapped to the KD_DOWNLOAD constants
 * and to localized strings. Finish moves or copies the finished file to a caller path and then
 * runs Cancel, which deletes the local file and removes the entry.
 */
package com.g5e;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.StringTokenizer;

public class KDNativeDownload {
	/**
	 * Values returned by GetState; a pending download is reported as KD_DOWNLOAD_RUNNING.
	 */
	public static final int KD_DOWNLOAD_RUNNING = 0;
	public static final int KD_DOWNLOAD_PAUSED = 1;
	public static final int KD_DOWNLOAD_COMPLETED = 2;
	public static final int KD_DOWNLOAD_FAILED = 3;

	final Context m_Context;
	/**
	 * Holds at most one row, the entry with this wrapper's id; closed only by destroy.
	 */
	final Cursor m_Cursor;

	private KDNativeDownload(Context context, Cursor cursor) {
		m_Context = context;
		m_Cursor = cursor;
	}

	public void destroy() {
		m_Cursor.close();
	}

	/**
	 * Reads the id from the row where the cursor already stands, without requerying.
	 */
	private String getID() {
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		return String.valueOf(id);
	}

	/**
	 * Reads the current cursor row without requery, so no fresh refresh happens before the read.
	 */
	public String GetURL() {
		return m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	}

	public long GetBytes() {
		// requery reloads the row from the manager and can reset the position, so moveToFirst is
		// needed before any column read.
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	}

	public long GetBytesTotal() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	}

	public int GetState() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		int status = m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

		switch (status) {

			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				return KD_DOWNLOAD_RUNNING;

			case DownloadManager.STATUS_PAUSED:
				return KD_DOWNLOAD_PAUSED;

			case DownloadManager.STATUS_SUCCESSFUL:
				return KD_DOWNLOAD_COMPLETED;

			case DownloadManager.STATUS_FAILED:
				return KD_DOWNLOAD_FAILED;
		}

		// Any status outside the five handled codes ends in KD_EINVAL instead of a state value.
		throw new KDNativeError(KDNativeError.KD_EINVAL);
	}

	public String GetLocalizedError() {
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		// Paused and error reasons share one switch, so the text depends only on the reason code,
		// whatever the current status.
		int reason = m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

		switch (reason) {

			case DownloadManager.PAUSED_WAITING_TO_RETRY:
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				return KDUtils.getLocalized("download_paused_network_unavailable");
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				return KDUtils.getLocalized("download_paused_wifi_unavailable");
			case DownloadManager.PAUSED_UNKNOWN:
				return KDUtils.getLocalized("download_paused");

			case DownloadManager.ERROR_UNKNOWN:
				return KDUtils.getLocalized("download_failed");
			case DownloadManager.ERROR_FILE_ERROR:
				return KDUtils.getLocalized("download_failed_file_missing_body");
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				return KDUtils.getLocalized("download_failed_sdcard_full");
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				return KDUtils.getLocalized("download_failed_media_not_found");
			case DownloadManager.ERROR_CANNOT_RESUME:
				return KDUtils.getLocalized("download_failed_cannot_resume");
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				return KDUtils.getLocalized("download_failed_file_already_exists");
		}
		// Any reason code not listed above gives null, so callers must handle a missing message.
		return null;
	}

	public void Cancel() {
		DownloadManager dm = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The id comes from the current row without requery; it never changes for this entry.
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		try {
			// If the local URI column is null or not a file URI, URI.create or the File
			// constructor throws, and the catch still lets the entry be removed.
			URI localURI = URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			File file = new File(localURI);
			file.delete();
		} catch (Throwable t) {
			// the download entry is removed below even if the local file cannot be deleted
		}

		dm.remove(id);
	}

	public void Finish(String path) throws IOException {
		DownloadManager dm = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		File toFile = new File(path);

		try {
			URI localURI = URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			File fromFile = new File(localURI);

			// renameTo can fail, for example when the target is on another filesystem; the file is
			// then copied with its channel instead.
			if (!fromFile.renameTo(toFile)) {
				try (FileInputStream fis = new FileInputStream(fromFile); FileOutputStream fos = new FileOutputStream(toFile)) {
					// transferTo may move fewer bytes than asked, so the loop adds each count to
					// pos until the whole size is copied.
					long pos = 0, size = fis.getChannel().size();
					while (pos < size) pos += fis.getChannel().transferTo(pos, size - pos, fos.getChannel());
				}
			}

		} catch (Exception e) {
			// Reached when the local URI cannot be used or the direct copy throws; the file is
			// then read through the descriptor the manager hands out for this id.
			try (ParcelFileDescriptor pd = dm.openDownloadedFile(id); FileInputStream fis = new FileInputStream(pd.getFileDescriptor());
					FileOutputStream fos = new FileOutputStream(toFile)) {
				// Same partial-transfer loop as above; an IOException here leaves Finish after the
				// finally block runs.
				long pos = 0, size = fis.getChannel().size();
				while (pos < size) pos += fis.getChannel().transferTo(pos, size - pos, fos.getChannel());
			}

		} finally {
			// Runs on every path, so the entry and its local file are removed even when the copy
			// threw.
			Cancel();
		}
	}

	public static KDNativeDownload create(KDNativeContext context, String URL, String headers, boolean allowMetered) {
		DownloadManager dm = (DownloadManager) context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(URL);
		Request req = new Request(uri);
		if (headers != null) {
			// Headers arrive as lines split on CR or LF characters, each of the form "Name:
			// value"; for "Range: bytes=0-" the name is "Range" and the value "bytes=0-".
			StringTokenizer tokens = new StringTokenizer(headers, "\r\n");
			while (tokens.hasMoreTokens()) {
				String header = tokens.nextToken();
				int colon = header.indexOf(": ");
				// A line without ": " makes indexOf return -1, and substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				req.addRequestHeader(header.substring(0, colon), header.substring(colon + 2));
			}
		}
		req.setVisibleInDownloadsUi(false);

		// A null type puts the file at the root of the app's external files directory; a URL
		// ending in "pack.zip" is saved as "pack.zip.G5_download".
		req.setDestinationInExternalFilesDir(context.getActivity(), null, uri.getLastPathSegment() + ".G5_download");

		req.setAllowedOverMetered(allowMetered);

		// A hidden notification is requested only when the app holds this permission; otherwise
		// the manager's default visibility stays.
		if (context.checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"))
			req.setNotificationVisibility(Request.VISIBILITY_HIDDEN);

		long id = dm.enqueue(req);

		// The new entry's id goes through query, so the wrapper gets a cursor already positioned
		// on that entry.
		return KDNativeDownload.query(context, String.valueOf(id));
	}

	public static KDNativeDownload query(KDNativeContext context, String id) {
		DownloadManager dm = (DownloadManager) context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		// An empty id throws KD_ENOENT; a non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		if (id.isEmpty())
			throw new KDNativeError(KDNativeError.KD_ENOENT);

		Query query = new Query();
		query.setFilterById(Long.parseLong(id));
		Cursor cursor = dm.query(query);

		// A missing cursor or empty result means the entry no longer exists; the cursor is closed
		// here since no wrapper will own it.
		if ((cursor == null) || !cursor.moveToFirst() ) {
			if (cursor != null)
				cursor.close();

			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}

		return new KDNativeDownload(context.getActivity(), cursor);
	}
}
