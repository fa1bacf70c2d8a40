/*
 * Background service that schedules daily local notifications from a JSON list of times of day. On
 * creation it restores the last saved list from SharedPreferences and converts each entry into an
 * absolute fire time, held in a map keyed by milliseconds. A main-thread polling loop then starts,
 * first after 1 s and then every 5 s. Each pass shows any message due within the next 10 s,
 * removes it, and re-inserts repeating messages one day later. The map is shared between the loop
 * and the public add and remove methods and is guarded by synchronizing on it. Bound clients get
 * the instance through LocalBinder.
 */
package hk.com.garbezo.androidui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidService extends Service {
	
	/**
	 * Key is the absolute fire time in epoch milliseconds, so two messages with the same time of
	 * day collide, and the later one replaces the earlier.
	 */
	private HashMap<Long, JSONObject> m_mapMsg = null;
	private NotificationManager m_notMgr;
    /**
     * One id serves every message, so a new notification replaces any still showing, and onDestroy
     * cancels it.
     */
    private int NOTIFICATION = 2454314;
    /**
     * Bound to the main looper, so m_runLoop always runs on the main thread.
     */
    private Handler m_handler = null;

	/**
	 * Gives in-process clients direct access to this instance; getService is package-private.
	 */
	public class LocalBinder extends Binder {
		AndroidService getService() {
            return AndroidService.this;
        }
	}
	
	private final IBinder m_binder = new LocalBinder();

	protected Activity getUnityActivity() {
		return UnityPlayer.currentActivity;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		m_handler = new Handler(Looper.getMainLooper());
		// First pass one second after creation; the pass then reschedules itself.
		m_handler.postDelayed(m_runLoop, 1000);
		
        m_notMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		m_mapMsg = new HashMap<Long, JSONObject>();
		
        // not msg
        String strJson = getSharedPreferences("AndroidService", MODE_PRIVATE).getString("not_msg", "[]");
        // Stays null if the stored text doesn't parse, and addNotMsg then does nothing; a missing
        // preference defaults to an empty array.
        JSONArray arrNotMsg = null;
		try {
			arrNotMsg = new JSONArray(strJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addNotMsg(arrNotMsg);
	}

	/**
	 * A sticky service is restarted after being killed, and onCreate then reloads the saved list.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
		// Stops the polling loop before clearing the shared notification.
		m_handler.removeCallbacks(m_runLoop);
		m_notMgr.cancel(NOTIFICATION);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }
    
	/**
	 * The saved "not_msg" is overwritten with this whole array rather than appended to, while
	 * entries already in the map are kept; each element should be a JSON object.
	 */
	public void addNotMsg(JSONArray arrNotMsg) {
		if (arrNotMsg != null) {
			// save not_msg
			SharedPreferences settings = getSharedPreferences("AndroidService", MODE_PRIVATE);
	        SharedPreferences.Editor PE = settings.edit();
            PE.putString("not_msg", arrNotMsg.toString());
            PE.commit();
            
            // add not msg into map
			int msgLen = arrNotMsg.length();
			for (int i = 0; i < msgLen; i++) {
				JSONObject notMsg = arrNotMsg.optJSONObject(i);
				addNotMsg(notMsg);
			}
		}
	}
	
	private void addNotMsg(JSONObject notMsg){
		
		Date nowDate = new Date();
		// Missing fields read as 0. For example, hour 8, min 30, sec 0 gives (28800+1800)*1000 =
		// 30,600,000 ms after local midnight. At 09:00 that moment has passed, so the message is
		// due at 08:30 tomorrow.
		long showTime = (notMsg.optInt("hour") * 3600 + notMsg.optInt("min") * 60 + notMsg.optInt("sec")) * 1000;
		// 0 Hour for today
		long notTime = new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate(), 0, 0, 0).getTime() + showTime;
		// A time of day already past today is due the next day
		if (notTime < nowDate.getTime())
			notTime += 24 * 3600 * 1000;

		synchronized (m_mapMsg) {
			// A different message landing on the same millisecond overwrites this one.
			m_mapMsg.put(notTime, notMsg);
		}
	}

	/**
	 * The key must match exactly; the loop passes the time it read from its snapshot.
	 */
	public void removeNotMsg(long notTime) {
		synchronized (m_mapMsg) {
			m_mapMsg.remove(notTime);
		}
	}
	
	private void showNotification(String strTitle, String strContent) {
        // Use the same text for the ticker and the expanded notification
        Notification notification = new Notification(getResourseIdByName(getPackageName(), "drawable", "ic_launcher"), strContent, System.currentTimeMillis());
        
		// Tapping the notification opens the class of the current Unity activity, or the app's launch
		// activity when no Unity activity is alive.
		Activity activity = getUnityActivity();
		Intent intent = activity != null ? new Intent(this, activity.getClass()) : getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
        // Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, strTitle, strContent, contentIntent);
        
        // Send the notification.
        m_notMgr.notify(NOTIFICATION, notification);
    }
    
	@SuppressWarnings("rawtypes")
	public int getResourseIdByName(String packageName,String className, String name) {
		Class r = null; 
	    int id = 0; 
	    try { 
	        r = Class.forName(packageName + ".R"); 
	        
	        Class[] classes = r.getClasses(); 
	        Class desireClass = null; 
	        
	        for (int i = 0; i < classes.length; ++i) { 
	            if (classes[i].getName().split("\\$")[1].equals(className)) { 
	                desireClass = classes[i]; 
	                break; 
	            }
	        } 

	        if (desireClass != null)
				try {
					// The field is static, so the object passed to getInt is ignored.
					id = desireClass.getField(name).getInt(desireClass);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace(); 
				} 
	            catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
	    } catch (ClassNotFoundException e) {
			e.printStackTrace(); 
		}
	    return id; 
	}
	
	private Runnable m_runLoop = new Runnable() {
		@Override
		public void run() {
			
			long nowTime = new Date().getTime();
			
			// The pass iterates a copy taken under the lock. Shows, removals and re-adds then act
			// on m_mapMsg without disturbing the iteration.
			HashMap<Long, JSONObject> mapMsg = new HashMap<Long, JSONObject>();
			synchronized (m_mapMsg) {
				mapMsg.putAll(m_mapMsg);
			}
			
			Iterator<Map.Entry<Long, JSONObject>> iter = mapMsg.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry<Long, JSONObject> mapEntry = iter.next();
			    long notTime = mapEntry.getKey().longValue();
			    JSONObject notMsg = mapEntry.getValue();
			    
			    // Only times from now to 10 s ahead qualify. With a 5 s period, a time at 12:00:07
			    // falls in the windows of passes at 12:00:00 and 12:00:05. Times already past are
			    // not shown.
			    if (notTime >= nowTime && notTime <= (10 * 1000) + nowTime) {
			    	long lastTime = notMsg.optLong("last_time");

			    	// Skips a message shown within the last 60 s; a missing last_time reads 0, so
			    	// the first showing always passes.
			    	if (Math.abs(nowTime - lastTime) >= 60 * 1000) {
						// show msg
			    		showNotification(notMsg.optString("title"), notMsg.optString("msg"));
			    		
						// remove old msg
						removeNotMsg(notTime);
						
			    		// re-add msg
			    		int repeat = notMsg.optInt("repeat");
			    		// -1 means repeat indefinitely. Repeat 3 is shown three times, and 1 only
			    		// once. A missing repeat reads 0, becomes -1 here, and so repeats daily
			    		// from then on.
			    		if (repeat != -1){
			    			repeat--;
			    		}
			    		if (repeat == -1 || repeat > 0){
			    			try {
								notMsg.put("last_time", nowTime);
								notMsg.put("repeat", repeat);
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    		// The entry is re-added one day later, so it fires again the next day.
				    		synchronized (m_mapMsg) {
				    			// Only the in-memory map gains the next-day entry; the saved
				    			// "not_msg" list keeps the original entry.
				    			m_mapMsg.put(notTime + 24 * 3600 * 1000, notMsg);
				    		}
			    		}
			    	}	
			    }
			}
			
			// Size of the snapshot taken before this pass's removals and re-adds.
			Log.e("msgSize=", "" + mapMsg.size());

			// Keeps polling until onDestroy removes the callback.
			m_handler.postDelayed(this, 5000);
		}
	};
}
