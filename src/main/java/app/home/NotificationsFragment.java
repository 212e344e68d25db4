/*
 * Shows stored push notifications as a list, newest first, that can be dismissed by swiping left.
 * An empty-state text replaces the list when nothing is left. Each onResume reloads from
 * PushNotificationsUtil, marks every loaded item read, saves them back, sorts by timestamp and
 * tells the adapter; refresh() does the same reload on request. A left swipe reaches onAction,
 * which removes the item through the adapter, saves the list and updates the empty state. It also
 * offers an undo snackbar that reinserts the item at its old position and saves again. The list
 * given to HtmlNoticeAdapter is cleared, refilled and sorted in place, never replaced.
 */
package app.home;

import com.torvetia.odm.metersdkapplication.R;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.nms.PushNotificationsUtil;
import app.ui2.BottomNavHelper;
import app.ui2.HtmlNoticeAdapter;
import app.ui2.SwipeCallback;
import app.util2.AndroidConstants;
import app.util2.ParamStore;
import notification2.PushNotification;
import eula.EulaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsFragment extends OnboardingScreenFragment implements SwipeCallback.SwipeListener {

	/**
	 * The "NMS:"-prefixed tag used for every FieldDiagnosticLog call here.
	 */
	private final String tag = "NMS:" + NotificationsFragment.class.getSimpleName();
	private final AndroidConstants config = AndroidConstants.getInstance();

	private Activity activity;
	private final EulaUtil strings = EulaUtil.getInstance();
	private final PushNotificationsUtil store = PushNotificationsUtil.getInstance();
	private RecyclerView recyclerView;
	private HtmlNoticeAdapter adapter;
	private TextView emptyView;
	private TextView contentHeader;
	/**
	 * Raw list of PushNotification objects. The same instance goes to the adapter and is passed to
	 * saveNotifications.
	 */
	private List notifications;
	private final String swipeEventName = "onSwiped";
	private final String loadEventName = "loadNotifications";

	@Override
	public OnboardingScreen getScreenType() {
		return OnboardingScreen.NOTIFICATIONS_SCREEN;
	}

	public NotificationsFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lifecycle debug lines are logged only when NMS_LOG_FRAGMENT_DEBUG is set, whereas
		// loadNotifications and onAction always log.
		if (config.NMS_LOG_FRAGMENT_DEBUG) {
			FieldDiagnosticLog.debug(tag, "onCreate");
		}

	}

	/**
	 * Adds the same fixed gap below every list item.
	 */
	public class NotificationItemDecoration extends RecyclerView.ItemDecoration {

		private final int bottomOffset;

		public NotificationItemDecoration(int bottomOffset) {
			this.bottomOffset = bottomOffset;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			// Only the bottom edge is set, and the other sides of outRect are left as received.
			outRect.bottom = bottomOffset;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notifications_fragment, container, false);
		TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(strings.getEulaString(this.activity, R.string.eu_label_need_help));

		ParamStore.getInstance().getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity))
				.compareToIgnoreCase("NPM");

		contentHeader = (TextView) view.findViewById(R.id.notifications_content_header);
		emptyView = (TextView) view.findViewById(R.id.notifications_empty_text);

		contentHeader.setText(strings.getEulaString(activity, R.string.notifications_title_screen1));
		emptyView.setText(strings.getEulaString(activity, R.string.notifications_empty_text_screen1));

		//Adding Notification detail to Recycler view
		recyclerView = (RecyclerView) view.findViewById(R.id.notifications_card_recycler_view);
		// A new empty list per created view. It stays empty until onResume calls
		// loadNotifications.
		notifications = new ArrayList<>();

		adapter = new HtmlNoticeAdapter(this.getActivity(), notifications);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		NotificationItemDecoration itemDecoration = new NotificationItemDecoration(
				getResources().getDimensionPixelSize(R.dimen.notifications_bottom));
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setAdapter(adapter);

		// ItemTouchHelper.LEFT is the swipe direction handed to SwipeCallback, with this fragment
		// as the listener that receives onAction.
		SwipeCallback swipeCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (config.NMS_LOG_FRAGMENT_DEBUG) {
			FieldDiagnosticLog.debug(tag, "onPause");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (config.NMS_LOG_FRAGMENT_DEBUG) {
			FieldDiagnosticLog.debug(tag, "onResume");
		}

		// Loading comes before updateEmptyState so the visibility check sees the new contents.
		// setupBottomNavigation needs getView(), which exists once the fragment resumes.
		loadNotifications();
		setupBottomNavigation();
		updateEmptyState();
	}

	private void loadNotifications() {
		FieldDiagnosticLog.debug(tag, loadEventName);
		// Cleared first so repeated resumes or refreshes do not duplicate items.
		notifications.clear();

		List<PushNotification> results =
				store.loadNotifications(activity.getApplicationContext());

		// With no stored results nothing is saved, but the sort and notifyDataSetChanged still run
		// so the adapter shows the cleared list.
		if (!results.isEmpty()) {
			int count = results.size();
			for (int i = 0; i < count; i++) {
				PushNotification result = results.get(i);
				// Each loaded item is marked read, and the marks are written back by
				// persistNotifications, so every opening of this screen saves them all as read.
				result.markRead();
				notifications.add(result);
			}
			persistNotifications();
		}
		// Saving happens before sorting, so the store keeps the loaded order while the screen
		// shows newest first.
		Collections.sort(notifications, new NotificationTimeComparator());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAction(RecyclerView.ViewHolder viewHolder, int action, int position) {
		FieldDiagnosticLog.debug(tag, swipeEventName);
		if (viewHolder instanceof HtmlNoticeAdapter.LinkViewHolder) {

			// The position is captured before removeItem, so undo can reinsert the same object
			// where it was.
			final int savedPos = viewHolder.getAdapterPosition();
			final PushNotification dismissedNotification = (PushNotification) notifications.get(viewHolder.getAdapterPosition());

			adapter.removeItem(viewHolder.getAdapterPosition());
			persistNotifications();
			updateEmptyState();

			// Anchored to this fragment's root view, with the undo action available for
			// LENGTH_LONG.
			Snackbar snackbar = Snackbar
					.make(getView(), strings.getEulaString(activity, R.string.notification_dismiss), Snackbar.LENGTH_LONG);
			snackbar.setAction(strings.getEulaString(activity, R.string.undo), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Undo reinserts the object, saves, and switches back from the empty state if
					// this was the last item.
					adapter.insertItem(dismissedNotification, savedPos);
					persistNotifications();
					updateEmptyState();
				}
			});
			snackbar.setActionTextColor(getResources().getColor(R.color.livetext_blue));
			snackbar.show();
		}
	}

	private void setupBottomNavigation() {
		// Goes to the window's root view because the bottom navigation is not part of this
		// fragment's layout.
		View parent = this.getView().getRootView();
		BottomNavigationView bnv = (BottomNavigationView) parent.findViewById(R.id.meter_bottom_navigation);
		BottomNavHelper.getInstance().removeExtraChild(bnv, R.id.menu_notifications);
	}

	private void persistNotifications() {
		store.saveNotifications(activity, notifications);
	}

	/**
	 * Visibility changes only on a switch. If the list is empty and emptyView is GONE, the header
	 * and list are hidden and emptyView is shown; if emptyView is already visible, nothing is
	 * touched. The non-empty case is the mirror image, keyed on the list's visibility.
	 */
	private void updateEmptyState() {
		if (notifications.isEmpty()) {
			if (emptyView.getVisibility() == View.GONE) {
				contentHeader.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			if (recyclerView.getVisibility() == View.GONE) {
				emptyView.setVisibility(View.GONE);
				contentHeader.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Public reload for callers outside the lifecycle. It does not touch the bottom navigation,
	 * and it needs the view, adapter and empty text from onCreateView.
	 */
	public void refresh() {
		loadNotifications();
		updateEmptyState();
	}

	// Newest notifications first
	private class NotificationTimeComparator implements Comparator {
		public int compareTimestamps(PushNotification first, PushNotification second) {
			if (Long.parseLong(first.getTimestamp()) == Long.parseLong(second.getTimestamp())) {
				return 0;
			}
			if (Long.parseLong(first.getTimestamp()) < Long.parseLong(second.getTimestamp())) {
				return 1;
			}
			return -1;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareTimestamps((PushNotification)o1, (PushNotification) o2);
		}
	}
}
