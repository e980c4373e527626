package com.obvilor.myfiles;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Paths;

/**
 * The README's start: does the host's part only. It mounts the folder given as -Dfolder as
 * external storage with its disk space, starts MyFiles as Android would (Robolectric has already
 * started App), and prints what the screen shows. Run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		String folder = System.getProperty("folder");
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(folder).toAbsolutePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		MyFiles myFiles = Robolectric.buildActivity(MyFiles.class).setup().get();

		System.out.println("Folder tree:");
		ListAdapter tree = ((ListView) myFiles.findViewById(R.id.tree_listview)).getAdapter();
		for (int i = 0; i < tree.getCount(); i++) {
			System.out.println("  " + ((FileItem) tree.getItem(i))._path);
		}
		System.out.println("Current path: " + ((TextView) myFiles.findViewById(R.id.tree_path)).getText());
		System.out.println("Files:");
		ListAdapter pane = ((ListView) myFiles.findViewById(R.id.file_listview)).getAdapter();
		for (int i = 0; i < pane.getCount(); i++) {
			FileItem item = (FileItem) pane.getItem(i);
			System.out.println("  " + item._display_name + (item.type == Utils.TYPE_FOLDER ? "/" : "  " + item.size + " bytes"));
		}
	}
}
