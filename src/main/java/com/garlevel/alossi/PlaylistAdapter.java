/*
 * Reads every row straight from the shared Playlist at bind time, so after the current index or
 * playerState changes, the owner must call a notify method to refresh the marks. Taps and context
 * menus are passed on by row position to the two listeners given to the constructor. setPlaylist
 * swaps the data and redraws every row.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks by title in the given row layout (@id/title, @id/state_icon). The
 * current track's row alone shows a mark: play while playing, pause while paused, a plain marker else.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface PlaylistItemListener {
		void onItemClicked(int position);
	}

	public interface PlaylistContextListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// Null when there is no such track.
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item.title;
		// An untitled track shows the last segment of its uri: "music/a.mp3" shows "a.mp3", and a
		// uri without a slash shows in full, since lastIndexOf gives -1.
		if ((title == null) || (title.length() == 0))
			title = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		holder.title.setText(title);
		if (playlist.isCurrentIndex(position)) {
			AudioService.PlayerState state = playlist.playerState;
			holder.stateIcon.setImageResource(state == AudioService.PlayerState.Playing ? R.drawable.ic_play
					: state == AudioService.PlayerState.Paused ? R.drawable.ic_pause : R.drawable.track_marker);
			holder.stateIcon.setVisibility(View.VISIBLE);
		} else {
			// Rows are recycled, so the icon must be hidden again on every non-current row.
			// INVISIBLE keeps the icon's space, so titles stay aligned.
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView stateIcon;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			stateIcon = row.findViewById(R.id.state_icon);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row's data is
			// awaiting an update, and that value is passed on unchanged.
			itemListener.onItemClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
