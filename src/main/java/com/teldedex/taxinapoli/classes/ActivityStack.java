/*
 * Keeps a process-wide list of live activities and finishes groups of them. push adds an activity
 * at the head and swaps out any other instance of the same class. Each finish method calls
 * setResult(RESULT_OK) and finish() on its targets, then polls on the main looper every 100 ms
 * until every target reports isFinishing or the retry limit passes. Only then does it drop the
 * targets from the shared list and run the optional callback. All members are static and share the
 * one list.
 */
package com.teldedex.taxinapoli.classes;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.util.LinkedList;

public class ActivityStack {

	/**
	 * LinkedList.push inserts at the head, so new entries sit at index 0 and the tail holds the
	 * oldest, except where a replacement takes over an earlier slot.
	 */
	private final static LinkedList<AppCompatActivity> activities = new LinkedList<>();

	public static void push(AppCompatActivity object) {

		if(object != null) {
			int activity_index = -1;
			for (AppCompatActivity activity : activities) {

				// Only a different instance of the exact same class matches. Subclasses do not
				// match, and the same instance pushed again is not matched either, so it is added
				// a second time at the head.
				if (activity.getClass().equals(object.getClass()) && activity != object) {
					activity_index = activities.indexOf(activity);
					break;
				}
			}

			// an activity of the same class replaces the old one in place; finish takes the old
			// one off the list once it is finishing
			if (activity_index > -1) {
				finish(activities.get(activity_index), null);
				// Inserting at the saved index puts the new activity where the old one was. If
				// finish already removed the old one, the new one fills the gap; if not, the old
				// one shifts one place and is removed on a later poll.
				activities.add(activity_index, object);
				return;
			}
		}

		// A null argument also reaches this line and is stored as is.
		activities.push(object);
	}

	public static void remove(AppCompatActivity object) {
		activities.remove(object);
	}

	public static int size() {
		return activities.size();
	}

	public static AppCompatActivity getLast() {
		// Returns the tail, the oldest remaining entry; LinkedList throws NoSuchElementException
		// when the list is empty.
		return activities.getLast();
	}

	public static void finishAll(final Runnable callback) {

		// One-element arrays let the anonymous Runnable read and update these counts, since
		// captured locals must be effectively final.
		final int start_count[] = new int[] { 0 };
		final int final_count[] = new int[] { 0 };
		for (AppCompatActivity activity : activities) {
			if(activity != null) {
				start_count[0]++;
				activity.setResult(AppCompatActivity.RESULT_OK);
				activity.finish();
			}
		}

		Runnable activityMonitor = new Runnable() {

			private int retries = 0;

			@Override
			public void run() {
				final_count[0] = 0;
				for(AppCompatActivity activity : activities) {
					if(activity.isFinishing()) {
						final_count[0]++;
					}
				}

				// retries runs 0, 1, ..., 11, so the wait is capped at about 1.1 s of 100 ms
				// delays. The first check runs synchronously, so the callback may run before
				// finishAll returns.
				if(start_count[0] == final_count[0] || retries > 10) {
					// Clears the whole shared list, not just the activities counted above.
					activities.clear();
					if (callback != null)
						callback.run();
					return;
				}

				retries++;
				// Re-posts to the main thread's looper, so later checks and the callback run on
				// the main thread.
				new Handler(Looper.getMainLooper()).postDelayed(this, 100);
			}
		};

		activityMonitor.run();
	}

	/**
	 * Keeps instances of cls, subclasses included, and finishes all other listed activities. Only
	 * those finished targets are later removed from the list.
	 */
	public static void finishAllExcept(Class cls, final Runnable callback) {
		final LinkedList<AppCompatActivity> toFinish = new LinkedList<>();

		for (AppCompatActivity activity : activities) {
			// isInstance is false for null, so null entries land in toFinish but are skipped when
			// finishing.
			if(!cls.isInstance(activity))
				toFinish.push(activity);
		}

		final int start_count[] = new int[] { 0 };
		final int final_count[] = new int[] { 0 };
		for (AppCompatActivity activity : toFinish) {
			if(activity != null) {
				start_count[0]++;
				activity.setResult(AppCompatActivity.RESULT_OK);
				activity.finish();
			}
		}

		Runnable activityMonitor = new Runnable() {

			private int retries = 0;

			@Override
			public void run() {
				final_count[0] = 0;
				for(AppCompatActivity activity : toFinish) {
					if(activity.isFinishing()) {
						final_count[0]++;
					}
				}

				if(start_count[0] == final_count[0] || retries > 10) {
					activities.removeAll(toFinish);
					if (callback != null)
						callback.run();
					return;
				}

				retries++;
				new Handler(Looper.getMainLooper()).postDelayed(this, 100);
			}
		};

		activityMonitor.run();
	}

	/**
	 * An activity is kept if it is an instance of any class in cl; an empty array keeps none.
	 */
	public static void finishAllExcept(Class[] cl, final Runnable callback) {
		final LinkedList<AppCompatActivity> toFinish = new LinkedList<>();

		for (AppCompatActivity activity : activities) {
			boolean excepted = false;
			for(Class cls : cl) {
				if(cls.isInstance(activity))
					excepted = true;
			}

			if(!excepted)
				toFinish.push(activity);
		}

		final int start_count[] = new int[] { 0 };
		final int final_count[] = new int[] { 0 };
		for (AppCompatActivity activity : toFinish) {
			if(activity != null) {
				start_count[0]++;
				activity.setResult(AppCompatActivity.RESULT_OK);
				activity.finish();
			}
		}

		Runnable activityMonitor = new Runnable() {

			private int retries = 0;

			@Override
			public void run() {
				final_count[0] = 0;
				for(AppCompatActivity activity : toFinish) {
					if(activity.isFinishing()) {
						final_count[0]++;
					}
				}

				if(start_count[0] == final_count[0] || retries > 10) {
					activities.removeAll(toFinish);
					if (callback != null)
						callback.run();
					return;
				}

				retries++;
				new Handler(Looper.getMainLooper()).postDelayed(this, 100);
			}
		};

		activityMonitor.run();
	}

	/**
	 * Finishes one activity with the same poll-and-remove cycle; push relies on this to drop the
	 * instance it replaces.
	 */
	public static void finish(AppCompatActivity activity, final Runnable callback) {

		final LinkedList<AppCompatActivity> toFinish = new LinkedList<>();
		// A one-element list lets the group loop be reused; a null activity is added here but
		// never counted.
		toFinish.push(activity);

		final int start_count[] = new int[] { 0 };
		final int final_count[] = new int[] { 0 };
		for (AppCompatActivity activityElement : toFinish) {
			if(activityElement != null) {
				start_count[0]++;
				activityElement.setResult(AppCompatActivity.RESULT_OK);
				activityElement.finish();
			}
		}

		Runnable activityMonitor = new Runnable() {

			private int retries = 0;

			@Override
			public void run() {
				final_count[0] = 0;
				for(AppCompatActivity activityElement : toFinish) {
					if(activityElement.isFinishing()) {
						final_count[0]++;
					}
				}

				if(start_count[0] == final_count[0] || retries > 10) {
					activities.removeAll(toFinish);
					if (callback != null)
						callback.run();
					return;
				}

				retries++;
				new Handler(Looper.getMainLooper()).postDelayed(this, 100);
			}
		};

		activityMonitor.run();
	}
}
