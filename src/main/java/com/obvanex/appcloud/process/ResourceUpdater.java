/*
 * Brings bundled resources up to date when the app version changes. A new thread compares the
 * installed version code with the one saved in a "version" file. When the installed code is newer,
 * it copies the node cache and resource list, saves the new code and starts a CacheCopier thread.
 * Each path adds 30 to the loading progress in total. The context must be an AppcloudActivity,
 * because it is cast to read version info and to update progress.
 */
package com.obvanex.appcloud.process;

import android.content.Context;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新资源
 *
 */
public final class ResourceUpdater {
	
	/** indicate whether resource updating is running */
	public static volatile boolean updating = false;
	
	/**
	 * update resource list
	 * @param context
	 * @param lock
	 */
	public static void checkUpdateAsync(final Context context, final Object lock) 
	{
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() {
				
				// Holding the caller's lock serialises this work with other code that locks the
				// same object, but the CacheCopier thread it starts runs outside the lock.
				synchronized (lock) {
					int installedCode = getVersionCode(context);
					int copiedCode = 0;
					
					// A missing or unparseable version file leaves copiedCode at 0, so any positive
					// installed version code triggers the copy.
					String versionJson = ObjectStore.read(FileUtil.getDir(context, ""), "version");
					if (versionJson != null) {
						JSONObject json = StyleJsonUtil.parseJson(versionJson);
						if (json != null) {
							copiedCode = StyleJsonUtil.getInt(json, "versionCode", 0);
						}
					}
					
					// Example: installed code 5 with saved code 4 copies, while 5 against 5 only
					// adds progress.
					if (installedCode > copiedCode)
					{
						//set flag for resource updating
						updating = true;
						((AppcloudActivity) context).uiHolder.loadingView.addProgress(10);
						
						//copy node cache
						final String nodeCachePath = FileUtil.getDir(context, "") + File.separator + NodeCache.CACHE_FILE_NAME;
						// The node cache and the resource list each go to a file of the same name
						// in the app directory.
						ObjectStore.copy(context, NodeCache.CACHE_FILE_NAME, nodeCachePath);
						((AppcloudActivity) context).uiHolder.loadingView.addProgress(10);
						
						final String resListPath = FileUtil.getDir(context, "") + File.separator + "resList";
						ObjectStore.copy(context, "resList", resListPath);
						((AppcloudActivity) context).uiHolder.loadingView.addProgress(10);
						
						copiedCode = getVersionCode(context);
						JSONObject json = new JSONObject();
						try {
							json.put("versionCode", copiedCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The version is saved only after both copies, so if the process dies
						// earlier the old code stays saved and the copy is repeated on the next
						// run.
						ObjectStore.write(FileUtil.getDir(context, ""), "version", json.toString());
						
						// The cache folder copy runs on its own thread, so it may still be running
						// after this method's thread releases the lock.
						new Thread(new CacheCopier(context)).start();
						
					} else {
						
						((AppcloudActivity) context).uiHolder.loadingView.addProgress(30);
						
					}
					
				}
				
			}
		
		}).start();
		
	}
	
	private static int getVersionCode(Context context) {
		
		return ((AppcloudActivity) context).uiHolder.appInfo.getVersionCode();
		
	}
	
}
