/*
 * Rows are built in code as a vertical LinearLayout of three TextViews, with no layout resource.
 * Both setters swap the whole data source and rebind every row. A row's position is looked up only
 * when it is tapped or long-pressed, so listeners get the index the row has at that moment.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The track list: one row per track of the playlist with its title, its date and its cache status
 * as the cache control reports it (none without a cache control). A tap on a row goes to the click
 * listener, and a long press opens the row's context menu, which the menu listener fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {
	private final Context context;
	private final ClickListenerHost.ItemClickListener clickListener;
	private final ClickListenerHost.ItemLongClickListener menuListener;
	/**
	 * May be null. getItemCount then reports 0, so onBindViewHolder, which reads playlist without
	 * a null check, is never reached.
	 */
	Playlist playlist;
	private AudioCacheControl cacheControl;

	public EpisodeAdapter(Context context, ClickListenerHost.ItemClickListener clickListener, ClickListenerHost.ItemLongClickListener menuListener, Playlist playlist, AudioCacheControl cacheControl) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheControl = cacheControl;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Replacing the cache control, or setting null for none, rebinds all rows so every row reads
	 * its status anew.
	 */
	public void setCacheControl(AudioCacheControl cacheControl) {
		this.cacheControl = cacheControl;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 12 dp in pixels: at density 2.0 the padding is 24 px on each side.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at click time rather than captured in
				// onCreateViewHolder, because the holder is reused for other positions as rows
				// scroll.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleText.setText(item.title);

		// Without a pubDate the date is empty and its line is hidden. A pubDate that DateParser
		// cannot read is shown as raw text. A readable one, such as "2019-03-01", is formatted as
		// an abbreviated date for the device locale.
		String date = "";
		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date pubDate = DateParser.parse(item.pubDate);
			date = pubDate != null ? DateUtils.formatDateTime(context, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.pubDate;
		}
		show(holder.dateText, date);

		// NONE, STOPPED and READY have nothing to tell, as on the episode screen's status line.
		CacheItem.Status status = cacheControl != null ? cacheControl.getState(item.uri) : CacheItem.Status.NONE;
		boolean shown = status != CacheItem.Status.NONE && status != CacheItem.Status.STOPPED && status != CacheItem.Status.READY;
		show(holder.statusText, shown ? status.getDisplayText(context).toString() : "");
	}

	/**
	 * An empty text makes the view GONE, so a recycled row that showed a date or status before
	 * does not keep a blank line.
	 */
	private static void show(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView titleText;
		final TextView dateText;
		final TextView statusText;

		RowHolder(LinearLayout row) {
			super(row);
			titleText = new TextView(row.getContext());
			titleText.setTextAppearance(row.getContext(), android.R.style.TextAppearance_Medium);
			dateText = new TextView(row.getContext());
			statusText = new TextView(row.getContext());
			row.addView(titleText);
			row.addView(dateText);
			row.addView(statusText);
		}
	}
}
