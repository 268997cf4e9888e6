/*
 * Shows a paged list of discussion topics for the app id passed in the launching intent. From it
 * the user can open a topic, start a new one, or star and unstar a topic through a long-press
 * menu. Requests go out through ApiClient while a loader covers the content frame. Responses come
 * back through EventDispatcher, and changes to the list and views are posted with runOnUiThread.
 * The adapter builds its rows from topics and totalCount, and selectedPosition links a click or
 * menu choice to the topic it acts on.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Topic;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.EventListener2;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class TopicList extends ListActivity implements View.OnClickListener,
	EventListener, EventListener2 {
	/**
	 * Holds a row's child views and is stored as the row's tag; viewType records which layout was
	 * inflated, so the bind methods can tell whether a recycled view fits.
	 */
	private static final class ViewHolder {
		ImageView icon;
		ImageView badge;
		int viewType;

		TextView title;
		TextView subtitle;
	}

	/**
	 * Rows are built from topics and totalCount, not from getItem (which always returns null); the
	 * lookups go through the activity's itemTypeAt and itemAt.
	 */
	private final class TopicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One row more than the topics: the load hint after them, or, with no topics, the
			// single label row. For example, 50 topics give 51 rows and 0 topics give 1.
			return topics.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row type chooses both the layout and how itemAt's result is cast.
			switch (itemTypeAt(position)) {
			case TYPE_TOPIC:
				return bindTopic(convertView, parent, (Topic) itemAt(position));

			case TYPE_LOAD_HINT:
				return bindLoadHint(convertView, parent);

			case TYPE_LABEL:
				return bindLabel(convertView, parent, (String) itemAt(position));
			}

			throw new IllegalArgumentException("unknown tag");
		}

		private View bindLabel(View v, ViewGroup parent, String title) {
			// The adapter keeps the default single view type, so a recycled view may come from any
			// kind of row; one built for another viewType is dropped and the label layout is
			// inflated again.
			if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_LABEL) {
				LayoutInflater inflater = LayoutInflater.from(TopicList.this);
				v = inflater.inflate(R.layout.wy_list_item_clickable_help, null);

				ViewHolder h = new ViewHolder();
				h.viewType = TYPE_LABEL;
				h.title = (TextView) v.findViewById(R.id.wy_text);

				v.setTag(h);
			}

			ViewHolder h = (ViewHolder) v.getTag();
			h.title.setText(title);

			return v;
		}
		
		private View bindTopic(View v, ViewGroup parent, Topic topic) {
			// A new view is inflated unless the recycled one was built for a topic row.
			if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_TOPIC) {
				LayoutInflater inflater = LayoutInflater.from(TopicList.this);
				v = inflater.inflate(R.layout.wy_list_item_topic, null);

				ViewHolder h = new ViewHolder();
				h.viewType = TYPE_TOPIC;
				h.title = (TextView) v.findViewById(R.id.wy_text);
				h.subtitle = (TextView) v.findViewById(R.id.wy_text2);
				h.icon = (ImageView) v.findViewById(R.id.wy_image);
				h.badge = (ImageView) v.findViewById(R.id.wy_image2);

				v.setTag(h);
			}

			ViewHolder h = (ViewHolder) v.getTag();
			h.title.setText(topic.getTitle());
			
			// without a last poster, show the author and creation time instead
			if (TextUtils.isEmpty(topic.getLastPoster())) {
				// Both branches fill the same format string with a name and a time rendered by
				// userNameResolver.
				String value = String.format(
						getString(R.string.wy_label_last_post_by), topic.getAuthor(), userNameResolver
								.format(TopicList.this, topic.getCreatedAt()));
				h.subtitle.setText(value);
			} else {
				String value = String.format(
						getString(R.string.wy_label_last_post_by), topic.getLastPoster(), userNameResolver
								.format(TopicList.this, topic.getLastPostAt()));
				h.subtitle.setText(value);
			}
			
			// A null or unknown category falls through to the generic icon, because each string
			// literal is the receiver of equals.
			if ("idea".equals(topic.getCategory())) {
				h.icon.setImageResource(R.drawable.wy_icon_topic_idea);
			} else if ("praise".equals(topic.getCategory())) {
				h.icon.setImageResource(R.drawable.wy_icon_topic_praise);
			} else if ("problem".equals(topic.getCategory())) {
				h.icon.setImageResource(R.drawable.wy_icon_topic_problem);
			} else if ("question".equals(topic.getCategory())) {
				h.icon.setImageResource(R.drawable.wy_icon_topic_question);
			} else {
				h.icon.setImageResource(R.drawable.wy_icon_topic);
			}

			// GONE means an unstarred topic's badge takes up no space in the row.
			h.badge.setVisibility(topic.isStarred() ? View.VISIBLE : View.GONE);
			
			return v;
		}

		private View bindLoadHint(View v, ViewGroup parent) {
			if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_LOAD_HINT) {
				LayoutInflater inflater = LayoutInflater.from(TopicList.this);
				v = inflater.inflate(R.layout.wy_list_item_load_hint, null);

				ViewHolder h = new ViewHolder();
				h.viewType = TYPE_LOAD_HINT;
				h.title = (TextView) v.findViewById(R.id.wy_text);
				h.subtitle = (TextView) v.findViewById(R.id.wy_text2);

				v.setTag(h);
			}

			ViewHolder h = (ViewHolder) v.getTag();
			
			// For example, with totalCount 60 and 50 loaded the hint offers min(10, 25) = 10 more;
			// with 25 of 60 loaded it offers min(35, 25) = 25, one full page.
			if (topics.size() < totalCount) {
				final int nextLoadCount = Math.min(totalCount - topics.size(), PAGE_SIZE);
				h.title.setText(String.format(
						getString(R.string.wy_label_load_next_x_more), nextLoadCount));
			} else {
				h.title.setText(R.string.wy_label_no_more_to_load);
			}
			
			// Loaded versus total, e.g. 50 of 60.
			h.subtitle.setText(String.format(
					getString(R.string.wy_label_showing_x_of_y), topics.size(), totalCount));
			
			return v;
		}
	}

	/**
	 * Number of topics asked for in each request; it also caps the count shown in the load hint.
	 */
	private static final int PAGE_SIZE = 25;
	/**
	 * Row type codes shared by ViewHolder.viewType, itemTypeAt and the switch statements.
	 */
	private static final int TYPE_TOPIC = 1;
	private static final int TYPE_LOAD_HINT = 2;
	private static final int TYPE_LABEL = 3;

	/**
	 * Menu item ids; onCreateContextMenu adds exactly one of them, chosen by the topic's starred
	 * flag.
	 */
	private static final int CONTEXTMENU_FOCUS_TOPIC = 1;
	private static final int CONTEXTMENU_UNFOCUS_TOPIC = 2;

	private String appId;

	private List<Topic> topics;
	private FrameLayout contentFrame;
	private Button createButton;

	/**
	 * Formats the creation and last-post times shown in row subtitles.
	 */
	private RelativeTimeFormatter userNameResolver;

	/**
	 * Total reported by the last page response; compared with topics.size() to decide whether more
	 * pages exist.
	 */
	private int totalCount;

	/**
	 * Position of the last topic row long-pressed or clicked; the focus and unfocus methods read
	 * it after the menu has closed.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wy_activity_topic_list);

		// readIntent runs first, so topics and the formatter exist before initViews attaches the
		// adapter.
		readIntent();
		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// First page at offset 0; the loader stays up until onEvent receives the page response.
		Utils.showLoading(contentFrame);
		ApiClient.getTopics(appId, 0, PAGE_SIZE);
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the adapter, drops the loader and undoes both dispatcher registrations made in
		// readIntent.
		setListAdapter(null);
		Utils.hideLoading(contentFrame);
		EventDispatcher.getInstance().removeListener(this);
		EventDispatcher.getInstance().removeHandler(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from doing anything on this screen.
		return false;
	}

	private void readIntent() {
		Intent intent = getIntent();

		appId = intent.getStringExtra("app_id");
		topics = new ArrayList<Topic>();

		userNameResolver = new RelativeTimeFormatter(true);
		// Registration happens in onCreate, before onPostCreate sends the first request, so that
		// request's response finds this activity registered.
		EventDispatcher.getInstance().addListener(this);
		EventDispatcher.getInstance().addHandler(this);
	}

	private void initViews() {
		contentFrame = (FrameLayout) findViewById(android.R.id.content);

		createButton = (Button) findViewById(R.id.wy_button);
		createButton.setOnClickListener(this);

		// The activity builds the long-press menu itself in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);

		setListAdapter(new TopicAdapter());
	}

	private void notifyListChanged() {
		ListAdapter adapter = getListAdapter();
		// The adapter is null once onDestroy has detached it, and a late callback then changes
		// nothing on screen.
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
	
	private Topic findTopicById(String topicId) {
		// Linear scan where the first matching id wins; null means the topic is not in any loaded
		// page.
		for (Topic t : topics) {
			if (t.getId().equals(topicId)) {
				return t;
			}
		}
		
		return null;
	}
	
	private void loadMoreTopics() {
		// Does nothing while a loader is showing, so repeated taps on the hint send no duplicate
		// request, and once every topic is loaded. The next page starts at the current count, e.g.
		// offset 25 after one page.
		if (!Utils.isLoading(contentFrame) && totalCount > topics.size()) {
			Utils.showLoading(contentFrame);
			ApiClient.getTopics(appId, topics.size(), PAGE_SIZE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wy_button:
			Intent intent = new Intent();
			intent.putExtra("app_id", appId);

			WiGame.session.startActivity2(ComposeTopic.class, intent);
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Stored for onContextItemSelected, which gets no position of its own.
		selectedPosition = acmi.position;
		// Only topic rows get a menu; the load hint and the empty-list label (position 0 with 0
		// topics) get none.
		if (selectedPosition < topics.size()) {
			if (!WiGame.hasDensityDpi) {
				HomeV3.contextActivity = this;
			}

			Topic t = (Topic) itemAt(selectedPosition);
			if (t.isStarred()) {
				menu.add(0, CONTEXTMENU_UNFOCUS_TOPIC, 0, R.string.wy_context_item_remove_focus);
			} else {
				menu.add(0, CONTEXTMENU_FOCUS_TOPIC, 0, R.string.wy_context_item_focus_topic);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXTMENU_FOCUS_TOPIC:
			focusSelectedTopic();
			break;
			
		case CONTEXTMENU_UNFOCUS_TOPIC:
			unfocusSelectedTopic();
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	private void unfocusSelectedTopic() {
		Utils.showLoading(contentFrame);
		
		// Uses the selectedPosition stored when the menu opened; onEvent's type 58 and 59 branches
		// hide the loader on success and on failure.
		final Topic topic = (Topic) itemAt(selectedPosition);
		ApiClient.removeTopicFocus(topic.getId());
	}

	private void focusSelectedTopic() {
		Utils.showLoading(contentFrame);
		
		final Topic topic = (Topic) itemAt(selectedPosition);
		ApiClient.focusTopic(topic.getId());
	}

	private int itemTypeAt(int i) {
		// With no topics every position is the label row, which matches getCount's single row.
		if (topics.isEmpty()) {
			return TYPE_LABEL;
		}

		if (i < topics.size()) {
			return TYPE_TOPIC;
		}

		return TYPE_LOAD_HINT;
	}

	private Object itemAt(int i) {
		if (topics.isEmpty()) {
			// The label row's text is the no-topics string.
			return getString(R.string.wy_label_no_topics);
		}

		if (i < topics.size()) {
			return topics.get(i);
		}

		return null; // should not happen
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks use the same row classification as the adapter, so they match what was drawn.
		switch (itemTypeAt(position)) {
		case TYPE_TOPIC:
			selectedPosition = position;

			final Topic topic = (Topic) itemAt(position);

			Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("topic_id", topic.getId());
			intent.putExtra("topic_title", topic.getTitle());
			// The topic's current starred flag goes along with its id and title.
			intent.putExtra("starred", topic.isStarred());
			WiGame.session.startActivity2(PostList.class, intent);
			break;
			
		case TYPE_LOAD_HINT:
			loadMoreTopics();
			break;
			
		case TYPE_LABEL:
			// Tapping the no-topics label acts like pressing the create button.
			onClick(createButton);
			break;
		}
	}

	@Override
	public void handleEvent(Response event) {
		switch (event.type) {
		// A successful type 55 or 57 response throws away every loaded page and asks for the first
		// page again; the list empties at once and refills when onEvent gets the type 54 page.
		case 55:
		case 57:
			if (!event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// simply reload
						totalCount = 0;
						topics.clear();
						notifyListChanged();

						ApiClient.getTopics(appId, 0, PAGE_SIZE);
						Utils.showLoading(contentFrame);
					}
				});
			}
			break;
			
		case 58: // topic focused
			if (!event.failed) {
				// Only a topic that is already loaded has its flag changed. The loader and toast
				// for this type are handled in onEvent.
				final String topicId = event.getParam("topic_id");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Topic t = findTopicById(topicId);
						if (t != null) {
							t.setStarred(true);
							notifyListChanged();
						}
					}
				});
			}
			break;
			
		case 59: // topic focus removed
			if (!event.failed) {
				final String topicId = event.getParam("topic_id");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Topic t = findTopicById(topicId);
						if (t != null) {
							t.setStarred(false);
							notifyListChanged();
						}
					}
				});
			}
			break;
		}
	}
	
	@Override
	public void onEvent(final Response event) {
		switch (event.type) {
		case 54: // topic page loaded
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed page load, first or later, shows the message carried in
						// event.data and closes the screen.
						Toast.makeText(TopicList.this, (String) event.data, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			} else {
				// totalCount is set here on the calling thread, while the page itself is added to
				// topics only on the UI thread.
				totalCount = event.totalCount;
				
				@SuppressWarnings("unchecked")
				List<Topic> topicPage = (List<Topic>) (event.data);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Pages are appended in arrival order; each request's offset is
						// topics.size(), so each page carries on from the one before.
						topics.addAll(topicPage);
						notifyListChanged();
						Utils.hideLoading(contentFrame);
					}
				});
			}
			break;
			
		case 58:
			// Either outcome hides the loader shown by focusSelectedTopic; a failure shows
			// event.data as the message.
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(contentFrame);
						Toast.makeText(TopicList.this, (String) event.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(contentFrame);
						Toast.makeText(TopicList.this, R.string.wy_toast_topic_is_focused, 
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
			
		case 59:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(contentFrame);
						Toast.makeText(TopicList.this, (String) event.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.hideLoading(contentFrame);
						Toast.makeText(TopicList.this, R.string.wy_toast_topic_is_unfocused, 
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		}
	}
}
