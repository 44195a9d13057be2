/*
 * Lets a user walk the file tree from /mnt/sdcard, or from / when that is not a directory, and
 * pick a file. getDir rebuilds both the rows shown and mFiles in the same order, so
 * onListItemClick maps a tapped position straight to its File.
 */
package com.evdania.bluetoothconn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses folders and files. A tap on a folder opens it; a tap on a file returns its full path
 * in RESULT_PATH.
 */
public class FileDialog extends ListActivity {
	public static final String RESULT_PATH = "RESULT_PATH";

	// Where the screens keep their files
	private static final String ROOT = "/mnt/sdcard";
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";

	/**
	 * Entry i is the File behind row i; only a getDir that succeeds rebuilds it.
	 */
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		setResult(RESULT_CANCELED);
		File root = new File(ROOT);
		getDir(root.isDirectory() ? root : new File("/"));
	}

	/** Shows dir, or stays where it is when dir cannot be listed. */
	private void getDir(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir cannot be read. The old rows and mFiles are then kept as
		// they were, so they still match each other.
		if (files == null) {
			Toast.makeText(this, getString(R.string.cant_read_folder, dir.getPath()),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Files compare by path, so entries sort by name within one folder.
		Arrays.sort(files);
		mFiles.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		File parent = dir.getParentFile();
		// Only the root has no parent, so "../" shows in every folder but /.
		if (parent != null) {
			mFiles.add(parent);
			rows.add(row("../", R.drawable.folder));
		}
		// Two passes put folders before files, each group in sorted order.
		for (File file : files) {
			if (file.isDirectory()) {
				mFiles.add(file);
				rows.add(row(file.getName() + "/", R.drawable.folder));
			}
		}
		for (File file : files) {
			if (!file.isDirectory()) {
				mFiles.add(file);
				rows.add(row(file.getName(), R.drawable.file));
			}
		}
		((TextView) findViewById(R.id.path)).setText(getString(R.string.location, dir.getPath()));
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	private Map<String, Object> row(String name, int image) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, image);
		return item;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			getDir(file);
		} else {
			Intent result = new Intent();
			result.putExtra(RESULT_PATH, file.getPath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
